package com.syrodex.sdk;

import android.util.Log;

/**
 * All state here is static, so every ad view in the process shares one view state, one previous
 * state and one download status.
 */
public class MBSUtils {

	/**
	 * state machine for ad(loading/loaded/expanded)
	 * 
	 */
	protected enum AdViewState {
		INIT, BANNER_REQ, BANNER_DISP, LANDING_REQ, LANDING_DISP, BROWSER_DISP
	}

	/**
	 * the MBS ad download states.
	 * 
	 */
	protected enum AdDownloadState {
		DOWNLOAD_INIT, // this is init state to always reset
		DOWNLOAD_STARTED,
		DOWNLOAD_FAILED,
		DOWNLOAD_COMPLETE
	}

	// the MBS ad unit states
	private static MBSUtils.AdViewState mMBSAdViewState = MBSUtils.AdViewState.INIT;
	// the previous MBS ad unit state
	private static MBSUtils.AdViewState mMBSAdViewPrevState = MBSUtils.AdViewState.INIT;

	/**
	 * @return the mMBSAdViewState
	 */
	public static MBSUtils.AdViewState getmMBSAdViewState() {
		return mMBSAdViewState;
	}

	/**
	 * @param mMBSAdViewState
	 *            the mMBSAdViewState to set
	 */
	public static void setmMBSAdViewState(MBSUtils.AdViewState mMBSAdViewState) {
		MBSUtils.mMBSAdViewState = mMBSAdViewState;
	}

	/**
	 * @return the mMBSAdViewPrevState
	 */
	public static MBSUtils.AdViewState getmMBSAdViewPrevState() {
		return mMBSAdViewPrevState;
	}

	/**
	 * @param mMBSAdViewPrevState
	 *            the mMBSAdViewPrevState to set
	 */
	public static void setmMBSAdViewPrevState(MBSUtils.AdViewState mMBSAdViewPrevState) {
		MBSUtils.mMBSAdViewPrevState = mMBSAdViewPrevState;
	}

	/**
	 * return the current AdView State.
	 * 
	 * @return the current state
	 */
	public static MBSUtils.AdViewState getCurrentState() {

		return getmMBSAdViewState();
	}

	/**
	 * Moves to a new state, remembering the current one as previous.
	 * 
	 * @param newState
	 * @param TAG
	 */
	public synchronized static void changeStateToNew(MBSUtils.AdViewState newState, String TAG) {
		if (MBSLog.canLogDebug())
			Log.d(TAG, "Changing State : " + getmMBSAdViewState() + " --> " + newState);

		// The current state must be saved before it is overwritten. In the other order, previous
		// would equal the new state.
		setmMBSAdViewPrevState(getmMBSAdViewState());
		setmMBSAdViewState(newState);
	}

	/**
	 * Moves back to the previous state.
	 * 
	 * @param TAG
	 */
	public synchronized static void changeStateToPrev(String TAG) {
		// Going back is itself a forward change, so the state being left becomes the new previous.
		// After LANDING_DISP -> BROWSER_DISP, this gives LANDING_DISP with BROWSER_DISP as
		// previous. Calling it twice returns to BROWSER_DISP.
		MBSUtils.AdViewState newState = getmMBSAdViewPrevState();
		changeStateToNew(newState, TAG);
	}

	// the ad download status for this ad view.
	private static AdDownloadState mAdDownloadStatus = AdDownloadState.DOWNLOAD_INIT;

	/**
	 * @return the mAdDownloadStatus
	 */
	public static AdDownloadState getmAdDownloadStatus() {
		return mAdDownloadStatus;
	}

	/**
	 * Any status may follow any other. The old and new status are logged before the overwrite.
	 */
	public static void setmAdDownloadStatus(AdDownloadState newStatus, String TAG) {
		if (MBSLog.canLogDebug())
			Log.d(TAG, "Changing download state: " + mAdDownloadStatus + "-->" + newStatus);

		mAdDownloadStatus = newStatus;
	}

	/**
	 * is transition from browser to landing
	 * 
	 * @return true if moved from landing view to browser view
	 */
	public static boolean isTransitionFromBrowserToLanding() {
		boolean fromBrowserToLanding = false;
		// True only right after a change from LANDING_DISP to BROWSER_DISP. Any later change makes
		// it false.
		if ((mMBSAdViewState == AdViewState.BROWSER_DISP) && (mMBSAdViewPrevState == AdViewState.LANDING_DISP))
			fromBrowserToLanding = true;

		return fromBrowserToLanding;
	}

	public static boolean isAdInLandingView() {

		boolean adStatus = false;
		// The browser view counts as part of the landing view.
		if ((mMBSAdViewState == AdViewState.LANDING_DISP) || (mMBSAdViewState == AdViewState.BROWSER_DISP))
			adStatus = true;
		return adStatus;
	}

	public static boolean isAdInBannerView() {

		boolean adStatus = false;
		if (mMBSAdViewState == AdViewState.BANNER_DISP)
			adStatus = true;
		return adStatus;
	}

	public static boolean isAdInInit() {

		boolean adStatus = false;
		if (mMBSAdViewState == AdViewState.INIT)
			adStatus = true;
		return adStatus;
	}

	public static boolean isAdInWaiting() {

		boolean adWaiting = false;
		// waiting is defined if we are loading banner or landing,
		if ((mMBSAdViewState == AdViewState.BANNER_REQ) || (mMBSAdViewState == AdViewState.LANDING_REQ))
			adWaiting = true;
		return adWaiting;
	}

	public static void resetAdStateToInit(String TAG) {
		// adjust state and download status to init
		changeStateToNew(AdViewState.INIT, TAG);
		// The reset goes through changeStateToNew, so the state before the reset becomes previous,
		// and changeStateToPrev can return to it.
		setmAdDownloadStatus(AdDownloadState.DOWNLOAD_INIT, TAG);
	}
}
