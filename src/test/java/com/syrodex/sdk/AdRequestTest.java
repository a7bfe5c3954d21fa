/*
 * Checks what MBSAdView sends to the stub ad server and which requests it refuses before any HTTP
 * call. Each test builds a request through the base class and waits for its task. It then reads
 * the query parameters AdServer recorded and the listener events. Denied requests are checked by
 * the reason text in onAdRequested and by AdServer.requests staying empty.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubs.AdServer;

/** An ad request and the requests that are denied. */
public class AdRequestTest extends AdViewTestBase {

    @Test
    public void rfmBannerIsRequestedLoadedAndReceived() throws Exception {
        MBSAdRequest request = adRequest(MBSAdRequest.MBS_TEST_AD_ID_DEFAULT);
        request.setAdDimensionParams(320, 50);
        requestAndWait(request);

        // Only requested so far: onAdReceived waits for the creative's page to finish, which the
        // following steps play.
        assertEquals(Arrays.asList("requested"), events);
        Map<String, String> sent = AdServer.requests.get(0);
        assertEquals("pub1", sent.get("pub"));
        assertEquals("app1", sent.get("app"));
        assertEquals("320x50", sent.get("sze"));
        WebView banner = creative();
        assertTrue(banner instanceof RFMCreativeView);
        assertTrue(loadedHtml(banner).contains("Ad 320x50 for app1"));

        // Finishing the page is what brings the received event and moves the shared state to
        // banner view.
        pageFinished(banner);
        assertEquals(Arrays.asList("requested", "received"), events);
        assertTrue(MBSUtils.isAdInBannerView());
    }

    @Test
    public void requestCarriesTargetingLocationAndModeParams() throws Exception {
        MBSAdRequest request = adRequest("html");
        HashMap<String, String> targeting = map(MBSConstants.MBS_TARGETING_INFO_KEY_AGE, "30");
        request.setTargetingParams(targeting);
        // A second call with the same map still leaves the sent age as the plain value 30.
        request.setTargetingParams(targeting);
        Location location = new Location("gps");
        location.setLatitude(40.5);
        location.setLongitude(-73.25);
        request.setLocation(location);
        request.setLocationDetectType(MBSConstants.MBS_LOCATION_GPS);
        request.setMBSAdMode(MBSConstants.MBS_AD_MODE_TEST);
        requestAndWait(request);

        Map<String, String> sent = AdServer.requests.get(0);
        // The age key goes out under its wire name NBA_AGE.
        assertEquals("30", sent.get("NBA_AGE"));
        assertEquals("40.5", sent.get("lat"));
        assertEquals("-73.25", sent.get("lng"));
        assertEquals("gps", sent.get("ldt"));
        assertEquals("test", sent.get("m"));
        assertEquals("html", sent.get("adid"));
        assertEquals("json", sent.get("rtyp"));
        // clt carries the SDK version, osn the platform name, and rtyp asks for a JSON response.
        assertEquals(MBSConstants.MBSAD_SDK_VERSION, sent.get("clt"));
        assertEquals("Android", sent.get("osn"));
        // no ad size: the screen size in dp
        assertTrue(sent.get("sze").matches("\\d+x\\d+"));
    }

    @Test
    public void deniedWithoutIdsWhenBusyAndWithoutNetwork() throws Exception {
        MBSAdRequest noPub = adRequest("rfm");
        // A null publisher id denies the request at once. The reason is passed as requestUrl, so
        // the base listener records it after the denied prefix.
        noPub.setMBSPubId(null);
        assertFalse(adView.requestMBSAd(noPub));
        assertTrue(events.get(0).startsWith("denied: Ad Request Denied: Set ServerName"));

        // Forcing the shared state to a banner request in flight, and then to a landing page on
        // screen, makes the view refuse each request as busy.
        MBSUtils.changeStateToNew(MBSUtils.AdViewState.BANNER_REQ, "test");
        assertFalse(adView.requestMBSAd(adRequest("rfm")));
        MBSUtils.changeStateToNew(MBSUtils.AdViewState.LANDING_DISP, "test");
        assertFalse(adView.requestMBSAd(adRequest("rfm")));
        assertTrue(events.get(1).contains("busy"));
        assertTrue(events.get(2).contains("busy"));

        // Back to init so that only the missing network can cause the third denial.
        MBSUtils.resetAdStateToInit("test");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network-state permission is granted and no network is active, so the view finds no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(adView.requestMBSAd(adRequest("rfm")));
        assertTrue(events.get(3).contains("Network not available"));
        // None of the three denied requests reached the server.
        assertTrue(AdServer.requests.isEmpty());
    }
}
