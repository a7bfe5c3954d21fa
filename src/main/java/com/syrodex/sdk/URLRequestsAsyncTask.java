/*
 * Sends one HTTP GET for a tracking URL on a background thread and only logs the outcome. The
 * constructor builds a client with an 8192-byte socket buffer and redirects turned on.
 * doInBackground takes the URL from params[0], runs the request with the process-wide HttpContext
 * from MBSPvtUtils, and logs the status code. It then shuts down the client's connection manager
 * and drops the client, so each instance can carry out only one request.
 */
package com.syrodex.sdk;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Asynchronous processing for URL requests.
 * 
 */
public class URLRequestsAsyncTask extends AsyncTask<Object, Void, Void> {

	private DefaultHttpClient httpClient;

	/**
	 * Constructor.
	 */
	public URLRequestsAsyncTask() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		httpClient = new DefaultHttpClient(params);

		// by default redirect is true, anyway set true
		HttpClientParams.setRedirecting(httpClient.getParams(), true);
	}

	private static final String LOG_TAG = "MBSRequestHandler";

	/**
	 * Requests the tracking URL passed as the first parameter.
	 */
	@Override
	protected Void doInBackground(Object... params) {

		// Cancellation is checked only here, before the request starts; a request already under
		// way runs to the end.
		if (isCancelled()) {
			return null;
		}

		// This line is outside the try, so an empty params array or a non-String first element
		// throws rather than being logged.
		String trkurl = (String) params[0];

		HttpGet httpGet = new HttpGet(trkurl);

		// The shared context is used so that state from earlier tracking requests carries over to
		// this one.
		HttpContext localContext = MBSPvtUtils.getHttpContextInstance();
		int stsCode = 0;
		try {

			if (MBSLog.canLogDebug())
				Log.d(LOG_TAG, "requesting Trk Url: " + trkurl);
			HttpResponse rsp = httpClient.execute(httpGet, localContext);
			HttpEntity rspEntity = rsp.getEntity();

			// A response with no entity is only logged and counts as neither success nor failure.
			if (rsp != null && rspEntity != null) {
				stsCode = rsp.getStatusLine().getStatusCode();
				// Only 200 and 302 pass the check; any other code, such as 404, is logged and
				// otherwise ignored.
				if (stsCode == HttpStatus.SC_OK || stsCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					if (stsCode == HttpStatus.SC_MOVED_TEMPORARILY) {
						// redirect case
						if (MBSLog.canLogDebug())
							Log.d(LOG_TAG, "redirect");
					} else {
						if (MBSLog.canLogDebug())
							Log.d(LOG_TAG, "rsp passed basic checks" + rsp.getStatusLine().getStatusCode());
					}
				} else {
					if (MBSLog.canLogDebug())
						Log.d(LOG_TAG, "rsp status ! OK " + rsp.getStatusLine().getStatusCode());

				}
			} else {
				if (MBSLog.canLogDebug())
					Log.d(LOG_TAG, "rsp is null or entity is null");
			}

		} catch (Exception ex) {
			// Network or protocol errors are logged and swallowed; the task gives no result either
			// way.
			if (MBSLog.canLogErr())
				Log.e(LOG_TAG, "exception in async task:" + ex.getMessage() + ex.getCause());
		} finally {
			if (httpClient != null) {
				ClientConnectionManager connMgr = httpClient.getConnectionManager();
				if (connMgr != null) {
					// Shutting down releases the client's connections, and httpClient is then set
					// to null, so this instance cannot make another request.
					connMgr.shutdown();
				}
			}
			httpClient = null;

		}

		return null;

	}

}
