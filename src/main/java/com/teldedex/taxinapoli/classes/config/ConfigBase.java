/*
 * Gathers fixed values that the rest of the app reads from one place: server reply markers,
 * request and registration codes, bit flags for PIN handling and synchronization, grid patterns,
 * SQLite table names, configuration host lists, SOAP and JSON keys, and a default map position.
 * Nearly all members are static, so they are shared without creating an instance. Protected
 * members are reachable only from subclasses and the same package. The database password array and
 * the host selector are not final, so a runtime change to either is seen by every reader at once.
 */
package com.teldedex.taxinapoli.classes.config;

import com.google.android.gms.maps.model.LatLng;

/*
 *  ConfigBase class
 *
 *  Exposes useful fixed values accessed by specialized classes
 *
 */

public class ConfigBase {

    // String constants for common values

    protected static final String  kTaxiSessionKey                  = "PHPSESSID";
    public static final String  kTaxiNegative                       = "KO";
    public static final String  kTaxiPositive                       = "OK";
    public static final String  kTaxiBundleFriendlyName             = "Taxi Napoli";
    public static final String  kTaxiBundleBuildDate                = "11/04/2017";
	/**
	 * The two limits use different units: 60 seconds here against 10 minutes below, which is 600
	 * seconds when both are put on one scale.
	 */
	public static final int     kTaxiDiscardMaxSeconds              = 60;
	public static final int     kTaxiGPSMaxMinutes                  = 10;
    /**
     * Request types are single chars, so they compare with == rather than equals; 'R' and 'P' are
     * distinct.
     */
    public static final char    kTaxiRequestTypeNormal              = 'R';
    public static final char    kTaxiRequestTypeReservation         = 'P';
    public static final int     kTaxiOwnerID                        = 20;
    public static final int     kTaxiSoftwareID                     = 24;
    /**
     * The three registration codes are consecutive: 0x60, 0x61 and 0x62 are 96, 97 and 98 in
     * decimal, with the fixed-point code lowest.
     */
    public static final int     kTaxiRegistrationCodeAffiliated     = 0x0061;
    public static final int     kTaxiRegistrationCodeFixedPoint     = 0x0060;
    public static final int     kTaxiRegistrationCodeNormalUser     = 0x0062;
    public static final boolean kTaxiShowLoginVideo                 = false;

    // PIN confirmation and reset bitmasks

    protected static final int     kTaxiEmailPINConfirmationMask    = 0x00000002;
    /**
     * Each PIN mask is a single distinct bit (0x01, 0x02, 0x20, 0x40), so several can be set with
     * OR and tested with AND; email confirmation plus phone reset gives 0x22.
     */
    protected static final int     kTaxiEmailPINResetMask           = 0x00000040;
    protected static final int     kTaxiPhonePINConfirmationMask    = 0x00000001;
    protected static final int     kTaxiPhonePINResetMask           = 0x00000020;

    // The following bitmasks tell which data sections to synchronize

    protected static final int     kTaxiSyncMaskProfileData         = 0x00000001;
    /**
     * Sync masks are also single bits and combine the same way: profile, history and balance give
     * 0x1 | 0x4 | 0x1000 = 0x1005. Their low values repeat the PIN masks, so the two flag sets
     * cannot share one integer without clashing.
     */
    protected static final int     kTaxiSyncMaskAddressData         = 0x00000002;
    protected static final int     kTaxiSyncMaskHistoryData         = 0x00000004;
    protected static final int     kTaxiSyncMaskRatingsData         = 0x00000008;
    protected static final int     kTaxiSyncMaskPaymentData         = 0x00000010;
    protected static final int     kTaxiSyncMaskOptionsData         = 0x00000400;
    protected static final int     kTaxiSyncMaskPricingData         = 0x00000800;
    protected static final int     kTaxiSyncMaskBalanceData         = 0x00001000;

    // Grid point patterns

    public static final String  kTaxiPatternOne                     = "000-000&000-001&001-001&002-001";
    /**
     * Each pattern lists grid cells as two three-digit numbers joined by '-', with cells separated
     * by '&'; this one covers all nine cells with coordinates from 000 to 002, while the other
     * patterns hold four, eight and six cells.
     */
    public static final String  kTaxiPatternTwo                     = "000-000&000-001&000-002&001-002&001-001&001-000&002-000&002-001&002-002";
    public static final String  kTaxiPatternThree                   = "000-000&000-001&000-002&001-001&001-002&002-002&002-001&002-000";
    public static final String  kTaxiPatternFour                    = "000-000&001-000&001-001&001-002&000-002&002-002";

