/*
 * Gathers the shared text keys, intent action names, extra names, file and directory names and
 * numeric codes into one class, which other classes read through static import, as
 * PushConnectionMonitor does. Almost every member is a static final String or int built from
 * literals, so Java inlines it into each class that uses it, and a changed value reaches a caller
 * only once that caller is recompiled. The one array, PASSWORD_QUALITY_VALUES, is read by
 * indexOfPasswordQuality, which turns a platform password-quality value into its position in that
 * array, or -1. Several constants hold the same text under different names, and the comments below
 * point them out.
 */
package net.fenrirel.android.cip;

import android.app.admin.DevicePolicyManager;

/**
 * Holds members only: the private constructor stops any instance from being made, and every member
 * is static.
 */
public class SafeMoveConstants {
    /**
     * Lookups by string compare the text exactly, so the text is what counts, not the constant's
     * name. Where a key is used with SharedPreferences, as SP_PUSH_CONNECTED_TS_KEY is, a value
     * saved under the old text can no longer be found once the text changes.
     */
    public static final String KEYS_KEY = "keys";
    public static final String KEYCHAIN_ALIAS_KEY = "keychain_alias";
    /**
     * The IS_EMS_*_ONGOING keys down to IS_EMS_ANALYTICS_ONGOING_KEY all take the camel-case form
     * "isEms" + area + "Ongoing", and each text differs from the others, so no two flags share an
     * entry.
     */
    public static final String IS_EMS_CONFIG_ONGOING_KEY = "isEmsConfigOngoing";
    public static final String PASSWORD_KEY = "password";
    public static final String IS_EMS_RUNTIME_PERMISSION_CHECK_ONGOING_KEY = "isEmsRuntimePermissionCheckOngoing";
    public static final String IS_EMS_NGN_ONGOING_KEY = "isEmsNgnOngoing";
    public static final String IS_EMS_ZONE_ONGOING_KEY = "isEmsZoneOngoing";
    public static final String IS_EMS_WIFILIST_ONGOING_KEY = "isEmsWifilistOngoing";
    public static final String IS_EMS_WHITELIST_ONGOING_KEY = "isEmsWhitelistOngoing";
    public static final String IS_EMS_CACERTS_ONGOING_KEY = "isEmsCacertsOngoing";
    public static final String IS_EMS_APP_CONFIG_ONGOING_KEY = "isEmsAppConfigOngoing";
    public static final String IS_EMS_ANALYTICS_ONGOING_KEY = "isEmsAnalyticsOngoing";
    /**
     * The three ongoingSmConfig keys differ only in their last word: File, Version or Release.
     */
    public static final String ONGOING_SM_CONFIG_FILE_KEY = "ongoingSmConfigFile";
    public static final String ONGOING_SM_CONFIG_VERSION_KEY = "ongoingSmConfigVersion";
    public static final String ONGOING_SM_CONFIG_RELEASE_KEY = "ongoingSmConfigRelease";
    public static final String ONGOING_EMS_REPORT_KEY = "ongoingEmsReport";
    public static final String WIFILIST_JSON_KEY = "wifilistJson";
    public static final String PW_TOKEN_KEY = "pw_token";
    public static final String PW_IV_KEY = "pw_iv";
    /**
     * 10 * 1024 * 1024 = 10,485,760. That is far below the int limit of 2,147,483,647, so the int
     * multiplication cannot overflow.
     */
    public static final int MAX_SIZE_10MB = 10*1024*1024;
    /**
     * 1024 * 1024 = 1,048,576, which is exactly one tenth of MAX_SIZE_10MB.
     */
    public static final int MAX_SIZE_1MB = 1024*1024;

    /**
     * ALWAYS_ON_VPN_KEY_2 holds the same text "always_on_vpn", so both constants name one entry
     * wherever they serve as keys.
     */
    public static final String ALWAYS_ON_VPN_KEY = "always_on_vpn";
    public static final String ALWAYS_ON_VPN_LOCKDOWN_KEY = "always_on_vpn_lockdown";
    public static final String ALLOW_VPN_BYPASS_KEY = "allow_vpn_bypass";

