/*
 * Drives the app from launch to the first real screen and saves a picture of it. AppRun.start must
 * come first, since it starts the backend the app talks to. The launch activity is built; if its
 * guide pager appears, the last page's start button is tapped, and otherwise the launch screen is
 * expected to start the next activity by itself. The started intent is then built into a live
 * activity, laid out at a fixed size and drawn to a PNG, and the finally block always stops the
 * backend.
 */
package com.brivitor.tw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brivitor.tw.activity.AppStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the host's part and no more. Starts the stand-in backend, points the app at
 * it, starts the app as Android would (the BriviTor application, then the launcher activity
 * AppStartActivity), prints each screen it reaches and writes a picture of the last one.
 * Run with: mvn -B test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

    @Test
    public void start() throws Exception {
        AppRun run = AppRun.start();
        try {
            System.out.println("stand-in backend at " + run.backend.url());
            AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().visible().get();
            System.out.println("screen: " + start.getClass().getSimpleName() + " (launch screen)");
            View guide = start.findViewById(R.id.rl_vp);
            // Waits for either outcome: the guide shows (a first run), or the launch screen starts
            // another activity without showing it; the boolean from idleUntil is not checked here.
            AppRun.idleUntil(() -> guide.getVisibility() == View.VISIBLE || shadowOf(start).peekNextStartedActivity() != null);
            if (guide.getVisibility() == View.VISIBLE) {
                ViewPager pager = start.findViewById(R.id.vp_viewpager);
                System.out.println("screen: guide, " + pager.getAdapter().getCount() + " pages; the user swipes to the last and taps start");
                // Count minus one is the last page, the one that shows the start button; the
                // button is awaited before it is clicked.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                AppRun.awaitShown(start.findViewById(R.id.guide_ib_start));
                start.findViewById(R.id.guide_ib_start).performClick();
            }
            Intent next = AppRun.nextStartedScreen();
            // nextStartedScreen can return null while the start is still pending, so the loop
            // retries; if idleUntil returns false, the loop ends with next still null.
            while (next == null && AppRun.idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null)) {
                next = AppRun.nextStartedScreen();
            }
            // The class is loaded by the name in the intent's component and built with that same
            // intent, so any extras set by the launch screen reach it.
            Activity reached = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible().get();
            System.out.println("screen: " + reached.getClass().getSimpleName());
            View root = reached.getWindow().getDecorView();
            // 720 by 1280 pixels is the w360dp-h640dp screen at xhdpi (density 2), so the window
            // is laid out at exactly full-screen size before it is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory; quality 100 has no effect for PNG,
            // which is lossless.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture of " + reached.getClass().getSimpleName() + ": target/start-screen.png");
        } finally {
            run.stop();
        }
    }
}
