/*
 * Exercises the RevvSmartTag ad, which is not shown in adView as received. The SDK loads the tag
 * page into a WebView with SMT_TAG_IFC registered, and once that page finishes it runs a call to
 * getSmartTagContent(rtbAd, rtbcapi, cType). The tests call that interface method themselves with
 * chosen arguments. They check what creative ends up in adView, the listener events, the stored ad
 * parameters and the tracking hits.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;

/** The smart tag, read in an off-screen WebView through its JavaScript interface. */
public class SmartTagTest extends AdViewTestBase {

    private MBSRequestHandler.SmartTagJavaScriptInterface requestTag() throws Exception {
        requestAndWait(adRequest("RevvSmartTag"));
        // The tag view is taken as the last WebView that got a JavaScript interface.
        WebView tagView = EngineWebView.lastWithInterface;
        pageFinished(tagView);
        // Finishing the tag page must load the call that passes the page's three values to the
        // interface.
        assertTrue(shadowOf(tagView).getLastLoadedUrl().contains("window.SMT_TAG_IFC.getSmartTagContent(rtbAd,rtbcapi,cType)"));
        return (MBSRequestHandler.SmartTagJavaScriptInterface) shadowOf(tagView).getJavascriptInterface("SMT_TAG_IFC");
    }

    @Test
    public void tagPageNamesTheMediatorOfItsAd() throws Exception {
        MBSRequestHandler.SmartTagJavaScriptInterface tagInterface = requestTag();
        String page = loadedHtml(EngineWebView.lastWithInterface);
        assertEquals(0, adView.getChildCount());

        // the page's script, as the engine would run it
        tagInterface.getSmartTagContent(find("(<div id='rtbad'>.*</div>)</body>", page),
                find("name='rtbcapi' content='([^']*)'", page), find("name='cTyp' content='([^']*)'", page));
        // The creative is read only after idle, so the work the interface call queued has run.
        idle();
        WebView banner = creative();
        // With the tag's rtbcapi of MRAID, the creative is an MRAID view holding the rtbad div's
        // content.
        assertTrue(banner instanceof MRDCreativeView);
        assertTrue(loadedHtml(banner).contains("mraid.expand()"));
        pageFinished(banner);
        // The tag page and its creative count as one request: requested, then received.
        assertEquals(Arrays.asList("requested", "received"), events);
    }

    @Test
    public void tagIsNotRunWhereItsInterfaceIsOpenToReflection() throws Exception {
        // Saved so the finally block can restore it for the tests that follow.
        int sdk = Build.VERSION.SDK_INT;
        EngineWebView.lastWithInterface = null;
        // At API 16 the request must fail without a tag view, because before API 17 every public
        // method of a JavaScript interface is reachable from the page.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            requestAndWait(adRequest("RevvSmartTag"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(EngineWebView.lastWithInterface);
        assertEquals(Arrays.asList("requested", "failed"), events);
    }

    @Test
    public void failStatusAndMissingBodyFail() throws Exception {
        // A body carrying failstatus: fails the request, and so does a null body.
        requestTag().getSmartTagContent("<div>failstatus:nobid</div>", "rfm", "html");
        idle();
        requestTag().getSmartTagContent(null, null, null);
        idle();
        assertEquals(Arrays.asList("requested", "failed", "requested", "failed"), events);
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void cdataIsStrippedAndApiAndTypeDefault() throws Exception {
        // Both CDATA wrappers, including the commented one, are removed and the pieces joined.
        // With a null api the creative is still an MRAID view, and an empty type is stored as
        // html.
        requestTag().getSmartTagContent("<![CDATA[<p>ad</p>]]><!--[CDATA[<p>more</p>]]-->", null, "");
        idle();
        WebView banner = creative();
        assertTrue(banner instanceof MRDCreativeView);
        assertTrue(loadedHtml(banner).contains("<p>ad</p><p>more</p>"));
        assertEquals("html", adView.getRequestHandler().adParams.get("type"));
    }

    @Test
    public void jsonContentFiresItsTrackingUrls() throws Exception {
        // The json body carries two URLs: a finished page hits strk, and a load error hits ftrk.
        String json = "{\"ftrk\":\"" + serverUrl + "ftrk\",\"strk\":\"" + serverUrl + "strk\"}";
        requestTag().getSmartTagContent(json, "rfm", "json");
        idle();
        pageFinished(creative());
        awaitHit("/strk");

        requestTag().getSmartTagContent(json, "rfm", "json");
        idle();
        WebView banner = creative();
        shadowOf(banner).getWebViewClient().onReceivedError(banner, -2, "host lookup", serverUrl);
        awaitHit("/ftrk");
        // Each tracker is hit exactly once, in that order.
        assertEquals(Arrays.asList("/strk", "/ftrk"), AdServer.hits);
    }

    /**
     * Polls every 20 ms, at most 250 times (about 5 s), since the server records hits on its own
     * thread.
     */
    private static void awaitHit(String path) throws InterruptedException {
        for (int i = 0; i < 250 && !AdServer.hits.contains(path); i++) {
            Thread.sleep(20);
        }
        assertTrue(path + " not requested: " + AdServer.hits, AdServer.hits.contains(path));
    }
}
