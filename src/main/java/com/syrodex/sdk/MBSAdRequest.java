/*
 * Holds the parameters of one ad request: server, publisher and app ids, targeting key/value
 * pairs, a location and its detect type, ad mode, test ad id, preferred ad size and landing view
 * alpha. The constructor runs initRequestParams to set defaults, callers fill in values through
 * the setters, and the request is then read through the getters.
 */
package com.syrodex.sdk;

import android.location.Location;

import java.util.HashMap;

public class MBSAdRequest {
	
	/**
	 * Defaults that initRequestParams applies.
	 */
	public static final String MBS_LOCATION_DETECT_DEFAULT = "default";
	public static final String MBS_AD_MODE_DEFAULT = "default";
	public static final String MBS_TEST_AD_ID_DEFAULT = "0";
	protected static final float MBS_LANDING_VIEW_ALPHA_DEFAULT = 0.6f;
	
	protected String mMBSServerName;
	protected String mMBSPubId;
	protected String mMBSAppId;
	
	/**
	 * Turned on by setLocation and reset to false by initRequestParams.
	 */
	private boolean locationConfigured = false;
	
	private HashMap<String, String> mTargetingInfoHashMap;
	
	private Location mLocation;
	private String mLocationDetectType = "default";
	
	protected String mMBSAdMode = "default";
	protected String mMBSTestAdId = "0";
	
	/*
	 * Preferred ad width/height set by the developer
	 */
	private float mMBSAdWidth;
	private float mMBSAdHeight;

	protected float mLandingViewAlpha;

	
	
	public MBSAdRequest() {
		initRequestParams();
	}
	
	public String getMBSServerName() {
		return mMBSServerName;
	}

	public void setMBSServerName(String mMBSServerName) {
		this.mMBSServerName = mMBSServerName;
	}

	public String getMBSPubId() {
		return mMBSPubId;
	}

	public void setMBSPubId(String mMBSPubId) {
		this.mMBSPubId = mMBSPubId;
	}

	public String getMBSAppId() {
		return mMBSAppId;
	}

	public void setMBSAppId(String mMBSAppId) {
		this.mMBSAppId = mMBSAppId;
	}
	
	/**
	 * Clears the old map, then stores a copy of the new one, so later edits to the caller's map do
	 * not reach this request; null leaves no targeting. Clearing empties the old map even if a
	 * caller still holds it from getTargetingInfoHashMap.
	 */
	public void setTargetingParams(HashMap<String, String> targetingInfo) {
		if (mTargetingInfoHashMap != null && !mTargetingInfoHashMap.isEmpty())
			mTargetingInfoHashMap.clear();
		
		mTargetingInfoHashMap = (targetingInfo == null) ? null : new HashMap<String, String>(targetingInfo);
	}
	
	/**
	 * Returns the stored map itself, so changes made through it show up in the request.
	 */
	public HashMap<String, String> getTargetingInfoHashMap() {
		return mTargetingInfoHashMap;
	}
	
	public void setAdDimensionParams(float adWidth, float adHeight) {
		setMBSAdWidth(adWidth);
		setMBSAdHeight(adHeight);
	}

	/**
	 * Replaces the 0.6 default that initRequestParams sets.
	 */
	public void mLandingViewAlpha(float alpha){
		this.mLandingViewAlpha = alpha; 
	}
	
	public float getMBSAdWidth() {
		return mMBSAdWidth;
	}

	public void setMBSAdWidth(float mMBSAdWidth) {
		this.mMBSAdWidth = mMBSAdWidth;
	}

	public float getMBSAdHeight() {
		return mMBSAdHeight;
	}

	public void setMBSAdHeight(float mMBSAdHeight) {
		this.mMBSAdHeight = mMBSAdHeight;
	}

	/**
	 * Storing a location also marks it as configured, even when the value passed is null.
	 */
	public void setLocation(Location mLocation) {
		this.mLocation = mLocation;
		setLocationConfigured(true);
	}
	
	public void setLocationDetectType(String detectType) {
		mLocationDetectType = detectType;
	}
	
	public void setMBSAdMode(String adModeType) {
		mMBSAdMode = adModeType;
	}
	
	public String getMBSAdMode() {
		return mMBSAdMode;
	}
	
	public void setMBSTestAdId(String mbsTestAdId) {
		mMBSTestAdId = mbsTestAdId;
	}
	
	public String getMBSTestAdId() {
		return mMBSTestAdId;
	}
	
	public boolean isLocationConfigured() {
		return locationConfigured;
	}

	public void setLocationConfigured(boolean locationConfigured) {
		this.locationConfigured = locationConfigured;
	}
	
	/**
	 * Resets targeting, the location flag, detect type, mode, test id, size and alpha to their
	 * defaults; width and height stay at -1 until setAdDimensionParams or their setters change
	 * them. The stored location and the server, publisher and app ids are left as they are.
	 */
	protected void initRequestParams() {
		setLocationConfigured(false);
		setTargetingParams(null);
	
		setLocationDetectType(MBS_LOCATION_DETECT_DEFAULT);
		mMBSAdMode = MBS_AD_MODE_DEFAULT;
		mMBSTestAdId = MBS_TEST_AD_ID_DEFAULT;
		
		setMBSAdWidth(-1.0f);
		setMBSAdHeight(-1.0f);
		mLandingViewAlpha = MBS_LANDING_VIEW_ALPHA_DEFAULT;
	}
	
	/**
	 * Sets the server, publisher and app ids in one call, the same as calling the three setters.
	 */
	public void setMBSParams(String mbsServerName, String pubId,
			String appId) {
		mMBSServerName = mbsServerName;
		mMBSPubId = pubId;
		mMBSAppId = appId;
	}
	
	/*
	 * get request parameters
	 */
	public Location getLocation() {
		return mLocation;
	}
	
	public String getLocationDetectType() {
		return mLocationDetectType;
	}
}
