/*
 * Hosts an HTML ad creative in a WebView and turns the creative's navigation requests into
 * actions: dialing, launching external apps, opening an in-app browser, or expanding the banner
 * into a full-screen landing view and collapsing it back. The constructor configures the WebView
 * and installs MBSAdWebViewClient, which intercepts URLs and reports load success or failure, and
 * MBSAdWebChromeClient, which shows HTML5 custom views such as video in a container created on the
 * first expansion. Expansion moves this view out of its parent into an overlay under the
 * activity's content frame and leaves a placeholder at the same child index, so collapsing can put
 * it back in place. A broadcast receiver registered at construction reacts to the in-app browser
 * closing and stays registered until resetAdView runs. Banner, landing and browser states are read
 * and changed through MBSUtils, and progress is reported through RFMCreativeViewListener.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Ad View Layer
 */
class RFMCreativeView extends WebView {
    private static final String LOG_TAG = "RFMCreativeView";

    /**
     * Handles the action that processOpenCustURL passes to the in-app browser as its close_intent.
     * If MBSUtils reports that the browser was opened from the landing view, the state steps back
     * to the previous one; otherwise, in the landing view, the listener gets will-dismiss and then
     * dismissed, both with isModal true.
     */
    private class RFMBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.syrodex.sdk.mbsad.rfmbrowser.dismissed".equals(intent
                    .getAction())) {
                if (MBSUtils.isTransitionFromBrowserToLanding()) {
                    MBSUtils.changeStateToPrev(LOG_TAG);
                } else if (MBSUtils.isAdInLandingView()) {
                    if (null != rfmCreativeViewListener) {
                        rfmCreativeViewListener
                                .onFullScreenAdWillDismiss(true);
                        rfmCreativeViewListener.onFullScreenAdDismissed(true);
                    }
                }
            }
        }
    }

    /**
     * Event codes passed to the creative's platHandleEvent JavaScript function: 0 is sent after
     * expanding to the landing view, 2 after collapsing back to the banner.
     */
    private static final	int		MBS_VIEW_TRANS_BANNER_TO_LANDING = 0;
    private static final	int		MBS_VIEW_TRANS_LANDING_TO_BANNER = 2;

    /**
     * Set on expansion and cleared on collapse; together with bannerViewIdx it records where the
     * banner sat so resizeLandingToBanner can return it to the same parent and position.
     */
    private SoftReference<ViewGroup> mBannerViewParent;
    private int bannerViewIdx = 0;

    /**
     * The banner's own layout params from before expansion, reused when it is re-added so it keeps
     * its original size in the host layout.
     */
    private ViewGroup.LayoutParams orgBannerLayoutParams;

    /**
     * Ids given to the landing overlay, the placeholder left in the banner's slot and the custom
     * view container, so other methods can find them with findViewById from the root view.
     */
    private static final int LANDING_BGVIEW_ID = 1001;
    private static final int BANNER_HOLDER_VIEW_ID = 1002;
    private static final int CUSTOM_VIEW_CONTAINER_ID = 1003;

    /**
     * Display density, used to turn the dp geometry constants below into pixels.
     */
    private float mDensity;

    private int mCurrentOrientation;

    /**
     * Landscape landing geometry in dp, scaled by mDensity at use; on density 1.5 the view is 480
     * by 400 px (320*1.5 and 267*1.5, truncated) offset 7 px down.
     */
    private static int LANDSCAPE_AD_X = 0;
    private static int LANDSCAPE_AD_Y = 5;
    private static int LANDSCAPE_AD_WIDTH = 320;
    private static int LANDSCAPE_AD_HEIGHT = 267;

    /**
     * Portrait landing geometry in dp; on density 2.0 this gives a 640 by 854 px view offset 10 px
     * from the top.
     */
    private static int PORTRAIT_AD_X = 0;
    private static int PORTRAIT_AD_Y = 5;
    private static int PORTRAIT_AD_WIDTH = 320;
    private static int PORTRAIT_AD_HEIGHT = 427;

    private RFMBroadcastReceiver mRFMBroadcastReceiver;

    private RFMCreativeViewListener rfmCreativeViewListener;

    /**
     * Every constructor ends in the three-argument one; a null listener simply means no callbacks,
     * since every call site checks the listener for null.
     */
    public RFMCreativeView(Context context) {
        this(context, null, null);
    }

    public RFMCreativeView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public RFMCreativeView(Context context,
            RFMCreativeViewListener rfmCreativeViewListener) {
        this(context, null, rfmCreativeViewListener);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RFMCreativeView(Context context, AttributeSet attrs,
            RFMCreativeViewListener rfmCreativeViewListener) {
        super(context, attrs);

        setRfmCreativeViewListener(rfmCreativeViewListener);

        // When WebViewDatabase is unavailable the constructor returns here, leaving the WebView
        // unconfigured: no clients, JavaScript, receiver, software layer or touch listener.
        if (null == WebViewDatabase.getInstance(context)) {
            if (MBSLog.canLogErr()) {
                Log.e(LOG_TAG,
                        "Disabling ad webview because local cache file is inaccessbile."
                                + "see bug : http://code.google.com/p/android/issues/detail?id=10789");
            }
            return;
        } else {
            initRFMCreativeView(context, attrs);
        }
        // On API 11 and later the view is forced onto a software layer unless MBSPvtUtils allows
        // hardware acceleration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (false == MBSPvtUtils.isHwAccelerationAllowed()) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Take focus on touch down/up without consuming the event
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taking focus on a tap lets key events such as Back reach onKeyDown; returning
                // false still lets the WebView process the touch itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Runs once per instance from the constructor. JavaScript, DOM storage and geolocation are
     * enabled for the creative, and cookies are accepted through the process-wide CookieManager
     * singleton, so that setting affects every WebView in the app.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initRFMCreativeView(Context context, AttributeSet attrs) {

        // A transparent background lets the host layout show through any part of the banner the
        // creative leaves undrawn.
        setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = this.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        setScrollbarFadingEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // The clients are created lazily and kept in fields so onKeyDown and the video key
        // listener can call the same chrome client instance.
        if (null == mMBSAdWebViewClient) {
            mMBSAdWebViewClient = new MBSAdWebViewClient();
        }

        setWebViewClient(mMBSAdWebViewClient);
        resetAdStateToInit();

        if (null == mMBSAdWebChromeClient) {
            mMBSAdWebChromeClient = new MBSAdWebChromeClient();
        }

        setWebChromeClient(mMBSAdWebChromeClient);

        mDensity = getResources().getDisplayMetrics().density;

        // Read once here and only logged; the live orientation used for expansion comes from
        // getCurrentOrientation.
        mCurrentOrientation = context.getResources().getConfiguration().orientation;

        if (MBSLog.canLogVerbose()) {
            Log.v(LOG_TAG, "MBSAd orientation:" + mCurrentOrientation);
        }
        setFocusable(true);

        // Registered on getContext(), so the same context is used again in resetAdView to
        // unregister it.
        registerCustUrlDismissedReceiver();
    }

    private MBSAdWebViewClient mMBSAdWebViewClient;
    private MBSAdWebChromeClient mMBSAdWebChromeClient;
    private VideoView mVideoView;

    private void registerCustUrlDismissedReceiver() {
        if (null == mRFMBroadcastReceiver) {
            mRFMBroadcastReceiver = new RFMBroadcastReceiver();
        }

        getContext()
                .registerReceiver(
                        mRFMBroadcastReceiver,
                        new IntentFilter(
                                "com.syrodex.sdk.mbsad.rfmbrowser.dismissed"));
    }

    /**
     * The creative's HTML comes from the "rspData" entry of adParams and is loaded with adBaseUrl
     * as the origin for its relative URLs, or a fixed fallback base when adBaseUrl is null. A null
     * map or missing entry loads nothing and only logs an error; no history URL is passed.
     */
    protected void loadAdContent(HashMap<String, String> adParams,
            String adBaseUrl) {
        if (null != adParams) {
            String htmlStringToLoad = adParams.get("rspData");

            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "loading HTML data:" + htmlStringToLoad);
            }
            if (null != htmlStringToLoad) {
                if (null == adBaseUrl) {
                    adBaseUrl = "http://ads.example";
                }
                loadDataWithBaseURL(adBaseUrl, htmlStringToLoad, "text/html",
                        "utf-8", null);
            } else {
                if (MBSLog.canLogErr()) {
                    Log.e(LOG_TAG, "No HTML data");
                }
            }
        } else {
            if (MBSLog.canLogErr()) {
                Log.e(LOG_TAG, "adParams null");
            }
        }
    }

    private void resetAdStateToInit() {
    }

    /**
     * Unregisters the dismissal receiver. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that isn't registered, and such exceptions are
     * caught and logged, so calling this twice or after an early constructor return is harmless.
     */
    protected void resetAdView() {
        if (null != mRFMBroadcastReceiver) {
            try {
                getContext()
                        .unregisterReceiver(
                                mRFMBroadcastReceiver);
            } catch (Exception ex) {
                if (MBSLog.canLogVerbose()) {
                    Log.v(LOG_TAG,
                            "exception in unregisterReceiver:"
                                    + ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * loadFailed is set by any load error and never cleared, so once a load fails this client
     * stops reporting success for every later page finish.
     */
    private class MBSAdWebViewClient extends WebViewClient {
        private boolean loadFailed = false;

        /**
         * Map and browser links both go straight to an external app through
         * launchActionViewForExitingAppWithUrl and always report the URL as handled.
         */
        private boolean processOpenMapURL(String url) {
            launchActionViewForExitingAppWithUrl(url);

            return true;
        }

        private boolean processOpenBrowserURL(String url) {
            launchActionViewForExitingAppWithUrl(url);
            return true;
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is needed because getContext() need not be an Activity; a failed
         * launch, such as no app handling the URI, is logged rather than thrown.
         */
        private void launchActionViewForExitingAppWithUrl(String urlToOpen) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(urlToOpen));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(launchIntent);
            } catch (Exception ex) {
                Log.e(LOG_TAG,
                        "exception in launching phone activity "
                                + ex.getLocalizedMessage());
            }
        }

        /**
         * Starts HTMLBrowserView with the URL and the broadcast action it should send on close,
         * which RFMBroadcastReceiver listens for. From the banner the listener gets will-display
         * before the launch and displayed after it, with isModal true; from any other state
         * MBSUtils moves to BROWSER_DISP, which the receiver later unwinds. Returns true even when
         * the launch throws.
         */
        private boolean processOpenCustURL(String url) {
            try {
                // Notify AdViewListener
                if (MBSUtils.isAdInBannerView()
                        && rfmCreativeViewListener != null) {
                    rfmCreativeViewListener.onFullScreenAdWillDisplay(true);
                }
                Intent webIntent = new Intent(getContext(),
                        HTMLBrowserView.class);
                if (MBSLog.canLogVerbose()) {
                    Log.v(LOG_TAG, "open:" + url);
                }
                webIntent.putExtra("cust_url", url);
                webIntent
                        .putExtra(
                                "close_intent",
                                "com.syrodex.sdk.mbsad.rfmbrowser.dismissed");
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(webIntent);

                // Notify AdViewListener
                if (MBSUtils.isAdInBannerView()) {
                    if (null != rfmCreativeViewListener) {
                        rfmCreativeViewListener
                                .onFullScreenAdDisplayed(true);
                    }
                } else {
                    MBSUtils.changeStateToNew(MBSUtils.AdViewState.BROWSER_DISP,
                            LOG_TAG);
                }
            } catch (Exception ex) {
                if (MBSLog.canLogErr()) {
                    Log.e(LOG_TAG,
                            "exception in launching phone activity "
                                    + ex.getLocalizedMessage());
                }
            }
            return true;
        }

        /**
         * Branch order sets priority: about: URLs return false so the WebView loads them itself;
         * tel: opens the dialer; special app and video links go to an external app; mbsjs URLs are
         * commands; remaining http or https URLs open the in-app browser; rtb URLs are swallowed;
         * anything else is loaded into this view with loadUrl and reported as handled.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnVal = false;
            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "shd override:" + url);
            }

            if (URLUtil.isAboutUrl(url)) {
                if (MBSLog.canLogVerbose()) {
                    Log.v(LOG_TAG, "Blank page load");
                }
                // No-op
            } else if (url.startsWith("tel:")) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(dialIntent);
                } catch (Exception ex) {
                    Log.e(LOG_TAG,
                            "exception in launching phone activity "
                                    + ex.getLocalizedMessage());
                }
                returnVal = true;
            } else if (MBSPvtUtils.isRequestSpecialAppLink(url)
                    || MBSPvtUtils.isRequestVideoLink(url)) {
                launchActionViewForExitingAppWithUrl(url);
                returnVal = true;
            } else if (url.startsWith("mbsjs")) {
                returnVal = false;
                String[] paramStringList = url
                        .split("::");
                if (MBSLog.canLogVerbose()) {
                    Log.v(LOG_TAG, "mbsjs evt:" + url);
                }
                if (paramStringList.length > 2
                        && "event"
                        .equals(paramStringList[1])) {
                    String param = paramStringList[2];
                    if ("bannerclick".equals(param)) {
                        // Expand the banner into the landing view
                        if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                            returnVal = expandBannerToLanding(
                                    (int) (LANDSCAPE_AD_X * mDensity),
                                    (int) (LANDSCAPE_AD_Y * mDensity),
                                    (int) (LANDSCAPE_AD_WIDTH * mDensity),
                                    (int) (LANDSCAPE_AD_HEIGHT * mDensity),
                                    false);
                        } else {
                            returnVal = expandBannerToLanding(
                                    (int) (PORTRAIT_AD_X * mDensity),
                                    (int) (PORTRAIT_AD_Y * mDensity),
                                    (int) (PORTRAIT_AD_WIDTH * mDensity),
                                    (int) (PORTRAIT_AD_HEIGHT * mDensity),
                                    true);
                        }
                    } else if ("closelanding"
                            .equals(param)) {
                        // Collapse the landing view back into the banner
                        returnVal = resizeLandingToBanner();
                    } else if ("opencusturl"
                            .equals(param)) {
                        if (paramStringList.length > 3) {
                            param = paramStringList[3];
                            // Open the URL in the in-app browser
                            returnVal = processOpenCustURL(param);
                        }
                    } else if ("browser"
                            .equals(param)) {
                        if (paramStringList.length > 3) {
                            param = paramStringList[3];
                            // Open the URL in an external app
                            returnVal = processOpenBrowserURL(param);
                        }
                    } else if ("map".equals(param)) {
                        if (paramStringList.length > 3) {
                            param = paramStringList[3];
                            // Open the URL in an external app
                            returnVal = processOpenMapURL(param);
                        }
                    }

                }
            } else if (isUrlRequestBannerClickForExternalUrl(url)) {
                returnVal = processOpenCustURL(url);
            } else if (url.startsWith("rtb")) {
                // this is case of RTB , we dont need action here
                returnVal = true;
            } else {
                view.loadUrl(url);
                returnVal = true;
            }

            return returnVal;
        }

        /**
         * Returns true exactly for http and https URLs as judged by URLUtil; no other property of
         * the URL is checked.
         */
        private boolean isUrlRequestBannerClickForExternalUrl(
                String url) {
            boolean isExternalUrl = false;
            if (URLUtil.isHttpUrl(url)
                    || URLUtil.isHttpsUrl(url)) {
                isExternalUrl = true;
            }
            return isExternalUrl;
        }

        /**
         * Passes the error text to the listener; onReceivedError builds it by appending the code
         * to the description, so "Host lookup failed" with code -2 arrives as "Host lookup
         * failed-2".
         */
        private void processAdRequestFailed(String errText) {

            if (MBSLog.canLogDebug()) {
                Log.d(LOG_TAG,
                        "Ad request failed:" + errText + ":state:"
                                + MBSUtils.getCurrentState());
            }

            if (rfmCreativeViewListener != null) {
                rfmCreativeViewListener.onAdLoadFailed(errText);
            }

        }

        private void processAdRequestSuccess(String viewTitle) {

            if (MBSLog.canLogDebug()) {
                Log.d(LOG_TAG,
                        "Ad request success:" + viewTitle + ":state:"
                                + MBSUtils.getCurrentState());
            }

            if (rfmCreativeViewListener != null) {
                rfmCreativeViewListener.onAdLoaded();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "onPageStartedurl: " + url);
            }
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Four-argument callback, used for main-page load failures. loadFailed is set before the
         * listener is told, so a following onPageFinished skips onAdLoaded.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

            if (MBSLog.canLogDebug()) {
                Log.d(LOG_TAG, "adwebview error:" + description + ":code:"
                        + errorCode + ":failing url:" + failingUrl);
            }
            loadFailed = true;
            processAdRequestFailed(description + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Reports success on every page finish while no error has been seen, so a navigation
         * inside the creative can produce further onAdLoaded calls, not just the first load.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            String viewTitle = view.getTitle();
            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "page finished url:" + url + ":title:"
                        + viewTitle + ":height:" + view.getContentHeight());
            }
            if (!loadFailed) {
                processAdRequestSuccess(viewTitle);
            }

            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "page finished proc");
            }

            super.onPageFinished(view, url);
        }

    }

    /**
     * mCustomViewContainer is created on the first expansion and stays in the content frame,
     * hidden, between uses; mCustomView and mCustomViewCallback track the one custom view being
     * shown; mVideoSetFullScreen records that the window's fullscreen flag was set here, so hiding
     * clears only what this code added.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private boolean mVideoSetFullScreen = false;

    private class MBSAdWebChromeClient extends WebChromeClient {
        /**
         * Alerts are confirmed without any UI; returning true tells the WebView the alert has been
         * handled.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "JS Alert:" + message);
            }
            result.confirm();
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {

            return new ProgressBar(getContext());

        }

        /**
         * Custom views are shown only while the landing overlay exists; otherwise the request is
         * refused at once through onCustomViewHidden. When accepted, the creative and overlay are
         * hidden and the view fills the black container, and a request that arrives while another
         * custom view is shown is refused.
         */
        @Override
        public void onShowCustomView(View view,
                WebChromeClient.CustomViewCallback callback) {
            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "in onShowCustomView");
            }

            View bgView = getRootView().findViewById(LANDING_BGVIEW_ID);
            // only the expanded creative has the landing view and the container for a custom view
            if (null == bgView) {
                callback.onCustomViewHidden();
                return;
            }
            RFMCreativeView.this.setVisibility(View.GONE);

            bgView.setVisibility(View.INVISIBLE);

            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomViewCallback = callback;

            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewContainer.setVisibility(View.VISIBLE);

            // Extra handling applies only when the custom view is a FrameLayout whose focused
            // child is a VideoView: a media controller is attached, the window goes full screen,
            // completion, error and Back are wired to tear down, and playback starts.
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();

                    mVideoView = video;
                    if (MBSLog.canLogDebug()) {
                        Log.d(LOG_TAG, "process video view instance");
                    }

                    int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;

                    MediaController mc = new MediaController(getContext());
                    video.setMediaController(mc);

                    // True only when the window wasn't already full screen. The cast requires the
                    // video's context to be an Activity; any other context throws a
                    // ClassCastException here.
                    mVideoSetFullScreen = (((Activity) video.getContext()).getWindow().getAttributes().flags & flags) == 0;
                    ((Activity) video.getContext()).getWindow().setFlags(flags,
                            flags);

                    // On completion the video stops, the WebView is told the custom view is gone,
                    // the player is released, and onHideCustomView restores the landing layout.
                    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (MBSLog.canLogDebug()) {
                                Log.d(LOG_TAG, "MP onCompletion");
                            }
                            if (null != mVideoView) {
                                mVideoView.stopPlayback();
                                mVideoView = null;
                            }
                            mCustomViewCallback.onCustomViewHidden();
                            try {
                                mp.stop();
                                mp.release();
                            } catch (Exception ex) {
                                if (MBSLog.canLogErr()) {
                                    Log.v(LOG_TAG, "exception in ending MP");
                                }
                            }
                            onHideCustomView();
                        }
                    });

                    // this is process mediaplayer error.
                    video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            if (MBSLog.canLogDebug()) {
                                Log.d(LOG_TAG,
                                        String.format("MP onError err:%x,xtra=%x",
                                                what, extra));
                            }

                            try {
                                mp.stop();
                                mp.reset();
                                mp.release();
                            } catch (Exception ex) {
                                if (MBSLog.canLogErr()) {
                                    Log.v(LOG_TAG, "exception in ending MP");
                                }
                            }

                            return false;
                        }
                    });
                    // Back on the video stops playback, notifies the WebView and restores the
                    // landing layout; returning true keeps the key from reaching anything else.
                    video.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (MBSLog.canLogVerbose()) {
                                Log.v(LOG_TAG, "Custom view container key event:"
                                        + keyCode);
                            }
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (v instanceof VideoView) {
                                    VideoView vw = (VideoView) v;
                                    vw.stopPlayback();
                                }
                                mCustomViewCallback.onCustomViewHidden();
                                mMBSAdWebChromeClient.onHideCustomView();
                                return true;
                            }

                            return false;
                        }
                    });
                    video.requestFocus(View.FOCUS_DOWN);
                    video.start();
                }
            }

        }

        /**
         * Undoes onShowCustomView and does nothing when no custom view is shown. The fullscreen
         * flag is cleared only if onShowCustomView set it, which needs getContext() to be an
         * Activity.
         */
        @Override
        public void onHideCustomView() {
            if (mCustomView == null)
                return;

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            if (mVideoSetFullScreen) {
                mVideoSetFullScreen = false;
                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View bgView = getRootView().findViewById(LANDING_BGVIEW_ID);
            bgView.setVisibility(View.VISIBLE);
            RFMCreativeView.this.setVisibility(View.VISIBLE);

        }

        /**
         * Asks the user before the page may use location. OK grants, Cancel or dismissing the
         * dialog denies, and the final false means the answer is not remembered for the origin. If
         * the dialog can't be shown, for example when getContext() isn't an Activity, access is
         * denied, so the callback is invoked exactly once on every path.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "Geolocation prompt");
            }

            try {
                new AlertDialog.Builder(getContext())
                        .setMessage("Allow " + origin + " to access your location?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            } catch (Exception ex) {
                if (MBSLog.canLogErr()) {
                    Log.e(LOG_TAG, "exception in geolocation prompt "
                            + ex.getLocalizedMessage());
                }
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * While a custom view is shown, Back closes it instead of reaching the activity; all other
     * keys keep the WebView's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mCustomView != null) {
            mMBSAdWebChromeClient.onHideCustomView();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Read from the live configuration on every call, unlike mCurrentOrientation, which is fixed
     * at construction.
     */
    public int getCurrentOrientation() {
        Configuration currentConfig = getResources().getConfiguration();
        return currentConfig.orientation;
    }

    /**
     * Only shifts the landing overlay's top-left padding to the offset for the given orientation;
     * the creative's size is left unchanged, and nothing happens when no overlay exists.
     */
    private void resizeLandingForOrientation(int orientation) {
        int x, y;
        boolean setPadding = false;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            x = (int) (LANDSCAPE_AD_X * mDensity);
            y = (int) (LANDSCAPE_AD_Y * mDensity);
        } else {
            x = (int) (PORTRAIT_AD_X * mDensity);
            y = (int) (PORTRAIT_AD_Y * mDensity);
            setPadding = true;
        }

        FrameLayout bgView = (FrameLayout) getRootView().findViewById(
                LANDING_BGVIEW_ID);
        if (null != bgView) {
            bgView.setPadding(x, y, 0, 0);
        }
    }

    /**
     * Moves the banner into a full-screen overlay: a placeholder takes its slot in the parent, the
     * view is re-parented into a new overlay sized width by height, and the overlay is added to
     * the activity's content frame. Always returns true, even when it gives up early, so the
     * triggering mbsjs URL is consumed. The listener callbacks carry isModal false and fire only
     * while MBSUtils reports the banner state.
     */
    private boolean expandBannerToLanding(int x, int y, int width, int height,
                                          boolean setPadding) {
        FrameLayout bgView;
        FrameLayout contentView = (FrameLayout) getRootView().findViewById(
                android.R.id.content);
        bgView = new FrameLayout(getContext());
        ViewGroup mbsParent = (ViewGroup) getParent();

        if ((null == mbsParent) || (null == contentView) || (null == bgView)) {
            if (MBSLog.canLogErr()) {
                Log.e(LOG_TAG, "parent,content or bgview null");
            }
            return true;
        }

        // Consume touches so they don't reach the views below the landing view
        bgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Notify AdViewListener
        if (MBSUtils.isAdInBannerView() && rfmCreativeViewListener != null) {
            rfmCreativeViewListener.onFullScreenAdWillDisplay(false);
        }

        bgView.setBackgroundColor(Color.TRANSPARENT);
        bgView.setPadding(x, y, 0, 0);
        bgView.setId(LANDING_BGVIEW_ID);
        int viewIdx = 0;
        int count = mbsParent.getChildCount();
        // Finds this view's child index in its parent; since mbsParent is this view's parent the
        // loop always matches. If the banner is the third child, viewIdx is 2.
        for (viewIdx = 0; viewIdx < count; viewIdx++) {
            if (mbsParent.getChildAt(viewIdx) == this) {
                break;
            }
        }

        bannerViewIdx = viewIdx;
        if (MBSLog.canLogVerbose()) {
            Log.v(LOG_TAG, "setting holder at idx:" + bannerViewIdx
                    + "of max:" + count);
        }
        // Adding a dummy frame layout to hold for banner view
        FrameLayout bannerHolder = new FrameLayout(getContext());
        bannerHolder.setId(BANNER_HOLDER_VIEW_ID);
        ViewGroup.LayoutParams bannerLayoutP = getLayoutParams();
        // The placeholder is inserted at the banner's index before the banner is removed, so
        // siblings keep their positions and the placeholder reuses the banner's own layout params
        // to occupy the same space.
        mbsParent.addView(bannerHolder, viewIdx, bannerLayoutP);
        orgBannerLayoutParams = bannerLayoutP;
        mbsParent.removeView(this);
        mBannerViewParent = new SoftReference<ViewGroup>(mbsParent);

        RelativeLayout.LayoutParams landingLayoutP = new RelativeLayout.LayoutParams(
                width,
                height);
        landingLayoutP.addRule(RelativeLayout.CENTER_IN_PARENT);
        bgView.addView(this, landingLayoutP);

        FrameLayout.LayoutParams bgViewLayoutP = new FrameLayout.LayoutParams(
                MBSPvtUtils.getFillParentLP(), MBSPvtUtils.getFillParentLP());

        // to create container for custom view of the content view
        if (null == mCustomViewContainer) {
            mCustomViewContainer = new FrameLayout(getContext());
            if ((null != mCustomViewContainer) && (null != contentView)) {
                mCustomViewContainer.setBackgroundColor(Color.BLACK);
                mCustomViewContainer.setId(CUSTOM_VIEW_CONTAINER_ID);
                mCustomViewContainer.setVisibility(View.GONE);
                contentView.addView(mCustomViewContainer, bgViewLayoutP);
            }
        }

        if (null != contentView) {
            contentView.addView(bgView, bgViewLayoutP);
        }

        // Notify the creative of the expand
        String requestString = "javascript:platHandleEvent(" + MBS_VIEW_TRANS_BANNER_TO_LANDING + ");";
        // A javascript: URL runs platHandleEvent inside the loaded creative to tell it the view
        // has expanded.
        loadUrl(requestString);

        // Finally request focus for the expanaded view
        requestFocus(View.FOCUS_DOWN);

        // Notify AdViewListener
        if (MBSUtils.isAdInBannerView() && rfmCreativeViewListener != null) {
            rfmCreativeViewListener.onFullScreenAdDisplayed(false);
        }

        // The expanded creative may scroll vertically; horizontal scrolling stays off in both
        // states.
        setScrollBarsVisibility(true);
        return true;
    }

    /**
     * Reverses expandBannerToLanding. The view leaves the overlay first because a view can have
     * only one parent, then the overlay leaves the content frame, the view is re-added at the
     * saved index with its saved params, and the placeholder, now pushed one position later, is
     * removed. Always returns true, including when no overlay exists.
     */
    private boolean resizeLandingToBanner() {
        // Need reference for the background view

        FrameLayout contentView = (FrameLayout) getRootView().findViewById(
                android.R.id.content);
        FrameLayout bgView = (FrameLayout) getRootView().findViewById(
                LANDING_BGVIEW_ID);
        if (null == bgView) {
            if (MBSLog.canLogErr()) {
                Log.e(LOG_TAG, "bgview null");
            }
            return true;
        }

        if (MBSUtils.isAdInLandingView() && rfmCreativeViewListener != null) {
            rfmCreativeViewListener.onFullScreenAdWillDismiss(false);
        }

        bgView.removeView(this);

        ViewGroup mbsParent = mBannerViewParent.get();
        FrameLayout bannerHolder = (FrameLayout) mbsParent.findViewById(BANNER_HOLDER_VIEW_ID);
        contentView.removeView(bgView);
        this.requestLayout();
        mbsParent.addView(this,
                bannerViewIdx, orgBannerLayoutParams);
        mbsParent.removeView(bannerHolder);
        mbsParent.invalidate();
        // The reference is cleared so the next expansion stores the parent afresh.
        mBannerViewParent.clear();

        if (MBSUtils.isAdInLandingView() && rfmCreativeViewListener != null) {
            rfmCreativeViewListener.onFullScreenAdDismissed(false);
        }

        setScrollBarsVisibility(false);


        // Notify the creative of the collapse
        String requestString = "javascript:platHandleEvent(" + MBS_VIEW_TRANS_LANDING_TO_BANNER + ");";
        // Tells the creative it has collapsed, with event code 2, after the layout has been
        // restored.
        loadUrl(requestString);
        return true;
    }


    public RFMCreativeViewListener getRfmCreativeViewListener() {
        return rfmCreativeViewListener;
    }

    /**
     * Replaces the listener used by every later callback, including those fired from the clients
     * and the receiver.
     */
    public void setRfmCreativeViewListener(
            RFMCreativeViewListener rfmCreativeViewListener) {
        this.rfmCreativeViewListener = rfmCreativeViewListener;
    }

    /**
     * Only logs the new orientation; the landing view's geometry is not changed here.
     */
    public void onOrientationChanged(int newOrientation) {
        if (MBSLog.canLogVerbose()) {
            Log.v(LOG_TAG, "orientation changed to " + newOrientation);
        }

    }

    /**
     * Vertical scroll bars follow the argument, true when expanded and false when collapsed, while
     * horizontal ones are always disabled.
     */
    private void setScrollBarsVisibility(boolean showHideBool) {
        setVerticalScrollBarEnabled(showHideBool);
        setHorizontalScrollBarEnabled(false); // disabling the horizontal scroll bar
    }

    /**
     * Callbacks for the host. onAdLoaded and onAdLoadFailed come from page loads; the full-screen
     * callbacks pass isModal true for the in-app browser and false for landing view expansion and
     * collapse.
     */
    public interface RFMCreativeViewListener {

        void onAdLoaded();

        void onAdLoadFailed(String errText);

        void onFullScreenAdWillDisplay(boolean isModal);

        void onFullScreenAdDisplayed(boolean isModal);

        void onFullScreenAdWillDismiss(boolean isModal);

        void onFullScreenAdDismissed(boolean isModal);

    }

    /**
     * A single static params instance filling its parent and centered; every user shares this
     * object, so changing it affects all of them.
     */
    final static FrameLayout.LayoutParams MBS_AD_COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
            MBSPvtUtils.getFillParentLP(), MBSPvtUtils.getFillParentLP(),
            Gravity.CENTER);

}
