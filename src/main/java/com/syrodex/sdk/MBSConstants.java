/*
 * Public string constants shared by the SDK and apps: the SDK version, targeting keys and values,
 * mediation type names with their mediator class names, ad content type keys, location modes and
 * the test mode value.
 */
package com.syrodex.sdk;

/**
 * MB Strings that consist of constants that can be shared between the SDK and
 * an app that uses the SDK
 *
 */
public class MBSConstants
{
	/**
	 * A plain string compiled into callers.
	 */
	public static final String MBSAD_SDK_VERSION = "MBS_AND_SDK_2.3.1";

    //Keys for common demographic targeting info
    //MBS_TARGETING_INFO_KEY_XXXXX
    public static final String MBS_TARGETING_INFO_KEY_AGE = "NBA_AGE";
    public static final String MBS_TARGETING_INFO_KEY_GENDER = "NBA_GENDER";
    public static final String MBS_TARGETING_INFO_KEY_ZIP = "NBA_ZIP";
    public static final String MBS_TARGETING_INFO_KEY_DMA = "NBA_DMA";
    public static final String MBS_TARGETING_INFO_KEY_INCOME = "NBA_INCOME";

    //MBS_GENDER_MALE, MBS_GENDER_FEMALE
    public static final String MBS_GENDER_MALE = "M";
    public static final String MBS_GENDER_FEMALE = "F";

    //Valid mediationtypes for advertisement delivery
    public static final String MBS_MEDIATION_TYPE_RFM = "rfm";
    public static final String MBS_MEDIATION_TYPE_MRAID = "MRAID";
    public static final String MBS_MEDIATION_TYPE_HTML = "html";

    //MBS_AD_CONTENT_CODE_TYPE_XXXX: CodeTypes used to update the MediationAdaptor & MediationTypes
    public static final String MBS_MEDIATION_AD_UNIT_WIDTH = "adWidth";
    public static final String MBS_MEDIATION_AD_UNIT_HEIGHT = "adHeight";
    public static final String MBS_MEDIATION_AD_CONTENT_CODE = "rspData";
    /**
     * These match the class names registered in MBSBaseMediator's static map.
     */
    public static final String MBS_MEDIATION_CNAME_RFM = "com.syrodex.sdk.RFMApiMediator";
    public static final String MBS_MEDIATION_CNAME_HTML = "com.syrodex.sdk.HTMLAdMediator";
    public static final String MBS_MEDIATION_CNAME_MRAID = "com.syrodex.sdk.MRDApiMediator";
    /**
     * Keys for reading the content type and creative API type out of ad metadata.
     */
    public static final String MBS_AD_CONTENT_CODE_TYPE_KEY = "type";
    public static final String MBS_AD_CONTENT_CREATIVE_TYPE_KEY = "rspApiType";
    public static final String MBS_AD_CONTENT_CODE_TYPE_HTML = "html";
    public static final String MBS_AD_CONTENT_CODE_TYPE_JS = "js";
    public static final String MBS_AD_CONTENT_CODE_TYPE_JSON = "json";
    public static final String MBS_AD_CONTENT_CODE_TYPE_XML = "xml";

    //MBS_LOCATION_[AUTO, IP, GPS]
    public static final String MBS_LOCATION_AUTO = "auto";
    public static final String MBS_LOCATION_IP = "ip";
    public static final String MBS_LOCATION_GPS = "gps";
    
    //MBS_AD_MODE_TEST
    public static final String MBS_AD_MODE_TEST = "test";
    

}
