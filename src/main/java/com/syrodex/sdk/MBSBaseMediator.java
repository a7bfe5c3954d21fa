/*
 * The base for ad mediators and a static factory that builds them by reflection. A mediator type
 * string from the server's ad metadata is looked up in a static map of type to class name, and
 * getMediator creates that class through its public no-argument constructor. Any failure along the
 * way returns null. Apps can replace the map or add entries that are not yet present. An instance
 * is bound to a listener and an ad view by init, then loadAd or loadAdWithParams runs, and
 * resetMediator drops both references.
 */
package com.syrodex.sdk;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * MBSBaseMediator is the abstract class for actual mediators.
 * This class defines all the entities required by MediatorListener
 * class to make requests.
 * 
 * Custom Mediators can extend the MBSBaseMediator by overriding 
 * baseClass methods.
 *
 */
public abstract class MBSBaseMediator {
	
	/**
	 * The custom adapters would need the mediator listener to callback for
	 * - ad event
	 */
	protected MBSMediatorListener mMediatorListener; 
	/**
	 * Set by init and cleared by resetMediator, so subclasses may find it null after a reset.
	 */
	protected MBSAdView baseAdView;
	/**
	 * Set false by init and true by resetMediator.
	 */
	protected boolean isReset;
	
	/**
	 * All the mediators supported are mapped in this hashmap.
	 * The keys of this hashmap will be as follows :
	 * MRAID - "MRAID"
	 * HTML - "html"
	 * RFM - "rfm"
	 */
	protected static HashMap<String, String> mediatorHashMap = new HashMap<String, String>();
    private static final String LOG_TAG = "MBSRequestHandler";
    /**
     * Static test hooks shared by all mediators; both default to "none".
     */
    protected static String testCreativeType = "none";
    public static String testCreativeData = "none";

    static {
    	// Keys are case-sensitive: "MRAID" is upper case while "rfm" and "html" are lower case, so
    	// the type string must match exactly.
    	mediatorHashMap.put("rfm", "com.syrodex.sdk.RFMApiMediator");
    	mediatorHashMap.put("html", "com.syrodex.sdk.HTMLAdMediator");
    	mediatorHashMap.put("MRAID", "com.syrodex.sdk.MRDApiMediator");
    }
	
	/**
	 *  getMediator : This is a static function which takes MediatorType as a 
	 *  parameter and returns the MediatorObject. MediatorType is received from
	 *  the server's ad meta data.   
	 *  
	 * @param mediatorType
	 * @return
	 */
	public static MBSBaseMediator getMediator(String mediatorType) {
		
		/**
		 * The returned object
		 */
		MBSBaseMediator baseMediator = null;
		
		/**
		 *  temporary mediator name.
		 */
		String adapterClassName = null;
		
		// A null type returns null straight away, without touching the map.
		if(mediatorType==null){
			return baseMediator;
		} else {
			try {
				/**
				 *  Retrieve the class Name.
				 */
				adapterClassName = mediatorHashMap.get(mediatorType);
				if(MBSLog.canLogDebug()){
					Log.d(LOG_TAG, "adapter name:" + adapterClassName);
				}
				Class<?> adapterClass = Class.forName(adapterClassName);

				if (adapterClass == null) {
					return baseMediator;
				} else {
					
					// The class needs a public no-argument constructor; otherwise getConstructor
					// throws and the result is null.
					Constructor<?> constructor =  adapterClass.getConstructor();
					// A mapped class that does not extend MBSBaseMediator throws
					// ClassCastException here, which the catch also turns into null.
					baseMediator = (MBSBaseMediator)constructor.newInstance();
				}

			} catch (Exception e) {
				if(MBSLog.canLogDebug()){
					Log.d("LOG_TAG", "Could not create adapter of type "
							+ mediatorType + e.getMessage() + e.getCause());
				}
				return null;
			}
		}
		return baseMediator;
	}
	
	/**
	 * getMediatorHasMap: function used to get the mediation hasmap which maps
	 * the mediator name to their respective class names.
	 * @return 
	 */
	public static HashMap<String, String> getMediatorhashmap() {
		return mediatorHashMap;
	}

