/*
 * Checks that the html, rfm and MRAID creative views, and the in-app browser's WebView, send
 * non-web links and video file links to other apps. Each link goes through follow, which must
 * report it handled. The next started activity must then be a VIEW intent for exactly that link,
 * or DIAL for a tel: link.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

/** Links that other apps open, from the three creative views and the browser. */
public class AppLinksTest extends AdViewTestBase {

    private void assertLinksGoToOtherApps(WebView view) {
        // Mail, map and store links, plus .mp4 and .3gp files on the test server, must all open as
        // a plain VIEW intent.
        String[] viewLinks = { "mailto:ads@example.com", "geo:0,0?q=coffee", "market://details?id=com.example",
                serverUrl + "clip.mp4", serverUrl + "clip.3gp" };
        for (String link : viewLinks) {
            assertTrue(link, follow(view, link));
            Intent intent = nextStartedActivity();
            assertEquals(link, Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        // A tel: link opens the dialer with the number rather than viewing it.
        assertTrue(follow(view, "tel:5551234"));
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void creativeViewsAndBrowserHandLinksToOtherApps() throws Exception {
        for (String adid : new String[] { "html", "rfm", "MRAID" }) {
            assertLinksGoToOtherApps(showBanner(adid));
            // Handing links out opens no browser, so the shared state stays in banner view.
            assertTrue(MBSUtils.isAdInBannerView());
        }
        // 10005 is the id the browser's WebView is found by. Here it shows a landing page on the
        // test server.
        assertLinksGoToOtherApps((WebView) browserAt(serverUrl + "landing").findViewById(10005));
    }
}
