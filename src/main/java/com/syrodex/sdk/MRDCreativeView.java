/*
 * Shows an HTML ad creative in a WebView, adds a JavaScript bridge script to it, and turns the
 * page's navigation requests into native actions. loadAdContent wraps the HTML, writes the bundled
 * bridge script to the app's files directory and links it from the head, then loads the page. The
 * inner WebViewClient intercepts each URL: mraid commands are parsed into a parameter map and
 * dispatched through processMraidCommand, http(s) links open HTMLBrowserView, and tel: or special
 * links go to other apps. Native state changes go back to the page as javascript: URLs that call
 * window.mrdbridge functions. Expand moves this view out of its parent into a full-screen frame
 * under android.R.id.content and leaves a placeholder in its old slot; close reverses that move.
 * The inner WebChromeClient shows HTML5 video in a black container that exists only after the
 * first expand, and listener callbacks report load results and full-screen transitions.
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
import android.util.DisplayMetrics;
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
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * <p>
 * Class for holding and tracking Ad Creative View which uses MRAID adtype
 * </p>
 * 
 */
public class MRDCreativeView extends WebView 
{
    /**
     * Lifecycle states reported to the page; getStateChangeEvent maps both EXPANDED and
     * EXPANDED_MODAL to 'expanded', so the page cannot tell them apart.
     */
    protected enum MRDCreativeViewStates {
        MRAID_CREATIVE_STATE_HIDDEN,
        MRAID_CREATIVE_STATE_LOADING,
        MRAID_CREATIVE_STATE_DEFAULT,
        MRAID_CREATIVE_STATE_EXPANDED,
        MRAID_CREATIVE_STATE_EXPANDED_MODAL
    }
    
    /**
     * Placement reported to the page by getPlacementTypeEvent as 'inline', 'interstitial' or
     * 'unknown'; initMRDCreativeView sets DEFAULT, so pages see 'inline' unless a caller changes
     * it.
     */
    protected enum MRDCreativePlacementTypes {
        MRAID_CREATIVE_PLACEMENT_DEFAULT,
        MRAID_CREATIVE_PLACEMENT_INTERSTITIAL,
        MRAID_CREATIVE_PLACEMENT_UNKNOWN
    };

    private static final String LOG_TAG = "MRDCreativeView";
    
    /**
     * Display density used to turn dp sizes into pixels, for the expand command's w and h and for
     * the close button; for example w=300 at density 2.0 becomes 600 px.
     */
    private float mDensity;
    private int mCurrentOrientation;
    private MRDAdWebChromeClient mMRDAdWebChromeClient;
    private MRDAdWebViewClient mMRDAdWebViewClient;
    /**
     * Current and previous state are updated together by changeMraidStateToNew, which also reports
     * the new state to the page.
     */
    private MRDCreativeViewStates mCreativeViewState;
    private MRDCreativeViewStates mCreativeViewPrevState;
    private MRDCreativePlacementTypes mCreativePlacementType;
    private MRDCreativeViewListener mrdCreativeViewListener;
    /**
     * Listens for the browser-dismissed broadcast; registered during init on getContext() and
     * unregistered from the same context in resetAdView.
     */
    private MRDBroadcastReceiver mMRDBroadcastReceiver;
    /**
     * Becomes true once HTML has been handed to the WebView and is reported to the page through
     * getViewableEvent.
     */
    private boolean isViewable = false;
    /**
     * When true, expandBannerToLanding adds no native close button; the expand and usecustomclose
     * commands set it.
     */
    private boolean useCustomCloseButton = false;
    /**
     * Taken from the expand command's lockOrientation parameter, with an absent value read as
     * false.
     */
    private boolean lockOrientation = false;
    /**
     * The parent the banner was taken from during expand, kept so that close can put the view
     * back; a soft reference, so the collector may clear it under memory pressure.
     */
    private SoftReference<ViewGroup> mBannerViewParent;
    /**
     * Black full-screen frame, added to the content view on the first expand, that hosts HTML5
     * custom views; it stays null until an expand runs.
     */
    private FrameLayout mCustomViewContainer;
    private VideoView mVideoView;
    /**
     * The callback and the view handed over by onShowCustomView; a non-null mCustomView means a
     * custom view is showing, and both the back key and onHideCustomView test it.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    
    /**
     * Fixed ids used to find the landing frame, placeholder, video container and close button
     * through findViewById on the root view, so they must not clash with other ids in the window.
     */
    private static final int LANDING_BGVIEW_ID = 1001;
    private static final int BANNER_HOLDER_VIEW_ID = 1002;
    private static final int CUSTOM_VIEW_CONTAINER_ID = 1003;
    private static final int CLOSE_BUTTON_VIEW_ID = 1004;
    /**
     * Close button size in dp, turned into pixels with mDensity at expand time.
     */
    private static final int CLOSE_BUTTON_HEIGHT_DP = 32;
    private static final int CLOSE_BUTTON_WIDTH_DP = 34;
    /**
     * Child index this view held in its original parent at expand; close reinserts it at the same
     * index.
     */
    private int bannerViewIdx = 0;
    /**
     * True only when this class turned FLAG_FULLSCREEN on, so onHideCustomView clears the flag
     * only in that case and leaves alone a window that was already full screen.
     */
    private boolean mVideoSetFullScreen = false;
    /**
     * Layout params the banner had in its original parent, reapplied when it is put back on close.
     */
    private ViewGroup.LayoutParams orgBannerLayoutParams;

    /**
     * The convenience constructors all delegate to the three-argument form, passing null for what
     * they lack.
     */
    public MRDCreativeView(Context context) {
        this(context, null, null);
    }

    public MRDCreativeView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public MRDCreativeView(Context context, MRDCreativeViewListener listener) {
        this(context, null, listener);
    }

