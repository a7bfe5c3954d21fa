/*
 * Static helpers for building ad requests and handling ad content: the request-parameter key
 * constants, the device id and screen metrics, text and bitmap resources read out of the jar that
 * contains a given URL, checks that sort clicked URLs into app links and video links, and the
 * layout size to use when filling a parent. The class also holds the state shared across the
 * process: one HttpContext and one CookieStore, each created on first request under the class
 * lock, and a hardware-acceleration flag that starts out false. URLRequestsAsyncTask passes the
 * shared HttpContext to every tracking request it makes.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The Class MBSPvtUtils contains private utility methods which are not exposed
 * to MBSAdView users.
 * 
 */
class MBSPvtUtils {

	/**
	 * String codes for the device-id type; fetchDeviceIdType hands out one of these values.
	 */
	protected final static String MBS_DEVID_NONE = "0";
	protected final static String MBS_DEVID_USE_OPEN_UDID = "1";
	protected final static String MBS_DEVID_USE_UDID = "2";
	protected final static String REQ_SEPARATOR_SEMICOLON = ";";
	protected final static String REQ_SEPARATOR_AND = "&";
	/**
	 * The separator actually used, chosen from the two above, so parameters join query-string
	 * style, e.g. "app=a&pub=b".
	 */
	protected final static String REQ_SEPARATOR = REQ_SEPARATOR_AND;
	protected final static String REQ_UDID = "udid";
	protected final static String REQ_UDID_TYPE = "tud";
	protected final static String REQ_APP_ID = "app";
	protected final static String REQ_PUB_ID = "pub";
	protected final static String REQ_RANDOMIZER = "id";
	protected final static String REQ_SIZE = "MBS_SIZE";
	protected final static String REQ_DENSITY = "den";
	protected final static String REQ_CLIENT_TYPE = "clt";
	protected final static String REQ_FMT_TYPE = "rtyp";
	protected final static String REQ_MODE = "m";
	protected final static String REQ_ADID = "adid";
	protected final static String REQ_LAT = "lat";
	protected final static String REQ_LNG = "lng";
	protected final static String REQ_LOCATION_DETECT = "ldt";
	protected final static String REQ_FMT_TYPE_JSON = "json";

