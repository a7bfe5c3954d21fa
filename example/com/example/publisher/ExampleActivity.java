/*
 * Shows a single 320x50 banner: onCreate makes the MBSAdView the whole content view and sends one
 * request. The server and the ad id come from JVM system properties, with a local server and the
 * rfm ad id as fallbacks. The activity is also the view's listener, so every SDK callback lands in
 * print. print records the callback in callbacks for a runner to inspect and echoes it to standard
 * output. onDestroy hands teardown to the view before the activity's own.
 */
package com.example.publisher;

import android.app.Activity;
import android.os.Bundle;

import com.syrodex.sdk.MBSAdRequest;
import com.syrodex.sdk.MBSAdView;
import com.syrodex.sdk.MBSAdViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A publisher's screen: an MBSAdView that requests one ad from the ad server and ad id given by
 * the settings mbs.server and mbs.adid, and a listener that prints each callback.
 */
public class ExampleActivity extends Activity implements MBSAdViewListener {

    /**
     * Public so a host such as RunExample can read the view's children to find the creative the
     * SDK added.
     */
    public MBSAdView adView;
    /**
     * Callbacks in arrival order. A runner polls this list for onAdFailed.
     */
    public final List<String> callbacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adView = new MBSAdView(this, this);
        setContentView(adView);

        MBSAdRequest request = new MBSAdRequest();
        request.setMBSParams(System.getProperty("mbs.server", "http://127.0.0.1:8085/"), "example-pub", "example-app");
        request.setMBSTestAdId(System.getProperty("mbs.adid", "rfm"));
        request.setAdDimensionParams(320, 50);
        // The accepted-or-denied result is not checked here; a denial still arrives as
        // onAdRequested with accepted false.
        adView.requestMBSAd(request);
    }

    @Override
    protected void onDestroy() {
        // The view resets the SDK's shared ad state and unregisters its creative's receivers, as
        // LifecycleTest checks.
        adView.mbsAdViewDestroy();
        super.onDestroy();
    }

    private void print(String callback) {
        callbacks.add(callback);
        System.out.println("listener: " + callback);
    }

    public void onAdRequested(MBSAdView view, String requestUrl, boolean accepted) {
        print("onAdRequested " + accepted + " " + requestUrl);
    }

    public void onAdReceived(MBSAdView view) {
        print("onAdReceived");
    }

    public void onAdFailed(MBSAdView view) {
        print("onAdFailed");
    }

    public void onAdStateChangeEvent(MBSAdView view, MBSAdViewEvent event) {
        print("onAdStateChangeEvent " + event);
    }
}
