/*
 * Wraps MRDCreativeView in the MBSBaseMediator contract. loadAd builds the creative view, starts
 * it loading from the base ad view's current server URL, and puts it in the base ad view as its
 * only child, centered and filling the parent. The creative view reports progress through the
 * listener methods below, and each one passes the event on to mMediatorListener if one is set.
 * resetMediator tears the view down before the base reset runs.
 */
package com.syrodex.sdk;

import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.HashMap;

public class MRDApiMediator extends MBSBaseMediator implements MRDCreativeView.MRDCreativeViewListener {
	private MRDCreativeView mrdAdView;
	private static final String LOG_TAG = "MRDApiMediator";

	@Override
	public void init(MBSMediatorListener listener, MBSAdView baseAdView) {
		super.init(listener, baseAdView);
		if (MBSLog.canLogDebug())
			Log.d(LOG_TAG, "init MRD Ad mediator");
	}

	@Override
	public void resetMediator() {

		if (mrdAdView != null) {
			mrdAdView.resetAdView();
			// The view is taken out of the layout before destroy, so the base ad view never holds
			// a destroyed child.
			this.getBaseAdView().removeView(mrdAdView);
			mrdAdView.destroy();
		}
		super.resetMediator();
	}

	@Override
	public void loadAd(HashMap<String, String> requestParams) {

		// Once the base class has set isReset, further load requests are ignored.
		if (isReset)
			return;
		mrdAdView = new MRDCreativeView(this.getBaseAdView().getContext(), null, this);
		mrdAdView.loadAdContent(requestParams, baseAdView.mCurrentRequestServerUrl);
		// The content load starts before the old children are cleared; the new view is then added
		// as the only child.
		baseAdView.removeAllViews();
		// add view at center
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MBSPvtUtils.getFillParentLP(),
				MBSPvtUtils.getFillParentLP());
		lp.gravity = Gravity.CENTER;
		baseAdView.addView(mrdAdView, lp);
	}

	@Override
	public void loadAdWithParams(String jsonAdParams) {

	}

	@Override
	public void resetMediatorAdView() {
		// call mediator adview reset
		if (mrdAdView != null)
			mrdAdView.resetAdView();
	}

	/*
	 * MRDCreativeView LISTENERS
	 */

	@Override
	public void onAdLoaded() {
		if (mMediatorListener != null) {
			// Reports a fixed network label, "MRAID", as the ad source.
			mMediatorListener.OnMediatorDidFinishLoadingAd("MRAID");
		}
	}

	@Override
	public void onAdLoadFailed(String errMsg) {
		if (mMediatorListener != null) {
			// errMsg is dropped and a fixed message is sent instead.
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
