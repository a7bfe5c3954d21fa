/*
 * Covers the ad view's teardown, a device without a WebView database, removing and setting the
 * listener, the hardware acceleration switch and the back key. receiversFor counts the broadcast
 * receivers registered on the application for an action. This shows whether the rfm creative's
 * browser-dismissed receiver is still held.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The ad view's lifecycle calls. */
public class LifecycleTest extends AdViewTestBase {

    private int receiversFor(String action) {
        int count = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper
                : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void destroyResetsStateAndUnregistersTheCreativesReceiver() throws Exception {
        showBanner("rfm");
        // Showing an rfm banner registers exactly one receiver for its action, and destroy must
        // remove it.
        assertEquals(1, receiversFor("com.syrodex.sdk.mbsad.rfmbrowser.dismissed"));
        adView.mbsAdViewDestroy();
        assertEquals(0, receiversFor("com.syrodex.sdk.mbsad.rfmbrowser.dismissed"));
        assertTrue(MBSUtils.isAdInInit());
    }

    /** A device whose WebView database can't be opened. */
    @Implements(WebViewDatabase.class)
    public static class NoWebViewDatabase {
        @Implementation
        protected static WebViewDatabase getInstance(Context context) {
            // Active only for the test that names this shadow in its Config.
            return null;
        }
    }

    @Test
    @Config(shadows = NoWebViewDatabase.class)
    public void viewWithoutWebViewDatabaseDeniesRequestsAndCanBeDestroyed() throws Exception {
        // Without the database every request is denied. Destroy must still work and leave the
        // state at init.
        assertFalse(adView.requestMBSAd(adRequest("rfm")));
        adView.mbsAdViewDestroy();
        assertTrue(MBSUtils.isAdInInit());
    }

    @Test
    public void listenerCanBeRemovedAndSetAgain() throws Exception {
        adView.removeMBSAdViewListener();
        showBanner("html");
        // With no listener the whole request and display run without recording any events.
        assertEquals(0, events.size());
        adView.setMBSAdViewListener(listener);
        showBanner("html");
        assertEquals(Arrays.asList("requested", "received"), events);
    }

    @Test
    public void hardwareAccelerationAndBackKey() throws Exception {
        // setUpAdView turns hardware acceleration off, so creatives get a software layer. Enabling
        // it on the view leaves the next creative with no layer type set.
        assertEquals(View.LAYER_TYPE_SOFTWARE, showBanner("html").getLayerType());
        adView.enableHWAcceleration(true);
        WebView accelerated = showBanner("html");
        assertEquals(View.LAYER_TYPE_NONE, accelerated.getLayerType());

        // The view consumes the back key and passes any other key on.
        assertTrue(adView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(adView.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
