/*
 * Shows a URL inside an in-app browser: a WebView above a black bottom bar with back, forward,
 * reload and close buttons, plus a hidden full-screen container for HTML5 video. onCreate builds
 * the whole layout in code, loads the URL from the launching Intent's CUST_URL extra and records
 * the broadcast action from its CLOSE_INTENT_ACTION extra. The WebViewClient decides which links
 * stay in the view and which go to outside apps, and it refreshes the back and forward button
 * images after each page. The inner WebChromeClient swaps the WebView for the custom view
 * container when a page goes full screen and swaps back on hide, sharing mCustomView,
 * mCustomViewContainer and mVideoView with onKeyDown.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.net.URL;

/**
 * Suppresses the lint warnings for enabling JavaScript on the WebView and for an Activity that is
 * not registered in a manifest.
 */
@SuppressLint({ "SetJavaScriptEnabled", "Registered" })
public class HTMLBrowserView extends Activity {
	
	protected BrowserViewListener mBrowserViewListener;
	
	// Callback contract for code that wants to hear when the browser opens or closes.
	public interface BrowserViewListener {
		
		void OnBrowserLaunched();
		void OnBrowserDismissed();
	}

	// Fixed view ids let the click handlers and setButtonImageAndClick find views with
	// findViewById, and let RelativeLayout rules such as ABOVE refer to the bottom bar.
	private static final int BOTTOM_BAR_ID = 10001;
	private static final int BACK_BUTTON_ID = 10002;
	private static final int FORWARD_BUTTON_ID = 10003;
	
	private static final int BROWSER_VIEW_ID = 10005;
	private static final String LOG_TAG = "HTMLBrowserView";
	
	// Intent extra keys read in onCreate: the page to load, and the broadcast action sent when the
	// close button is pressed.
	protected static final String CUST_URL = "cust_url";
	protected static final String CLOSE_INTENT_ACTION = "close_intent";
	
	private WebView browserView;

	private View mCustomView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private VideoView mVideoView;
	private HTMLBrowserWebChromeClient mHTMLBrowserWebChromeClient;
	
	// Static, so one value is shared by every instance; each onCreate overwrites it with its own
	// Intent's extra, and the close button broadcasts whatever value is current at that moment.
	private static String closeIntentAction = "com.syrodex.sdk.mbsad.htmlbrowser.dismissed";
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout relLayout = new RelativeLayout(this);
		if (browserView != null) {
			browserView = null;
		}
		
		browserView = new WebView(this);
		
		// Window features must be requested before setContentView; this turns on the title-bar
		// progress indicator that onProgressChanged drives.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		
		LinearLayout botBarLL = new LinearLayout(this);
		botBarLL.setOrientation(LinearLayout.HORIZONTAL);
		botBarLL.setId(BOTTOM_BAR_ID);
		// With a weight sum of 100 and each button given weight 25, the four buttons each take a
		// quarter of the bar's width.
		botBarLL.setWeightSum(100);
		botBarLL.setBackgroundColor(Color.BLACK);
		
		RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams (
					MBSPvtUtils.getFillParentLP(), MBSPvtUtils.getFillParentLP()
		);
		
		// The WebView fills the space above the bottom bar; the bar's id can be named here before
		// the bar is added because RelativeLayout resolves the rule at layout time.
		relLayoutParam.addRule(RelativeLayout.ABOVE, BOTTOM_BAR_ID);
		relLayout.addView(browserView, relLayoutParam);
		
		relLayoutParam = new RelativeLayout.LayoutParams (
				MBSPvtUtils.getFillParentLP(), LinearLayout.LayoutParams.WRAP_CONTENT
		);
		relLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relLayout.addView(botBarLL, relLayoutParam);
		
		// Added last, so it is drawn on top of the WebView and the bar; it stays GONE until
		// onShowCustomView puts a full-screen view in it.
		mCustomViewContainer = new FrameLayout(this);
		mCustomViewContainer.setBackgroundColor(Color.BLACK);
		mCustomViewContainer.setVisibility(View.GONE);
		relLayout.addView(mCustomViewContainer, new RelativeLayout.LayoutParams (
				MBSPvtUtils.getFillParentLP(), MBSPvtUtils.getFillParentLP()));
		
