/*
 * Drives an MRAID banner end to end, with Rhino acting as the creative's JavaScript engine.
 * showMraidBanner loads the bridge script into a Rhino scope. engine() then pumps both ways: it
 * runs the SDK's javascript: URLs and hands the page's queued URLs back to the SDK until neither
 * side has more. The test asserts how expand, close, open and a load error move the banner between
 * adView and the landing container, and which events reach the creative and the listener.
 * Context.enter binds the Rhino context to the test thread, so exitRhino must pair it with an
 * exit.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.shadow.api.Shadow;

/** The MRAID bridge script run in Rhino as the creative's engine, and the SDK's commands. */
public class MraidBridgeTest extends AdViewTestBase {

    /**
     * Entered in showMraidBanner and null until then, which exitRhino checks.
     */
    private Context js;
    /**
     * Global scope of the page; window is aliased to it and the sent and heard arrays live on it.
     */
    private Scriptable page;
    private MRDCreativeView banner;
    /**
     * Count of the WebView's loaded URLs already run; it only grows, so each javascript: URL runs
     * once across engine() calls.
     */
    private int evaluated;

    /** Shows an MRAID banner whose page runs the bridge that the SDK put in its head. */
    private void showMraidBanner() throws Exception {
        requestAndWait(adRequest("MRAID"));
        banner = (MRDCreativeView) creative();
        // The path comes from the script tag in the loaded HTML, so the test runs the very file
        // the page references.
        String bridge = new String(Files.readAllBytes(Paths.get(
                find("<script src='file://([^']+)'>", loadedHtml(banner)))), StandardCharsets.UTF_8);
        js = Context.enter();
        // Runs scripts in Rhino's interpreter instead of compiling them to Java classes.
        js.setInterpretedMode(true);
        page = js.initStandardObjects();
        // A page hands a URL to its host by setting location; here the setter queues it in sent
        // for engine() to deliver.
        run("var window = this; var sent = []; var heard = [];"
                + "Object.defineProperty(this, 'location', { set: function (url) { sent.push(url); } });");
        run(bridge);
        // Each listener records the event name joined by colons with its defined arguments, e.g.
        // an error with message "Failed to load ad" and action load is heard as "error:Failed to
        // load ad:load".
        run("['ready', 'stateChange', 'viewableChange', 'error'].forEach(function (e) {"
                + "  mraid.addEventListener(e, function (a, b) { heard.push([e, a, b].filter(function (x) { return x !== undefined; }).join(':')); }); });");
        // The first state, ready and viewable events come out of this page-finished step and the
        // engine run after it; events is then cleared so tests see only what follows.
        pageFinished(banner);
        engine();
        events.clear();
    }

    @After
    public void exitRhino() {
        // Context.exit without a matching enter throws, so tests that never showed a banner skip
        // it.
        if (js != null) {
            Context.exit();
        }
    }

    private String run(String script) {
        // Context.toString gives the JavaScript string form of the result, so a count comes back
        // as "0" and an array as its comma-joined items.
        return Context.toString(js.evaluateString(page, script, "page", 1, null));
    }

    /** The engine: runs the javascript: URLs the SDK loaded and hands the page's URLs to the SDK. */
    private void engine() {
        // Repeats until a pass finds no page URL queued, because running the SDK's scripts can
        // make the page send more, and following a page URL can make the SDK load more scripts.
        while (true) {
            List<String> loaded = ((EngineWebView) Shadow.extract(banner)).loadedUrls;
            while (evaluated < loaded.size()) {
                String url = loaded.get(evaluated++);
                if (url.startsWith("javascript:")) {
                    run(url.substring("javascript:".length()));
                }
            }
            if (run("sent.length").equals("0")) {
                return;
            }
            // Delivers the oldest queued URL first, and follow must report it handled.
            assertTrue(follow(banner, run("sent.shift()")));
        }
    }

    private void creativeCalls(String script) {
        run(script);
        engine();
    }

    @Test
    public void expandCloseAndOpenReachTheSdk() throws Exception {
        showMraidBanner();
        // State goes to default before ready fires, and then the banner is seen as viewable.
        assertEquals("stateChange:default,ready,viewableChange:true", run("heard.join()"));
        assertEquals("inline", run("mraid.getPlacementType()"));

        // The size from setExpandProperties lands on the banner's layout params, 300 by 250.
        creativeCalls("mraid.setExpandProperties({ width: 300, height: 250 }); mraid.expand();");
        ViewGroup landing = (ViewGroup) banner.getParent();
        assertEquals(1001, landing.getId());
        assertEquals(300, banner.getLayoutParams().width);
        assertEquals(250, banner.getLayoutParams().height);
        assertNotNull(banner.findViewById(1004));
        assertEquals("expanded", run("mraid.getState()"));
        assertEquals(Arrays.asList("FULL_SCREEN_AD_WILL_DISPLAY", "FULL_SCREEN_AD_DISPLAYED"), events);
        assertEquals(MBSUtils.AdViewState.LANDING_DISP, MBSUtils.getCurrentState());

        // 1004 is a view inside the expanded banner whose click collapses it; the page learns of
        // that through javascript: URLs, hence the engine run.
        banner.findViewById(1004).performClick();
        engine();
        assertEquals(adView, banner.getParent());
        assertNull(activity.findViewById(1001));
        assertEquals("default", run("mraid.getState()"));
        assertTrue(MBSUtils.isAdInBannerView());

        // With a custom close the 1004 view is not added, so only the creative's mraid.close() can
        // collapse the banner.
        creativeCalls("mraid.useCustomClose(true); mraid.expand();");
        assertEquals(1001, ((View) banner.getParent()).getId());
        assertNull(banner.findViewById(1004));
        creativeCalls("mraid.close();");
        assertEquals(adView, banner.getParent());
        assertEquals("stateChange:expanded,stateChange:default", run("heard.slice(-2).join()"));

        events.clear();
        // The URL reaches the browser intent unencoded, space included.
        creativeCalls("mraid.open('" + serverUrl + "landing?app=app1&q=a b');");
        Intent browser = nextStartedActivity();
        assertEquals(HTMLBrowserView.class.getName(), browser.getComponent().getClassName());
        assertEquals(serverUrl + "landing?app=app1&q=a b", browser.getStringExtra("cust_url"));
        assertEquals("com.syrodex.sdk.mbsad.mrdbrowser.dismissed", browser.getStringExtra("close_intent"));
        assertEquals(Arrays.asList("FULL_SCREEN_AD_WILL_DISPLAY", "FULL_SCREEN_AD_DISPLAYED"), events);

        // A load error on the banner reaches the page as an error event whose action is load.
        shadowOf(banner).getWebViewClient().onReceivedError(banner, -2, "host lookup", serverUrl);
        engine();
        assertTrue(run("heard.join()").endsWith(",error:Failed to load ad:load"));
    }
}
