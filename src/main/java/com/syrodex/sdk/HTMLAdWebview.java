/*
 * Renders an HTML ad response in a transparent WebView with JavaScript, DOM storage, geolocation
 * and cookies enabled, and reports its progress through HTMLAdWebViewListener. Construction
 * installs the page and browser clients and registers a broadcast receiver, so resetAdView must be
 * called to unregister it before the view is dropped. loadAdContent loads the markup, and the page
 * client then decides for each navigation whether the WebView, the dialer, another app or the
 * HTMLBrowserView activity handles it. When that activity later broadcasts its close action, the
 * receiver turns it into the will-dismiss and dismissed callbacks.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import java.util.HashMap;

class HTMLAdWebview extends WebView{
	private static final String LOG_TAG = "HTMLAdWebview";

	private HTMLAdWebViewClient mHTMLAdWebViewClient;
	
	private HTMLAdBroadcastReceiver mHTMLAdBroadcastReceiver;

	private HTMLAdWebChromeClient mHTMLAdWebChromeClient;

	private HTMLAdWebViewListener mHTMLAdWebViewListener;


	public HTMLAdWebview(Context context) {
		this(context, null);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public HTMLAdWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHTMLAdView(context,attrs);
		// From API 11 on, a software layer is forced when hardware acceleration is not allowed;
		// older releases lack setLayerType, which is why the version check comes first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB  && !MBSPvtUtils.isHwAccelerationAllowed() )
		{

			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Only logs; the view is still built and used when the database instance is missing.
		if (WebViewDatabase.getInstance(context) == null) {
			if (MBSLog.canLogErr()) {
				Log.e(LOG_TAG,
				        "Disabling ad webview because local cache file is inaccessbile.see bug : http://code.google.com/p/android/issues/detail?id=10789");
			}
		}
		// Takes focus on touch down or up so form fields in the ad can receive input; returning
		// false leaves the event to the WebView's normal handling.
		this.setOnTouchListener(new WebView.OnTouchListener() {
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
	protected void initHTMLAdView(Context context, AttributeSet set) {
		setBackgroundColor(Color.TRANSPARENT);

		WebSettings ws = getSettings();
		ws.setDomStorageEnabled(true); // Enable DOM storage
		ws.setGeolocationEnabled(true); // Enable Geolocation 

		ws.setJavaScriptEnabled(true);

		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie(true);

		setScrollbarFadingEnabled(true);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Clients are created once per view and kept in fields so the getters below return the
		// installed instances.
		if (mHTMLAdWebViewClient == null) {
			mHTMLAdWebViewClient = new HTMLAdWebViewClient();
		}
		setWebViewClient(mHTMLAdWebViewClient);


		if (mHTMLAdWebChromeClient == null) {
			mHTMLAdWebChromeClient = new HTMLAdWebChromeClient();
		}

		setWebChromeClient(mHTMLAdWebChromeClient);


		setFocusable(true);
		// Registered on every construction; each registration is balanced only by resetAdView.
		registerCustUrlDismissedReceiver();
	}

	/**
	 * Below method registers receivers whenever new HTMLAdWebview  is created.
	 */
	private void registerCustUrlDismissedReceiver() {

		if (mHTMLAdBroadcastReceiver == null) {
			mHTMLAdBroadcastReceiver = new HTMLAdBroadcastReceiver();
		}
		// The action must match the close_intent extra that processOpenCustURL hands to
		// HTMLBrowserView, otherwise dismiss callbacks never arrive.
		getContext().registerReceiver(mHTMLAdBroadcastReceiver, new IntentFilter("com.syrodex.sdk.mbsad.htmlbrowser.dismissed"));

	}


	protected void loadAdContent(HashMap<String, String> adParams, String currentRequestServerUrl) {
		// A null map or a missing rspData entry loads nothing and fires no listener callback, so
		// the mediator hears neither success nor failure.
		if (adParams != null) {
			String htmlStringToLoad = adParams.get("rspData");
			if (htmlStringToLoad != null) {
				// A base URL gives the markup an origin and resolves its relative links; a fixed
				// default is used when the ad view has no current request URL.
				if(currentRequestServerUrl==null){
					currentRequestServerUrl = "http://adserver.example";
				}
				loadDataWithBaseURL(currentRequestServerUrl, htmlStringToLoad, "text/html", "utf-8", null);
			}
		}
	}

	protected void resetAdView() {
		if (mHTMLAdBroadcastReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, as on a second reset, so failures are only logged.
			try {
				getContext().unregisterReceiver(mHTMLAdBroadcastReceiver);
			} catch (Exception e) {
				if (MBSLog.canLogVerbose()) {
					Log.v(LOG_TAG, "exception in unregisterReceiver:"
					        + e.getLocalizedMessage());
				}

			}
		}
	}


	private class HTMLAdWebViewClient  extends WebViewClient{
		/**
		 * Set by onReceivedError and checked by onPageFinished, which runs even after an error, so
		 * a failed load never reports success.
		 */
		private boolean loadFailed = false;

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
				returnVal = false;

			}else
				if(url.startsWith("tel:")){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					// NEW_TASK lets the launch work from a non-Activity context, which Android
					// otherwise rejects.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						getContext().startActivity(intent);
					} catch (Exception e) {
						Log.e(LOG_TAG,
						        "exception in launching phone activity "
						                + e.getLocalizedMessage());
					}
					return true;

				}else 

					if(MBSPvtUtils.isRequestSpecialAppLink(url)){
						launchActionViewForExitingAppWithUrl(url);

						return true;
					}
					else if (MBSPvtUtils.isRequestVideoLink(url))
					{
						launchActionViewForExitingAppWithUrl(url);
						return true;
					}else
						if (isUrlRequestBannerClickForExternalUrl(url)) {

							returnVal = processOpenCustURL(url);

						} else {
							view.loadUrl(url);
							returnVal = true;
						}


			return returnVal;

		}



		private boolean isUrlRequestBannerClickForExternalUrl(String url) {
			boolean isExternalUrl = false;
			if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
				isExternalUrl = true;
			}
			return isExternalUrl;
		}


		/**
		 * Banner ads get will-display before the launch and displayed after it; the broadcast
		 * receiver reports dismissal later. Returns true even when the launch fails, so the
		 * WebView never navigates to the URL itself.
		 */
		private boolean processOpenCustURL(String mUrl) {
			try {
				if(MBSUtils.isAdInBannerView() && mHTMLAdWebViewListener != null){
					mHTMLAdWebViewListener.onFullScreenAdWillDisplay(true);
				}
				Intent i = new Intent(getContext(), HTMLBrowserView.class);
				if (MBSLog.canLogVerbose()) {
					Log.v(LOG_TAG, "open:" + mUrl);
				}
				i.putExtra("cust_url",mUrl);
				i.putExtra("close_intent","com.syrodex.sdk.mbsad.htmlbrowser.dismissed");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(i);
				if(MBSUtils.isAdInBannerView() && mHTMLAdWebViewListener != null){
					mHTMLAdWebViewListener.onFullScreenAdDisplayed(true);
				}

			} catch (Exception e) {

				if (MBSLog.canLogErr()) {
					if (MBSLog.canLogErr()) {
						Log.e(LOG_TAG,
						        "error in launching activity "
						                + e.getLocalizedMessage());
					}
				}

			}
			return true;
		}

		private void launchActionViewForExitingAppWithUrl(String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(intent);
			} catch (Exception e) {
				Log.e(LOG_TAG,
				        "activity launch failed with exception "
				                + e.getLocalizedMessage());
			}
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(MBSLog.canLogVerbose()){
				Log.v(LOG_TAG, "onPageStartedurl: "+url);
			}

			super.onPageStarted(view, url, favicon);
		}



		@Override
		public void onReceivedError(WebView view, int errorCode,
		        String description, String failingUrl) {

			if (MBSLog.canLogDebug()) {
				Log.d(LOG_TAG, "adwebview error:" + description + ":code:"
				        + errorCode + ":failing url:" + failingUrl);
			}
			// Recorded before notifying so the onPageFinished that follows does not also report
			// success.
			loadFailed = true;
			if (mHTMLAdWebViewListener != null) {
				mHTMLAdWebViewListener.onAdLoadFailed(description);
			}

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (MBSLog.canLogDebug()) {
				Log.d(LOG_TAG, "adwebview succeeded:" + url);
			}
			if (mHTMLAdWebViewListener != null && !loadFailed) {
				mHTMLAdWebViewListener.onAdLoaded();
			}
			super.onPageFinished(view, url);
		}	






	}

	private class HTMLAdWebChromeClient  extends WebChromeClient{

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
			if (MBSLog.canLogVerbose()) {
				Log.v(LOG_TAG, "JS Alert:" + message);
			}
			// Confirms at once and returns true, so no alert dialog is shown and the page script
			// continues.
			result.confirm();
			return true;
		}


		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			if (MBSLog.canLogVerbose()) {
				Log.v(LOG_TAG, "Geolocation prompt");
			}
			// The third invoke argument false means the answer is not retained, so each request
			// prompts again; cancel, the negative button and a failure to show the dialog (for
			// example with a non-Activity context) all deny access.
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
			} catch (Exception e) {
				if (MBSLog.canLogErr()) {
					Log.e(LOG_TAG, "exception in geolocation prompt " + e.getLocalizedMessage());
				}
				callback.invoke(origin, false, false);
			}
		}

	}



	public HTMLAdWebViewListener getmHTMLAdWebViewListener() {
		return mHTMLAdWebViewListener;
	}


	/**
	 * Must be set for any load or full-screen event to be reported; events raised before it is set
	 * are dropped.
	 */
	public void setmHTMLAdWebViewListener(HTMLAdWebViewListener mHTMLAdWebViewListener) {
		this.mHTMLAdWebViewListener = mHTMLAdWebViewListener;
	}

	private class HTMLAdBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only landing-view ads turn the browser close into dismiss callbacks, and always as
			// will-dismiss followed by dismissed.
			if("com.syrodex.sdk.mbsad.htmlbrowser.dismissed".equals(intent.getAction())){
				if(MBSUtils.isAdInLandingView()){
					if (mHTMLAdWebViewListener != null) {
						mHTMLAdWebViewListener.onFullScreenAdWillDismiss(true);
						mHTMLAdWebViewListener.onFullScreenAdDismissed(true);
					}
				}

			}

		}

	}


	public HTMLAdWebChromeClient getmHTMLAdWebChromeClient() {
		return mHTMLAdWebChromeClient;
	}


	/**
	 * Only replaces the stored reference; the client installed on the WebView during construction
	 * stays in place.
	 */
	public void setmHTMLAdWebChromeClient(HTMLAdWebChromeClient mHTMLAdWebChromeClient) {
		this.mHTMLAdWebChromeClient = mHTMLAdWebChromeClient;
	}


	public HTMLAdWebViewClient getmHTMLAdWebViewClient() {
		return mHTMLAdWebViewClient;
	}


	/**
	 * Like the chrome-client setter, this does not reinstall the page client.
	 */
	public void setmHTMLAdWebViewClient(HTMLAdWebViewClient mHTMLAdWebViewClient) {
		this.mHTMLAdWebViewClient = mHTMLAdWebViewClient;
	}

	/**
	 * Load events are exclusive per page: onAdLoaded fires only when no onAdLoadFailed was sent.
	 * Full-screen events come in will/did pairs, with isModal always true from this class.
	 */
	public interface HTMLAdWebViewListener {

		void onAdLoaded();

		void onAdLoadFailed(String errMsg);

		void onFullScreenAdWillDisplay(boolean isModal);
		void onFullScreenAdDisplayed(boolean isModal);
		void onFullScreenAdWillDismiss(boolean isModal);
		void onFullScreenAdDismissed(boolean isModal);

	}

}
