/*
 * Builds ad requests, sends them off the main thread, and routes each reply to a mediator that
 * renders the ad. requestAd checks that the view is idle, configured and online, then starts a
 * RequestTask that POSTs the parameters and reduces the JSON reply to a small string map.
 * processAdResponse reads that map and either fails, loads a mediator directly, or first runs a
 * smart tag in an off-screen WebView. The smart tag's script hands content back through
 * SmartTagJavaScriptInterface, which leads to processSmartTagLoadEnd. Task ids drop replies from
 * superseded requests, and a shared MBSUtils state decides which mediator callbacks reach the
 * listener.
 */
package com.syrodex.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MBSRequestHandler 
 * This class handles creating and processing Ad requests.
 */

class MBSRequestHandler implements MBSBaseMediator.MBSMediatorListener {
	/** TAG used for logging */
	private static final String LOG_TAG = MBSRequestHandler.class.getSimpleName();
	/**
	 * View the ads are requested for; it supplies the context, density, user agent and server URL
	 * used by every request.
	 */
	private MBSAdView mbsAdView;
	/**
	 * Most recent request task; a new request cancels it before replacing it.
	 */
	private RequestTask currentTask;
	private MBSAdViewListener mAdViewListener;
	
	/**
	 * Grows by one per started request, from -1, so the first request gets id 0; a reply is only
	 * processed when its task id is not below this value.
	 */
	private long currentTaskId;
	/**
	 * Id of the last task whose reply went through processAdResponse.
	 */
	private long prevTaskId;
	/**
	 * Server name of the latest request; it is also the base URL for smart tag pages, so their
	 * relative resources resolve against that server.
	 */
	private String baseRequestUrl;
	
	/**
	 * Tracking URLs taken from JSON smart tag content; requestAd clears both, and the mediator
	 * callbacks fire one of them when a load fails or finishes.
	 */
	private String mFailTrackingUrl;
	private String mSuccessTrackingUrl;
	
	/**
	 * Created on the thread that builds this handler and bound to its looper; script callbacks are
	 * posted through it to leave the WebView's script thread.
	 */
	private Handler smartTagHandler = new Handler();
	
	/**
	 * Requested ad size truncated to whole units, before any fallback to the screen size;
	 * processAdResponse passes it to mediators as adWidth and adHeight.
	 */
	protected float adUnitWidth;
	protected float adUnitHeight;
	
	protected MBSBaseMediator baseMediator;
	/**
	 * Smart tag content with CDATA markers stripped, set on the handler thread just before
	 * processSmartTagLoadEnd reads it.
	 */
	private String mSmartTagAdContent;
	/**
	 * Only one off-screen smart tag view is kept; starting a new tag destroys the previous one.
	 */
	private WebView mSmartTagWebView;
	/**
	 * Reply parameters kept between starting a smart tag and receiving its content, then completed
	 * and passed to the mediator.
	 */
	final HashMap<String,String> adParams = new HashMap<String,String>();
	 	
	public MBSRequestHandler(MBSAdView adView, MBSAdViewListener listener) {		
		setMbsAdView(adView);
		setmAdViewListener(listener);
		// Both ids start at -1, so the first requestAd raises currentTaskId to 0.
		setCurrentTaskId(-1);
		setPrevTaskId(-1);
		setBaseRequestUrl(null);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	protected boolean requestAd(MBSAdRequest adRequest, Context context) {
		boolean returnVal = false;
		
		// A request already waiting or a landing page on screen blocks new requests, so one ad
		// flow never overwrites another.
		if(MBSUtils.isAdInWaiting() || MBSUtils.isAdInLandingView()) {
			if (mAdViewListener != null) {
    			mAdViewListener.onAdRequested(mbsAdView, "Ad Request Denied: Ad View is busy, ", false);
    		}
			return returnVal;
		}
		
		String mbsServer = adRequest.getMBSServerName(); 
		// Stored before validation, so even a refused request replaces the base URL used by later
		// smart tag pages.
		setBaseRequestUrl(mbsServer);
		// Clears the previous ad's tracking URLs so a new failure or success cannot fire them.
		setmFailTrackingUrl(null);
		setmSuccessTrackingUrl(null);
		if(MBSLog.canLogDebug()) {
			Log.d(LOG_TAG,"set base url"+mbsServer+"::"+getBaseRequestUrl());
		}
		
		if ((adRequest == null) || (mbsServer == null) || 
				(adRequest.getMBSPubId() == null) || (adRequest.getMBSAppId() == null)) {
			if (mAdViewListener != null) {
				mAdViewListener.onAdRequested(mbsAdView, "Ad Request Denied: Set ServerName, Pub Id and App Id for RFM Ads", false);
			} 
			return returnVal;
		}

		if (!checkNetworkStatus()) {
			if(MBSLog.canLogDebug() ) {
				Log.d(LOG_TAG,"Cancelling request, nw not available");
			}
			if (mAdViewListener != null) {
    			mAdViewListener.onAdRequested(mbsAdView, "Ad Request Denied:Network not available", false);
    		}
			return returnVal;
		}
		
		String requestURL = (adRequest.getMBSServerName()+"ad_request");
		List<NameValuePair> requestParams = createMBSRequestParamsList(adRequest,context);
		mbsAdView.mCurrentRequestServerUrl = mbsServer;
		
		if (MBSLog.canLogInfo()) {
		    Log.i(LOG_TAG,"Requesting ad from: "+requestURL+"\n"+"parmsList: "+requestParams.toString());
		}
		
		if (MBSLog.canLogVerbose()) {
		    String debugUrl = requestURL+"?";
	        for(NameValuePair nvp : requestParams) {
	            debugUrl += nvp.getName()+"="+nvp.getValue()+"&";
	        }
	        // Drops the final '&', or the '?' when the list is empty, so the logged URL has no
	        // dangling separator.
	        debugUrl = debugUrl.substring(0, debugUrl.length() - 1);
	        Log.v(LOG_TAG,"URL For debugging: "+debugUrl);
		}
				
		// Must come before the RequestTask is built, because the constructor copies the current
		// id; a task built first would carry the old id, and its reply would later be dropped as
		// stale.
		currentTaskId++;
		if(currentTask != null) {
		    // cancel(false) does not interrupt a running download, but AsyncTask then skips
		    // onPostExecute, so a cancelled task never reaches processAdResponse.
		    currentTask.cancel(false);
		}
		
		currentTask = new RequestTask(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            returnVal = true;
            // Before Honeycomb, execute already ran tasks in parallel; later versions run execute
            // serially, so the thread pool is named explicitly there.
            currentTask.execute(requestURL, requestParams);
        } else {
            try {
                returnVal = true;
                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestURL, requestParams);
            } catch (Exception e) {
                if (MBSLog.canLogErr()) {
                    Log.e(LOG_TAG, "Exception"+e.getMessage()+e.getCause());
                }
                // A task that could not be started is reported as false, and the state and
                // listener are left untouched.
                returnVal = false;
            }
        }
		
		if (returnVal) {
		    // The state is reset to its initial value first and then moved to BANNER_REQ, which
		    // OnMediatorDidFailToLoadAd and OnMediatorDidFinishLoadingAd check later.
		    MBSUtils.resetAdStateToInit(LOG_TAG);
		    MBSUtils.changeStateToNew(MBSUtils.AdViewState.BANNER_REQ, LOG_TAG);
			if (mAdViewListener != null) {
				mAdViewListener.onAdRequested(mbsAdView, requestURL+"\nparams: "+requestParams.toString(), true);
			}
		}

		return returnVal;
	}

