/*
 * Checks the RFM rich media path, where the creative talks to the SDK through mbsjs::event:: URLs
 * handed to follow, and the SDK answers with javascript:platHandleEvent(n). A bannerclick moves
 * the banner WebView into a landing container in the activity, and a closelanding puts it back
 * into adView. Meanwhile MBSUtils tracks whether the ad is in the banner, the landing or the
 * browser, and the listener gets the full-screen will and did events. The last test sends both RFM
 * and MRAID creatives through the WebChromeClient's custom view. Full-screen video is refused
 * until the creative is expanded, and Back restores the landing.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** RFM rich media events, and full-screen video in the expanded creative. */
public class RichMediaTest extends AdViewTestBase {

    /**
     * The last URL the shadow WebView loaded, which here is the script the SDK ran most recently.
     */
    private static String lastScript(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void bannerClickExpandsToLandingAndCloseLandingRestores() throws Exception {
        WebView banner = showBanner("rfm");
        events.clear();
        assertTrue(follow(banner, "mbsjs::event::bannerclick"));
        ViewGroup landing = (ViewGroup) banner.getParent();
        assertEquals(1001, landing.getId());
        // In portrait the landing has top padding 5 and the banner is 320 wide and 427 high.
        assertEquals(5, landing.getPaddingTop());
        assertEquals(320, banner.getLayoutParams().width);
        assertEquals(427, banner.getLayoutParams().height);
        // Expanding answers the creative with platHandleEvent(0), and closing below answers with
        // platHandleEvent(2).
        assertEquals("javascript:platHandleEvent(0);", lastScript(banner));
        assertEquals(Arrays.asList("FULL_SCREEN_AD_WILL_DISPLAY", "FULL_SCREEN_AD_DISPLAYED"), events);
        assertEquals(MBSUtils.AdViewState.LANDING_DISP, MBSUtils.getCurrentState());
        // A new ad request is refused while the landing is shown.
        assertTrue(!adView.requestMBSAd(adRequest("rfm")));

        events.clear();
        assertTrue(follow(banner, "mbsjs::event::closelanding"));
        assertEquals(adView, banner.getParent());
        // The banner goes back as the only child of adView, and the landing container leaves the
        // activity.
        assertEquals(1, adView.getChildCount());
        assertNull(activity.findViewById(1001));
        assertEquals("javascript:platHandleEvent(2);", lastScript(banner));
        assertEquals(Arrays.asList("FULL_SCREEN_AD_WILL_DISMISS", "FULL_SCREEN_AD_DISMISSED"), events);
        assertTrue(MBSUtils.isAdInBannerView());

        // After switching the configuration to landscape, expanding again gives a shorter banner,
        // 267 high.
        RuntimeEnvironment.setQualifiers("+land");
        follow(banner, "mbsjs::event::bannerclick");
        assertEquals(267, banner.getLayoutParams().height);
    }

    @Test
    public void landingOpensTheBrowserAndComesBackToIt() throws Exception {
        WebView banner = showBanner("rfm");
        follow(banner, "mbsjs::event::bannerclick");
        events.clear();
        String landing = serverUrl + "landing?app=app1";
        // The URL after the second separator goes to HTMLBrowserView as cust_url, and the state
        // moves to BROWSER_DISP.
        assertTrue(follow(banner, "mbsjs::event::opencusturl::" + landing));
        Intent intent = nextStartedActivity();
        assertEquals(landing, intent.getStringExtra("cust_url"));
        assertEquals(MBSUtils.AdViewState.BROWSER_DISP, MBSUtils.getCurrentState());

        // The browser activity is built from the same intent. Clicking the fourth child of its
        // 10001 layout returns to the landing without any listener events.
        HTMLBrowserView browser = Robolectric.buildActivity(HTMLBrowserView.class, intent).setup().get();
        ((ViewGroup) browser.findViewById(10001)).getChildAt(3).performClick();
        idle();
        assertEquals(MBSUtils.AdViewState.LANDING_DISP, MBSUtils.getCurrentState());
        assertEquals(1001, ((View) banner.getParent()).getId());
        assertEquals(0, events.size());

        // A geo: link is sent as a map event and an http one as a browser event; both go to an
        // ACTION_VIEW intent carrying the link, not to HTMLBrowserView.
        for (String link : new String[] { serverUrl + "site", "geo:0,0?q=coffee" }) {
            String event = link.startsWith("geo") ? "map" : "browser";
            assertTrue(follow(banner, "mbsjs::event::" + event + "::" + link));
            Intent other = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, other.getAction());
            assertEquals(link, other.getDataString());
        }
    }

    @Test
    public void fullScreenVideoInTheExpandedCreativeLeavesWithBack() throws Exception {
        // Each pair is an ad type and the URL that expands it.
        String[][] ads = { { "rfm", "mbsjs::event::bannerclick" }, { "MRAID", "mraid://expand?w=300&h=250" } };
        for (String[] ad : ads) {
            WebView banner = showBanner(ad[0]);
            WebChromeClient chrome = shadowOf(banner).getWebChromeClient();
            final int[] refused = { 0 };
            // Before expanding, the custom view is refused by calling the callback's
            // onCustomViewHidden at once, counted here.
            chrome.onShowCustomView(new FrameLayout(activity), () -> refused[0]++);
            assertEquals("no full screen from the unexpanded banner", 1, refused[0]);
            assertEquals(View.VISIBLE, banner.getVisibility());

            follow(banner, ad[1]);
            View landing = (View) banner.getParent();
            final VideoView player = new VideoView(activity);
            // getFocusedChild returns a VideoView, so the custom view looks like one holding a
            // video player in focus.
            View video = new FrameLayout(activity) {
                @Override
                public View getFocusedChild() {
                    return player;
                }
            };
            // Once expanded, the custom view goes into a visible parent, banner and landing are
            // hidden and the window goes full screen.
            chrome.onShowCustomView(video, () -> { });
            assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
            assertTrue(banner.getVisibility() != View.VISIBLE);
            assertEquals(View.INVISIBLE, landing.getVisibility());
            assertTrue(fullScreen());

            // Back on the banner is consumed and undoes all of it: the view is detached, banner
            // and landing show again and full screen is cleared.
            assertTrue(banner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertNull(video.getParent());
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals(View.VISIBLE, landing.getVisibility());
            // The ad type is the failure message, naming the creative that kept full screen.
            assertFalse(ad[0], fullScreen());
            // Closes the landing so the next ad type starts from a banner in adView.
            follow(banner, ad[0].equals("rfm") ? "mbsjs::event::closelanding" : "mraid://close");
        }
    }

    /**
     * Reads FLAG_FULLSCREEN from the activity window's current attributes.
     */
    private boolean fullScreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