    /**
     * Each CODE_n constant holds exactly n, so the name only repeats the value. The list is not a
     * full range: it runs 0 to 5, then 10, 16, 100 to 139, 150, and so on.
     */
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_10 = 10;
    public static final int CODE_16 = 16;
    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_105 = 105;
    public static final int CODE_106 = 106;
    public static final int CODE_107 = 107;
    public static final int CODE_108 = 108;
    public static final int CODE_109 = 109;
    public static final int CODE_110 = 110;
    public static final int CODE_111 = 111;
    public static final int CODE_112 = 112;
    public static final int CODE_113 = 113;
    public static final int CODE_114 = 114;
    public static final int CODE_115 = 115;
    public static final int CODE_116 = 116;
    public static final int CODE_117 = 117;
    public static final int CODE_118 = 118;
    public static final int CODE_119 = 119;
    public static final int CODE_120 = 120;
    /**
     * Listed between CODE_120 and CODE_121, but its value is 120003. The order of these lines
     * links nothing, since each constant stands on its own.
     */
    public static final int CODE_120003 = 120003;
    public static final int CODE_121 = 121;
    public static final int CODE_122 = 122;
    public static final int CODE_123 = 123;
    public static final int CODE_124 = 124;
    public static final int CODE_125 = 125;
    public static final int CODE_126 = 126;
    public static final int CODE_127 = 127;
    public static final int CODE_128 = 128;
    public static final int CODE_129 = 129;
    public static final int CODE_130 = 130;
    public static final int CODE_131 = 131;
    /**
     * CODE_150 is the only value between CODE_139 and CODE_200.
     */
    public static final int CODE_132 = 132;
    public static final int CODE_133 = 133;
    public static final int CODE_134 = 134;
    public static final int CODE_135 = 135;
    public static final int CODE_136 = 136;
    public static final int CODE_137 = 137;
    public static final int CODE_138 = 138;
    public static final int CODE_139 = 139;
    public static final int CODE_150 = 150;
    public static final int CODE_200 = 200;
    public static final int CODE_201 = 201;
    public static final int CODE_202 = 202;
    public static final int CODE_203 = 203;
    public static final int CODE_204 = 204;
    public static final int CODE_205 = 205;
    public static final int CODE_300 = 300;
    public static final int CODE_301 = 301;
    public static final int CODE_302 = 302;
    public static final int CODE_303 = 303;
    public static final int CODE_304 = 304;
    public static final int CODE_400 = 400;
    public static final int CODE_500 = 500;
    public static final int CODE_600 = 600;
    public static final int CODE_700 = 700;
    public static final int CODE_701 = 701;
    public static final int CODE_800 = 800;
    /**
     * CODE_1000 to CODE_1009 form the one run of four-digit codes.
     */
    public static final int CODE_1000 = 1000;
    public static final int CODE_1001 = 1001;
    public static final int CODE_1002 = 1002;
    public static final int CODE_1003 = 1003;
    public static final int CODE_1004 = 1004;
    public static final int CODE_1005 = 1005;
    public static final int CODE_1006 = 1006;
    public static final int CODE_1007 = 1007;
    public static final int CODE_1008 = 1008;
    public static final int CODE_1009 = 1009;
    /**
     * STATE_1 to STATE_3, VALUE_1 and VALUE_4 are plain ints with the same values as CODE_1 to
     * CODE_4. Java gives them no separate type, so a comparison sees STATE_2 and CODE_2 as equal,
     * and a method can take either one without complaint.
     */
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int VALUE_1 = 1;
    public static final int VALUE_4 = 4;
    /**
     * 120000 ms is 120 s, or two minutes. A caller that works in seconds must divide by 1000
     * first.
     */
    public static final int TIMEOUT_MS_120000 = 120000;

    /**
     * Each entry is its index multiplied by 65536, i.e. index << 16. For example, 196608 = 3 *
     * 65536. The values are distinct, so indexOfPasswordQuality can map each one back to a single position.
     */
    static final int[] PASSWORD_QUALITY_VALUES = { DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
            DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
            DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC,
            DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX };

    /**
     * Private, so no instance can be made from outside the class.
     */
    private SafeMoveConstants() {}

    // Returns the position of the given value in PASSWORD_QUALITY_VALUES, or -1 if it is not there
    public static int indexOfPasswordQuality(int quality) {
        // Checks the seven entries in order. For PASSWORD_QUALITY_COMPLEX, which is 6 × 65536 =
        // 393216, the loop makes seven comparisons and returns 6.
        for (int i = 0; i < PASSWORD_QUALITY_VALUES.length; i++) {
            // Matching is by exact int equality, so a value that falls between two entries, such
            // as 65537, matches nothing and is not rounded to a nearby quality.
            if (PASSWORD_QUALITY_VALUES[i] == quality) {
                return i;
            }
        }
        // Platform values that are not in the array, such as
        // DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK or PASSWORD_QUALITY_MANAGED, also
        // end up here. A caller must check for -1 before using the result as an array index.
        return -1;
    }

    /**
     * The key texts from here on mix camelCase such as "brokerUrl" with snake_case such as
     * "est_url". Each one must be copied exactly, because string lookups treat case and
     * underscores as significant.
     */
    public static final String BROKER_URL_KEY = "brokerUrl";
    public static final String SERVER_URL_KEY = "serverUrl";
    public static final String SERVER_VERSION_KEY = "serverVersion";
    public static final String SAFEMOVE_KEYCHAIN_ALIAS_KEY = "safemove_keychain_alias";
    public static final String ACCESS_CODE_KEY = "accessCode";
    public static final String SCEP_URL_KEY = "scepUrl";
    /**
     * "scepUrl" + "Vpn" gives "scepUrlVpn". A concatenation of constants is itself a constant
     * expression, so it is worked out at compile time and inlined like a literal.
     */
    public static final String SCEP_URL_VPN_KEY = SCEP_URL_KEY + "Vpn";
    public static final String EST_URL_KEY = "est_url";
    /**
     * Gives "est_url_vpn". EST_URL_VPN_KEY_2 builds the same text, so either constant reaches the
     * same entry.
     */
    public static final String EST_URL_VPN_KEY = EST_URL_KEY + "_vpn";
    /**
     * Gives "est_url_mdm", the same text as EST_URL_MDM_KEY_2.
     */
    public static final String EST_URL_MDM_KEY = EST_URL_KEY + "_mdm";
    public static final String SCEP_PASSWORD_KEY = "scepPassword";
    public static final String SCEP_PROFILE_VPN_KEY = "scepProfileVpn";
    /**
     * The constant's name and its text differ here: the text is "keyPw", not "key_password".
     */
    public static final String KEY_PASSWORD_KEY = "keyPw";
    public static final String KEYCHAIN_ALIAS_EMPTY_ERROR_KEY = "keychain_alias_empty_error";
    public static final String KEYCHAIN_ALIAS_SIGNING_ERROR_KEY = "keychain_alias_signing_error";
    public static final String CONFIG_XML_KEY = "configXml";
    public static final String APP_WHITELIST_XML_KEY = "appWhitelistXml";
    public static final String CACERTS_JSON_KEY = "cacertsJson";

