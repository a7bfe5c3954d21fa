/*
 * Internal string constants for the SDK: broadcast intent actions sent when in-ad browser views
 * close, ad server response header keys and values, JSON keys and status values in the ad server
 * response, creative API names, keys and values of the hash map passed to mediators, the base
 * server URL and the MRAID JavaScript asset name.
 */
package com.syrodex.sdk;

/**
 *
 * MBSAPvt Strings that should be hidden from an app which uses MBS SDK
 *
 */
public class MBSPvtConstants
{
	//Intent filter to get a callback when the InternalBrowserView is dismissed
    protected static final String MBS_AD_HTML_BROWSER_VIEW_DISMISSED_INTENT = "com.syrodex.sdk.mbsad.htmlbrowser.dismissed";
    protected static final String MBS_AD_RFM_BROWSER_VIEW_DISMISSED_INTENT = "com.syrodex.sdk.mbsad.rfmbrowser.dismissed";
    protected static final String MBS_AD_MRD_BROWSER_VIEW_DISMISSED_INTENT = "com.syrodex.sdk.mbsad.mrdbrowser.dismissed";

    //Keys from the Ad Server response headers
	protected static final String MBS_RSP_HEADER_KEY_AD_STATUS = "X-Mbsadstatus";
	protected static final String MBS_RSP_HEADER_KEY_MED_TYPE = "X-Mbsmediationtype";
	protected static final String MBS_RSP_HEADER_KEY_CON_TYPE = "X-Mbsadtype";

	//Values from the adServer headers
	protected static final String MBS_RSP_HEADER_VAL_STATUS_SUCCESS = "true";
	protected static final String MBS_RSP_HEADER_VAL_STATUS_FAIL = "false";
	protected static final String MBS_RSP_HEADER_VAL_MED_RFM = "rfm";
	protected static final String MBS_RSP_HEADER_VAL_MED_MRAID = "mraid";
	protected static final String MBS_RSP_HEADER_VAL_MED_HTML = "html";

    //Global keys/values common for the MBS JSON Ad Server response syntax
    protected static final String MBS_AD_RSP_STATUS_JSON_KEY = "status";

	//Keys/values for the RSP JSON Ad server response syntax
    //MBS_ADS_TABLE potion of the RSP response
	protected static final String MBS_ADS_ARRAY_JSON_KEY = "ads";
	protected static final String MBS_ADS_TABLE_STATUS_JSON_KEY = "status";
	protected static final String MBS_ADS_TABLE_CREATIVE_CODE_JSON_KEY = "creativeCode";
	protected static final String MBS_ADS_CREATIVE_API_JSON_KEY = "creativeApi";
    //Global response from Ad server
	protected static final String MBS_ADS_RSP_REASON_JSON_KEY = "reason";
    /**
     * Possible top-level status values: success, error, or no ads available.
     */
    protected static final String MBS_AD_RSP_STATUS_SUCCESS_JSON_KEY = "ok";
    protected static final String MBS_AD_RSP_STATUS_ERROR_JSON_KEY = "error";
    protected static final String MBS_AD_RSP_STATUS_NO_AD_JSON_KEY = "no-ads";

    //MRAID CREATIVE API MEDIATION VALUES for server deliveries : MRAID, MRAIDF, MRAIDS, RTB, HTML
    protected static final String MBS_RSP_JSON_VAL_CAPI_RFM = "rfm";
    protected static final String MBS_RSP_JSON_VAL_CAPI_MRAIDF = "mraidf";
    protected static final String MBS_RSP_JSON_VAL_CAPI_MRAIDS = "mraids";
    protected static final String MBS_RSP_JSON_VAL_CAPI_MRAID = "MRAID";
    protected static final String MBS_RSP_JSON_VAL_CAPI_HTML = "html";
    protected static final String MBS_RSP_JSON_VAL_CAPI_RTB = "RevvSmartTag";

    
    //RSP JSON CONSTANTS FOR MEDIATORS 
    protected static final String RSP_HASH_KEY_VALID = "rspValid";
    protected static final String RSP_HASH_KEY_STATUS = "rspStatus";
    
    //dynamic local keys for RSP hashmap from mediationHandler to mediatorClasses
    //rspValid values
    protected static final String RSP_HASH_VAL_VALID = "true";
    protected static final String RSP_HASH_VAL_INVALID = "false";
    
    //rspStatus values
    protected static final String RSP_HASH_VAL_STATUS_SUCCESS = "ok";
    protected static final String RSP_HASH_VAL_STATUS_FAIL = "error";
    
    //Adapter names and values for Mediation
    public static final String RSP_HASH_VAL_API_MRAIDF = MBS_RSP_JSON_VAL_CAPI_MRAIDF;
    public static final String RSP_HASH_VAL_API_MRAIDS = MBS_RSP_JSON_VAL_CAPI_MRAIDS;
    public static final String RSP_HASH_VAL_API_RTB = MBS_RSP_JSON_VAL_CAPI_RTB;
    
   
/** ----------------- Urls ---------------- **/	

    protected static final String ADCONTENT_BASE_SERVER_URL = "http://mrp.rubiconproject.com";
    
/**-------------------------------------------**/    

    //Location and filename for MRAID template javascript
    public static final String MBS_MRAID_JAVASCRIPT_PATH = "mbs_mraid.js";
}
