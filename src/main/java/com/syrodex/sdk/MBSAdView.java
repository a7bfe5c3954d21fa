/*
 * A FrameLayout that hosts ad content and hands all network work to an MBSRequestHandler. The
 * four-argument constructor stores the context, gives up early if the WebView database is
 * unavailable, and otherwise stores the listener, configures the view and creates the handler with
 * this view and the listener. After that, requestMBSAd forwards requests to the handler, and
 * listener changes are copied into both the view and the handler. mbsAdViewDestroy resets the ad
 * state shared through static MBSUtils calls and the handler's views. The back key is consumed so
 * it never leaves the view.
 */
package com.syrodex.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

/**
 * MBSAdView class extends android FrameLayout.<br>
 * The MBSAdView is the focal point of the SDK and it provides the parent FrameLayout<br>
 * which is used for displaying the Ad content. <br><br>
 *
 * NOTE : MBSAdView itself doesnt make any requests to the network. <br>
 * It uses MBSRequestHandler to make the requests. <br><br>
 *
 * MBSAdView lets the publisher register a listener for various callbacks.<br>
 * Also MBSAdView lets the publisher to request for Ads to be displayed.<br><br>
 *
 */
public class MBSAdView extends FrameLayout {

	private static final String LOG_TAG = "MBSAdView";
	/**
	 * Stays null when the constructor returns early, so every use below checks for null first.
	 */
	private MBSRequestHandler requestHandler;
	private MBSAdViewListener mMBSAdViewListener;
	private float mDensity;
	/**
	 * Set before initMBSAdView runs, because that method builds a WebView from this field.
	 */
	private Context mContext;
	/**
	 * The orientation last recorded, either at init or by activityConfigurationChanged; it is not
	 * read live.
	 */
	private int mCurrentOrientation;
	/**
	 * Starts as the base ad server URL in initMBSAdView; it is protected so code in the same
	 * package can read or replace it.
	 */
	protected String mCurrentRequestServerUrl;
	/**
	 * Taken once from a throwaway WebView's settings during init.
	 */
	protected String mUserAgent;
	
	/**
	 * Fill-parent layout params, centered in the parent.
	 */
	static final FrameLayout.LayoutParams MBS_AD_COVER_SCREEN_GRAVITY_CENTER 
		= new FrameLayout.LayoutParams(MBSPvtUtils.getFillParentLP(),
				MBSPvtUtils.getFillParentLP(), Gravity.CENTER);
	
	/**
	 * Constructor - MBS Ad View
	 * 
	 * @param context
	 */
	public MBSAdView(Context context) {		
		// Every convenience constructor ends in the four-argument one, passing null for the pieces
		// it lacks.
		this(context, null, null);
	}

	/**
	 * Constructor - MBS Ad View through layout XML 
	 * 
	 * @param context
	 * @param attrs
	 */
	public MBSAdView(Context context, AttributeSet attrs) {
		this(context, attrs, null);
	}
	
	/**
	 * Constructor - MBS Ad View with an MBSAdViewListener 
	 * 
	 * @param context
	 * @param adViewListener
	 */
	public MBSAdView(Context context, MBSAdViewListener adViewListener) {
		this(context, null, adViewListener);
	}

	/**
	 * Constructor - MBS Ad View through layout XML and with an MBSAdViewListener
	 * 
	 * @param context
	 * @param attrs
	 * @param adViewListener
	 */
	public MBSAdView(Context context, AttributeSet attrs, MBSAdViewListener adViewListener) {

		super(context, attrs);
			
		// Must come first: initMBSAdView builds a WebView from mContext, which would be null
		// otherwise.
		setmContext(context);
		
		// If no WebView database is available, the constructor stops before the listener, the
		// setup and the handler exist, so requestMBSAd later returns false and destroy only resets
		// the shared state.
		if (WebViewDatabase.getInstance(context) == null)
		{
			if(MBSLog.canLogErr()){
				Log.e(LOG_TAG, "Disabling ad webview because local cache file is inaccessbile." +
						"see bug : http://code.google.com/p/android/issues/detail?id=10789");
			}
			return;
		}
		
		// requestHandler is still null here, so only the view's own field is set; the handler gets
		// the same listener through its constructor below.
		setMBSAdViewListener(adViewListener);
		
		initMBSAdView(context,attrs);	
		
		// Created last, after init, so the handler sees a fully configured view.
		requestHandler = new MBSRequestHandler(this, adViewListener);
		
	}
	
	/**
	 *Destructor - Should be used by Application to Release all the resources 
	 *of the MBSAdView.
	 */
	public void mbsAdViewDestroy(){
    	if(MBSLog.canLogVerbose()){
	    	Log.v(LOG_TAG, "mbsAdViewDestroy called");
    	}
    	resetMBSAdView();
	}
	
	/**
	 * Records the new orientation when the activity configuration changes.
	 * 
	 */
	public void activityConfigurationChanged(Configuration newConfig) {
		// Acts only when the orientation value differs; repeated calls with the same value do
		// nothing.
		if (newConfig.orientation != mCurrentOrientation) {
			
			mCurrentOrientation = newConfig.orientation;
			
			// The log is written only while the shared ad state is LANDING_DISP.
			if(MBSUtils.getmMBSAdViewState() == MBSUtils.AdViewState.LANDING_DISP){
				if(MBSLog.canLogVerbose()){
					Log.v(LOG_TAG, "MBSAd current:"+ mCurrentOrientation + ":new:" + newConfig.orientation);
				}
			}
			
		}
	}
	