    /**
     * The text is upper case, "CONFIG_VERSION", unlike the keys around it, and a lowercase lookup
     * would not find it.
     */
    public static final String CONFIG_VERSION_KEY = "CONFIG_VERSION";
    public static final String CONFIGURATION_FILE_KEY = "configurationFile";
    public static final String FINGERPRINT_KEY = "fingerprint";
    public static final String TLS_AND_FINGERPRINT_KEY = "tlsandfingerprint";
    public static final String SAFEMOVE_ANDROID_ID_KEY = "safemove_android_id";
    public static final String SAFEMOVE_IMEI_KEY = "safemove_imei";
    public static final String SAFEMOVE_QR_CODE_KEY = "safemove_qr_code";
    public static final String DEVICE_SERIAL_KEY = "device_serial";
    public static final String DEVICE_NAME_KEY = "device_name";
    /**
     * The text uses a hyphen, "used-cert", where the other keys in this group use underscores or
     * camelCase.
     */
    public static final String USED_CERT_KEY = "used-cert";
    public static final String ADMIN_ACTIVE_KEY = "adminActive";
    public static final String RESTART_NEEDED_KEY = "restartNeeded";
    public static final String START_VPN_ON_START_KEY = "start_vpn_on_start";
    /**
     * Gives "start_vpn_on_start_default_value", built from START_VPN_ON_START_KEY, so it always
     * follows that key's text.
     */
    public static final String START_VPN_ON_START_DEFAULT_KEY = START_VPN_ON_START_KEY + "_default_value";
    public static final String GENERIC_KEY = "generic";
    public static final String CUSTOM_KEY = "custom";
    public static final String TARGET_PRODUCT_KEY = "targetproduct";
    public static final String ERROR_MESSAGES_KEY = "errorMessages";
    /**
     * Ends with a colon and a space, so appending a detail string gives "Configuration error: "
     * followed by the detail, with no extra separator needed.
     */
    public static final String CONFIGURATION_ERROR_PREFIX = "Configuration error: ";
    public static final String CONTAINERS_KEY = "containers";
    public static final String CONTAINER_KEY = "container";
    public static final String CONTAINER_NAME_KEY = "container_name";
    /**
     * Same text as ALWAYS_ON_VPN_KEY. Identical string constants are interned, so even == between
     * the two is true.
     */
    public static final String ALWAYS_ON_VPN_KEY_2 = "always_on_vpn";
    public static final String MDM_RE_ENROLL_ONGOING_KEY = "mdm_re_enroll_ongoing";
    public static final String MDM_RE_ENROLL_START_KEY = "mdm_re_enroll_start_d";
    public static final String PASSWORD_CHANGE_ONGOING_KEY = "password_change_ongoing";
    public static final String VPN_RE_ENROLL_ONGOING_KEY = "vpn_re_enroll_ongoing";
    public static final String VPN_RE_ENROLL_START_KEY = "vpn_re_enroll_start_d";
    public static final String VPN_PROFILES_KEY = "vpn_profiles";
    public static final String CURRENT_VPN_PROFILE_KEY = "current_vpn_profile";
    public static final String LOGGING_ALLOWED_KEY = "logging_allowed";
    public static final String PKG_INSTALLATION_KEY = "pkg_installation";
    public static final String PER_APP_VPN_APPLICATIONS_KEY = "per_app_vpn_applications";
    /**
     * Same text, "per_app_vpn_mode", as PER_APP_VPN_MODE_KEY further down.
     */
    public static final String PER_APP_VPN_MODE_KEY_2 = "per_app_vpn_mode";
    /**
     * The EB_PUSH_* texts share the camel-case prefix "ebPushService", while EB_MSG_CONTENT_KEY
     * uses snake_case "eb_msg_content" instead.
     */
    public static final String EB_PUSH_CLIENT_ID_KEY = "ebPushServiceClientId";
    public static final String EB_MSG_CONTENT_KEY = "eb_msg_content";
    public static final String EB_PUSH_REGISTERED_DATE_KEY = "ebPushServiceRegisteredDate";
    public static final String EB_PUSH_REGISTERED_KEY = "ebPushServiceRegistered";
    public static final String EB_PUSH_MSG_DATE_KEY = "ebPushServiceMsgDate";
    public static final String EB_PUSH_MSG_ACTION_KEY = "ebPushServiceMsgAction";
    public static final String EB_PUSH_SIGNATURE_CHECK_KEY = "ebPushServiceMsgSignatureCheck";

