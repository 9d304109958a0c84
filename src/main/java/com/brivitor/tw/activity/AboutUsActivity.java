/*
 * Shows the about screen: a back arrow that closes the activity, a fixed version label, two text
 * links that open the terms and privacy pages in WebActivity, and an icon that opens a social
 * page. The two text links pass through a one-second throttle and fill one shared extras bundle.
 * The icon gets its intent from buildFacebookIntent, which chooses between the installed app and a
 * browser.
 */
package com.brivitor.tw.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.util.ThrottleUtils;

public class AboutUsActivity extends BaseActivity {
	private TextView termsView;
	private TextView policyView;
	private TextView versionView;
	private ImageView facebookView;
	
	/**
	 * Reused by every openWebPage call; both keys are overwritten each time, so nothing from an
	 * earlier link carries over.
	 */
	private Bundle extras = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		ImageView back = (ImageView) findViewById(R.id.back);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		termsView = (TextView) findViewById(R.id.tv_terms);
		policyView = (TextView) findViewById(R.id.tv_policy);
		versionView = (TextView) findViewById(R.id.tv_version);
        facebookView = (ImageView) findViewById(R.id.imv_find_us);
        versionView.setText("V1.2.3.10");
		
		termsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops taps that come within 1000 ms of the last accepted one, so a quick double
				// tap opens only one web page.
				if(ThrottleUtils.isIntervalElapsed(1000)) {
					openWebPage("http://www.cloudphone.example/help/Global_Terms_Conditions.html", "terms");
				}
			}
		});
		
		policyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ThrottleUtils.isIntervalElapsed(1000)) {
					openWebPage("http://www.cloudphone.example/help/Privacy%20Policy.html", "policy");
				}
			}
		});

        facebookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent facebookIntent = buildFacebookIntent(getPackageManager(), "https://www.facebook.com/cloudphoneapp");
                startActivity(facebookIntent);
            }
        });
	}

    public static Intent buildFacebookIntent(PackageManager pm, String uri) {
        // Open the page in the Facebook app when it is installed and enabled,
        // otherwise in a browser.
        Uri fbUri = Uri.parse(uri);
        try {
            // A disabled app counts as absent and the plain web URI stays; a missing package lands
            // in the catch below with the same result.
            if (pm.getApplicationInfo("com.facebook.katana", 0).enabled) {
                fbUri = Uri.parse("fb://facewebmodal/f?href=" + uri);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return new Intent(Intent.ACTION_VIEW, fbUri);
    }
	
	/**
	 * The url and title reach WebActivity under the keys mConsultUrl and webTitle.
	 */
	private void openWebPage(String url, String title) {
        Intent consultIntent=new Intent(this,WebActivity.class);
        extras.putString("mConsultUrl", url);
        extras.putString("webTitle", title);
        consultIntent.putExtras(extras);
        AboutUsActivity.this.startActivity(consultIntent);
	}
	
}