	/**
	 * setMediatorHasMap: function used to set the mediation hasmap which maps
	 * the mediator name to their respective class names.
	 * This function is used by advanced developer to add or override the
	 * custom classes.
	 * 
	 * @param mediatorHashMap
	 *            : HashMap which maps the mediator name to their class names.
	 */
	public static void setMediatorHashMap(
			HashMap<String, String> mediatorHashMap) {
		// Replaces the whole map, built-in entries included; later getMediator calls look up only
		// in the new map.
		MBSBaseMediator.mediatorHashMap = mediatorHashMap;
	}
	
    /**
     * Adds the entries whose keys are not yet mapped.
     * @param mediatorHashMap
     */
    public static void updateMediatorHashMap(HashMap<String, String> mediatorHashMap) {
    	String key;
    	Map.Entry<String,String> pairs;
    	Iterator<Map.Entry<String, String>> it = mediatorHashMap.entrySet().iterator();
    	
    	while (it.hasNext()) {
    		pairs = it.next();
    		key = pairs.getKey(); 
    		// Existing keys win. Example: the map holds "html" and the update holds "html" and
    		// "vast"; only "vast" is added, and "html" keeps its old class.
    		if(!MBSBaseMediator.mediatorHashMap.containsKey(key)){
    			MBSBaseMediator.mediatorHashMap.put(key, pairs.getValue());
    		}
    	}
    }
		
	/**
	 * Interface used to listen the mediation events which
	 * are caught by the custom adapetrs.
	 *  
	 *
	 */
	public static interface MBSMediatorListener{
		/**
		 * Subclasses report load results and full-screen transitions back through these calls on
		 * mMediatorListener.
		 */
		public void OnMediatorDidFinishLoadingAd(String adContent) ;
		public void OnMediatorWillPresentFullScreenAd(boolean isModal);
		public void OnMediatoDidPresentFullScreenAd(boolean isModal);
		public void OnMediatorWillDismissFullScreenAd(boolean isModal);
		public void OnMediatorDidDismissFullScreenAd(boolean isModal);
		public void OnMediatorDidFailToLoadAd(String adContent);
	}
	
	/**
	 * Loads an ad from the given parameters.
	 * @param mediatorHasMap
	 */
	public abstract void loadAd(HashMap<String, String> mediatorHasMap);
	
	/**
	 * Loads an ad from the given content.
	 * @param adContent
	 */
	public abstract void loadAdWithParams(String adContent);
	
	/**
	 * Clears the listener and the ad view and marks the mediator as reset.
	 */
	public void resetMediator(){
		// The reverse of init; after this, a subclass must not use the listener or the view until
		// init is called again.
		mMediatorListener = null;
		baseAdView = null;
		isReset = true;
	}
	
	/**
	 * Resets the ad view of the mediator.
	 */
	public abstract void resetMediatorAdView();
	
	public void init(MBSMediatorListener mediatorListener,
		MBSAdView baseView) {

		setmMediatorListener(mediatorListener);
		setBaseAdView(baseView);
		// Clears the flag that an earlier resetMediator set, so a mediator can be reused.
		isReset = false;
	}

	public MBSMediatorListener getmMediatorListener() {
		return mMediatorListener;
	}

	public void setmMediatorListener(MBSMediatorListener mMediatorListener) {
		this.mMediatorListener = mMediatorListener;
	}

	public MBSAdView getBaseAdView() {
		return baseAdView;
	}

	public void setBaseAdView(MBSAdView baseAdView) {
		this.baseAdView = baseAdView;
	}

	public static String getTestCreativeType() {
		return testCreativeType;
	}

	public static void setTestCreativeType(
			String testCreativeType) {
		MBSBaseMediator.testCreativeType = testCreativeType;
	}

	public static String getTestCreativeData() {
		return testCreativeData;
	}

	public static void setTestCreativeData(String testCreativeData) {
		MBSBaseMediator.testCreativeData = testCreativeData;
	}
	

}