    // Location
    public static final String LOCATION_TIMEOUT_S_KEY = "location_timeout_s";
    public static final String LOCATION_ALLOWED_KEY = "location_allowed";
    /**
     * Like the timeout and moving-timeout keys, this text ends in "_s", whereas
     * REPORT_LOCATION_INTERVAL_MS_KEY spells out "milliseconds". Values read under these keys are
     * in different units.
     */
    public static final String LOCATION_DISCARD_OLD_TIME_S_KEY = "location_discard_old_time_s";
    public static final String MAX_TIME_TO_LOCK_KEY = "max_time_to_lock";
    public static final String LOCATION_MOVING_TIMEOUT_S_KEY = "location_moving_timeout_s";
    public static final String REPORT_EVENT_LOCATION_CHANGES_KEY = "report_event_location_changes";
    /**
     * The constant's name says MS, but the stored text spells out "milliseconds", and lookups go
     * by the text.
     */
    public static final String REPORT_LOCATION_INTERVAL_MS_KEY = "report_location_interval_milliseconds";
    public static final String USER_CONTROLS_LOCATION_KEY = "user_controls_location";

    // Security logging
    public static final String SECURITY_LOGGING_KEY = "security_logging";
    public static final String LOGCAT_TIMESTAMP_KEY = "logcat_timestamp";

    // Lock screen info
    public static final String LOCK_SCREEN_INFO_ENABLED_KEY = "lock_screen_info_enabled";

    // Push connection broadcasts
    public static final String BITTIUM_CONNECTED_ACTION = "com.bittium.push.action.CONNECTED";
    /**
     * When PushConnectionMonitor gets this action, it sends ACTION_VPN_RESTART locally and leaves
     * its connected flag and the stored times as they were.
     */
    public static final String BITTIUM_SSL_TIMEOUT_ACTION = "com.bittium.push.action.SSL_TIMEOUT";
    /**
     * PushConnectionMonitor compares incoming actions with equals. This one sets its flag to false
     * and stores System.currentTimeMillis() under SP_PUSH_DISCONNECTED_TS_KEY. The connected
     * action does the same with true and SP_PUSH_CONNECTED_TS_KEY.
     */
    public static final String BITTIUM_DISCONNECTED_ACTION = "com.bittium.push.action.DISCONNECTED";

    public static final String ACTION_SHOW_SECURITY_POLICY = "net.fenrirel.cip.ACTION_SHOW_SECURITY_POLICY";


    /**
     * Holds the same text as SEND_LOGS_COMMAND, and CHANGE_PASSWORD_KEY matches
     * CHANGE_PASSWORD_COMMAND in the same way.
     */
    public static final String SEND_LOGS_KEY  = "sendlogs";
    public static final String CHANGE_PASSWORD_KEY = "changepassword";
    public static final String WALLPAPER_URL_KEY = "wallpaper_url";

    public static final String SAFEMOVE_FILE_NAME = "safemove_file";

    // Tag for logging
    public static final String SAFEMOVE_TAG = "SafeMove";

    /**
     * Starts with a dot, so appending it to a name adds a suffix with no separator needed.
     */
    public static final String SAFEMOVE_DIR_SUFFIX = ".safemove";
    public static final String SAFEMOVE_VPN_NAME = "SafeMoveVPN";
    public static final String SAFEMOVE_PWEDK_NAME = "SafeMovePWEDK";

    public static final String ACTION_VPN_NETWORK_INFO = "net.fenrirel.cip.ACTION_VPN_NETWORK_INFO";
    public static final String ACTION_VPN_STATUS = "net.fenrirel.cip.ACTION_VPN_STATUS";
    public static final String ACTION_VPN_SERVICE_STATUS_QUERY = "net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY";
    public static final String ACTION_VPN_SERVICE_STATUS = "net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS";
    /**
     * PushConnectionMonitor sends this action, with no extras, through LocalBroadcastManager when
     * an SSL timeout action arrives.
     */
    public static final String ACTION_VPN_RESTART = "net.fenrirel.cip.ACTION_VPN_RESTART";
    /**
     * This action and the next three drop the word ACTION_ from their text, unlike the actions
     * around them, so callers should use the constant rather than retype the text.
     */
    public static final String ACTION_VPN_START = "net.fenrirel.cip.VPN_START";
    public static final String ACTION_VPN_STOP = "net.fenrirel.cip.VPN_STOP";
    public static final String ACTION_VPN_START_VPN_SERVICE = "net.fenrirel.cip.VPN_START_VPN_SERVICE";
    public static final String ACTION_VPN_UPDATE_CONNECTION_STATE = "net.fenrirel.cip.VPN_UPDATE_CONNECTION_STATE";
    public static final String ACTION_VPN_PERMISSION_RESULT = "net.fenrirel.cip.ACTION_VPN_PERMISSION_RESULT";
    /**
     * PushConnectionMonitor's queryReceiver listens for this through LocalBroadcastManager. Each
     * such broadcast makes it resend the connected or disconnected action that matches its flag.
     */
    public static final String ACTION_PUSH_STATUS_QUERY = "net.fenrirel.cip.ACTION_PUSH_STATUS_QUERY";
    /**
     * This action, ACTION_SET_PROFILE and ACTION_REBOOT use a longer "android.cip.intent."
     * namespace than the actions around them.
     */
    public static final String ACTION_IMPORT_SAFEMOVE = "net.fenrirel.android.cip.intent.IMPORT_SAFEMOVE";
    public static final String ACTION_SET_PROFILE = "net.fenrirel.android.cip.intent.SET_PROFILE";
    public static final String ACTION_PROVISION_FROM_APP_CONFIG = "net.fenrirel.cip.ACTION_PROVISION_FROM_APP_CONFIG";
    public static final String ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD = "net.fenrirel.cip.ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD";
    public static final String ACTION_RE_ENROLL_MDM = "net.fenrirel.cip.ACTION_RE_ENROLL_MDM";
    public static final String ACTION_REBOOT = "net.fenrirel.android.cip.intent.REBOOT";
    public static final String ACTION_APP_UPGRADED = "net.fenrirel.cip.ACTION_APP_UPGRADED";
    public static final String ACTION_NO_CONNECTION = "net.fenrirel.cip.ACTION_NO_CONNECTION";
    /**
     * A bare text with no dotted namespace, as are ACTION_LOG_UPLOAD and ACTION_EMS_SOLICIT.
     */
    public static final String ACTION_BOOTRECEIVER = "ACTION_BOOTRECEIVER";
    public static final String BOOT_RECEIVER_ACTION_KEY = "BOOT_RECEIVER_ACTION";

