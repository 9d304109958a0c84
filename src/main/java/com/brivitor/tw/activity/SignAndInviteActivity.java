/*
 * Shows a screen with sign-in and invite pages in a pager, where tapping a tab header switches the
 * page. onCreate loads the two title strings and wires the back button before calling initTabs.
 * initTabs picks the pages from the static tabMode: 0 gives both pages, 2 gives only sign-in, and
 * any other value gives only invite, with the unused header hidden. A page-change listener then
 * marks the header at the selected position as selected. onNewIntent reuses the built pager to
 * jump to the index passed in the intent.
 */
package com.brivitor.tw.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitor.tw.R;
import com.brivitor.tw.adapter.FragmentListPagerAdapter;
import com.brivitor.tw.fragment.InviteFragment;
import com.brivitor.tw.fragment.SignInFragment;
import com.brivitor.tw.widget.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class SignAndInviteActivity extends BaseActivity {

    private ImageView backButton;
    private MyViewPager viewPager;
    private LinearLayout tabBar;

    private String signTitle;
    private String inviteTitle;
    private String[] tabTitles = new String[]{signTitle, inviteTitle};
    private View[] tabViews;
    /**
     * Static, so one value is shared by every instance of this activity; initTabs reads it on each
     * onCreate to decide which pages and headers exist.
     */
    private static int tabMode;

    List<Fragment> fragments;
    /**
     * Page index taken from an incoming intent in onNewIntent; 0 is the first tab.
     */
    private int currentIndex = 0;

    private ImageView signIndicator;
    private ImageView inviteIndicator;

    /**
     * The returned intent carries no "index" extra, so if it reaches onNewIntent the pager goes to
     * page 0.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, SignAndInviteActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_invite);

        // tabTitles' field initializer ran while these titles were still null. The arrays built in
        // initTabs take the loaded strings, so these reads must come first.
        signTitle = getResources().getString(R.string.sign_in);
        inviteTitle = getResources().getString(R.string.invitation);
        tabBar = (LinearLayout) findViewById(R.id.ll_table);

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignAndInviteActivity.this.finish();
            }
        });

        initTabs();
    }

    /**
     * Builds pager and headers together so that tabTitles, fragments and tabViews stay
     * index-aligned, with entry i of each describing page i. Example: tabMode 2 gives one
     * fragment, one title and tabViews[0] set to the sign header.
     */
    private void initTabs() {
        viewPager = (MyViewPager) findViewById(R.id.view_pager);
        viewPager.setSwipeEnabled(false);
        fragments = new ArrayList<>();
        if (tabMode == 0) {
            tabTitles = new String[]{signTitle, inviteTitle};
            fragments.add(new SignInFragment());
            fragments.add(new InviteFragment());
            // The limit equals the page count in this mode, so neither fragment is dropped when
            // the user switches tabs.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));

            tabViews = new View[2];
            tabViews[0] = findViewById(R.id.tab_sign);
            tabViews[1] = findViewById(R.id.tab_invite);

        } else if (tabMode == 2) {
            tabTitles = new String[]{signTitle};
            fragments.add(new SignInFragment());
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
            tabViews = new View[1];
            tabViews[0] = findViewById(R.id.tab_sign);
            // The unused header is hidden so that only headers with a matching page remain
            // tappable.
            findViewById(R.id.tab_invite).setVisibility(View.GONE);
        } else {
            tabTitles = new String[]{inviteTitle};
            fragments.add(new InviteFragment());
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
            tabViews = new View[1];
            tabViews[0] = findViewById(R.id.tab_invite);
            findViewById(R.id.tab_sign).setVisibility(View.GONE);
        }


        // Each header gets its label from tabTitles[i] and a tap listener that selects page i.
        // Only header 0 starts selected, which matches the pager's initial first page.
        for (int i = 0; i < tabViews.length; i++) {
            if (tabMode == 0) {
                signIndicator = (ImageView) tabViews[0].findViewById(R.id.indicator_unread);
                inviteIndicator = (ImageView) tabViews[1].findViewById(R.id.indicator_unread);
            } else if (tabMode == 2) {
                signIndicator = (ImageView) tabViews[0].findViewById(R.id.indicator_unread);
            } else {
                signIndicator = (ImageView) tabViews[0].findViewById(R.id.indicator_unread);
            }

            TextView indicatorText = (TextView) tabViews[i].findViewById(R.id.indicator_text);
            TextView tabUnderline = (TextView) tabViews[i].findViewById(R.id.tab_underline);
            indicatorText.setText(tabTitles[i]);
            if (i == 0) {
                indicatorText.setSelected(true);
                tabUnderline.setSelected(true);
                updateTabIndicator(indicatorText, tabUnderline);
            }
            // Copied into a final local so each anonymous listener keeps its own index.
            final int tab = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(tab);
                }
            });
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every header is reset, not just the old and new one, so only the header at
                // position stays selected.
                for (int i = 0; i < tabViews.length; i++) {
                    TextView indicatorText = (TextView) tabViews[i].findViewById(R.id.indicator_text);
                    TextView tabUnderline = (TextView) tabViews[i].findViewById(R.id.tab_underline);
                    indicatorText.setSelected(i == position);
                    tabUnderline.setSelected(i == position);
                    updateTabIndicator(indicatorText, tabUnderline);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A missing "index" extra gives 0, the first page.
        currentIndex = intent.getIntExtra("index", 0);
        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sets the underline to 370 by 7 layout pixels, which are raw pixels and not dp, and applies
     * the selector background, whose look follows the selected state set by the caller.
     */
    private void updateTabIndicator(TextView indicatorTV, TextView tabUnderline) {
        tabUnderline.setBackgroundResource(R.drawable.selector_tab_underline);
        ViewGroup.LayoutParams lp = tabUnderline.getLayoutParams();
        lp.width = 370;
        lp.height = 7;
        tabUnderline.setLayoutParams(lp);
    }
}
