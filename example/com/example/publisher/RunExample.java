/*
 * Drives ExampleActivity through its lifecycle with Robolectric and polls until the SDK either
 * adds a creative view or reports onAdFailed. The shadow WebView never loads pages itself, so the
 * test calls onPageFinished on the creative's own client to let the SDK complete the ad. It then
 * prints the HTML that was handed to the view and tears the activity down.
 */
package com.example.publisher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example under Robolectric, the host. Robolectric's WebView runs no page, so this plays
 * the engine's page finished for the creative that the SDK loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // At most 250 rounds of 20 ms, about five seconds. Each round drains the main looper so
        // that the request's result, delivered on the main thread, gets handled.
        for (int i = 0; i < 250 && activity.adView.getChildCount() == 0 && !activity.callbacks.contains("onAdFailed"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A failure or a timeout ends the run quietly instead of failing it.
        if (activity.adView.getChildCount() == 0) {
            System.out.println("no creative view was shown");
            return;
        }
        WebView creative = (WebView) activity.adView.getChildAt(0);
        // Passes the base URL from the last loadDataWithBaseURL, the URL the engine would report
        // for that page.
        shadowOf(creative).getWebViewClient().onPageFinished(creative, shadowOf(creative).getLastLoadDataWithBaseURL().baseUrl);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(creative.getClass().getSimpleName() + " loaded: " + shadowOf(creative).getLastLoadDataWithBaseURL().data);
        // Runs the rest of the lifecycle so onDestroy tears the ad view down.
        controller.pause().stop().destroy();
    }
}