    public static final String ACTION_CONFIRM_USER_CREDENTIALS = "net.fenrirel.cip.ACTION_CONFIRM_USER_CREDENTIALS";

    /**
     * The only text in this group with ".action." in its path.
     */
    public static final String ACTION_RETURN_LOGS = "net.fenrirel.cip.action.ACTION_RETURN_LOGS";
    public static final String ACTION_REQUEST_LOGS_FROM_OTHER_APPS = "net.fenrirel.cip.ACTION_REQUEST_LOGS_FROM_OTHER_APPS";
    public static final String ACTION_LOGS_RECEIVED = "net.fenrirel.cip.ACTION_LOGS_RECEIVED";
    public static final String ACTION_SAVE_BUG_REPORT = "net.fenrirel.cip.ACTION_SAVE_BUG_REPORT";
    public static final String ACTION_WRITE_SECURITY_LOGS = "net.fenrirel.cip.ACTION_WRITE_SECURITY_LOGS";

    public static final String ACTION_LOG_UPLOAD = "ACTION_LOG_UPLOAD";

    public static final String ACTION_RELOAD_CONFIG = "net.fenrirel.cip.ACTION_RELOAD_CONFIG";
    public static final String ACTION_RELOAD_WHITELIST = "net.fenrirel.cip.ACTION_RELOAD_WHITELIST";
    public static final String ACTION_RELOAD_CACERTS = "net.fenrirel.cip.ACTION_RELOAD_CACERTS";
    public static final String ACTION_RELOAD_APP_CONFIGS = "net.fenrirel.cip.ACTION_RELOAD_APP_CONFIGS";
    public static final String ACTION_EB_PUSH_MESSAGE = "net.fenrirel.cip.ACTION_EB_PUSH_MESSAGE";
    public static final String ACTION_CONFIG_WIFI = "net.fenrirel.cip.ACTION_CONFIG_WIFI";

    public static final String ACTION_EMS_SOLICIT = "ACTION_EMS_SOLICIT";
    public static final String ACTION_WIFI_DISABLED = "net.fenrirel.cip.ACTION_WIFI_DISABLED";
    public static final String ACTION_WIFI_ENABLED = "net.fenrirel.cip.ACTION_WIFI_ENABLED";
    public static final String ACTION_WIFI_CONNECTED = "net.fenrirel.cip.ACTION_WIFI_CONNECTED";
    public static final String ACTION_UI_STARTED = "net.fenrirel.cip.ACTION_UI_STARTED";
    public static final String ACTION_NETWORK_CONNECTED = "net.fenrirel.cip.NETWORK_CONNECTED";
    public static final String ACTION_POWER_CONNECTED = "net.fenrirel.cip.ACTION_POWER_CONNECTED";
    public static final String ACTION_EST_REFRESH = "net.fenrirel.cip.ACTION_EST_REFRESH";

    public static final String ACTION_CHECK_RUNTIME_PERMISSIONS = "net.fenrirel.cip.ACTION_CHECK_RUNTIME_PERMISSIONS";
    public static final String ACTION_VALIDATE_BATTERY_SETTINGS = "net.fenrirel.cip.ACTION_VALIDATE_BATTERY_SETTINGS";

    // Extras
    public static final String EXTRA_VPN_NETWORK_IP = "EXTRA_VPN_NETWORK_IP";
    public static final String EXTRA_VPN_NETWORK_TYPE = "EXTRA_VPN_NETWORK_TYPE";
    public static final String EXTRA_FLOWS = "EXTRA_FLOWS";
    public static final String EXTRA_MBPS = "EXTRA_MBPS";
    public static final String EXTRA_IKE_COUNT = "EXTRA_IKE_COUNT";
    public static final String EXTRA_IPSEC_COUNT = "EXTRA_IPSEC_COUNT";
    public static final String EXTRA_VPN_TITLE = "EXTRA_VPN_TITLE";
    public static final String EXTRA_VPN_VERSION = "EXTRA_VPN_VERSION";
    public static final String EXTRA_VPN_PERMISSION_RESULT_CODE = "EXTRA_VPN_PERMISSION_RESULT_CODE";
    public static final String EXTRA_VPN_STATE = "EXTRA_VPN_STATE";
    public static final String EXTRA_STATUS_TEXT = "EXTRA_STATUS_TEXT";
    public static final String EXTRA_VPN_STARTED = "EXTRA_VPN_STARTED";
    public static final String EXTRA_VPN_SERVICE_STATE = "EXTRA_VPN_SERVICE_STATE";
    public static final String EXTRA_VPN_RUNNING = "EXTRA_VPN_RUNNING";
    /**
     * The only extra whose text carries a dotted namespace. Every other extra here uses its own
     * constant name as its text, for example EXTRA_FLOWS = "EXTRA_FLOWS".
     */
    public static final String EXTRA_USER_AFFILIATION_ID = "net.fenrirel.cip.EXTRA_USER_AFFILIATION_ID";
    public static final String EXTRA_IMPORT_CONF_UI = "EXTRA_IMPORT_CONF_UI";
    public static final String EXTRA_EMS_SOLICIT_TIME = "EXTRA_EMS_SOLICIT_TIME";