	/**
	 * An MBSAdView has a listener associated with it. It is required to 
	 * receive notifications from the MBSAdView when an Ad is received successfully
	 * failed, or a predefined event has occurred. This method is used to set the 
	 * listener associated with the MBSAdView. 
	 * 
	 * @param adViewListener
	 */
	public void setMBSAdViewListener(MBSAdViewListener adViewListener){
		// Both copies are kept in step, because the handler delivers callbacks through its own
		// reference.
		this.setmMBSAdViewListener(adViewListener);			
		if(null != requestHandler)
			requestHandler.setmAdViewListener(adViewListener);
	}
	
	/**
	 * An MBSAdView has a listener associated with it. It is required to 
	 * receive notifications from the MBSAdView when an Ad is received successfully
	 * failed, or a predefined event has occurred. This method is used to remove the 
	 * associated listener. 
	 * 
	 */
	public void removeMBSAdViewListener(){
		this.setmMBSAdViewListener(null);		
		if(null != requestHandler)
			requestHandler.setmAdViewListener(null);
	}
	
	
	/**
	 * Requests an ad from the SDK. MBSAdRequest is an encapsulating class 
	 * which encapsulates the targeting parameters. The request is passed on
	 * to the MBSRequestHandler.
	 * @param adRequest
	 * @return true if the MBSAdView started requesting for an ad, false otherwise.
	 */
	public boolean requestMBSAd (MBSAdRequest adRequest){
		
		// Stays false when the handler was never created because of the early return in the
		// constructor.
		boolean requestStatus=false;
		
		if(null != requestHandler)
			requestStatus = requestHandler.requestAd(adRequest,mContext);
		
		return requestStatus;
		
	}
	
	/**
	 * Enable/disable the hardware acceleration. 
	 * 
	 * @param enable
	 * @note This feature is available in API Level 11 (Android 3.0) and higher. 
	 */
	public void enableHWAcceleration(boolean enable){

		// This class reads the flag only in initMBSAdView during construction, so the call must
		// come before a view is built for it to change that view's layer type.
		MBSPvtUtils.setHwAccelerationAllowed(enable);
	}

	/**
	 * The annotation silences lint about setLayerType; the runtime SDK_INT check below guards the
	 * call on older devices.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initMBSAdView(Context context, AttributeSet attrs) {
		

		this.setBackgroundColor(Color.TRANSPARENT);
		this.setScrollbarFadingEnabled(true);
		this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		// Puts the shared ad state back to its initial value whenever a new view is built, not
		// only on destroy.
		MBSUtils.resetAdStateToInit(LOG_TAG);	
		
		//Initialize the density parameter.
		setmDensity(getResources().getDisplayMetrics().density);
		mCurrentOrientation = context.getResources().getConfiguration().orientation;
		if(MBSLog.canLogVerbose()){
			Log.v(LOG_TAG, "MBSAd orientation:"+ mCurrentOrientation);
		}
		// The view must be focusable to receive key events, which is how onKeyDown gets to capture
		// the back key.
		this.setFocusable(true);
		
		//Initial ad server url
		mCurrentRequestServerUrl = MBSPvtConstants.ADCONTENT_BASE_SERVER_URL; 
		
		/**
		 * Get the user-agent string.
		 */
		mUserAgent = new WebView(mContext).getSettings().getUserAgentString();

        /**
         *  On API level 11 and higher, use a software layer
         *  when hardware acceleration is not allowed.
         */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !MBSPvtUtils.isHwAccelerationAllowed())
		{
			// setLayerType exists only from API 11, which is why the version test comes before the
			// flag test.
			this.setLayerType(LAYER_TYPE_SOFTWARE,null);
		}
	
		//Allow cookies
    	CookieManager cookieManager = CookieManager.getInstance();
    	// CookieManager is a process-wide singleton, so this turns on cookie acceptance for every
    	// WebView in the app, not just this one.
    	cookieManager.setAcceptCookie( true );
	}
	
	private void resetMBSAdView() {

		// The same reset that init performs, followed by the handler's reset when a handler
		// exists.
		MBSUtils.resetAdStateToInit(LOG_TAG);
		if(null != requestHandler)
			requestHandler.resetAdViews();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    //Capture the back button so it does nothing
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Returning true marks the event as handled, so the back press never reaches the
			// activity.
			return true; // do nothing!
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 *Returns the current device orientation
	 */
	protected int getCurrentOrientation(){
		
		// Reads the live configuration, unlike mCurrentOrientation, which changes only through
		// activityConfigurationChanged.
		Configuration config= getResources().getConfiguration();   
	    return config.orientation;
	}

	/**
	 * Only logs; it changes no state.
	 */
	public void onOrientationChanged(int activityOrientation) {
		if(MBSLog.canLogVerbose()){
			Log.v(LOG_TAG, "orientation changed to " + activityOrientation);
		}

	}

	public Context getmContext() {
		return mContext;
	}

	
	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public MBSRequestHandler getRequestHandler() {
		return requestHandler;
	}

	public void setRequestHandler(MBSRequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	public MBSAdViewListener getmMBSAdViewListener() {
		return mMBSAdViewListener;
	}

	public void setmMBSAdViewListener(MBSAdViewListener mbsAdViewListener) {
		this.mMBSAdViewListener = mbsAdViewListener;
	}

	public float getmDensity() {
		return mDensity;
	}

	public void setmDensity(float mDensity) {
		this.mDensity = mDensity;
	}


}