	/**
	 * Fetch the device android id.
	 * 
	 * @param context
	 *            the context
	 * @return the android id
	 */
	protected static String fetchDeviceId(Context context) {
		// The value is read from the secure settings through the context's content resolver on
		// every call, so nothing is cached here.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Fetch the device id type.
	 * 
	 * @return the device id type
	 */
	protected static String fetchDeviceIdType() {
		// Returns the "use UDID" code whatever the device, pairing it with the ANDROID_ID from
		// fetchDeviceId.
		return MBSPvtUtils.MBS_DEVID_USE_UDID;
	}

	/**
	 * Fetch the device screen size.
	 * 
	 * @param context
	 *            the sdk context
	 */
	protected static DisplayMetrics fetchScreenSize(Context context) {
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		// A new DisplayMetrics is filled on each call, so callers never share or change a common
		// instance.
		DisplayMetrics dm = new DisplayMetrics();

		d.getMetrics(dm);

		return dm;
	}

	/**
	 * get int value of string safely
	 * 
	 * @param requestDimension
	 * @return the parsed value, or 0 if null or not a number
	 */
	protected static int getIntFromString(final String requestDimension) {
		// Null and non-numeric input both give 0, e.g. "320" gives 320 but "320px" and null give
		// 0, so a caller cannot tell a real 0 from bad input.
		if (requestDimension == null)
			return 0;
		try {
			return Integer.parseInt(requestDimension);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	protected static Bitmap getBitmapImage(String source, URL url, String log_tag) {
		JarFile jar = null;
		Bitmap bmp = null;
		InputStream ins = null;

		try {

			// For a resource inside a jar, the URL file part looks like
			// "file:/path/app.jar!/res/a.png": the prefix is stripped and the text is cut at "!",
			// which leaves "/path/app.jar" to open.
			String jarFile = url.getFile();
			if (jarFile.startsWith("file:")) {
				jarFile = jarFile.substring(5);
			}

			int pos = jarFile.indexOf("!");
			// The test is pos > 0, so a leading "!" leaves the path unchanged.
			if (pos > 0) {
				jarFile = jarFile.substring(0, pos);
			}
			jar = new JarFile(jarFile);
			JarEntry entry = jar.getJarEntry(source);
			ins = jar.getInputStream(entry);
			// decodeStream gives null for data it cannot decode, and that null is returned to the
			// caller.
			bmp = BitmapFactory.decodeStream(ins);
			return bmp;

		} catch (Exception e) {
			// Any failure, such as a missing jar or entry, ends in a null result.
			e.printStackTrace();
			return null;
		}

		finally {
			// The finally block runs after the return above, so the bitmap is already fully
			// decoded before the stream and then the jar are closed.
			try {
				if (ins != null)
					ins.close();
				if (jar != null)
					jar.close();
			} catch (Exception e) {
				if (MBSLog.canLogErr())
					Log.e(log_tag, "Exception in laoding bitmap for MBSBrowserView :E:" + e.getLocalizedMessage());
			}
			ins = null;

		}

	}

	/**
	 * Finds the jar the same way as getBitmapImage, then reads the entry named by source as UTF-8
	 * text; any failure gives "" rather than null.
	 */
	protected static String getStringFromFile(String source, URL url, String log_tag) {
		JarFile jar = null;
		InputStream ins = null;
		String outputstring = "";

		try {
			String jarFile = url.getFile();

			if (jarFile.startsWith("file:")) {
				jarFile = jarFile.substring(5);
			}

			int pos = jarFile.indexOf("!");
			if (pos > 0) {
				jarFile = jarFile.substring(0, pos);
			}

			jar = new JarFile(jarFile);
			JarEntry entry = jar.getJarEntry(source);
			ins = jar.getInputStream(entry);

			StringBuffer outputBuf = new StringBuffer();
			String linetext = "";
			BufferedReader inreader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
			// readLine drops line terminators, so "a\nb" comes back as "ab".
			while ((linetext = inreader.readLine()) != null) {
				if (MBSLog.canLogVerbose())
					Log.v(log_tag, "file read text: " + linetext);
				outputBuf.append(linetext);
			}

			ins.close();
			outputstring = outputBuf.toString();
			if (MBSLog.canLogVerbose())
				Log.v(log_tag, "outputBuf: " + outputBuf.toString());

		} catch (Exception e) {
			e.printStackTrace();
			outputstring = "";
		}

		finally {
			try {
				if (ins != null)
					ins.close();
				if (jar != null)
					jar.close();
			} catch (Exception e) {
				if (MBSLog.canLogErr())
					Log.e(log_tag, "Exception in loading string from file:" + e.getLocalizedMessage());
				// A failure while closing also throws away text that was read successfully, so the
				// caller gets "".
				outputstring = "";
			}
			ins = null;
		}
		if (MBSLog.canLogVerbose())
			Log.v(log_tag, "outputstring: " + outputstring);
		return outputstring;
	}

	protected static boolean isRequestSpecialAppLink(final String requestUrlStr) {
		boolean isSpecialAppLink = false;

		// Prefix matches are case-sensitive, and geo links match only the exact "geo:0,0?q=" form.
		// A null argument throws.
		if (requestUrlStr.startsWith("mailto:") || requestUrlStr.startsWith("geo:0,0?q=")
				|| requestUrlStr.startsWith("market://"))
			isSpecialAppLink = true;

		return isSpecialAppLink;
	}

	protected static boolean isRequestVideoLink(final String requestUrlStr) {
		boolean isVideoLink = false;

		// Suffix matches are case-sensitive and run on the whole URL, so "clip.MP4" and
		// "clip.mp4?x=1" are not treated as video.
		if ((requestUrlStr.endsWith(".mp4")) || (requestUrlStr.endsWith(".webm")) || (requestUrlStr.endsWith(".mpeg"))
				|| (requestUrlStr.endsWith(".3gp")) || (requestUrlStr.endsWith(".wmv"))
				|| (requestUrlStr.endsWith(".avi")) || (requestUrlStr.endsWith(".mov")))
			isVideoLink = true;

		return isVideoLink;
	}

	/**
	 * One context for the whole process; whatever state it holds carries over from one tracking
	 * request to the next.
	 */
	private static HttpContext _httpContext;
	private static CookieStore _cookieStore;

	/**
	 * Synchronized on the class, so background threads that race on the first call still get one
	 * instance.
	 */
	public synchronized static HttpContext getHttpContextInstance() {
		if (_httpContext == null) {
			_httpContext = new BasicHttpContext();
		}

		return _httpContext;
	}

	/**
	 * Created lazily under the same class lock as the HttpContext, and one store is returned to
	 * every caller.
	 */
	public synchronized static CookieStore getCookieStoreInstance() {
		if (_cookieStore == null) {
			_cookieStore = new BasicCookieStore();
		}

		return _cookieStore;
	}

	/**
	 * @return the hwAccelerationAllowed
	 */
	public static boolean isHwAccelerationAllowed() {
		return hwAccelerationAllowed;
	}

	/**
	 * @param hwAccelerationAllowed
	 *            the hwAccelerationAllowed to set
	 */
	public static void setHwAccelerationAllowed(boolean hwAccelerationAllowed) {
		MBSPvtUtils.hwAccelerationAllowed = hwAccelerationAllowed;
	}

	/**
	 * False until setHwAccelerationAllowed changes it.
	 */
	private static boolean hwAccelerationAllowed = false;

	/**
	 * @return the fill-parent layout size for the running API level
	 */
	public static int getFillParentLP() {
		// Both constants have the value -1, so the layout result is the same on every API level;
		// only the name used differs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			return LayoutParams.MATCH_PARENT;
		else
			return LayoutParams.FILL_PARENT;
	}

}