    /**
     * Lower case, while the other XML file names here are upper case, and file lookups on a
     * case-sensitive file system see the two forms as different.
     */
    public static final String DEVICE_XML_FILE = "device.xml";
    public static final String CONFIG_XML_FILE = "CONFIG.XML";
    /**
     * Upper case, so a case-sensitive endsWith(XML_SUFFIX) matches "CONFIG.XML" but not
     * "device.xml" or "policy-original.xml".
     */
    public static final String XML_SUFFIX = ".XML";
    public static final String ANALYTICS_XML_FILE = "ANALYTICS.XML";
    public static final String APP_WHITELIST_XML_FILE = "APP_WHITELIST.XML";
    public static final String CACERTS_JSON_FILE = "CACERTS.JSON";
    public static final String ZONE_XML_FILE = "ZONE.XML";
    /**
     * The stem of EXTRAS_XML_FILE: EXTRAS_NAME + XML_SUFFIX gives "EXTRAS.XML".
     */
    public static final String EXTRAS_NAME = "EXTRAS";
    public static final String EXTRAS_XML_FILE = "EXTRAS.XML";
    public static final String WIFILIST_JSON_FILE = "WIFILIST.JSON";
    /**
     * POLICY_NAME + XML_SUFFIX gives "POLICY.XML", the same text as POLICY_XML_FILE.
     */
    public static final String POLICY_NAME = "POLICY";
    public static final String POLICY_XML_FILE = "POLICY.XML";
    public static final String DEVICEINFO_JSON_FILE = "DEVICEINFO.JSON";
    public static final String EULA_FILE = "EULA.TXT";
    public static final String IPTABLES_SCRIPT_FILE = "safemove-iptables.sh";
    public static final String INSTALL_TXT_FILE = "EasySmart_install.txt";
    public static final String PROVISIONING_FILE = "provisioning.safemove";
    public static final String SAFEMOVE_GENERIC_NAME = "safemovegeneric";
    public static final String VPN_KEYSTORAGE_NAME = "vpnkeystorage";
    public static final String VPN_KEYSTORAGE_ALIAS_NAME = "vpnkeystoragealias";
    public static final String KEYCHAIN_NAME = "keychain";
    public static final String KEYSTORE_NAME = "keystore";
    public static final String TRUSTED_CERTS_NAME = "trustedcerts";
    public static final String NGN_NAME = "ngn";
    public static final String NGN_CONFIG_FILE = "ngn.toml";
    public static final String EST_JSON_FILE = "est.json";
    public static final String CA_LST_FILE = "ca.lst";
    public static final String WIFI_LST_FILE = "wifi.lst";
    /**
     * All the drd.* names share one stem and differ only by extension, and each extension appears
     * once, so every name points to a different file.
     */
    public static final String DRD_EMS_FILE = "drd.ems";
    public static final String DRD_APPCONFIG_FILE = "drd.appconfig";
    public static final String DRD_XRA_FILE = "drd.xra";
    public static final String DRD_POL_FILE = "drd.pol";
    public static final String DRD_IPTABLES_FILE = "drd.iptables";
    public static final String DRD_APPWL_FILE = "drd.appwl";
    public static final String DRD_ANALYTICS_FILE = "drd.analytics";
    public static final String DRD_ZONE_FILE = "drd.zone";

    /**
     * Both policy file names use a lowercase ".xml", which XML_SUFFIX does not match.
     */
    public static final String POLICY_ORIGINAL_FILE = "policy-original.xml";
    public static final String POLICY_BYPASS_FILE = "policy-bypass.xml";
    /**
     * The three directory constants are written differently: BUGREPORTS_DIR has no slash,
     * REPORT_DIR has a trailing one, and CONF_DIR has both. For example, base + CONF_DIR + name
     * gives base/conf/name, but base + BUGREPORTS_DIR needs a separator added.
     */
    public static final String BUGREPORTS_DIR= "bugreports";
    public static final String REPORT_DIR= "report/";
    public static final String CONF_DIR = "/conf/";

    public static final String CONFIG_DIR_NAME = "config";
    public static final String APP_CONFIGS_DIR = "appconfigs";

    public static final String CONFIG_MANIFEST_PATH_KEY = "config_manifest_path";
    public static final String CONFIG_FILE_URI_KEY = "config_file_uri";
    public static final String DEVICE_ADMIN_REQUIRED_KEY = "device_admin_required";
    /**
     * The same words as DEVICE_ADMIN_REQUIRED_KEY's text, with an extra prefix, so the two are
     * separate entries.
     */
    public static final String DEVICE_ADMIN_REQUIRED_FILE_KEY = "safemove_device_admin_required";

    public static final String SHOW_PERMISSIONS_AUTOREVOKE_KEY = "show_permissions_autorevoke_notification";
    public static final String APP_CONFIG_FILE_HASH_KEY = "app_config_safemove_file_hash";
    /**
     * Ends in an underscore, so FILE_HASH_PREFIX + CONFIG_XML_FILE gives "file_hash_CONFIG.XML".
     */
    public static final String FILE_HASH_PREFIX = "file_hash_";
    /**
     * Starts with a hyphen, so CONFIG_XML_FILE + RELEASE_ID_SUFFIX gives "CONFIG.XML-releaseId".
     */
    public static final String RELEASE_ID_SUFFIX = "-releaseId";