    /**
     * The listener is stored before anything else, so it is set even when construction stops
     * early.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MRDCreativeView(Context context, AttributeSet attrs, MRDCreativeViewListener listener) {
        super(context, attrs);
        setMrdCreativeViewListener(listener);
        
        // Both states are set directly instead of through changeMraidStateToNew, because no page
        // is loaded yet to receive a change event.
        setmCreativeViewPrevState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_HIDDEN);
        setmCreativeViewState(MRDCreativeViewStates.MRAID_CREATIVE_STATE_HIDDEN);
        
        // With no WebView database the constructor returns here, leaving no clients, settings or
        // receiver; the view stays in the hidden state and loading into it gets none of the bridge
        // handling.
        if (null == WebViewDatabase.getInstance(context)) {
            if (MBSLog.canLogErr()) Log.e(LOG_TAG,
                    "Disabling ad webview because local cache file is inaccessbile.see bug : http://code.google.com/p/android/issues/detail?id=10789"); //$NON-NLS-1$
            return;
        }

        initMRDCreativeView(context, attrs);
        
        // setLayerType exists only from Honeycomb onward, hence the version guard; software
        // rendering is forced only when MBSPvtUtils disallows hardware acceleration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!MBSPvtUtils.isHwAccelerationAllowed()){
                // Disable Hw acceleration by MRDAdView for HC+
                this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            }
        }
        
        // Requests focus on touch down and up so that key events such as back reach this view's
        // onKeyDown; returning false lets the WebView still handle the touch itself.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
    
    @SuppressLint("SetJavaScriptEnabled")
    private void initMRDCreativeView(Context context, AttributeSet attrs) {
        // Transparent background so the host layout shows through any part of the creative that is
        // not painted.
        setBackgroundColor(Color.TRANSPARENT);
        
        WebSettings ws = getSettings();
        ws.setDomStorageEnabled(true);
        ws.setGeolocationEnabled(true);
        // Enable use of JavaScript
        ws.setJavaScriptEnabled(true);
        
        // CookieManager is a process-wide singleton, so accepting cookies here affects every
        // WebView in the app.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        setScrollbarFadingEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            
        // Each client is created once and reused, so repeated init calls keep the same client and
        // its loadFailed flag.
        if (mMRDAdWebViewClient == null)
            mMRDAdWebViewClient = new MRDAdWebViewClient();
        setWebViewClient(mMRDAdWebViewClient);
        resetAdStateToInit();
        isViewable = false;

        if (mMRDAdWebChromeClient == null)
            mMRDAdWebChromeClient = new MRDAdWebChromeClient();
        setWebChromeClient(mMRDAdWebChromeClient);

        // Density is read once here; a later configuration change does not update mDensity.
        mDensity = getResources().getDisplayMetrics().density;
        mCurrentOrientation = context.getResources().getConfiguration().orientation;
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "MRDAd orientation:" + mCurrentOrientation); 
        setFocusable(true);
        
        // Registered here so the view can react when the in-app browser it opens later is
        // dismissed.
        registerCustUrlDismissedReceiver();
        
        setmCreativePlacementType(MRDCreativePlacementTypes.MRAID_CREATIVE_PLACEMENT_DEFAULT);
    }

    private void registerCustUrlDismissedReceiver() {

        if (null == mMRDBroadcastReceiver) {
            mMRDBroadcastReceiver = new MRDBroadcastReceiver();
        }
        getContext().registerReceiver(mMRDBroadcastReceiver, new IntentFilter("com.syrodex.sdk.mbsad.mrdbrowser.dismissed"));        
    }


    /**
     * Expects the creative HTML under the "rspData" key; a null map or a missing key only logs and
     * loads nothing. After the load starts, the state becomes LOADING, and that change event is a
     * no-op on the page until the bridge script has defined window.mrdbridge.
     */
    protected void loadAdContent(HashMap<String, String> adParams, String contentBaseUrl) {

        if (null != adParams) {

            String htmlStringToLoad = adParams.get("rspData");
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "loading HTML data:" + htmlStringToLoad); //$NON-NLS-1$ 

            if (null != htmlStringToLoad) {
                // A base URL gives the page an http origin instead of about:blank, and relative
                // links in the creative resolve against it.
                if (null == contentBaseUrl) contentBaseUrl = "http://mraid-content.example"; //$NON-NLS-1$ 
                htmlStringToLoad = addMraidBridgeToHtml(htmlStringToLoad);                
                loadDataWithBaseURL(contentBaseUrl, htmlStringToLoad, "text/html", "utf-8", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                isViewable = true;
                changeMraidStateToNew(MRDCreativeViewStates.MRAID_CREATIVE_STATE_LOADING);
            } else {
                if (MBSLog.canLogErr()) Log.e(LOG_TAG, "No HTML data"); //$NON-NLS-1$ 
            }
        } else {
            if (MBSLog.canLogErr()) Log.e(LOG_TAG, "adParams null"); //$NON-NLS-1$ 
        }
    }

    
    /**
     * Unregisters the dismissed-browser receiver and moves to the hidden state. unregisterReceiver
     * throws when the receiver is not registered, for example after the early return in the
     * constructor or on a second call, so the exception is caught and only logged.
     */
    protected void resetAdView(){

        if (null != mMRDBroadcastReceiver) {
            try {
                getContext().unregisterReceiver(mMRDBroadcastReceiver);
            } catch (Exception e) {
                if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "exception in unregisterReceiver:"+ e.getLocalizedMessage());
            }
        }
        changeMraidStateToNew(MRDCreativeViewStates.MRAID_CREATIVE_STATE_HIDDEN);
    }

    private String addMraidBridgeToHtml(String adContent) {
        String finalHtml = "";

        if (adContent.indexOf("<html>") == -1) {//$NON-NLS-1$ 
            adContent = "<html><head></head><body style='margin:0;padding:0;'>" + adContent + "</body></html>";//$NON-NLS-1$ //$NON-NLS-2$
        }
        finalHtml = adContent.replace("<head>", "<head><script src='" + getFilePathForMraidJS() + "'></script>");//$NON-NLS-1$ //$NON-NLS-2$ 
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "final HTML: " + finalHtml);//$NON-NLS-1$ 
        return finalHtml;
    }

    private String getFilePathForMraidJS() {
        
        String mraidJSPath = "";
        final URL mraidUrl = MRDCreativeView.class.getClassLoader().getResource("js/mbs_mraid.js");
        String mraidContent = MBSPvtUtils.getStringFromFile("js/mbs_mraid.js",mraidUrl,LOG_TAG);
        
        if (mraidContent.length() != 0) {
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "MRAID Content: " + mraidContent);
            String localFilePath =   getContext().getFilesDir().getAbsolutePath()
                                    + File.separator + "mbs_mraid.js";
            File mraidJS = new File(localFilePath);
            FileOutputStream fOutStream;
            
            try {
                // The inner try/finally closes the stream even when write throws; the outer catch
                // then resets the path to "".
                fOutStream = new FileOutputStream(mraidJS);
                try {
                    fOutStream.write(mraidContent.getBytes());
                } finally {
                    fOutStream.close();
                }
                mraidJSPath = "file://" + localFilePath;
            } catch (Exception e) {
                if (MBSLog.canLogErr()) Log.e(LOG_TAG, "fout write failed" + e.getMessage() + e.getCause());
                mraidJSPath = "";
            }
        }
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "mbs_mraid.js path: " + mraidJSPath);
        return mraidJSPath;
    }

    /**
     * Decides which navigations the WebView performs itself and which become native actions, and
     * turns page load results into ready or error events for the creative.
     */
    private class MRDAdWebViewClient extends WebViewClient {
        /**
         * Set only to true here, so after one load error onPageFinished never reports success
         * again for this client.
         */
        private boolean loadFailed = false;

        public MRDAdWebViewClient() {
            super();
        }

        /**
         * Matching uses a URL-decoded copy, while mraid parsing and loadUrl get the raw URL. Check
         * order matters: about:, tel:, special app or video links, mraid, http(s), rtb, then
         * anything else. A return of true stops the WebView from navigating itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String wvUrl) {
            // check if command is a mraid_ command
            String url = wvUrl;
            try {
                url = URLDecoder.decode(wvUrl,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                url = wvUrl;
                if (MBSLog.canLogErr()) Log.e(LOG_TAG, "failed to decode url:" + wvUrl);
            }
            boolean returnVal = false;
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "shd override:" + url); //$NON-NLS-1$
            // Returning false lets the WebView load about: pages such as about:blank on its own.
            if (URLUtil.isAboutUrl(url)) {
                if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "Blank page load");
                returnVal = false;
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "exception in launching phone activity " + e.getLocalizedMessage());
                }
                returnVal = true;
            } else if (MBSPvtUtils.isRequestSpecialAppLink(url) ||
                       MBSPvtUtils.isRequestVideoLink(url)) {
                launchActionViewForExitingAppWithUrl(url);
                returnVal = true;
            } else if (url.startsWith("mraid")) {
                // The raw URL is passed because URI.create rejects characters that decoding can
                // introduce, such as spaces.
                returnVal = processMraidRequest(wvUrl);
            } else if (isUrlRequestBannerClickForExternalUrl(url)) {
                
                returnVal = processOpenCustURL(url);
                
            } else if (url.startsWith("rtb")) {
               // rtb click URLs are consumed without loading them
                returnVal = true;
            } else {
                // Other schemes load in this same view; returning true keeps the WebView from
                // loading them a second time.
                view.loadUrl(wvUrl);
                returnVal = true;
            }
            return returnVal;
        }

        /**
         * True for http and https URLs only; those open in the in-app browser instead of replacing
         * the creative.
         */
        private boolean isUrlRequestBannerClickForExternalUrl(final String url) {
            /*
             *  URL not starting with 'http' or 'https' is not handled here.
             */
            boolean isExternalUrl = false;
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                isExternalUrl = true;
            }
            return isExternalUrl;
        }

        /**
         * Starts whatever app handles the URL; a failure is only logged, and the caller still
         * treats the URL as handled.
         */
        private void launchActionViewForExitingAppWithUrl(final String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception in launching phone activity " + e.getLocalizedMessage());
            }
        }

        private boolean processMraidRequest(String requestUrl) {
            boolean retVal = true;
            URI mraidUri = URI.create(requestUrl);
            String commandType = mraidUri.getHost();            
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "mrd command uri:" + mraidUri.toString());  //$NON-NLS-1$
            if (!"open".equalsIgnoreCase(commandType)) {
                List<NameValuePair> paramsList = URLEncodedUtils.parse(mraidUri, "UTF-8"); //$NON-NLS-1$
                for (NameValuePair param : paramsList) {
                    paramsMap.put(param.getName(), param.getValue());
                    if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "mrd param key:" + param.getName() + ":val:" + param.getValue());  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                }
            } else {
                paramsMap.put("url", Uri.decode(mraidUri.toString().replace("mraid://open?url=", "")));
                if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "mrd param key:" + "url" + ":val:" + paramsMap.get("url")); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
            }
            // A null host, from a malformed URI, reaches the else branch of processMraidCommand,
            // which returns false.
            retVal = processMraidCommand(commandType, paramsMap);

            // nativeCallComplete is fired after every command, unknown or failed ones included, so
            // the page always learns that the command finished.
            fireNativeCommandCompleteEvent(commandType);
            return retVal;
        }

        /**
         * The error event goes to the page before the listener is told, so both sides hear of the
         * failure.
         */
        private void processAdRequestFailed(String reason) {
            if (MBSLog.canLogDebug()) Log.d(LOG_TAG, "Ad request failed:"+reason +":state:"+MBSUtils.getCurrentState()); //$NON-NLS-1$ //$NON-NLS-2$
            fireErrorEventWithMessage("Failed to load ad", "load"); 
            if(mrdCreativeViewListener != null){
                mrdCreativeViewListener.onAdLoadFailed(reason);
            }
        }

        /**
         * The creative is switched to default and sent its ready and change events before the
         * host's onAdLoaded runs.
         */
        private void processAdRequestSuccess(String title) {
            if (MBSLog.canLogDebug()) Log.d(LOG_TAG, "Ad request success:"+title +":state:"+MBSUtils.getCurrentState()); //$NON-NLS-1$ //$NON-NLS-2$
            configureAdReadyToInteract();
            if(mrdCreativeViewListener != null){
                mrdCreativeViewListener.onAdLoaded();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {            
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "onPageStartedurl: "+url);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Marks the load as failed before reporting it, so the onPageFinished call that follows
         * does not also report success.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (MBSLog.canLogDebug()) Log.d(LOG_TAG, "adwebview error:"+description+":code:"+errorCode+":failing url:"+failingUrl); //$NON-NLS-1$
            loadFailed = true;
            processAdRequestFailed(description+errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * URLs carrying bridge calls are skipped so that the javascript: loads made by the fire
         * methods do not count as the ad page finishing. A success report here runs
         * configureAdReadyToInteract on every qualifying finish.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!url.contains("window.mrdbridge") && !loadFailed){
                String viewTitle = view.getTitle();
                if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "page finished url:"+url+":title:"+viewTitle+":height:"+view.getContentHeight());
                processAdRequestSuccess(viewTitle);
            }
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "page finished proc");
            
            super.onPageFinished(view, url);
        }
    }

    /**
     * While a custom view is showing, back hides it instead of going back in the WebView's
     * history.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView != null) {
            mMRDAdWebChromeClient.onHideCustomView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles JavaScript dialogs, HTML5 full-screen custom views such as video, and geolocation
     * prompts from the creative.
     */
    private class MRDAdWebChromeClient extends WebChromeClient {

        public MRDAdWebChromeClient() {
            super();
        }

        /**
         * The alert is confirmed at once with no dialog; returning true tells the WebView the
         * alert was handled.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "JS Alert:"+message); //$NON-NLS-1$
            // alerts from the creative are suppressed
            result.confirm();
            return true;
        }
        
        /**
         * A plain spinner is shown while HTML5 video buffers.
         */
        @Override 
        public View getVideoLoadingProgressView() { 
             return new ProgressBar(MRDCreativeView.this.getContext()); 
        } 
        
        /**
         * Works only while expanded, since the landing frame must exist; otherwise the WebView is
         * told at once that the view is hidden. This view and the landing frame are hidden, and
         * the custom view goes into the black container. A second custom view is refused while one
         * is already showing.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "in onShowCustomView");
            View bgView = MRDCreativeView.this.getRootView().findViewById(LANDING_BGVIEW_ID);
            // only the expanded creative has the landing view and the container for a custom view
            if (null == bgView) {
                callback.onCustomViewHidden();
                return;
            }
            MRDCreativeView.this.setVisibility(View.INVISIBLE);

            bgView.setVisibility(View.INVISIBLE);

            if (null != mCustomView) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomViewCallback = callback;
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewContainer.setVisibility(View.VISIBLE);

            // Extra video handling runs only when the custom view is a FrameLayout whose focused
            // child is a VideoView; any other custom view is just shown.
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    mVideoView = video;
                    if (MBSLog.canLogDebug()) Log.d(LOG_TAG,"process video view instance");

                    // mVideoSetFullScreen is true only when the flag was off beforehand; for
                    // example, window flags without FLAG_FULLSCREEN give true, and
                    // onHideCustomView later clears the flag. The cast requires the VideoView's
                    // context to be an Activity.
                    int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    mVideoSetFullScreen = (((Activity)video.getContext()).getWindow().getAttributes().flags & flags) == 0;
                    ((Activity)video.getContext()).getWindow().setFlags(flags,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN); 

                    
                    MediaController mc = new MediaController(MRDCreativeView.this.getContext());                    
                    video.setMediaController(mc);
                    // On completion, playback is stopped, the WebView is told the custom view is
                    // gone, the player is reset, and then the native container is torn down.
                    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (MBSLog.canLogDebug())Log.d(LOG_TAG, "MP onCompletion");
                            if (mVideoView != null){
                                mVideoView.stopPlayback();
                                mVideoView = null;
                            }
                            mCustomViewCallback.onCustomViewHidden();
                            try {
                                mp.stop();
                                mp.reset();                                
                            } catch (Exception e) {
                                if  (MBSLog.canLogVerbose())Log.v(LOG_TAG, "exception in ending MP");
                            }
                            MRDAdWebChromeClient.this.onHideCustomView();
                        }
                    });
                    // Returning false makes MediaPlayer call the completion listener after the
                    // error, so the custom view is also hidden on failure.
                    video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            if (MBSLog.canLogDebug()) Log.d(LOG_TAG, String.format("MP onError err:%x,xtra=%x",what,extra));
                            try {
                                mp.stop();
                                mp.reset();
                                mp.release();
                            } catch (Exception e) {
                                if  (MBSLog.canLogErr()) Log.v(LOG_TAG, "exception in ending MP");
                            }                            
                            return false;
                        }
                    });
                    
                    // Back on the video stops playback and closes the custom view, the same path
                    // as completion.
                    video.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "Custom view container key event:"+keyCode);
                            if (keyCode == KeyEvent.KEYCODE_BACK){
                                if (v instanceof VideoView){
                                    VideoView vv = (VideoView)v;
                                    vv.stopPlayback();
                                }
                                mCustomViewCallback.onCustomViewHidden();
                                mMRDAdWebChromeClient.onHideCustomView();
                                return true;
                            }
                            else return false;
                        }
                    });
                    
                    // Focus is moved to the video so that its key listener receives back.
                    video.requestFocus(View.FOCUS_DOWN);
                    video.start();
                }
            }
        }

        /**
         * Does nothing when no custom view is showing. Otherwise it removes the view, clears full
         * screen only if this class set it, and shows the landing frame and this view again; the
         * landing frame is looked up anew and is the same one onShowCustomView required.
         */
        @Override
        public void onHideCustomView() {

            if (mCustomView == null) {
                return;
            }
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            if (mVideoSetFullScreen) {
                mVideoSetFullScreen = false;
                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View bgView = MRDCreativeView.this.getRootView().findViewById(LANDING_BGVIEW_ID);
            bgView.setVisibility(View.VISIBLE);

            MRDCreativeView.this.setVisibility(View.VISIBLE);
        }
        
        /**
         * Each path calls the callback exactly once, with retain false, so the origin is asked
         * again next time; when the dialog cannot be built or shown, for example without an
         * Activity context, permission is denied.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "Geolocation prompt");
            try {
                new AlertDialog.Builder(MRDCreativeView.this.getContext())
                    .setMessage(origin + " would like to use your current location.")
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
            } catch (Exception e) {
                if (MBSLog.canLogErr()) Log.e(LOG_TAG, "could not show geolocation prompt:" + e.getLocalizedMessage());
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Reads the live configuration on each call.
     */
    public int getCurrentOrientation() {
        Configuration config = this.getResources().getConfiguration();
        return config.orientation;
    }

    private void resetAdStateToInit() {
    }

    /**
     * Command names match case-insensitively. An unknown command returns false, and that value is
     * returned from shouldOverrideUrlLoading, so the WebView then tries to load the mraid URL
     * itself.
     */
    private boolean processMraidCommand(String mraidCommand, HashMap<String, String> params) {
        boolean retVal = true;
        if ("close".equalsIgnoreCase(mraidCommand)) {
            retVal = processMraidCloseWithParams(params);
        } else if ("open".equalsIgnoreCase(mraidCommand)) {
            retVal = processMraidOpenWithParams(params);
        } else if ("expand".equalsIgnoreCase(mraidCommand)) {
            retVal = processMraidExpandWithParams(params);
        } else if ("usecustomclose".equalsIgnoreCase(mraidCommand)) {
            retVal = processMraidUseCustomCloseWithParams(params);
        } else {
            if (MBSLog.canLogErr()) Log.e(LOG_TAG, "cannot process mraid command:" + mraidCommand); //$NON-NLS-1$
            retVal = false;
        }
        return retVal;
    }

    /**
     * The parameters are ignored; the native close button passes null, so this must stay
     * independent of them.
     */
    private boolean processMraidCloseWithParams(HashMap<String, String> closeParams) {
        boolean cmdProcessed = false;
            cmdProcessed = resizeLandingToBanner();
        return cmdProcessed;
    }

    /**
     * A missing url returns false. Special or video links open in another app and set
     * EXPANDED_MODAL; if starting the activity throws, the command still counts as processed but
     * the state stays as it was. tel: opens the dialer and leaves the state unchanged. Anything
     * else opens the in-app browser and sets EXPANDED_MODAL.
     */
    private boolean processMraidOpenWithParams(HashMap<String, String> openParams) {
        boolean cmdProcessed = false;
        String urlToOpen = openParams.get("url");

        if (null != urlToOpen) {
            if (MBSPvtUtils.isRequestSpecialAppLink(urlToOpen) ||
                MBSPvtUtils.isRequestVideoLink(urlToOpen)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    changeMraidStateToNew(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED_MODAL);
                    cmdProcessed = true;
                } catch (Exception e) {
                    if (MBSLog.canLogErr()) Log.e(LOG_TAG, "exception in starting activity " + e.getLocalizedMessage()); //$NON-NLS-1$
                    cmdProcessed = true;
                }
            } else if (urlToOpen.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlToOpen));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "exception in launching phone activity " + e.getLocalizedMessage());
                }
                cmdProcessed = true;
            } else {
                cmdProcessed = processOpenCustURL(openParams.get("url"));
                changeMraidStateToNew(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED_MODAL);
            }
        } else
            cmdProcessed = false;

        return cmdProcessed;
    }

    /**
     * w and h are in dp and scaled by density; for example w=320 and h=480 at density 1.5 become
     * 480 by 720 px, and a value of zero or below later means fill parent. Both flags are reset on
     * each expand, so an absent parameter turns them off. The state becomes EXPANDED after the
     * call even when expandBannerToLanding returned early.
     */
    private boolean processMraidExpandWithParams(HashMap<String, String> expandParams) {
        boolean cmdProcessed = false;
        int wd = MBSPvtUtils.getIntFromString(expandParams.get("w"));
        int ht = MBSPvtUtils.getIntFromString(expandParams.get("h"));

        if (expandParams.containsKey("shouldUseCustomClose") &&
            "true".equalsIgnoreCase(expandParams.get("shouldUseCustomClose"))) {
            setUseCustomCloseButton(true);
        }else setUseCustomCloseButton(false);
        
        if (expandParams.containsKey("lockOrientation") &&
            "true".equalsIgnoreCase(expandParams.get("lockOrientation"))) {
            setLockOrientation(true);
        }else setLockOrientation(false);
        
        int orientation = getCurrentOrientation();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cmdProcessed = expandBannerToLanding((int) (wd * mDensity), (int) (ht * mDensity));
        } else {
            cmdProcessed = expandBannerToLanding((int) (wd * mDensity), (int) (ht * mDensity));
        }
        changeMraidStateToNew(MRDCreativeViewStates.MRAID_CREATIVE_STATE_EXPANDED);
        return cmdProcessed;
    }

    /**
     * A missing value or anything other than "true" turns the custom close off. The flag is read
     * only when expand builds the landing view, so it affects the next expand, not one already on
     * screen.
     */
    private boolean processMraidUseCustomCloseWithParams(HashMap<String, String> cmdParams) {

        boolean cmdProcessed = false;
        if ("true".equalsIgnoreCase((cmdParams.get("shouldUseCustomClose")))) {
            setUseCustomCloseButton(true);
        }else setUseCustomCloseButton(false);
    
        cmdProcessed = true;
        return cmdProcessed;
    }


    /**
     * Opens HTMLBrowserView with the URL and the action string that MRDBroadcastReceiver listens
     * for. Inside a banner, the listener gets modal will-display and displayed callbacks;
     * otherwise the SDK state moves to BROWSER_DISP. It always returns true, even when the launch
     * fails, so the WebView never loads the URL inline.
     */
    private boolean processOpenCustURL(String custUrl) {

        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "open:" + custUrl); //$NON-NLS-1$
        
        try {
            if (MBSUtils.isAdInBannerView() && ( null != mrdCreativeViewListener)){
                mrdCreativeViewListener.onFullScreenAdWillDisplay(true);
            }
        Intent i = new Intent(getContext(), HTMLBrowserView.class);
        i.putExtra("cust_url", custUrl);
        i.putExtra("close_intent", "com.syrodex.sdk.mbsad.mrdbrowser.dismissed");

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            if (MBSUtils.isAdInBannerView()){
                if ( null != mrdCreativeViewListener)mrdCreativeViewListener.onFullScreenAdDisplayed(true);
            }else MBSUtils.changeStateToNew(MBSUtils.AdViewState.BROWSER_DISP, LOG_TAG);
        } catch (Exception e) {
            if (MBSLog.canLogErr()) Log.e(LOG_TAG, "could not launch activity, exception:"+e.getLocalizedMessage());
        }
        return true;
    }
    
    /**
     * The fire methods send bridge calls as javascript: URLs through super.loadUrl, guarded so
     * they do nothing before window.mrdbridge exists. Arguments are placed inside single quotes
     * without escaping, so they must not contain a quote character.
     */
    protected void fireReadyEvent() {
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG ,"javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireReadyEvent();");
        super.loadUrl("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireReadyEvent();"); //$NON-NLS-1$
    }

    protected void fireNativeCommandCompleteEvent(String command) {
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG ,"javascript:if(window.mrdbridge!= undefined)window.mrdbridge.nativeCallComplete('" + command
                + "');");
        super.loadUrl("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.nativeCallComplete('" + command + "');"); //$NON-NLS-1$
    }

    protected void fireErrorEventWithMessage(String msg, String action) {
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG ,"javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireErrorEvent('" + msg + "','" + action + "')");
        super.loadUrl("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireErrorEvent('" + msg + "','" + action + "')"); //$NON-NLS-1$
    }

    /**
     * Wraps a single "key: value" fragment in braces, so "state: 'default'" becomes the object
     * literal {state: 'default'}.
     */
    protected void fireChangeEvent(String event) {
        String changeEvent ="{" +event +"}";
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG ,"loading:javascript:window.mrdbridge.fireChangeEvent("+ changeEvent + ");");
        super.loadUrl("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireChangeEvent("+ changeEvent + ");"); //$NON-NLS-1$
    }
    
    /**
     * ArrayList.toString yields "[a, b]", and the brackets are swapped for braces: ["state:
     * 'default'", "viewable: 'true'"] becomes {state: 'default', viewable: 'true'}. The string is
     * never shorter than "[]", so an empty list sends {}.
     */
    protected void fireChangeEvents(ArrayList<String> evts) {
           String eventList =evts.toString();
           if ( eventList.length() < 2) return;
           String eventString ="{" +eventList.substring(1, eventList.length()-1) +"}";
           if (MBSLog.canLogVerbose()) Log.v(LOG_TAG ,"loading:javascript:window.mrdbridge.fireChangeEvent("+ eventString + ");");
           super.loadUrl("javascript:if(window.mrdbridge!= undefined)window.mrdbridge.fireChangeEvent("+ eventString + ");"); //$NON-NLS-1$
   }

    /**
     * The state is set to default first, which sends its own change event, then ready, then one
     * combined event carrying state, placement type, viewable and screen size.
     */
    protected void configureAdReadyToInteract() {
        changeMraidStateToNew(MRDCreativeViewStates.MRAID_CREATIVE_STATE_DEFAULT);
        fireReadyEvent();
        ArrayList<String> eventsList = new ArrayList<String>();
        eventsList.add(getStateChangeEvent());
        eventsList.add(getPlacementTypeEvent());
        eventsList.add(getViewableEvent());
        eventsList.add(getScreenSizeEvent());
        fireChangeEvents(eventsList);
    }

    /**
     * Builds a "state: '<name>'" fragment for fireChangeEvent or fireChangeEvents; both expanded
     * variants map to 'expanded'.
     */
    private String getStateChangeEvent() {
        String currentState = "state" +": '"; //$NON-NLS-1$
        switch (getmCreativeViewState()) {

        case MRAID_CREATIVE_STATE_HIDDEN:
            currentState = currentState + "hidden";
            break;
        case MRAID_CREATIVE_STATE_LOADING:
            currentState = currentState + "loading";
            break;
        case MRAID_CREATIVE_STATE_DEFAULT:
            currentState = currentState + "default";
            break;
        case MRAID_CREATIVE_STATE_EXPANDED:
            currentState = currentState + "expanded";
            break;
        case MRAID_CREATIVE_STATE_EXPANDED_MODAL:
            currentState = currentState + "expanded";
            break; 
        default:
            currentState = currentState + "loading";
        }
        currentState = currentState +  "'";
        return currentState;
    }

    /**
     * Builds a "placementType: '<name>'" fragment in the same form as the state fragment.
     */
    private String getPlacementTypeEvent() {
        String currentPlacementType = "placementType" + ": '"; //$NON-NLS-1$
        switch (getmCreativePlacementType()) {
        case MRAID_CREATIVE_PLACEMENT_DEFAULT:
            currentPlacementType = currentPlacementType+ "inline";
            break;
        case MRAID_CREATIVE_PLACEMENT_INTERSTITIAL:
            currentPlacementType = currentPlacementType+ "interstitial";
            break;
        case MRAID_CREATIVE_PLACEMENT_UNKNOWN:
            currentPlacementType = currentPlacementType+ "unknown";
            break;
        default:
            currentPlacementType = currentPlacementType+"unknown";
        }
        currentPlacementType = currentPlacementType + "'";
        return currentPlacementType;
    }

    /**
     * Builds "viewable: 'true'" or "viewable: 'false'"; the value is a quoted string, not a
     * JavaScript boolean.
     */
    private String getViewableEvent() {
        String viewable = "false";
        if (isViewable) {
            viewable = "true";
        } else {
            viewable = "false";
        }
        String viewableEvent = "viewable" + ": '" + viewable +"'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        return viewableEvent;
    }
    
    /**
     * Reports the size in pixels from MBSPvtUtils.fetchScreenSize as a nested object, for example
     * screenSize: {width: 720, height: 1280}.
     */
    private String getScreenSizeEvent() {
        DisplayMetrics dm = MBSPvtUtils.fetchScreenSize(getContext());
        String screenSize = "screenSize"  + ": {width: " + dm.widthPixels + ", height: " + dm.heightPixels + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        return screenSize;
    }

    static final FrameLayout.LayoutParams MRD_AD_COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
            MBSPvtUtils.getFillParentLP(), MBSPvtUtils.getFillParentLP(), Gravity.CENTER);

    /**
     * Moves this view into a new full-screen, touch-consuming frame on top of
     * android.R.id.content. A placeholder with the banner's layout params takes its old slot so
     * siblings do not shift, and the parent, index and params are saved for close. If the view has
     * no parent or the content view is missing, it returns true without changing anything. The
     * content view must be a FrameLayout for the cast to succeed.
     */
    private boolean expandBannerToLanding(int width, int height) {
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "mraid expand: w="+width +" h="+height);
        
        FrameLayout contentView = (FrameLayout) getRootView().findViewById(android.R.id.content);
        
        FrameLayout bgView = new FrameLayout(getContext());
        ViewGroup mbsParent = (ViewGroup) getParent();
        
        if (null == mbsParent || null == contentView || null == bgView ) {
            if (MBSLog.canLogErr()) Log.e(LOG_TAG, "parent,content or bgview null");
            return true;
        }
        
        // The landing frame consumes every touch so nothing under the expanded ad reacts while it
        // is open.
        bgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;// true to consume the event.
            }
        });
        
        if (MBSUtils.isAdInBannerView() && ( null != mrdCreativeViewListener)){
            mrdCreativeViewListener.onFullScreenAdWillDisplay(false);
        }
        bgView.setBackgroundColor(Color.TRANSPARENT);
        bgView.setId(LANDING_BGVIEW_ID);
        
        // Finds this view's index among its parent's children; since getParent returned that
        // parent, the loop stops on this view.
        int viewIdx = 0;
        int count = mbsParent.getChildCount();
        while (viewIdx < count && mbsParent.getChildAt(viewIdx) != this) {
            viewIdx++;
        }
        bannerViewIdx = viewIdx;
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "setting holder at idx:" + bannerViewIdx + "of max:" + count);
        // placeholder keeps the banner's slot in its parent while expanded
        FrameLayout bannerHolder = new FrameLayout(getContext());
        bannerHolder.setId(BANNER_HOLDER_VIEW_ID);

        ViewGroup.LayoutParams bannerLayoutP = this.getLayoutParams();
        // The placeholder goes in before this view is removed, at the same index and with the same
        // params, so the parent's layout keeps its shape.
        mbsParent.addView(bannerHolder, viewIdx, bannerLayoutP);
        orgBannerLayoutParams = bannerLayoutP;
        mbsParent.removeView(this);
        mBannerViewParent = new SoftReference<ViewGroup>(mbsParent);
        
        // A size of zero or below, for example an expand with no w, fills the parent in that
        // direction.
        if (width <= 0)  width = MBSPvtUtils.getFillParentLP();
        if (height <= 0) height =  MBSPvtUtils.getFillParentLP();
        FrameLayout.LayoutParams landingLayoutP = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

        bgView.addView(this, landingLayoutP);
        
        // The button is added as a child of this WebView in its top-right corner. Adding 0.5
        // rounds to the nearest pixel: at density 2.0, 34 dp gives 68 px and 32 dp gives 64 px.
        if(!this.useCustomCloseButton) {
            ImageButton closeButton = new ImageButton(getContext());
            final URL closeUrl = MRDCreativeView.class.getClassLoader().getResource("bitmaps/mbs_browser_close.png");
            closeButton.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_close.png",closeUrl,LOG_TAG));
            
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams closeButtonLayoutP = new RelativeLayout.LayoutParams((int)(CLOSE_BUTTON_WIDTH_DP*mDensity + 0.5f), (int)(CLOSE_BUTTON_HEIGHT_DP*mDensity + 0.5f));  
            closeButtonLayoutP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButtonLayoutP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButton.setId(CLOSE_BUTTON_VIEW_ID);
            addView(closeButton, closeButtonLayoutP);
            
            closeButton.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Goes through the same close path as the page's close command.
                    processMraidCloseWithParams(null);
                    
                }
            });
        }
        FrameLayout.LayoutParams bgViewLayoutP = new FrameLayout.LayoutParams(MBSPvtUtils.getFillParentLP(), MBSPvtUtils.getFillParentLP());
        
        // The video container is created once and added before the landing frame, so the landing
        // frame draws above it; onShowCustomView hides the landing frame to reveal it.
        if (mCustomViewContainer == null) {
            mCustomViewContainer = new FrameLayout(getContext());
            if (null != mCustomViewContainer && null != contentView) {
                mCustomViewContainer.setBackgroundColor(Color.BLACK);
                mCustomViewContainer.setId(CUSTOM_VIEW_CONTAINER_ID);
                mCustomViewContainer.setVisibility(View.GONE);
                contentView.addView(mCustomViewContainer, bgViewLayoutP);
            }
        }
        if (null != contentView) contentView.addView(bgView, bgViewLayoutP);
        // Focus lets the expanded view receive back and other key events.
        requestFocus(View.FOCUS_DOWN);
        
        // Sent only after the landing frame is attached, pairing with the will-display call made
        // before the move.
        if ( MBSUtils.isAdInBannerView() && ( null !=mrdCreativeViewListener) ){
            mrdCreativeViewListener.onFullScreenAdDisplayed(false);
        }
        
        setScrollBarsVisibility(true);
        return true;
    }
    
    /**
     * Reverses expand. It returns true without changes when no landing frame exists. It removes
     * this view and the close button, drops the landing frame, reinserts this view at its saved
     * index with its saved params, and then removes the placeholder. For example [A, holder, B]
     * with index 1 becomes [A, this, holder, B] and then [A, this, B]. The video container stays
     * in the content view, hidden.
     */
    private boolean resizeLandingToBanner() {        
        FrameLayout contentView = (FrameLayout) getRootView().findViewById(android.R.id.content);
        FrameLayout bgView = (FrameLayout) getRootView().findViewById(LANDING_BGVIEW_ID);
        
        if (null == bgView) {
            if (MBSLog.canLogErr()) Log.e(LOG_TAG, "bgview null");
            return true;
        }
        if (MBSUtils.isAdInLandingView() && (null != mrdCreativeViewListener)){
            mrdCreativeViewListener.onFullScreenAdWillDismiss(false);
        }
        bgView.removeView(this);
        ImageButton closeButtonView = (ImageButton) getRootView().findViewById(CLOSE_BUTTON_VIEW_ID);
        if (null != closeButtonView) {
            removeView(closeButtonView);
        }
        
        ViewGroup mbsParent = mBannerViewParent.get();
        FrameLayout bannerHolder = (FrameLayout) mbsParent.findViewById(BANNER_HOLDER_VIEW_ID);
        contentView.removeView(bgView);
        requestLayout();
        
        mbsParent.addView(this, bannerViewIdx, orgBannerLayoutParams);
        mbsParent.removeView(bannerHolder);
        mbsParent.invalidate();

        // The saved parent is dropped once the view is back in place.
        mBannerViewParent.clear();
        if (MBSUtils.isAdInLandingView() && (null != mrdCreativeViewListener)){
            mrdCreativeViewListener.onFullScreenAdDismissed(false);
        }
        setScrollBarsVisibility(false);
        // Returning to default sends the state change to the page.
        changeMraidStateToNew(MRDCreativeViewStates.MRAID_CREATIVE_STATE_DEFAULT);
        return true;
    }
    

    /**
     * @return the mCreativeViewState
     */
    public MRDCreativeViewStates getmCreativeViewState() {
        return mCreativeViewState;
    }

    /**
     * @param mCreativeViewState
     *            the mCreativeViewState to set
     */
    public void setmCreativeViewState(MRDCreativeViewStates mCreativeViewState) {
        this.mCreativeViewState = mCreativeViewState;
    }

    /**
     * @return the mCreativeViewPrevState
     */
    public MRDCreativeViewStates getmCreativeViewPrevState() {
        return mCreativeViewPrevState;
    }

    /**
     * @param mCreativeViewPrevState
     *            the mCreativeViewPrevState to set
     */
    public void setmCreativeViewPrevState(MRDCreativeViewStates mCreativeViewPrevState) {
        this.mCreativeViewPrevState = mCreativeViewPrevState;
    }

    /**
     * @return the mCreativePlacementType
     */
    public MRDCreativePlacementTypes getmCreativePlacementType() {
        return mCreativePlacementType;
    }

    /**
     * @param mCreativePlacementType
     *            the mCreativePlacementType to set
     */
    public void setmCreativePlacementType(MRDCreativePlacementTypes mCreativePlacementType) {
        this.mCreativePlacementType = mCreativePlacementType;
    }
    
    public MRDCreativeViewListener getMrdCreativeViewListener() {
        return mrdCreativeViewListener;
    }

    /**
     * Set only through the constructor and may be null, so every call site checks it first.
     */
    private void setMrdCreativeViewListener(MRDCreativeViewListener listener) {
        mrdCreativeViewListener = listener;
    }
    
    public boolean isUseCustomCloseButton() {
        return useCustomCloseButton;
    }

    public void setUseCustomCloseButton(boolean useCustomCloseButton) {
        this.useCustomCloseButton = useCustomCloseButton;
    }

    
    public boolean isLockOrientation() {
        return lockOrientation;
    }

    public void setLockOrientation(boolean lockOrientation) {
        this.lockOrientation = lockOrientation;
    }


    /**
     * Reacts to the dismissed-browser broadcast, whose action is the close_intent extra passed to
     * HTMLBrowserView. Coming back from a browser opened from the landing view, the SDK state
     * steps back; otherwise, in the landing view, the listener gets the modal dismiss pair.
     */
    private class MRDBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.syrodex.sdk.mbsad.mrdbrowser.dismissed".equals(intent
                    .getAction())) {
                if (MBSUtils.isTransitionFromBrowserToLanding()) {
                    MBSUtils.changeStateToPrev(LOG_TAG);
                } else if (MBSUtils.isAdInLandingView()) {
                    if ( null != mrdCreativeViewListener){
                        mrdCreativeViewListener.onFullScreenAdWillDismiss(true);
                        mrdCreativeViewListener.onFullScreenAdDismissed(true);
                    }
                }
            }
        }
    }

    /**
     * Synchronized so the previous and current fields change as a pair. The page is always sent
     * the new state, even when it equals the old one.
     */
    protected synchronized void changeMraidStateToNew(MRDCreativeViewStates newState) {
        if(MBSLog.canLogDebug())Log.d(LOG_TAG, "Changing Mraid State : "+mCreativeViewState+" --> "+newState);
        setmCreativeViewPrevState(mCreativeViewState);
        setmCreativeViewState(newState);
        fireChangeEvent(getStateChangeEvent());
    }

    /**
     * Only logs the new orientation; layout and state are left as they are.
     */
    public void onOrientationChanged(int orientation) {
        if (MBSLog.canLogVerbose()) Log.v(LOG_TAG, "orientation changed to "+orientation);
    }
    
    /**
     * Vertical scrollbars follow the flag, on while expanded and off as a banner; horizontal
     * scrollbars are always off.
     */
    private void setScrollBarsVisibility(boolean visibile) {
        setVerticalScrollBarEnabled(visibile);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Host callbacks for load results and full-screen transitions; isModal is true for the in-app
     * browser flows and false for expand and close.
     */
    public static interface MRDCreativeViewListener {
        void onAdLoaded();
        void onAdLoadFailed(String reason);
        void onFullScreenAdWillDisplay(boolean isModal);
        void onFullScreenAdDisplayed(boolean isModal);
        void onFullScreenAdWillDismiss(boolean isModal);
        void onFullScreenAdDismissed(boolean isModal);
    }
}
