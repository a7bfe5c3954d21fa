/*
 * Adapts an HTMLAdWebview to the mediator contract: loadAd builds a new web view, feeds it the
 * server response, attaches itself as its listener and makes it the only child of the base ad
 * view. The web view's load and full-screen events come back through the HTMLAdWebViewListener
 * methods. When a mediator listener is set, they are forwarded to the matching MBSMediatorListener
 * calls, with "html" as the loaded-ad label. resetMediator tears the web view down before the base
 * reset runs.
 */
package com.syrodex.sdk;

import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.HashMap;

public class HTMLAdMediator extends MBSBaseMediator implements
HTMLAdWebview.HTMLAdWebViewListener {

	private static final String LOG_TAG = "HTMLAdMediator";

	private HTMLAdWebview htmlAdView;

	@Override
	public void init(MBSMediatorListener listener, MBSAdView baseAdView) {
		super.init(listener, baseAdView);
		if(MBSLog.canLogVerbose())
		{
			Log.v(LOG_TAG,"init HTML Ad Mediator");	
		}

	}


	@Override
	public void resetMediator() {
		if (htmlAdView != null) {
			// Unregisters the dismiss receiver, detaches the view, then destroys it; destroying
			// after removal keeps a destroyed WebView out of the layout.
			htmlAdView.resetAdView();
			getBaseAdView().removeView(htmlAdView);
			htmlAdView.destroy();
		}
		super.resetMediator();
	}

	@Override
	public void loadAd(HashMap<String, String> mParamsMap) {
		// A mediator that has been reset ignores further loads.
		if(isReset)
			return;

		htmlAdView = new HTMLAdWebview(getBaseAdView().getContext());
		htmlAdView.loadAdContent(mParamsMap, baseAdView.mCurrentRequestServerUrl);
		htmlAdView.setmHTMLAdWebViewListener(this);
		// Clears earlier ads so the new web view is the only child.
		baseAdView.removeAllViews();
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MBSPvtUtils.getFillParentLP() ,MBSPvtUtils.getFillParentLP());
		lp.gravity = Gravity.CENTER;

		baseAdView.addView(htmlAdView, lp );
	}

	@Override
	public void loadAdWithParams(String nameValueParams) {}

	@Override
	public void resetMediatorAdView() {
		if (htmlAdView != null) {
			htmlAdView.resetAdView();			
		}
	}

	@Override
	public void onAdLoaded() {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidFinishLoadingAd("html");
		}

	}

	@Override
	public void onAdLoadFailed(String errMsg) {
		if (mMediatorListener != null) {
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