    /**
     * Same text as PER_APP_VPN_MODE_KEY_2.
     */
    public static final String PER_APP_VPN_MODE_KEY = "per_app_vpn_mode";
    public static final String SAFEMOVE_PER_APP_VPN_MODE_KEY = "safemove_per_app_vpn_mode";
    /**
     * "per_app_vpn_apps" is a different text from PER_APP_VPN_APPLICATIONS_KEY's
     * "per_app_vpn_applications", so the two keys reach separate entries.
     */
    public static final String PER_APP_VPN_APPS_KEY = "per_app_vpn_apps";
    public static final String SAFEMOVE_PER_APP_VPN_APPLICATIONS_KEY = "safemove_per_app_vpn_applications";
    public static final String REQUEST_LOGS_FROM_PACKAGES_KEY = "request_logs_from_packages";
    public static final String OTHER_APP_LOGS_KEY = "other_app_logs";
    public static final String SECURITY_LOGS_KEY = "security_logs";
    /**
     * The prefixed twin of SHOW_PERMISSIONS_AUTOREVOKE_KEY. Its text differs, so it is a separate
     * entry, in the same way that the prefixed per-app VPN keys above differ from their plain
     * forms.
     */
    public static final String SAFEMOVE_SHOW_PERMISSIONS_AUTOREVOKE_KEY = "safemove_show_permissions_autorevoke_notification";
    public static final String PRIVATE_DNS_KEY = "private_dns";
    public static final String PERMITTED_INPUT_METHODS_KEY = "permitted_input_methods";

    public static final String PUBLIC_IP_KEY = "public_ip";
    public static final String CROSS_PROFILE_PACKAGES_KEY = "cross_profile_packages";
    public static final String PIN_QUALITY_KEY = "pin_quality";
    public static final String PIN_LENGTH_KEY = "pin_length";
    public static final String PIN_TIMEOUT_KEY = "pin_timeout";
    public static final String PIN_HISTORY_KEY = "pin_history";
    public static final String PIN_ATTEMPTS_KEY = "pin_attempts";
    public static final String AUTO_TIME_KEY = "auto_time";
    public static final String ALLOW_INSTALL_UNTRUSTED_KEY = "allow_install_untrusted";
    public static final String DATA_COLLECTION_REMINDER_KEY = "data_collection_reminder";
    public static final String ENG_MODE_ENABLED_KEY = "eng_mode_enabled";
    public static final String USER_CONTROLS_LOGGING_KEY = "user_controls_logging";
    public static final String CAMERA_DISABLED_KEY = "camera_disabled";
    public static final String REMOVE_DEV_WARNING_KEY = "remove_dev_warning";
    /**
     * Differs from SAFEMOVE_ANDROID_ID_KEY's text, and DEVICE_IMEI_KEY likewise differs from
     * SAFEMOVE_IMEI_KEY.
     */
    public static final String DEVICE_ANDROID_ID_KEY = "device_android_id";
    public static final String DEVICE_IMEI_KEY = "device_imei";
    /**
     * "deviceserial" has no underscore, unlike DEVICE_SERIAL_KEY's "device_serial", and
     * DEVICE_NAME_VALUE_KEY's "devicename" likewise differs from "device_name", so these are four
     * separate keys.
     */
    public static final String DEVICE_SERIAL_NAME_KEY = "deviceserial";
    public static final String DEVICE_NAME_VALUE_KEY = "devicename";
    public static final String SEND_DIAG_KEY = "senddiag";
    /**
     * The command texts are single lowercase words with no separators, such as "setdevicename".
     * Matching them by equals is case-sensitive.
     */
    public static final String WIPE_COMMAND = "wipe";
    public static final String WIPE_SUCCESS_KEY = "wipe_success";
    public static final String SCREENLOCK_COMMAND = "screenlock";
    public static final String ECHO_COMMAND = "echo";
    public static final String SET_DEVICE_NAME_COMMAND = "setdevicename";
    public static final String CHANGE_PASSWORD_COMMAND = "changepassword";
    public static final String SEND_LOGS_COMMAND = "sendlogs";
    public static final String INSTALL_COMMAND = "install";
    public static final String FORCE_COMMAND = "force";
    public static final String DEFAULT_NAME = "default";
    public static final String ALLOW_CONFIG_PROFILE_CHANGE_KEY = "allow_config_profile_change";
    /**
     * CONFIG_FROM_APP_CONFIG_KEY_2 at the end of the class holds this same text.
     */
    public static final String CONFIG_FROM_APP_CONFIG_KEY = "config_is_from_app_config";
    public static final String CONFIG_FROM_EMS_KEY = "config_is_from_ems";
    /**
     * The same text as EST_URL_VPN_KEY, "est_url_vpn", and EST_URL_MDM_KEY_2 likewise equals
     * EST_URL_MDM_KEY.
     */
    public static final String EST_URL_VPN_KEY_2 = EST_URL_KEY + "_vpn";
    public static final String EST_URL_MDM_KEY_2 = EST_URL_KEY + "_mdm";