	/**
	 * Clears the current mediator's ad view, if a mediator has been loaded; before the first reply
	 * it does nothing.
	 */
	protected void resetAdViews() {
	    if (MBSLog.canLogVerbose()) {
	        Log.v(LOG_TAG,"Handler resetAdViews");
	    }

	    if(baseMediator != null) {
	        baseMediator.resetMediatorAdView();
	    }
	}
	
	// Ad Request specific private methods
	private boolean checkNetworkStatus() {
	    boolean status = false;
	    
	    if (mbsAdView != null) {
    		String nwPermission = Manifest.permission.ACCESS_NETWORK_STATE;
    		int nwPerm =  mbsAdView.getmContext().checkCallingOrSelfPermission(nwPermission);
    		if (nwPerm  == PackageManager.PERMISSION_DENIED) {
    			// if ACCESS_NETWORK_STATE is denied, we just proceed with the request 
    			status = true;
    			if(MBSLog.canLogDebug() ) {
    				Log.d(LOG_TAG,"No permission to check satus");
    			}
    		} else {
    			ConnectivityManager cm = (ConnectivityManager)mbsAdView.getmContext()
    					.getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo nwInfo = cm.getActiveNetworkInfo();
    			if ((nwInfo != null) && nwInfo.isConnected()) {
    				status = true;
    				if(MBSLog.canLogDebug() ) {
    					Log.d(LOG_TAG,"Network available");
    				}
    			}
    		}
	    } else {
	        if (MBSLog.canLogErr()) {
                Log.e(LOG_TAG,"No adview when checking connection");
            }
	    }
		return status;
	}

	/**
	 * RFM Utility methods
	 */
	
	public List<NameValuePair> getDeviceInfoList() {
		List<NameValuePair> deviceInfo = new ArrayList<NameValuePair>();
		Context mContext =  mbsAdView.getmContext();
		
		TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Carrier Name
		if (manager.getNetworkOperatorName() != null) {
			deviceInfo.add(new BasicNameValuePair("car",manager.getNetworkOperatorName()));
		}

		PackageManager pm = mContext.getApplicationContext().getPackageManager();
		// Bundle Id
		deviceInfo.add(new BasicNameValuePair("bdl",mContext.getPackageName()));

		// App version
		try {
			PackageInfo pi = pm.getPackageInfo(
					mContext.getPackageName(), 0);
			deviceInfo.add(new BasicNameValuePair("apver",String.valueOf(pi.versionCode)));
		} catch (PackageManager.NameNotFoundException e) {
		    if (MBSLog.canLogErr()) {
			    Log.e(LOG_TAG,"exception in package info");
		    }
			e.printStackTrace();
		}
		// Manufacturer
		deviceInfo.add(new BasicNameValuePair("mak",Build.MANUFACTURER));
		// Model
		deviceInfo.add(new BasicNameValuePair("model",Build.MODEL));
		// OS version
		deviceInfo.add(new BasicNameValuePair("osver",String.valueOf(Build.VERSION.SDK_INT)));
		// OS name
		deviceInfo.add(new BasicNameValuePair("osn","Android"));
		ConnectivityManager mConnectivity = 
				(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info != null) {
			// getType gives the platform's numeric connection type constant, sent as a decimal
			// string.
			deviceInfo.add(new BasicNameValuePair("con",String.valueOf(info.getType())));
		}
		return deviceInfo;
	}
	
