/*
 * Covers what happens after the server answers: which WebView subclass shows each kind of ad, the
 * MRAID bridge script written to app storage, JavaScript alerts, failures at each step, and a
 * stale response arriving after a newer request. Tests play the engine's part by hand through the
 * shadow WebView's clients, using pageFinished, onJsAlert and onReceivedError. After each step
 * they check the listener events and the SDK's shared state.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The banner shown by its mediator, and the ads that fail. */
public class AdResponseTest extends AdViewTestBase {

    @Test
    public void htmlAdIsShownInHtmlAdWebview() throws Exception {
        requestAndWait(adRequest("html"));
        WebView banner = creative();
        assertTrue(banner instanceof HTMLAdWebview);
        // The HTML ad is loaded with the ad server's URL as its base, so relative links in it
        // resolve against that server.
        assertEquals(serverUrl, shadowOf(banner).getLastLoadDataWithBaseURL().baseUrl);
        pageFinished(banner);
        assertEquals(Arrays.asList("requested", "received"), events);
    }

    @Test
    public void mraidAdGetsTheBridgeScriptFromTheSdkJar() throws Exception {
        requestAndWait(adRequest("MRAID"));
        WebView banner = creative();
        assertTrue(banner instanceof MRDCreativeView);
        File bridge = new File(find("<head><script src='file://([^']+)'></script>", loadedHtml(banner)));
        assertEquals(new File(activity.getFilesDir(), "mbs_mraid.js"), bridge);
        String copied = new String(Files.readAllBytes(bridge.toPath()), StandardCharsets.UTF_8);
        assertTrue(copied.contains("window.mrdbridge"));
        // The copied script must sit on a single line, with no newline characters.
        assertFalse(copied.contains("\n"));

        pageFinished(banner);
        assertEquals(Arrays.asList("requested", "received"), events);
        // After the page finishes, the SDK runs script through loadUrl that fires the bridge's
        // change event with the default state.
        assertTrue(shadowOf(banner).getLastLoadedUrl().contains("window.mrdbridge.fireChangeEvent({state: 'default'"));
        // A second view is built first, and the banner's own state must still read default
        // afterwards.
        new MRDCreativeView(activity);
        assertEquals(MRDCreativeView.MRDCreativeViewStates.MRAID_CREATIVE_STATE_DEFAULT,
                ((MRDCreativeView) banner).getmCreativeViewState());
    }

    @Test
    public void creativeAlertsAreAnsweredSoTheirScriptGoesOn() throws Exception {
        for (String adid : new String[] { "rfm", "MRAID" }) {
            WebView banner = showBanner(adid);
            final int[] answered = { 0 };
            // JsResult's callback counts the answer. Each creative's chrome client must confirm or
            // cancel exactly once, or the alert would hold up the page's script.
            shadowOf(banner).getWebChromeClient().onJsAlert(banner, serverUrl, "hello", new JsResult(r -> answered[0]++));
            assertEquals(adid, 1, answered[0]);
        }
    }

    @Test
    public void failedResponsesReportFailureAndLetTheNextRequestThrough() throws Exception {
        MBSAdRequest httpError = adRequest("rfm");
        // Three failing cases: a missing/ path on the server, an empty publisher id, and the video
        // ad id. Each must give requested then failed.
        httpError.setMBSServerName(serverUrl + "missing/");
        MBSAdRequest statusError = adRequest("rfm");
        statusError.setMBSPubId("");
        for (MBSAdRequest failing : Arrays.asList(httpError, statusError, adRequest("video"))) {
            events.clear();
            requestAndWait(failing);
            assertEquals(Arrays.asList("requested", "failed"), events);
            assertEquals(0, adView.getChildCount());
            // After each failure no view was added and the state is back at init, which is what
            // lets the next request through.
            assertTrue(MBSUtils.isAdInInit());
        }

        // Forcing the flash creative type makes an otherwise working rfm ad fail.
        MBSBaseMediator.setTestCreativeType("flash");
        events.clear();
        requestAndWait(adRequest("rfm"));
        assertEquals(Arrays.asList("requested", "failed"), events);
        MBSBaseMediator.setTestCreativeType("none");

        events.clear();
        requestAndWait(adRequest("rfm"));
        WebView banner = creative();
        // A load error that the engine reports after the creative was added also ends in failed
        // and resets the state to init.
        shadowOf(banner).getWebViewClient().onReceivedError(banner, -2, "host lookup", serverUrl);
        assertEquals(Arrays.asList("requested", "failed"), events);
        assertTrue(MBSUtils.isAdInInit());
    }

    @Test
    public void supersededResponseIsIgnored() throws Exception {
        final List<View> added = new ArrayList<>();
        adView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { added.add(child); }
            public void onChildViewRemoved(View parent, View child) { }
        });
        assertTrue(adView.requestMBSAd(adRequest("html")));
        // The first request's task is captured before destroy, so the test can also wait for its
        // late response.
        MBSRequestHandler.RequestTask first = adView.getRequestHandler().getCurrentTask();
        // Destroying between the two requests supersedes the first one, so its response must not
        // add a view.
        adView.mbsAdViewDestroy();
        requestAndWait(adRequest("rfm"));
        awaitTask(first);

        // Only the rfm creative of the second request was ever added.
        assertEquals(1, added.size());
        assertTrue(added.get(0) instanceof RFMCreativeView);
    }
}
