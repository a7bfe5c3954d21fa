/*
 * Follows a web link out of a banner into HTMLBrowserView and checks the intent's extras, the
 * full-screen events, the shared state, and the browser's toolbar and video handling. openBrowser
 * does the click, then builds the browser activity from the same intent, because Robolectric does
 * not launch started activities. The toolbar is the LinearLayout with id 10001, whose buttons by
 * position are back, forward, reload and close. shows compares a button's bitmap with the named
 * image from the SDK's resources.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The click-through into the in-app browser, its buttons, and full-screen video. */
public class BrowserTest extends AdViewTestBase {

    private HTMLBrowserView openBrowser(String adid, String closeIntent) throws Exception {
        WebView banner = showBanner(adid);
        // Cleared so that only the events caused by the click are checked.
        events.clear();
        String landing = serverUrl + "landing?app=app1";
        assertTrue(follow(banner, landing));

        Intent intent = nextStartedActivity();
        assertEquals(HTMLBrowserView.class.getName(), intent.getComponent().getClassName());
        assertEquals(landing, intent.getStringExtra("cust_url"));
        // close_intent carries an action that differs per creative type, as the pairs in the first
        // test show. An rfm banner registers a receiver for its action, as LifecycleTest checks.
        assertEquals(closeIntent, intent.getStringExtra("close_intent"));
        assertEquals(Arrays.asList("FULL_SCREEN_AD_WILL_DISPLAY", "FULL_SCREEN_AD_DISPLAYED"), events);
        // The shared state is BROWSER_DISP while the browser is up.
        assertEquals(MBSUtils.AdViewState.BROWSER_DISP, MBSUtils.getCurrentState());

        HTMLBrowserView browser = Robolectric.buildActivity(HTMLBrowserView.class, intent).setup().get();
        assertEquals(landing, shadowOf(browserView(browser)).getLastLoadedUrl());
        return browser;
    }

    private static WebView browserView(HTMLBrowserView browser) {
        return (WebView) browser.findViewById(10005);
    }

    private static ImageButton button(HTMLBrowserView browser, int index) {
        return (ImageButton) ((LinearLayout) browser.findViewById(10001)).getChildAt(index);
    }

    private static boolean shows(ImageButton button, String image) {
        // The reference image is loaded through MBSPvtUtils from the class loader of
        // HTMLBrowserView, where the images are packaged as resources.
        Bitmap expected = MBSPvtUtils.getBitmapImage(image, HTMLBrowserView.class.getClassLoader().getResource(image), "test");
        return ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(expected);
    }

    @Test
    public void closingTheBrowserDismissesTheFullScreenAd() throws Exception {
        String[][] ads = { { "html", "com.syrodex.sdk.mbsad.htmlbrowser.dismissed" },
                { "rfm", "com.syrodex.sdk.mbsad.rfmbrowser.dismissed" } };
        for (String[] ad : ads) {
            HTMLBrowserView browser = openBrowser(ad[0], ad[1]);
            events.clear();
            // Index 3 is the close button.
            button(browser, 3).performClick();
            idle();
            assertTrue(browser.isFinishing());
            assertEquals(Arrays.asList("FULL_SCREEN_AD_WILL_DISMISS", "FULL_SCREEN_AD_DISMISSED"), events);
            assertTrue(MBSUtils.isAdInBannerView());
            // Closing gives the dismiss pair and returns the state to banner view. A fresh
            // showBanner then shows that a new request is accepted.
            showBanner(ad[0]);
        }
    }

    @Test
    public void browserButtonsShowTheirStateAndNavigate() throws Exception {
        HTMLBrowserView browser = openBrowser("html", "com.syrodex.sdk.mbsad.htmlbrowser.dismissed");
        WebView page = browserView(browser);
        pageFinished(page);
        // Before any navigation all four buttons show their plain images, so back is not active.
        assertTrue(shows(button(browser, 0), "bitmaps/mbs_browser_back.png"));
        assertTrue(shows(button(browser, 1), "bitmaps/mbs_browser_forward.png"));
        assertTrue(shows(button(browser, 2), "bitmaps/mbs_browser_reload.png"));
        assertTrue(shows(button(browser, 3), "bitmaps/mbs_browser_close.png"));
        assertFalse(shows(button(browser, 0), "bitmaps/mbs_browser_back_active.png"));

        assertTrue(follow(page, serverUrl + "next"));
        assertEquals(serverUrl + "next", shadowOf(page).getLastLoadedUrl());
        // The shadow keeps no history, so back is made possible by hand. The next page finish is
        // what refreshes the button.
        shadowOf(page).setCanGoBack(true);
        pageFinished(page);
        assertTrue(shows(button(browser, 0), "bitmaps/mbs_browser_back_active.png"));
        button(browser, 0).performClick();
        button(browser, 2).performClick();
        // One click each on back and reload must reach the WebView once.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void fullScreenVideoCoversThePageUntilHiddenOrBack() throws Exception {
        HTMLBrowserView browser = openBrowser("html", "com.syrodex.sdk.mbsad.htmlbrowser.dismissed");
        WebView page = browserView(browser);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        View video = new FrameLayout(browser);
        final int[] hidden = { 0 };
        WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;

        chrome.onShowCustomView(video, callback);
        // The SDK puts the video into a FrameLayout of its own and shows it while the page is
        // hidden.
        FrameLayout container = (FrameLayout) video.getParent();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, page.getVisibility());

        chrome.onHideCustomView();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        // Hiding takes the video back out of its container.
        assertEquals(null, video.getParent());

        chrome.onShowCustomView(video, callback);
        // Back while a video is showing returns to the page and is consumed, so the browser stays
        // open.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertFalse(browser.isFinishing());
    }
}