    public static final String IS_REBOOTED_KEY = "is_rebooted";
    public static final String SAFEMOVE_KEEP_AWAKE_KEY = "safemove_keep_awake";
    public static final String KEEP_AWAKE_KEY = "keep_awake";
    /**
     * Same text as KEEP_AWAKE_KEY. SAFEMOVE_KEEP_AWAKE_KEY is a separate, prefixed entry.
     */
    public static final String KEEP_AWAKE_KEY_2 = "keep_awake";
    public static final String SAFEMOVE_CONFIG_ERRORS_KEY = "SafeMoveConfigEerrors";
    public static final String REMOVE_CONFIG_AFTER_IMPORT_KEY = "remove_config_after_import";
    public static final String SKIP_IMPORT_QUERIES_KEY = "skip_import_queries";
    public static final String VPN_CONNECTING_KEY = "vpn_connecting";
    public static final String VPN_CONNECTED_KEY = "vpn_connected";
    public static final String VPN_ERROR_KEY = "vpn_error";
    public static final String VPN_DISCONNECTED_KEY = "vpn_disconnected";
    public static final String VPN_NOT_CONFIGURED_KEY = "vpn_not_configured";
    /**
     * The TS keys hold times. PushConnectionMonitor writes the two push ones with
     * putLong(System.currentTimeMillis()), so they hold epoch milliseconds and should be read with
     * getLong.
     */
    public static final String SP_VPN_CONNECTED_TS_KEY = "spVpnConnectedTS";
    public static final String SP_VPN_DISCONNECTED_TS_KEY = "spVpnDisconnectedTS";
    /**
     * Same text as SP_VPN_DISCONNECTED_TS_KEY, so both names reach one entry.
     */
    public static final String SP_VPN_DISCONNECTED_TS_KEY_2 = "spVpnDisconnectedTS";
    public static final String SP_PUSH_CONNECTED_TS_KEY = "spPushConnectedTS";
    public static final String SP_PUSH_DISCONNECTED_TS_KEY = "spPushDisconnectedTS";
    public static final String SP_NO_NETWORK_TS_KEY = "spNoNetworkTS";
    public static final String SP_SAFEMOVE_CERTIFICATE_SUBJECT_KEY = "spSafeMoveCertificateSubject";
    public static final String PROMINENT_DISCLOSURE_SCREEN_SHOWN_KEY = "prominent_in_app_disclosure_screen_shown";
    public static final String DISABLE_UNREDACTED_NOTIFICATIONS_KEY = "disable_unredacted_notifications";
    public static final String DISABLE_SMART_LOCK_KEY = "disable_smart_lock";
    public static final String LOCK_SCREEN_TEXT_KEY = "lock_screen_text";
    /**
     * A date-first pattern with two-digit day and month, a four-digit year, and a 24-hour clock
     * (HH), with fields up to seconds and no time zone.
     */
    public static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";
    public static final String SAFEMOVE_ADMIN_MESSAGES_KEY = "safemove_admin_messages";
    public static final String ADMIN_MESSAGES_JSON_KEY = "admin_messages_json";

    public static final String ENCODED_VALUE_FIRST = "MzY2YjM1MTA1M2I5ZmI2NA==";
    public static final String ENCODED_VALUE_SECOND = "YmMzYTRiNzAwNTZjNmVkNw==";
    public static final String ENCODED_VALUE_THIRD = "YWM0ZTI1NDQyMTJmZTYyNA==";
    public static final String ENCODED_VALUE_FOURTH = "ZjYzZDQ5YjIwNzJkNWFjYg==";

    public static final String BIRDSTEP_SEND_LOG_TEXT_KEY = "birdstepsendlogtext";
    public static final String BIRDSTEP_DELETE_FILE_ACTION = "com.birdstep.android.deleteFile";
    public static final String PUSH_FRAMEWORK_DEVICE_ID_KEY = "PushFramework_device_id";
    /**
     * The text ends in "_s", like the location keys above.
     */
    public static final String EMS_PUSH_KEEPALIVE_INTERVAL_S_KEY = "ems_pushkeepaliveinterval_s";
    /**
     * The four bundle keys share the prefix "bundle_key_safemove_config". The first is the bare
     * prefix, and the others add _name, _password or _encrypted.
     */
    public static final String BUNDLE_KEY_SAFEMOVE_CONFIG = "bundle_key_safemove_config";
    public static final String BUNDLE_KEY_SAFEMOVE_CONFIG_NAME = "bundle_key_safemove_config_name";
    public static final String BUNDLE_KEY_SAFEMOVE_CONFIG_PASSWORD = "bundle_key_safemove_config_password";
    public static final String BUNDLE_KEY_SAFEMOVE_CONFIG_ENCRYPTED = "bundle_key_safemove_config_encrypted";
    public static final String CURRENT_CONFIG_PROFILE_KEY = "current_config_profile";
    public static final String ENABLE_CONTAINER_KEY = "enable_container";
    public static final String CONTAINER_QR_REQUEST_KEY = "container_qr_code_request";
    public static final String CONTAINER_QR_CODE_STRING_KEY = "container_qr_code_string";

    /**
     * Uses camelCase, "provisioningMode", where most keys near it use snake_case.
     */
    public static final String PROVISIONING_MODE_KEY = "provisioningMode";
    /**
     * Same text as CONFIG_FROM_APP_CONFIG_KEY, so both constants reach one entry.
     */
    public static final String CONFIG_FROM_APP_CONFIG_KEY_2 = "config_is_from_app_config";
}
