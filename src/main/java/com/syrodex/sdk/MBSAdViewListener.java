/*
 * The callback contract an app implements to follow an MBSAdView: a request being made and whether
 * it was accepted, an ad loading or failing, and full-screen state changes. MBSAdView stores the
 * listener and passes it to its MBSRequestHandler, which makes the calls.
 */
package com.syrodex.sdk;

/**
 * MBSAdViewListener is notified on 
 * - Ad received
 * - Ad failed to receive
 * - Ad requested
 * - An Ad state change event
 * <br><br>
 * 
 * Interface methods of MBSAdViewListener 
 * - void onAdRequested(MBSAdView mbsAdView, String url, boolean accepted);
 * - void onAdReceived(MBSAdView mbsAdView);
 * - void onAdFailed(MBSAdView mbsAdView);
 * - void onAdStateChangeEvent(MBSAdView mbsAdView, MBSAdViewEvent mbsAdViewEvent);
 * 
 *
 */
public interface MBSAdViewListener {
	
	/**
	 * Passed to onAdStateChangeEvent; the full-screen values come in will/did pairs around showing
	 * and dismissing, while AD_DISMISSED stands alone.
	 */
	public enum MBSAdViewEvent{
		FULL_SCREEN_AD_WILL_DISPLAY,
		FULL_SCREEN_AD_DISPLAYED,
		FULL_SCREEN_AD_WILL_DISMISS,
		FULL_SCREEN_AD_DISMISSED,
		AD_DISMISSED
	}
	
	/**
	 *  Invoked when an ad has been requested. 
	 *  
	 *  @param mbsAdView
	 *  @param requestUrl
	 *  @param accepted
	 */
	public void onAdRequested(MBSAdView mbsAdView, String requestUrl, boolean accepted);
	
	/**
	 *  Invoked when an ad has been received successfully.
	 */
	public void onAdReceived(MBSAdView mbsAdView);

	/**
	 *  Invoked when an ad request fails.
	 */
    public void onAdFailed(MBSAdView mbsAdView);

    /**
	 *  Invoked when an MBSAdView state changes. (e.g. the user clicks on 
	 *  the ad and the full screen displayed, the full screen go back to 
	 *  normal state etc)
	 */
    public void onAdStateChangeEvent(MBSAdView mbsAdView, MBSAdViewEvent mbsAdViewEvent);
    
}
