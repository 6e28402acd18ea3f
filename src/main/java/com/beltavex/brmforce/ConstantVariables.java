/*
 * Holds app-wide constants: the SOAP service address and preferences file name shared by the
 * screens, plus fixed table and key strings. Every field is final except IS_SCREEN_ROTATED.
 */
package com.beltavex.brmforce;

public abstract class ConstantVariables {

    public static final String ACT_SERVICE_URL = "https://service.example/mqservice/Service.asmx";
    public static final String ACT_PREFS_NAME = "ACT_BRM_FORCE_PREF";

    public static final String LOGIN_ID = "ACT_OPCODE_184224";
    public static final String DB_ACT = "DB_ACT_UTILITIES";

    public static final String TBL_COMMENTS = "TBL_COMMENTS";
    public static final String CLOSE_TICKET = "ACT_OPCODE_187039";
    public static final String TBL_MATERIALS = "TBL_MATERIALS";
    public static final String TBL_RESOLUTION = "TBL_RESOLUTION";
    
    public static final String ETR_UPDATE = "ACT_OPCODE_185845";
    
    public static final String GEO_TAGGING = "ACT_OPCODE_180064";

    /**
     * Passed as the timeout to every HttpTransportSE the screens create for their SOAP calls.
     */
    public static final Integer NETWORK_TIME_OUT = 3600000;
    /**
     * Mutable flag read in each screen's onCreate; a change affects only screens created
     * afterwards.
     */
    public static Boolean IS_SCREEN_ROTATED = false;
}