		LinearLayout.LayoutParams lLayoutParam = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		// These params are shared by the back and forward buttons; the refresh button gets its own
		// instance, which the close button then reuses.
		lLayoutParam.weight = 25;
		lLayoutParam.gravity = Gravity.BOTTOM;
		ImageButton backButton = new ImageButton(this);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setId(BACK_BUTTON_ID);
		botBarLL.addView(backButton, lLayoutParam);
		
		
		URL backUrl = HTMLBrowserView.class.getClassLoader().getResource("bitmaps/mbs_browser_back.png");
		backButton.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_back.png", backUrl, LOG_TAG));
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Looks the WebView up by BROWSER_VIEW_ID, which onCreate assigns before any click
				// can reach this handler.
				WebView wv = (WebView) HTMLBrowserView.this.findViewById(BROWSER_VIEW_ID);
				if(wv.canGoBack()) {
					wv.goBack();
				}
			}
		});
		
		ImageButton forwardButton = new ImageButton(this);
		forwardButton.setBackgroundColor(Color.TRANSPARENT);
		forwardButton.setId(FORWARD_BUTTON_ID);
		URL fwdUrl = HTMLBrowserView.class.getClassLoader().getResource("bitmaps/mbs_browser_forward.png");
		forwardButton.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_forward.png", 
				fwdUrl, LOG_TAG));
		botBarLL.addView(forwardButton, lLayoutParam);
		forwardButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				WebView wv = (WebView) HTMLBrowserView.this.findViewById(BROWSER_VIEW_ID);
				if(wv.canGoForward()) {
					wv.goForward();
				}
			}
		});
		
		ImageButton refreshButton = new ImageButton(this);
		URL refreshUrl = HTMLBrowserView.class.getClassLoader().getResource("bitmaps/mbs_browser_reload.png");
		refreshButton.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_reload.png", 
				refreshUrl, LOG_TAG));
		refreshButton.setBackgroundColor(Color.TRANSPARENT);
		lLayoutParam = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		lLayoutParam.weight = 25;
		lLayoutParam.gravity = Gravity.BOTTOM;
		botBarLL.addView(refreshButton, lLayoutParam);
		refreshButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				WebView wv = (WebView) HTMLBrowserView.this.findViewById(BROWSER_VIEW_ID);
				wv.reload();
			}
		});
		
		ImageButton closeButton = new ImageButton(this);
		URL closeUrl = HTMLBrowserView.class.getClassLoader().getResource("bitmaps/mbs_browser_close.png");
		closeButton.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_close.png", 
				closeUrl, LOG_TAG));
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		botBarLL.addView(closeButton, lLayoutParam);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Broadcasts the current close action before finishing, so a receiver outside this
				// activity can react to the dismissal.
				Intent i = new Intent();
				i.setAction(closeIntentAction);
				HTMLBrowserView.this.sendBroadcast(i);
				if (MBSLog.canLogDebug()) {
					Log.d(LOG_TAG,"Browser view dismissed broadcast");
				}
				HTMLBrowserView.this.finish();
			}
		});
		
		setButtonImageAndClick(browserView);
		browserView.setBackgroundColor(Color.LTGRAY);
		
		// A wide viewport with overview mode makes pages lay out at their full width and open
		// zoomed out to fit the screen; JavaScript, DOM storage and geolocation are switched on
		// for pages that rely on them.
		WebSettings ws = browserView.getSettings();
		ws.setBuiltInZoomControls(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setSavePassword(true);
		ws.setSaveFormData(true);
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setGeolocationEnabled(true);
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		// Loads the URL from the CUST_URL extra and replaces the static close action with the
		// CLOSE_INTENT_ACTION extra of this launch.
		Intent i = getIntent();
		browserView.loadUrl(i.getStringExtra(CUST_URL));
		setCloseIntentAction(i.getStringExtra(CLOSE_INTENT_ACTION));
		
		browserView.setId(BROWSER_VIEW_ID);
		browserView.setScrollbarFadingEnabled(true);
		browserView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// Layer types exist only from Honeycomb on; when MBSPvtUtils reports hardware acceleration
		// as not allowed, the WebView is drawn in software.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!MBSPvtUtils.isHwAccelerationAllowed()) {
				browserView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
			}
		}

		browserView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (MBSLog.canLogDebug()) Log.d(LOG_TAG, "WebView error:"+description);
			}
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Every branch returns true, so the WebView never navigates on its own: tel: links
		        // open the dialer, links that MBSPvtUtils marks as special app or video links go
		        // to an outside app, and everything else is loaded into this same view. For
		        // example, tapping a tel: link starts ACTION_DIAL and leaves the current page
		        // showing.
		        if (url.startsWith("tel:")) {
		            //handle phone call
		        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            // If no app can take the Intent, startActivity throws, and the exception is
		            // caught and logged so the browser keeps running.
		            try {
		            	HTMLBrowserView.this.startActivity(intent);
		            }catch (Exception e) {
						Log.e(LOG_TAG,"exception in launching phone activity "+
			            		e.getLocalizedMessage());
		            }
		            return true;
		        }else if (MBSPvtUtils.isRequestSpecialAppLink(url) || 
		        		MBSPvtUtils.isRequestVideoLink(url)) {
		        	//These actions are taken over by an app outside this browser
		        	launchActionViewForExitingAppWithUrl(url);
		            return true;
		        }else {
					//load browser with given url, don't disturb user
					view.loadUrl(url);
					return true;
		        }
		    }
			
			// Hands the URL to whichever outside app can VIEW it; the same catch-and-log keeps a
			// missing handler from ending the browser.
			private void launchActionViewForExitingAppWithUrl(String url) {
				/*
				 * Load the url in an outside app that can VIEW it
				 */
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            try {
	            	HTMLBrowserView.this.startActivity(intent);
	            }catch (Exception e) {
					Log.e(LOG_TAG,"exception in launching phone activity "+
		            		e.getLocalizedMessage());
	            }
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Refreshing after each page keeps the images and clickability of the back and
				// forward buttons in step with the WebView's history.
				setButtonImageAndClick(view);
			}
		});		
		
		/*
		 * This call sets the content
		 */
		setContentView(relLayout);
		// The chrome client is kept in a field so onKeyDown can call its onHideCustomView to leave
		// full-screen video.
		if (mHTMLBrowserWebChromeClient == null) {
			mHTMLBrowserWebChromeClient = new HTMLBrowserWebChromeClient();
		}
		
		browserView.setWebChromeClient(mHTMLBrowserWebChromeClient);
		browserView.requestFocus(View.FOCUS_DOWN);
		// Requesting focus on touch down and up makes the WebView hold focus when tapped, so page
		// inputs can receive keys; returning false leaves the touch to the WebView's normal
		// handling.
		browserView.setOnTouchListener(new OnTouchListener() {
			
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
	
	
	//the back key leaves a full-screen video, else it is consumed; the browser is left through the close button
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mCustomView != null) mHTMLBrowserWebChromeClient.onHideCustomView();
				return true;
		    }
			
			return super.onKeyDown(keyCode, event);
		}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (MBSLog.canLogVerbose()) {
			Log.v(LOG_TAG, "MBS Browser Config changed");
		}
		super.onConfigurationChanged(newConfig);
	}
	
	
	// Sets each navigation button's image and clickability from the WebView's history: with
	// nothing to go to in a direction, the button gets the plain image and stops taking clicks;
	// otherwise it gets the _active image. Both buttons are found with findViewById, so a button
	// that is not in the content view yet comes back null and is skipped.
	private void setButtonImageAndClick(WebView webview) {
		ImageButton backButtonRef = (ImageButton) findViewById(BACK_BUTTON_ID);
		if (backButtonRef != null) {
				if(!webview.canGoBack()) {
					backButtonRef.setClickable(false);
					URL backUrl = HTMLBrowserView.class.getClassLoader().getResource("bitmaps/mbs_browser_back.png");
					backButtonRef.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_back.png", backUrl, LOG_TAG));
				}else {
					backButtonRef.setClickable(true);
					URL backActiveUrl = HTMLBrowserView.class.getClassLoader().getResource("bitmaps/mbs_browser_back_active.png");
					backButtonRef.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_back_active.png", backActiveUrl, LOG_TAG));
				}
		}
		
		ImageButton forwardButtonRef = (ImageButton) findViewById(FORWARD_BUTTON_ID);
		if (forwardButtonRef != null) {
			if(!webview.canGoForward()) {
				forwardButtonRef.setClickable(false);
				URL fwdUrl = HTMLBrowserView.class.getClassLoader().getResource("bitmaps/mbs_browser_forward.png");
				forwardButtonRef.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_forward.png", fwdUrl, LOG_TAG));
			}else {
				forwardButtonRef.setClickable(true);
				URL fwdActiveUrl = HTMLBrowserView.class.getClassLoader().getResource("bitmaps/mbs_browser_forward_active.png");
				forwardButtonRef.setImageBitmap(MBSPvtUtils.getBitmapImage("bitmaps/mbs_browser_forward_active.png", 
						fwdActiveUrl, LOG_TAG));
			}
		}
	}

	// Drives the title-bar progress and title, shows full-screen video in the custom view
	// container, and answers geolocation prompts with a dialog.
	private class HTMLBrowserWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			Activity a = (Activity) view.getContext();
			a.setTitle("Loading...");
			// The WebView reports progress as 0 to 100, but window progress runs to 10000, so the
			// value is multiplied by 100; 42 percent becomes 4200.
			a.setProgress(progress * 100);
			// When loading completes, the title becomes the page title, or the URL if the page has
			// none, and the progress bar is hidden.
			if (progress == 100) {
				if (view.getTitle() != null) {
					a.setTitle(view.getTitle());
				} else {
					a.setTitle(view.getUrl());
				}
				a.setProgressBarVisibility(false);
			}
		}
		
		@Override
		public View getVideoLoadingProgressView() {
		    return new ProgressBar(HTMLBrowserView.this);
		 }
			     
		/**
		 * Puts the page's full-screen view into mCustomViewContainer in place of the WebView. When
		 * that view is a FrameLayout whose focused child is a VideoView, the video also gets a
		 * MediaController, the window goes full screen, and completion, error and back-key
		 * handlers are set before playback starts.
		 */
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			if (MBSLog.canLogVerbose()) {
				Log.v(LOG_TAG, "in onShowCustomView");
			}
			
			/*
			 * Hide the Browser View
			 */
			browserView.setVisibility(View.GONE);

			// if a view already exists then immediately terminate the new one
			if (mCustomView != null) {
			    // Only one custom view is kept; a second request is turned down at once through
			    // its own callback.
			    callback.onCustomViewHidden();
			    return;
			 }
			// Saved so the completion and back-key handlers can tell the WebView that the view has
			// gone.
			mCustomViewCallback = callback;

			 mCustomViewContainer.addView(view);
			 mCustomView = view;
			 mCustomViewContainer.setVisibility(View.VISIBLE);
			 
			 if (view instanceof FrameLayout) {
				 FrameLayout frame = (FrameLayout) view;
				 if (frame.getFocusedChild() instanceof VideoView) {
					 VideoView video = (VideoView) frame.getFocusedChild();
					 mVideoView = video;
					 if (MBSLog.canLogDebug()) {
						 Log.d(LOG_TAG,"process video view instance");
					 }
					 
					 // Passing the same value as both flags and mask sets FLAG_FULLSCREEN without
					 // touching other window flags; onHideCustomView clears it again.
					 final int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
					 
					 /*
					  * We can go FullScreen with MediaController
					  */
					 MediaController mc = new MediaController(HTMLBrowserView.this);
					 video.setMediaController(mc);
					 
					 ((Activity) video.getContext()).getWindow().
					 setFlags(flags, flags);
					 
					 // At the end of playback: stop and drop mVideoView, notify the WebView
					 // through the saved callback, stop and release the player, then empty the
					 // container through onHideCustomView so the WebView shows again.
					 video.setOnCompletionListener(new OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (MBSLog.canLogDebug()) {
								Log.d(LOG_TAG,"MP onCompletion");
							}
							if (mVideoView != null) {
								mVideoView.stopPlayback();
								mVideoView = null;
							}
							 /*
							  * View as a customized container is getting 
							  * destroyed on OnHideCustomView
							  */
							 mCustomViewCallback.onCustomViewHidden();
							 // Exceptions from stopping or releasing the player are caught and
							 // only logged.
							 try {
								mp.stop();
								mp.release();
							}catch (Exception e) {
								if (MBSLog.canLogErr()) {
									Log.v(LOG_TAG,"exception in ending MP");
								}
							}
							 
							 HTMLBrowserWebChromeClient.this.onHideCustomView();
						}
					});
					 
					 // Stops, resets and releases the player on error; returning false leaves
					 // VideoView to handle the error in its default way.
					 video.setOnErrorListener(new OnErrorListener() {
						
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							if (MBSLog.canLogDebug()) {
								Log.d(LOG_TAG,String.format("MP onError err:%x,xtra=%x",what, extra));
							}
							try {
								mp.stop();
								mp.reset();
								mp.release();
							}catch (Exception e) {
								if (MBSLog.canLogErr()) {
									Log.v(LOG_TAG,"exception in ending MP");
								}
							}
							return false;
						}
					});
					 
					 // Back while the video has focus stops playback, notifies the WebView through
					 // the saved callback, and consumes the key.
					 video.setOnKeyListener(new OnKeyListener() {
						
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (MBSLog.canLogVerbose()) {
								Log.v(LOG_TAG,"Custom view container key event:"+
										keyCode);
							}
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (v instanceof VideoView) {
									((VideoView)v).stopPlayback();
								}
								mCustomViewCallback.onCustomViewHidden();
								return true;
							}
							return false;
						}
					});
					 
					 // Focus moves to the video so that its key listener receives the back key.
					 video.requestFocus(View.FOCUS_DOWN);
					 video.start();
				}
			 }
		}
		
		@Override
		public void onHideCustomView() {
			 // Returns at once when nothing is shown, so later calls, such as from onCompletion
			 // and onKeyDown, do nothing after the first; the steps below undo those of
			 // onShowCustomView.
			 if (mCustomView == null)
			  return;       

			 mCustomView.setVisibility(View.GONE);
			 mCustomViewContainer.removeView(mCustomView);
			 mCustomView = null;
			 
			 mCustomViewContainer.setVisibility(View.GONE);
			 // Removes the full-screen flag that was set for video playback.
			 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 
			 //make the Browser view visible now
			 browserView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			
			if (MBSLog.canLogVerbose()) {
				Log.v(LOG_TAG,"Geolocation prompt");
			}
			final String requestOrigin = origin;
			final GeolocationPermissions.Callback permissionCallback = callback;
			// A finishing activity cannot show a dialog, so the request is denied straight away.
			if (HTMLBrowserView.this.isFinishing()) {
				permissionCallback.invoke(requestOrigin, false, false);
				return;
			}
			// Allow, Deny and cancelling the dialog each answer the callback with retain false, so
			// the choice is not remembered and the same origin is asked again next time.
			new AlertDialog.Builder(HTMLBrowserView.this)
				.setMessage(requestOrigin + " wants to use your location.")
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionCallback.invoke(requestOrigin, true, false);
					}
				})
				.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionCallback.invoke(requestOrigin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionCallback.invoke(requestOrigin, false, false);
					}
				})
				.show();
		}
	}
	
	// Plain accessors for the listener field.
	public BrowserViewListener getmBrowserViewListener() {
		return mBrowserViewListener;
	}

	public void setmBrowserViewListener(BrowserViewListener mBrowserViewListener) {
		this.mBrowserViewListener = mBrowserViewListener;
	}

	// Static accessors for the shared close action; a value set here is replaced by the next
	// onCreate.
	public static String getCloseIntentAction() {
		return closeIntentAction;
	}

	public static void setCloseIntentAction(String closeIntentAction) {
		HTMLBrowserView.closeIntentAction = closeIntentAction;
	}
}
