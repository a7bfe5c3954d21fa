/*
 * Shared setup for the SDK tests: one stub ad server for the whole JVM, a fresh Activity and
 * MBSAdView per test, and a listener that turns each callback into a short string in events.
 * Robolectric's WebView runs no engine, so the helpers play the engine's side. pageFinished and
 * follow call the view's own WebViewClient, and idle drains the main looper so posted work runs.
 * Tests call requestAndWait or showBanner first, then creative to get the added view. awaitTask
 * polls because a task's result is only delivered when the looper is idled.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdServer;

/**
 * A publisher's screen with an MBSAdView, the ad server stand-in, and the WebView engine's part
 * (page finished, link clicks) played through Robolectric's WebView shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdViewTestBase.EngineWebView.class)
public abstract class AdViewTestBase {

    /** Robolectric's WebView, also keeping every URL loaded and the last view given a JavaScript interface. */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        /**
         * Static, so it holds the last view from any instance. A test must read it right after the
         * view it cares about adds an interface.
         */
        static WebView lastWithInterface;
        /**
         * Every URL in call order, including script the SDK runs through loadUrl.
         */
        final List<String> loadedUrls = new ArrayList<>();
        @RealObject WebView realView;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The super call comes first so the shadow's own last-URL record still works.
            super.loadUrl(url);
            loadedUrls.add(url);
        }

        @Implementation
        @Override
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            lastWithInterface = realView;
        }
    }

    static HttpServer server;
    static String serverUrl;

    protected Activity activity;
    protected MBSAdView adView;
    protected final List<String> events = new ArrayList<>();

    protected final MBSAdViewListener listener = new MBSAdViewListener() {
        public void onAdRequested(MBSAdView view, String requestUrl, boolean accepted) {
            // A denied request carries its reason in requestUrl, kept after the denied prefix.
            // State events are kept by their enum name.
            events.add(accepted ? "requested" : "denied: " + requestUrl);
        }
        public void onAdReceived(MBSAdView view) { events.add("received"); }
        public void onAdFailed(MBSAdView view) { events.add("failed"); }
        public void onAdStateChangeEvent(MBSAdView view, MBSAdViewListener.MBSAdViewEvent event) { events.add(event.name()); }
    };

    @Before
    public void setUpAdView() throws Exception {
        if (server == null) {
            server = AdServer.start(0);
            serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        // The server's record lists, the test creative type and the hardware acceleration switch
        // are static, so each is reset before every test.
        AdServer.requests.clear();
        AdServer.hits.clear();
        MBSBaseMediator.setTestCreativeType("none");
        MBSPvtUtils.setHwAccelerationAllowed(false);
        // setup runs create, start and resume, so the activity is resumed before the view is
        // added.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adView = new MBSAdView(activity, listener);
        activity.setContentView(adView);
    }

    protected MBSAdRequest adRequest(String adid) {
        MBSAdRequest request = new MBSAdRequest();
        request.setMBSParams(serverUrl, "pub1", "app1");
        request.setMBSTestAdId(adid);
        return request;
    }

    /** Requests an ad and waits, bounded, until its response has been handled on the main thread. */
    protected void requestAndWait(MBSAdRequest request) throws InterruptedException {
        // The request must be accepted. The task is read right afterwards, while it is still the
        // handler's current one.
        assertTrue(adView.requestMBSAd(request));
        awaitTask(adView.getRequestHandler().getCurrentTask());
    }

    protected static void awaitTask(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round drains the main looper, so
        // onPostExecute can run and the task is marked finished.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the task is still not finished after the rounds run out.
        assertTrue("request not answered in time", task.getStatus() == AsyncTask.Status.FINISHED);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected WebView creative() {
        return (WebView) adView.getChildAt(0);
    }

    protected static String loadedHtml(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** The engine's page finished for the view's loaded page. */
    protected static void pageFinished(WebView view) {
        // about:blank is passed whatever was loaded. idle then runs what the SDK posted in
        // response.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        idle();
    }

    /** A link followed in the view, as the engine hands it to the view's WebViewClient. */
    protected static boolean follow(WebView view, String url) {
        // True means the view's client took the link itself, for example by starting another
        // activity.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        idle();
        return handled;
    }

    /** Requests a banner of the given creativeApi and finishes its page: the ad is on screen. */
    protected WebView showBanner(String adid) throws InterruptedException {
        // The request must be accepted and answered, and the creative is expected as the view's
        // first child.
        requestAndWait(adRequest(adid));
        WebView banner = creative();
        pageFinished(banner);
        return banner;
    }

    /** The in-app browser as the SDK starts it, showing the url. */
    protected HTMLBrowserView browserAt(String url) {
        // cust_url is the extra that the SDK sets when it opens the browser, as BrowserTest
        // checks.
        Intent open = new Intent(activity, HTMLBrowserView.class).putExtra("cust_url", url);
        return Robolectric.buildActivity(HTMLBrowserView.class, open).setup().get();
    }

    protected Intent nextStartedActivity() {
        // Robolectric records started activities without launching them. Each call takes the next
        // one off that record.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first group of the regex's first match in the text. */
    protected static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A miss fails the test with the searched text as the message.
        assertTrue(text, m.find());
        return m.group(1);
    }

    protected static HashMap<String, String> map(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments are read as key then value. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