	/**
	 * Gives the same fields as getDeviceInfoList as a query-string fragment, each one with a
	 * leading '&', for example "&car=X&bdl=pkg&apver=12...", ready to be appended to an existing
	 * URL.
	 */
	public String getDeviceInfo() {
		String deviceInfo = "";
		Context mContext =  mbsAdView.getmContext();
		TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Carrier Name
		if (manager.getNetworkOperatorName() != null) {
			deviceInfo += ("&car="+manager.getNetworkOperatorName());
		}

		PackageManager pm = mContext.getApplicationContext().getPackageManager();
		// Bundle Id
		deviceInfo += ("&bdl="+mContext.getPackageName());

		// App version
		try {
			PackageInfo pi = pm.getPackageInfo(
					mContext.getPackageName(), 0);
			deviceInfo += ("&apver="+pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		    if (MBSLog.canLogErr()) {
			    Log.e(LOG_TAG,"exception in package info");
		    }
			e.printStackTrace();
		}
		// Manufacturer
		deviceInfo += ("&mak="+Build.MANUFACTURER);
		// Model
		deviceInfo += ("&model="+Build.MODEL);
		// OS version
		deviceInfo += ("&osver="+Build.VERSION.SDK_INT);
		// OS name
		deviceInfo += ("&osn="+"Android");
		ConnectivityManager mConnectivity = 
				(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info != null) {
			deviceInfo += ("&con="+info.getType());
		}
		return deviceInfo;
	}
	
	/**
	 * Joins every registered mediator type except rfm, MRAID and html with commas,
	 * case-insensitively; for example the keys rfm, a and b give "a,b". The order follows HashMap
	 * iteration and is not fixed. With no other types the result is "" and the request carries no
	 * "sup" parameter.
	 */
	public String getSdkCapabilitiesInfo() {
	    String capabilities = "";
	    HashMap<String,String> mediations = MBSBaseMediator.getMediatorhashmap();
	    Iterator<Map.Entry<String, String>> it = mediations.entrySet().iterator();
	    while(it.hasNext()) {
	        Map.Entry<String, String> pairs = it.next();
	        String typ = pairs.getKey();
	        // Leaving out the 'rfm', 'MRAID' and 'html' types
	        if (!"rfm".equalsIgnoreCase(typ) &&
	                !"MRAID".equalsIgnoreCase(typ) &&
	                !"html".equalsIgnoreCase(typ)) {
	            capabilities +=  typ +",";
	        } 
	    }
	    
	    // Removes the comma left after the last type.
	    if (capabilities.endsWith(",")) {
	        capabilities = capabilities.substring(0, capabilities.length() - 1);
	    }
	    return capabilities;
	}
	
	/**
	 * Builds the POST body for an ad request in a fixed order: identity, request id and format,
	 * size, density, capabilities, optional mode, test ad, location, targeting, device details and
	 * the attribution keyword. A null request gives an empty list. As a side effect it stores the
	 * requested ad size in adUnitWidth and adUnitHeight.
	 */
	private List<NameValuePair> createMBSRequestParamsList(MBSAdRequest adRequest, Context mContext) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();

		if (adRequest != null) {
			// App related params
			postParams.add(new BasicNameValuePair("udid",MBSPvtUtils.fetchDeviceId(mContext)));
			postParams.add(new BasicNameValuePair("app", adRequest.getMBSAppId()));
			postParams.add(new BasicNameValuePair("pub", adRequest.getMBSPubId()));

			// Request specific params
			int randInt = new Random().nextInt(65536)+1;
			// The id is a random value from 1 to 65536; it does not depend on the task id.
			postParams.add(new BasicNameValuePair("id",String.valueOf(randInt)));
			postParams.add(new BasicNameValuePair("clt", "MBS_AND_SDK_2.3.1"));
			postParams.add(new BasicNameValuePair("rtyp", "json")); 
			// Create size parameter
			float adWidth = adRequest.getMBSAdWidth();
			float adHeight = adRequest.getMBSAdHeight();
			// The raw requested size is stored before the fallback below, so a request without a
			// size leaves adUnitWidth or adUnitHeight at 0 or below.
			setAdUnitWidth((int)adWidth);
			setAdUnitHeight((int)adHeight);

			// no ad size given, fall back to the screen size
			DisplayMetrics dm = MBSPvtUtils.fetchScreenSize(mContext);
			if (adWidth <= 0) {
				// Screen pixels divided by density give density-independent units; for example
				// 1080 px at density 3.0 gives 360, so a 0x50 request is sent as "sze" = "360x50".
				adWidth = dm.widthPixels / mbsAdView.getmDensity();
			}
			if (adHeight <= 0) {
				adHeight = dm.heightPixels / mbsAdView.getmDensity();
			}

			String sizeValue = String.valueOf((int)adWidth)+"x"+String.valueOf((int)adHeight);
			postParams.add(new BasicNameValuePair("sze", sizeValue));

			// Screen density param
			postParams.add(new BasicNameValuePair("dpr", String.valueOf((mbsAdView.getmDensity()))));

			// SDK capabilities
			String capabilities = getSdkCapabilitiesInfo();
			if (!"".equalsIgnoreCase(capabilities)) {
			    postParams.add(new BasicNameValuePair("sup", capabilities));
			}
			
			// Check the m flag in the request
			String adMode =  adRequest.getMBSAdMode();
			// "default" means no mode was chosen, so "m" is sent only for other values.
			if((adMode != null) && !"default".equals(adMode)) {
				postParams.add(new BasicNameValuePair("m", adMode));
			}

			String testAdId = adRequest.getMBSTestAdId();
			// "0" means no test ad, so "adid" is left out.
			if ((testAdId != null) && !"0".equals(testAdId)) {
				postParams.add(new BasicNameValuePair("adid", testAdId));
			}
			
			// Coordinates are sent only when location is enabled and a fix exists.
			if (adRequest.isLocationConfigured() && 
			        adRequest.getLocation() != null) {
			    postParams.add(new BasicNameValuePair("lat", String.valueOf(adRequest.getLocation().getLatitude())));
			    postParams.add(new BasicNameValuePair("lng", String.valueOf(adRequest.getLocation().getLongitude())));
			}
			
			if (adRequest.getLocationDetectType() != null &&
			        !"default".equals(adRequest.getLocationDetectType())) {
			    postParams.add(new BasicNameValuePair("ldt", adRequest.getLocationDetectType()));
			}
						
			if (adRequest.getTargetingInfoHashMap() != null && 
			        !adRequest.getTargetingInfoHashMap().isEmpty()) {
			    Iterator<Map.Entry<String, String>> it = adRequest.getTargetingInfoHashMap().entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, String> pairs = it.next();
			        // Targeting keys are added as they are; a key that repeats a built-in name
			        // such as "app" adds a second pair with the same name.
			        postParams.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
			    }
			}

			// Device pairs come after the targeting pairs.
			postParams.addAll(getDeviceInfoList());
			
			String fbid = getFacebookAttributionKeyword();
			if (fbid != null) {
				postParams.add(new BasicNameValuePair("fbid",getFacebookAttributionKeyword()));
			}
		}
		return postParams;
	}
	
	/**
	 * Content provider that serves an attribution id in the column "aid"; when the providing app
	 * is not installed the query finds nothing and no "fbid" parameter is sent.
	 */
	private static final Uri FACEBOOK_ATTRIBUTION_ID_URI = Uri.parse(
			"content://com.facebook.katana.provider.AttributionIdProvider"
			);

	private static final String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";

	private static final String FACEBOOK_ATTRIBUTION_ID_PREFIX = "FBATTRID:";

	/**
	 * Returns the "aid" value of the first row, or null when the provider is missing, returns no
	 * rows, or reading the column throws.
	 */
	private String getFacebookAttributionId() {
		String[] projection = {FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME};
		ContentResolver contentResolver = mbsAdView.getmContext().getContentResolver();
		Cursor c = contentResolver.query(FACEBOOK_ATTRIBUTION_ID_URI, projection, null, null, null);
		if (c == null || !c.moveToFirst()) {
			return null;
		}
		try {
			return c.getString(c.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME));
		} catch (Exception e) {
	    }
		return null;
	}

	/**
	 * Gives the id with the "FBATTRID:" prefix, or null when it is missing or empty; any exception
	 * from the query also gives null, so attribution can never stop an ad request.
	 */
	private String getFacebookAttributionKeyword() {
		try {
			String attributionId = getFacebookAttributionId();
			if (attributionId != null && attributionId.length() > 0) {
				return FACEBOOK_ATTRIBUTION_ID_PREFIX + attributionId;
			}
		} catch (Exception e) {
        }
	    return null;
	}
	
	// AsyncTask specific logic
	protected class RequestTask extends AsyncTask<Object, Void, HashMap<String,String>> {
		private MBSRequestHandler mRequestHandler;
		private MBSAdView mbsAdView;
		private DefaultHttpClient httpClient;
		private long taskId;
		private String userAgent;
		
		
		/**
		 * The task id is copied here, when the task is built, so it reflects the request that
		 * created the task even if more requests start before it finishes.
		 */
		public RequestTask(MBSRequestHandler aRequestHandler) {
			setmRequestHandler(aRequestHandler);	
			mbsAdView = mRequestHandler.getMbsAdView();
			
			// Get a DefaultHttpClient instance
			HttpParams clientParams = new BasicHttpParams();
			HttpConnectionParams.setSocketBufferSize(
					clientParams, 8192);
			httpClient = new DefaultHttpClient(clientParams);
			// Redirects are followed by the client, so a 302 reaches the status checks below only
			// if the client itself stops following.
			HttpClientParams.setRedirecting(httpClient.getParams(), 
					true);
			setTaskId(mRequestHandler.getCurrentTaskId());
		}

		@Override
		protected HashMap<String,String> doInBackground(Object... params) {
			HashMap<String, String> aHashMap = null;
			if (!isCancelled() && (mbsAdView != null)) {
				aHashMap = new HashMap<String, String>();			

				CookieStore cookieStore = MBSPvtUtils.getCookieStoreInstance(); 

				HttpContext localContext = MBSPvtUtils.getHttpContextInstance();

				// Requests share one cookie store and context from MBSPvtUtils, so cookies set by
				// the server carry over to later requests.
				localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

				HttpClientParams.setCookiePolicy(httpClient.getParams(), CookiePolicy.NETSCAPE);

				// Creating HTTP Post 
				String postUrl = (String) (params[0]);
				HttpPost httpPost = null;
				try {
					httpPost = new HttpPost(postUrl);
				} catch (IllegalArgumentException e1) {
			        Log.e(LOG_TAG,"Illegal argument exception for PostUrl:"+postUrl);
					e1.printStackTrace();
					// The map is still empty here, so processAdResponse sees no rspData and
					// reports a failure.
					return aHashMap;
				}

				@SuppressWarnings("unchecked")
				List<NameValuePair> postParams = (List<NameValuePair>)params[1];

				// adding post params
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(postParams));
				} catch (UnsupportedEncodingException e1) {
			        Log.e(LOG_TAG,"unsupported encoding exception for post params");
					e1.printStackTrace();
					return aHashMap;
				}

				//adding userAgent to header
				httpPost.addHeader("User-Agent", mbsAdView.mUserAgent);

				int statusCode = 0;
				try {
		            if (MBSLog.canLogDebug()) {
		                Log.d(LOG_TAG, "requesting: "+postUrl+"\n"+postParams.toString());
		            }
					HttpResponse httpRsp = httpClient.execute(httpPost, localContext);

					HttpEntity rspEntity = httpRsp.getEntity();
					// HTTP 200 and 302 are accepted; any other status gives an invalid response.
					if ((httpRsp == null) || (rspEntity == null)) {
						if (MBSLog.canLogDebug()) {
							Log.d(LOG_TAG,"rsp is null or entity is null");
						}
						aHashMap.put("rspValid", "false");
						aHashMap.put("rspStatus", "error");
						aHashMap.put("rspData", null);
					} else if (((statusCode = httpRsp.getStatusLine().getStatusCode()) != HttpURLConnection.HTTP_OK) &&
							(statusCode != HttpURLConnection.HTTP_MOVED_TEMP)) {
						if (MBSLog.canLogDebug()) {
							Log.d(LOG_TAG,"rsp status ! OK "+httpRsp.getStatusLine().getStatusCode());
						}
						aHashMap.put("rspValid", "false");
						aHashMap.put("rspStatus", "error");
						aHashMap.put("rspData", null);
					} else if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						if(MBSLog.canLogDebug() ) {
							Log.d(LOG_TAG,"redirect");
						}
					} else {
						if(MBSLog.canLogDebug() ) {
							Log.d(LOG_TAG,"rsp passed basic checks"+httpRsp.getStatusLine().getStatusCode());
						}

						if (rspEntity != null) {
							try {
								InputStream inStream = rspEntity.getContent();
								if (MBSLog.canLogDebug()) {
								    Log.d(LOG_TAG,"streaming:"+rspEntity.isStreaming()
											+"::length:"+rspEntity.getContentLength());
								}
								
								StringBuffer outBuf = new StringBuffer();
								String line = "";

								// Wrap a BufferedReader around the InputStream
								BufferedReader rd = new BufferedReader(new InputStreamReader(
										inStream));

								// Read response until the end
								while ((line = rd.readLine()) != null) { 
									// Lines are joined without their line breaks; JSON parsing
									// does not depend on them.
									outBuf.append(line); 
								}

								inStream.close();
								
								// An empty body or a reply that processJSONResponse rejects both
								// become rspValid "false".
								if ((outBuf.toString().length() == 0) || 
										!processJSONResponse(outBuf.toString(), aHashMap)) {
									if(MBSLog.canLogDebug() ) {
										Log.d(LOG_TAG,"ad fetch failed");
									}
									aHashMap.put("rspValid", "false");
									aHashMap.put("rspStatus", "error");
									aHashMap.put("rspData", null);
								} else {
									aHashMap.put("rspValid", "true");
								}
								
								if(MBSLog.canLogDebug() ) {
									Log.d(LOG_TAG,"Rsp data: "+outBuf.toString());
								}
								
								// Return the hash map
								return aHashMap;
							} catch (Exception e) {
							    if (MBSLog.canLogErr()) {
							        Log.e(LOG_TAG,"exception in reading stream"+e.getMessage()+e.getCause());
							    }
								aHashMap.put("rspData", null);
								aHashMap.put("rspStatus", "error");
								aHashMap.put("rspValid", "false");
							}
						}
					}

				} catch (Exception e) {
				    if (MBSLog.canLogErr()) {
				        Log.e(LOG_TAG,"exception in async task:"+e.getMessage()+e.getCause());
				    }
					aHashMap.put("rspData", null);
					aHashMap.put("rspStatus", "error");
					aHashMap.put("rspValid", "false");
				} finally {
					// Runs on every path after the request was built, so the connection manager is
					// shut down and the client cannot be reused; each request needs a new
					// RequestTask.
					if (httpClient != null) {
						ClientConnectionManager cm = httpClient.getConnectionManager(); 
						if (cm != null) {
							cm.shutdown();
						}
						httpClient = null;
					}
				}
			}
			return aHashMap;
		}

		@Override
		protected void onPostExecute(HashMap<String,String> rspHash) {
			if (mRequestHandler != null) {
				// Responses of superseded requests are ignored
				if (taskId < mRequestHandler.getCurrentTaskId()) {
					if(MBSLog.canLogDebug() ) {
						Log.d(LOG_TAG,"Not current task:"+taskId);
					}
				} else {
					mRequestHandler.processAdResponse(rspHash, taskId);
				}
			} else {
			    if (MBSLog.canLogErr()) {
			        Log.e(LOG_TAG,"ERROR ..why is RequestHandler null?");
			    }
			}

			mRequestHandler = null;
		}

		public MBSRequestHandler getmRequestHandler() {
			return mRequestHandler;
		}

		public void setmRequestHandler(MBSRequestHandler mRequestHandler) {
			this.mRequestHandler = mRequestHandler;
		}

		public long getTaskId() {
			return taskId;
		}

		public void setTaskId(long taskId) {
			this.taskId = taskId;
		}

		public String getUserAgent() {
			return userAgent;
		}

		public void setUserAgent(String userAgent) {
			this.userAgent = userAgent;
		}

		/**
		 * Accepts the reply only when the top-level status is "ok", the ads array is non-empty,
		 * and the first ad has status "ok" and a non-empty creativeCode; the other ads are
		 * ignored. For example {"status":"ok","ads":[{"status":"ok","creativeCode":"<div/>"}]}
		 * gives rspApiType "rfm", type "html" and rspData "<div/>". A missing status, ads, ad
		 * status or creativeCode throws JSONException and gives false.
		 */
		private boolean processJSONResponse(String adContent, HashMap<String,String> hMap) {
			boolean rspStatus = false;
			try {
				JSONObject jsonRsp = new JSONObject(adContent);
				String status = jsonRsp.getString("status");
				if ((status == null) || !"ok".equalsIgnoreCase(status)) {
					if(MBSLog.canLogDebug() ) {
						Log.d(LOG_TAG,"ad fetch fail status:"+status);
					}
				} else {
					JSONArray adsArray = jsonRsp.getJSONArray("ads");
					if ((adsArray != null) && (adsArray.length() > 0)) {
						JSONObject firstAd = adsArray.getJSONObject(0);
						String adStatus = firstAd.getString("status");
						String adCode = firstAd.getString("creativeCode");
						String adType;
				    	// creativeApi is optional; when it is missing or empty the rfm mediator is
				    	// used.
				    	try {
				    		adType = firstAd.getString("creativeApi");
				    		if ((adType == null) || (adType.length() == 0)) {
				    			adType = "rfm";
				    		}
						} catch (JSONException e) {
							adType = "rfm";
						}
						
				    	String adContentType;
				    	try {
				    		adContentType = firstAd.getString("type");
				    		if ((adContentType == null) || (adContentType.length() == 0)) {
				    			adContentType = "html";
				    		}
						} catch (JSONException e) {
							adContentType = "html";
						}
						
						if ("ok".equalsIgnoreCase(status) && 
								"ok".equalsIgnoreCase(adStatus) && (adCode.length() > 0)) {
							// Only written on success; on failure the caller sets rspStatus to
							// "error" itself.
							hMap.put("rspStatus", adStatus);
							
				            // In test mode the real creative is replaced by the configured test
				            // type and a JSON rspData built from the test data.
				            if ("none".equalsIgnoreCase(MBSBaseMediator.getTestCreativeType())) {
				                hMap.put("rspApiType", adType);
								hMap.put("rspData", adCode);
								hMap.put("type", adContentType);
				            } else {
                                // setting up for test mode. 
                                hMap.put("type", "json");
                                hMap.put("rspApiType", MBSBaseMediator.getTestCreativeType());
                                hMap.put("rspData", "{siteid:"+MBSBaseMediator.getTestCreativeData()+"}");
                            }
							rspStatus = true;
						}
					}
				}
			} catch (JSONException e) {
			    if (MBSLog.canLogErr()) {
			        Log.e(LOG_TAG,"json parsing failed:"+e.getLocalizedMessage());
			    }
				rspStatus = false;
			}
			return rspStatus;
		}

	}
	
	/**
	 * Response processing related routines
	 */
	
	protected void processAdResponse (HashMap<String,String> aHashMap, long taskId) {
		// A null map, which a cancelled task or a missing view gives, counts as a failed request.
		if ((aHashMap == null) || "false".equals(
				aHashMap.get("rspValid"))) {
			if (MBSLog.canLogDebug()) {
			    Log.d(LOG_TAG,"request failed");
			}
	        MBSUtils.changeStateToNew(MBSUtils.AdViewState.INIT, LOG_TAG);
			if (mAdViewListener != null) {
				mAdViewListener.onAdFailed(mbsAdView);
			}
		} else if ("error".equals(aHashMap.get("rspStatus")) ||
				(aHashMap.get("rspData")) == null) {
		    if (MBSLog.canLogDebug()) {
		        Log.d(LOG_TAG,"no ad found");
		    }
	        MBSUtils.changeStateToNew(MBSUtils.AdViewState.INIT, LOG_TAG);
			if (mAdViewListener != null) {
				mAdViewListener.onAdFailed(mbsAdView);
			}
		} else if ("ok".equals(aHashMap.get("rspStatus")) &&
				(aHashMap.get("rspApiType") != null) && 
				(aHashMap.get("rspData") != null)) {
			// Adding width and height of requested ad to render.
			aHashMap.put("adWidth", Integer.toString((int)getAdUnitWidth()));
			aHashMap.put("adHeight", Integer.toString((int)getAdUnitHeight()));
			// "RevvSmartTag" content is a page that must run before the real ad is known, so it
			// goes through the off-screen WebView first.
			if ("RevvSmartTag".equals(aHashMap.get("rspApiType"))) {
				String adContent = aHashMap.get("rspData");
				processRevvSmartTag(adContent,aHashMap);
			} else {
			    if(MBSLog.canLogDebug() ) {
                    Log.d(LOG_TAG,"ad success");
                }
				fetchAndLoadMediator(aHashMap.get("rspApiType"), aHashMap);
			}
		} else {
			if(MBSLog.canLogDebug() ) {
				Log.d(LOG_TAG,"unknown response format. report as error");
			}
	        MBSUtils.changeStateToNew(MBSUtils.AdViewState.INIT, LOG_TAG);
			if (mAdViewListener != null) {
				mAdViewListener.onAdFailed(mbsAdView);
			}
		}
		prevTaskId = taskId;
	}

	
	/**
	 * Loads a Smart Tag ad inside an off-screen webview and reads
	 * the resulting ad content back through a JS interface.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    private void processRevvSmartTag (String adContent, HashMap<String,String> params) {
	    // Before API 17 a page's script reaches any Java object through a JavaScript interface:
	    // the tag is not run there, and the ad fails as one with no content
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        processSmartTagLoadEnd(null, null, null);
	        return;
	    }
	    WebView wv = new WebView(mbsAdView.getmContext());
	    // one off-screen tag view at a time: the one of the previous tag is released
	    if (mSmartTagWebView != null) {
	        mSmartTagWebView.destroy();
	    }
	    mSmartTagWebView = wv;
	    mSmartTagAdContent = "";
	    wv.getSettings().setJavaScriptEnabled(true);
        if (MBSLog.canLogVerbose()) {
            Log.v(LOG_TAG,"Loading Smart tag content: "+adContent);
        }
        
        // Keep the response params; they are reused when the smart tag content comes back
        adParams.clear();
        adParams.putAll(params);
        // The mediator type is reset to "rfm" until the tag names its own; processSmartTagLoadEnd
        // later writes over it.
        adParams.put("rspApiType", "rfm");
        
        // JavaScript interface to consume the smart tag content
        wv.addJavascriptInterface(new  SmartTagJavaScriptInterface(), "SMT_TAG_IFC");
        wv.setWebViewClient(new WebViewClient() {
            // Starts true, so the first finished page already triggers the content read.
            private boolean loadFinished = true;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(MBSLog.canLogDebug() ) {
                    Log.d(LOG_TAG,"shouldOverrideUrlLoading:"+url);
                }
                boolean retVal = false;
                try {
                    Uri uri = Uri.parse(url);
                    // URLs with the "rtb" scheme are not loaded (returning true stops the WebView
                    // from navigating) and only mark the load as finished; every other URL loads
                    // normally inside the hidden view.
                    if ("rtb".equals(uri.getScheme())) {
                        loadFinished = true;
                        retVal = true;
                    } 
                } catch (NullPointerException e) {
                    if(MBSLog.canLogErr() ) {
                        Log.e(LOG_TAG,"trying to load null url");
                    }
                    retVal =  false;
                }
                return retVal;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(MBSLog.canLogErr() ) {
                    Log.e(LOG_TAG,"Smart Tag load error:"+description);
                }
                MBSUtils.changeStateToNew(MBSUtils.AdViewState.INIT, LOG_TAG);
                if (mAdViewListener != null) {
                    mAdViewListener.onAdFailed(mbsAdView);
                }
            }
            
            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                if(MBSLog.canLogDebug() ) {
                    Log.d(LOG_TAG,"started loading:"+url);
                }
            }
            
            
            @Override
            public void onPageFinished(WebView view, String url) {
                if(MBSLog.canLogDebug() ) {
                    Log.d(LOG_TAG,"onPageFinished:"+url);
                }
                if (loadFinished) {
                    if(MBSLog.canLogDebug() ) {
                        Log.d(LOG_TAG,"load finished, get ad content via JS iface");
                    }
                    // The markup is read only when a meta element named rtbcapi exists; it then
                    // prefers the outer HTML of #rtbad and otherwise the inner HTML of
                    // #jsonContent. The interface is always called, so a page without these
                    // elements reports null content and the ad fails.
                    String jsToCheckRTB = 
                        "javascript:" +
                        "if(window['SMT_TAG_IFC'] != undefined ){" + 
                        "  var rtbcapi = null;\tvar rtbAd = null;var cType = null;" +
                        "if( document.getElementsByName('rtbcapi')[0]){" +
                          "rtbcapi=document.getElementsByName('rtbcapi')[0].getAttribute('content');" +
                          "if( document.getElementsByName('cTyp')[0]){" +
                            "cType =document.getElementsByName('cTyp')[0].getAttribute('content');" +
                          "}" +
                          "if(document.getElementById('rtbad')){"+
                            "rtbAd = document.getElementById('rtbad').outerHTML;" +
                          "}else if (document.getElementById('jsonContent')){" +
                            "rtbAd = document.getElementById('jsonContent').innerHTML;" +
                          "}" +
                        "}" +
                        "window.SMT_TAG_IFC.getSmartTagContent(rtbAd,rtbcapi,cType);" + 
                        "}";
                    
                    
                    view.loadUrl(jsToCheckRTB);
                    // The hidden view never shows anything, so its child views are cleared once
                    // the read is started.
                    view.removeAllViews();
                }
            }
        });
        
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (MBSLog.canLogVerbose()) {
                    Log.v(LOG_TAG,"JS Alert:"+message);
                }
                result.confirm();
                return true;
            }
            
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (MBSLog.canLogVerbose()) {
                    Log.v(LOG_TAG,"JS Console msg"+consoleMessage.message());
                }
                // Returning true marks console messages as handled, after logging them at verbose
                // level.
                return true;
            }
        });
        
        if (MBSLog.canLogDebug()) {
            Log.d(LOG_TAG,"baseURL: "+getBaseRequestUrl());
        }
        // Loading the markup with the server as base URL lets relative links and scripts in the
        // tag resolve against that server.
        wv.loadDataWithBaseURL(getBaseRequestUrl(), adContent, "text/html" , "utf-8", null);
	}
	
	/**
	 * Fetches mediator and request ad load
	 */
	private void fetchAndLoadMediator(String type, HashMap<String,String> params) {
        if (baseMediator != null) {
            baseMediator.resetMediator();
        }

        baseMediator = MBSBaseMediator.getMediator(type);
        if (baseMediator != null) {
            baseMediator.init(this, mbsAdView);
            baseMediator.loadAd(params);
        } else {
        	if(MBSLog.canLogDebug() ) {
        		Log.d(LOG_TAG,"failed to get mediator of type:"+type);
        	}
        	MBSUtils.changeStateToNew(MBSUtils.AdViewState.INIT, LOG_TAG);
        	if (mAdViewListener != null) {
        		mAdViewListener.onAdFailed(mbsAdView);
        	}
        }
	}
	
	/**
	 * Finishes a smart tag on the handler thread. Null content or content with a "<div>failstatus"
	 * marker fails the ad. Otherwise the API type falls back to "MRAID" and the content type to
	 * "html", tracking URLs are read for JSON content, and the mediator is loaded with adParams.
	 */
	private void processSmartTagLoadEnd(String adContent, String apiType, String contentType) {
	    if (MBSLog.canLogVerbose()) {
	        Log.v(LOG_TAG, "in smart tag load end");
	    }
	    if(adContent != null) {
            if(adContent.contains("<div>failstatus")) {
                if(MBSLog.canLogErr() ) {
                    Log.e(LOG_TAG,"Smart Tag ad fetch failed:"+adContent);
                }
                MBSUtils.changeStateToNew(MBSUtils.AdViewState.INIT, LOG_TAG);
                if (mAdViewListener != null) {
                    mAdViewListener.onAdFailed(mbsAdView);
                }
            } else {
            	if ((apiType != null) && (apiType.length() != 0)) {
            		adParams.put("rspApiType", apiType);
            	} else {
                    adParams.put("rspApiType", "MRAID");
                }
            	adParams.put("rspData", adContent);
            	if ((contentType != null) && (contentType.length() != 0)) {
            	    adParams.put("type", contentType);
            	} else {
            	    adParams.put("type", "html");
            	}
            	// Must run after rspData is written to adParams, because configureTrackingUrls
            	// parses that entry, not its adContent argument.
            	configureTrackingUrls(adParams.get("type"), adContent);
            	fetchAndLoadMediator(adParams.get("rspApiType"), adParams);
            }
        } else {
            if(MBSLog.canLogErr() ) {
                Log.e(LOG_TAG,"Smart Tag load error: no body content");
            }
            MBSUtils.changeStateToNew(MBSUtils.AdViewState.INIT, LOG_TAG);
            if (mAdViewListener != null) {
                mAdViewListener.onAdFailed(mbsAdView);
            }
        }
	}
	
	/**
	 * For "json" content, reads "ftrk" and "strk" from the stored rspData and keeps each one only
	 * if it is non-empty. Content that is not JSON, or that fails to parse, leaves both URLs as
	 * requestAd cleared them, so nothing is fired later.
	 */
	protected void configureTrackingUrls(String contentType, String adContent) {
	    // Logic for configuring tracking urls
	    // Check if RSP json has ftrk and strk attributes
	    if ((contentType != null) && "json".equals(contentType)) {
	        try {
	            JSONObject jsonRsp = new JSONObject(adParams.get("rspData"));
	            String failUrl;
	            try {
	                failUrl = jsonRsp.getString("ftrk");
	            } catch (JSONException e) {
	                failUrl = null;
	            }
	            
	            String successUrl;
                try {
                    successUrl = jsonRsp.getString("strk");
                } catch (JSONException e) {
                    successUrl = null;
                }
                
                mFailTrackingUrl = ((failUrl != null) && !failUrl.isEmpty()) ? failUrl : null;
                mSuccessTrackingUrl = ((successUrl != null) && !successUrl.isEmpty()) ? successUrl : null;
                if(MBSLog.canLogDebug() ) {
                    Log.d(LOG_TAG,"fail:"+failUrl+":success:"+successUrl+":failtrk:"+mFailTrackingUrl+
                            ":successtrk:"+mSuccessTrackingUrl);
                }
	        } catch (JSONException e) {
	            if(MBSLog.canLogErr() ) {
                    Log.e(LOG_TAG,"error parsing json"+e.getLocalizedMessage());
	            }
	        }
	    } else {
	        if (MBSLog.canLogVerbose()) {
	            Log.v(LOG_TAG,"Not JSON content");
	        }
	    }
	}
	
	
    /**
     * Object exposed to the tag page as SMT_TAG_IFC; its one method receives the markup, API type
     * and content type found by the injected script.
     */
    protected class SmartTagJavaScriptInterface {
        SmartTagJavaScriptInterface() {
        }

        @JavascriptInterface
        public void getSmartTagContent(String htmlBody, String apiType, String contentType) {
            if (MBSLog.canLogVerbose()) {
                Log.v(LOG_TAG, "in getSmartTagContent: api:"+apiType+" cType: "+contentType+" \n htmlBody:"+htmlBody);
            }
            smartTagHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    if (MBSLog.canLogVerbose()) {
                        Log.v(LOG_TAG, "in getSmartTagContent run: api:"+apiType+" cType: "+contentType+" \n htmlBody:"+htmlBody);
                    }
                    if (htmlBody != null) {
                        String cdataRegex =  "(/\\*<!\\[(CDATA)\\[)|(/\\*<!--\\[(CDATA)\\[)|(<!\\[(CDATA)\\[)|(<!--\\[(CDATA)\\[)|(\\]\\]>\\*/)|(\\]\\]-->\\*/)|(\\]\\]>)|(\\]\\]-->)";
                        mSmartTagAdContent = htmlBody.replaceAll(cdataRegex, "");
                        if (MBSLog.canLogVerbose()) {
                            Log.v(LOG_TAG,htmlBody);
                            Log.v(LOG_TAG,"API type: "+apiType);
                            Log.v(LOG_TAG,"Content type: "+contentType);
                            Log.v(LOG_TAG,mSmartTagAdContent);
                        }
                    } else {
                        mSmartTagAdContent = null;
                        if(MBSLog.canLogDebug() ) {
                            Log.d(LOG_TAG,"HTML Content:null");
                        }
                    }
                    processSmartTagLoadEnd(mSmartTagAdContent, apiType, contentType);
                }
            });
           
        }
    }
    
    
    /**
     * Fires a tracking url in the background
     */
    private void fireTrackingUrls(String urlToFire) {
        URLRequestsAsyncTask urlAsyncTask = new URLRequestsAsyncTask(); 
        // Same choice of executor as requestAd: plain execute before Honeycomb, the thread pool
        // after.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
           urlAsyncTask.execute(urlToFire);
        } else {
            try {
                urlAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlToFire);
            } catch (Exception e) {
                if (MBSLog.canLogErr()) {
                    Log.e(LOG_TAG, "Exception"+e.getMessage()+e.getCause());
                }
            }
        }
    }
	
	// Getters and setters
	public MBSAdView getMbsAdView() {
		return mbsAdView;
	}

	public void setMbsAdView(MBSAdView mbsAdView) {
		this.mbsAdView = mbsAdView;
	}

	public RequestTask getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(RequestTask currentTask) {
		this.currentTask = currentTask;
	}

	public MBSAdViewListener getmAdViewListener() {
		return mAdViewListener;
	}

	public void setmAdViewListener(MBSAdViewListener mAdViewListener) {
		this.mAdViewListener = mAdViewListener;
	}

	public long getCurrentTaskId() {
		return currentTaskId;
	}

	public void setCurrentTaskId(long currentTaskId) {
		this.currentTaskId = currentTaskId;
	}

	public long getPrevTaskId() {
		return prevTaskId;
	}

	public void setPrevTaskId(long prevTaskId) {
		this.prevTaskId = prevTaskId;
	}

	public String getBaseRequestUrl() {
		return baseRequestUrl;
	}

	public void setBaseRequestUrl(String baseRequestUrl) {
		this.baseRequestUrl = baseRequestUrl;
	}
	
	public String getmFailTrackingUrl() {
        return mFailTrackingUrl;
    }

    public void setmFailTrackingUrl(String mFailTrackingUrl) {
        this.mFailTrackingUrl = mFailTrackingUrl;
    }

    public String getmSuccessTrackingUrl() {
        return mSuccessTrackingUrl;
    }

    public void setmSuccessTrackingUrl(String mSuccessTrackingUrl) {
        this.mSuccessTrackingUrl = mSuccessTrackingUrl;
    }

    public float getAdUnitWidth() {
		return adUnitWidth;
	}

	public void setAdUnitWidth(float adUnitWidth) {
		this.adUnitWidth = adUnitWidth;
	}

	public float getAdUnitHeight() {
		return adUnitHeight;
	}

	public void setAdUnitHeight(float adUnitHeight) {
		this.adUnitHeight = adUnitHeight;
	}
		
	/**
	 * Communication methods from mediator implementations
	 */
	
	@Override
	public void OnMediatorDidFailToLoadAd(String error) {
	    if(MBSLog.canLogDebug() ) {
            Log.d(LOG_TAG,"Ad request failed:"+error+":state:"+MBSUtils.getCurrentState());
        }
	    if (MBSUtils.getCurrentState() == MBSUtils.AdViewState.BANNER_REQ) {
	    	Log.d(LOG_TAG,"Fail tracking url "+mFailTrackingUrl);
    	    if ((mFailTrackingUrl != null) && !mFailTrackingUrl.isEmpty()) {
                fireTrackingUrls(mFailTrackingUrl);
    	    }

    	    // Back to INIT lets requestAd accept new requests again.
    	    MBSUtils.changeStateToNew(MBSUtils.AdViewState.INIT, LOG_TAG);
            if (mAdViewListener != null) {
                mAdViewListener.onAdFailed(mbsAdView);
            }
	    }
	}

	@Override
	public void OnMediatorDidFinishLoadingAd(String mediatorType) {
	    if(MBSLog.canLogDebug() ) {
	        Log.d(LOG_TAG,"OnMediatorDidFinishLoadingAd:state:"+MBSUtils.getCurrentState());
	    }
	    
	    if (MBSUtils.isAdInInit() || (MBSUtils.getCurrentState() == MBSUtils.AdViewState.BANNER_REQ)) {
	        if ((mSuccessTrackingUrl != null) && !mSuccessTrackingUrl.isEmpty()) {
	            fireTrackingUrls(mSuccessTrackingUrl);
	        }

	        MBSUtils.changeStateToNew(MBSUtils.AdViewState.BANNER_DISP, LOG_TAG);
	        if (mAdViewListener != null) {
	            mAdViewListener.onAdReceived(mbsAdView);
	        }
	    }
	}

    @Override
    public void OnMediatorWillPresentFullScreenAd(boolean isModal) {
        if(MBSLog.canLogDebug() ) {
            Log.d(LOG_TAG,"OnMediatorWillPresentFullScreenAd:"+MBSUtils.getCurrentState());
        }
        if (MBSUtils.isAdInBannerView()) {
            if(mAdViewListener != null) {
                mAdViewListener.onAdStateChangeEvent(mbsAdView, MBSAdViewListener.MBSAdViewEvent.FULL_SCREEN_AD_WILL_DISPLAY);
            }
        }
        
    }

    @Override
    public void OnMediatoDidPresentFullScreenAd(boolean isModal) {
        if(MBSLog.canLogDebug() ) {
            Log.d(LOG_TAG,"OnMediatoDidPresentFullScreenAd:"+MBSUtils.getCurrentState());
        }
        if (MBSUtils.isAdInBannerView()) {
            if (isModal) {
                MBSUtils.changeStateToNew(MBSUtils.AdViewState.BROWSER_DISP, LOG_TAG);
            } else {
                MBSUtils.changeStateToNew(MBSUtils.AdViewState.LANDING_DISP, LOG_TAG);
            }
            if(mAdViewListener != null) {
                mAdViewListener.onAdStateChangeEvent(mbsAdView, MBSAdViewListener.MBSAdViewEvent.FULL_SCREEN_AD_DISPLAYED);
            }
        }
    }

    @Override
    public void OnMediatorWillDismissFullScreenAd(boolean isModal) {
        if(MBSLog.canLogDebug() ) {
            Log.d(LOG_TAG,"OnMediatorWillDismissFullScreenAd:"+MBSUtils.getCurrentState());
        }
        if(mAdViewListener != null) {
            mAdViewListener.onAdStateChangeEvent(mbsAdView, MBSAdViewListener.MBSAdViewEvent.FULL_SCREEN_AD_WILL_DISMISS);
        }
    }

    @Override
    public void OnMediatorDidDismissFullScreenAd(boolean isModal) {
        if(MBSLog.canLogDebug() ) {
            Log.d(LOG_TAG,"OnMediatorDidDismissFullScreenAd:"+MBSUtils.getCurrentState());
        }
        if (MBSUtils.isAdInLandingView()) {
            MBSUtils.changeStateToNew(MBSUtils.AdViewState.BANNER_DISP, LOG_TAG);
            if(mAdViewListener != null) {
                mAdViewListener.onAdStateChangeEvent(mbsAdView, MBSAdViewListener.MBSAdViewEvent.FULL_SCREEN_AD_DISMISSED);
            }
        }
    }
    
}
