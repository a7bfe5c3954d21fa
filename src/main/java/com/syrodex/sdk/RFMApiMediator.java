/*
 * Connects RFMCreativeView to the MBSBaseMediator lifecycle. loadAd makes a new creative view, has
 * it request content with the given parameters from the base ad view's current server URL, then
 * swaps it in as the base view's only, centered child. The callbacks from the creative view arrive
 * below and are forwarded to mMediatorListener when it is not null. resetMediator clears, detaches
 * and destroys the view, then lets the base class finish the reset.
 */
package com.syrodex.sdk;

import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.HashMap;

public class RFMApiMediator extends MBSBaseMediator implements RFMCreativeView.RFMCreativeViewListener {

	private RFMCreativeView rfmAdView;

	private static final String LOG_TAG = "RFMApiMediator";

	@Override
	public void init(MBSMediatorListener listener, MBSAdView baseAdView) {
		super.init(listener, baseAdView);
		if (MBSLog.canLogDebug())
			Log.d(LOG_TAG, "init RFM Ad Mediator");
	}

	@Override
	public void resetMediator() {

		if (rfmAdView != null) {
			rfmAdView.resetAdView();
			// Detaching comes before destroy so the base ad view does not keep a destroyed child
			// in its layout.
			this.getBaseAdView().removeView(rfmAdView);
			rfmAdView.destroy();
		}
		super.resetMediator();
	}

	@Override
	public void loadAd(HashMap<String, String> requestParams) {

		// After a reset the isReset flag from the base class blocks new loads.
		if (isReset)
			return;
		rfmAdView = new RFMCreativeView(this.getBaseAdView().getContext(), null, this);
		rfmAdView.loadAdContent(requestParams, baseAdView.mCurrentRequestServerUrl);
		// Earlier creatives are removed only after the new view has started loading, and the new
		// view is added last.
		baseAdView.removeAllViews();
		// add view at center
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MBSPvtUtils.getFillParentLP(), MBSPvtUtils.getFillParentLP());
		lp.gravity = Gravity.CENTER;
		baseAdView.addView(rfmAdView, lp);
	}

	@Override
	public void loadAdWithParams(String jsonAdParams) {

	}

	@Override
	public void resetMediatorAdView() {
		// call mediator adview reset
		if (rfmAdView != null)
			rfmAdView.resetAdView();
	}

	/*
	 * RFMCreativeView LISTENERS
	 */

	@Override
	public void onAdLoaded() {
		if (mMediatorListener != null) {
			// The source is reported with the fixed label "rfm".
			mMediatorListener.OnMediatorDidFinishLoadingAd("rfm");
		}
	}

	@Override
	public void onAdLoadFailed(String errMsg) {
		if (mMediatorListener != null) {
			// The creative's own errMsg is not passed on; listeners always get the same fixed
			// text.
			mMediatorListener.OnMediatorDidFailToLoadAd("error in loading html");
		}
	}

	@Override
	public void onFullScreenAdWillDisplay(boolean isModal) {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorWillPresentFullScreenAd(isModal);
		}
	}

	@Override
	public void onFullScreenAdDisplayed(boolean isModal) {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatoDidPresentFullScreenAd(isModal);
		}
	}

	@Override
	public void onFullScreenAdWillDismiss(boolean isModal) {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorWillDismissFullScreenAd(isModal);
		}
	}

	@Override
	public void onFullScreenAdDismissed(boolean isModal) {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidDismissFullScreenAd(isModal);
		}
	}

}
