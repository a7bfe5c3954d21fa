/*
 * Checks the table that maps a creative type to a mediator class, and the test creative mode that
 * replaces what the server returns. The table and the test type are static, so defaults copies the
 * table when each test instance is made. restoreMediators puts it back after every test.
 * VideoMediator stands in for a publisher's own mediator: it keeps the params it is given and
 * reports success at once.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import stubs.AdServer;

/** Custom mediators and the test creative mode. */
public class MediatorTest extends AdViewTestBase {

    /** A publisher's own mediator: it reports the ad it is given as loaded. */
    public static class VideoMediator extends MBSBaseMediator {
        /**
         * Static so the test can read the params after the SDK created and used its own instance.
         */
        static HashMap<String, String> loaded;

        @Override
        public void loadAd(HashMap<String, String> params) {
            loaded = params;
            // Reporting finished at once is what yields the received event.
            mMediatorListener.OnMediatorDidFinishLoadingAd("video");
        }

        @Override
        public void loadAdWithParams(String adContent) { }

        @Override
        public void resetMediatorAdView() { }
    }

    private final HashMap<String, String> defaults = new HashMap<>(MBSBaseMediator.getMediatorhashmap());

    @After
    public void restoreMediators() {
        MBSBaseMediator.setMediatorHashMap(defaults);
        MBSBaseMediator.setTestCreativeType("none");
    }

    @Test
    public void customMediatorIsAnnouncedInSupAndLoadsItsAd() throws Exception {
        // Adding an entry for rfm does not replace the built-in one: rfm still gives
        // RFMApiMediator, while the new video entry is used.
        MBSBaseMediator.updateMediatorHashMap(map("video", VideoMediator.class.getName(), "rfm", "com.example.Other"));
        assertEquals(RFMApiMediator.class, MBSBaseMediator.getMediator("rfm").getClass());
        assertTrue(MBSBaseMediator.getMediator("video") instanceof VideoMediator);

        // With test type video and data 42 the served ad is swapped. The sup parameter names the
        // custom type, and the mediator gets rspData {siteid:42} of type json.
        MBSBaseMediator.setTestCreativeType("video");
        MBSBaseMediator.setTestCreativeData("42");
        requestAndWait(adRequest("rfm"));
        assertEquals("video", AdServer.requests.get(0).get("sup"));
        assertEquals("{siteid:42}", VideoMediator.loaded.get("rspData"));
        assertEquals("json", VideoMediator.loaded.get("type"));
        assertEquals(Arrays.asList("requested", "received"), events);

        // setMediatorHashMap replaces the whole table, so rfm is left without a mediator.
        MBSBaseMediator.setMediatorHashMap(map("video", VideoMediator.class.getName()));
        assertNull(MBSBaseMediator.getMediator("rfm"));
    }

    @Test
    public void testCreativeModeReplacesTheServedAd() throws Exception {
        // An html request with test type rfm and data 7 shows an RFMCreativeView loaded with
        // {siteid:7}, and the request sends no sup parameter.
        MBSBaseMediator.setTestCreativeType("rfm");
        MBSBaseMediator.setTestCreativeData("7");
        requestAndWait(adRequest("html"));
        WebView banner = creative();
        assertTrue(banner instanceof RFMCreativeView);
        assertEquals("{siteid:7}", loadedHtml(banner));
        assertNull(AdServer.requests.get(0).get("sup"));
    }
}