    // SQLite table names and database password

    public static final String  kTaxiSQLiteTable_indirizzi          = "taxi_indirizzi";
    public static final String  kTaxiSQLiteTable_opzioni            = "taxi_opzioni";
    public static final String  kTaxiSQLiteTable_opzionigruppi      = "taxi_opzionigruppi";
    public static final String  kTaxiSQLiteTable_pagamenti          = "taxi_pagamenti";
    public static final String  kTaxiSQLiteTable_pagamentistorico   = "taxi_pagamentistorico";
    public static final String  kTaxiSQLiteTable_richieste          = "taxi_richieste";
    public static final String  kTaxiSQLiteTable_richiestestorico   = "taxi_richiestestorico";
    public static final String  kTaxiSQLiteTable_tariffe            = "taxi_tariffe";
    public static final String  kTaxiSQLiteTable_utenti             = "taxi_utenti";
    /**
     * The password is a char array and is not final, so both the reference and its characters can
     * be replaced by any code with access to this class.
     */
    protected static char []  kTaxiSQLitePassword           = { 'D', 'B', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D',
                                                                    '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

    // URLs for configuration scripts

    protected static final String []  kTaxiConfigHosts        = {
        "http://service.alpha.example/config/start?json",
        "http://service.beta.example/config/start?json"
    };

    /**
     * Every host set holds two entries, listed in the same order as the production set above.
     */
    protected static final String []  kTaxiConfigTestHosts    = {
        "http://servicetest.alpha.example/config/start?json",
        "http://servicetest.beta.example/config/start?json"
    };

    protected static final String []  kTaxiConfigDevHosts1    = {
        "http://service.alpha-dev.example/config/start?json",
        "http://service.beta-dev.example/config/start?json"
    };

    protected static final String []  kTaxiConfigDevHosts2    = {
        "http://servicedev.alpha.example/config/start?json",
        "http://servicedev.beta.example/config/start?json"
    };

    // Selects which set of configuration hosts to use
    protected static int    kTaxiUseDevHosts                  = 0;

    // Keys used in SOAP results

    public static final String  EDCSOAP_BLC                     = "AppCall_SaldoConvenzionatoResult";
    /**
     * Same text as EDCSOAP_PRC_VALUE; the two are separate constants, so changing one does not
     * change the other.
     */
    public static final String  EDCSOAP_BLC_AMT                 = "MNImporto";
    public static final String  EDCSOAP_PRC                     = "Ret_ListConcordate";
    public static final String  EDCSOAP_PRC_ID                  = "IDCorsa";
    public static final String  EDCSOAP_PRC_VALUE               = "MNImporto";
    public static final String  EDCSOAP_PRC_DESCRIPTION         = "Destinazione";
    public static final String  EDCSOAP_GRP                     = "Ret_ListGroupsOptionsAll";
    public static final String  EDCSOAP_GRP_DESCRIPTION         = "TXDescrizione";
    public static final String  EDCSOAP_GRP_ID                  = "IDCaratCorseGruppo";
    public static final String  EDCSOAP_GRP_DEFAULT             = "ValDefault";
    public static final String  EDCSOAP_OPT                     = "Ret_ListOptionsByGroupID";
    public static final String  EDCSOAP_OPT_ID                  = "IDCaratCorsa";
    public static final String  EDCSOAP_OPT_DESCRIPTION         = "TXDesAppCliente";

    // Request status codes

    public static final String  EDCSOAP_STATUS_CANCELLED        = "ANNULLATA";
    public static final String  EDCSOAP_STATUS_DISCARDED        = "NONRECEPITA";
    public static final String  EDCSOAP_STATUS_NOTAXI           = "NOTAXI";

    // Default coordinates

	public static final LatLng START = new LatLng(40.852933, 14.272908);

    // Keys used in JSON requests and responses

    protected static final String []  kTaxiJSONRequestKeys    = { "a", "data" };
    /**
     * The response keys repeat "data" from the request keys and add a third entry; entries are
     * told apart by position, so reordering either array changes what each index names.
     */
    protected static final String []  kTaxiJSONResponseKeys   = { "r", "data", "timestamp" };
}
