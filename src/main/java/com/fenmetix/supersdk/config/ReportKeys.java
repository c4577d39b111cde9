/*
 * Holds string constants used as field names and values in report payloads and as keys into the
 * submit config map. AndReport puts them into the maps it signs and sends. The GAME_SDK_* values
 * go under the "ext" key to mark which event a report describes, while REPORT_SWITCH and
 * REPORT_URL are looked up in DataHelper's submit config.
 */
package com.fenmetix.supersdk.config;

public class ReportKeys {

	public static final String TIME = "time";
	public static final String DEVICE_TYPE = "device_type";
	public static final String OS = "os";
	public static final String OS_VERSION = "os_version";
	public static final String SYSTEM_INFO = "system_info";
	public static final String APP_VERSION = "appversion";
	public static final String APP_ID = "app_id";
	public static final String CHANNEL_ID = "channel_id";
	public static final String SERVER_ID = "serverid";
	public static final String PLAYER_ID = "playerid";
	public static final String NETWORK_INFO = "network_info";
	public static final String NETWORK = "network";
	public static final String TYPE = "type";
	public static final String SIGN = "sign";
	public static final String REPORT_DATA = "reportData";
	public static final String REPORT_LIST = "reportList";
	public static final String DEVICE_MODEL = "devicemodel";

	public static final String GAME_SDK_INIT_FAIL = "GAME_SDK_INIT_FAIL";
	public static final String GAME_VERSION = "game_version";
	public static final String APP_INNER_VERSION = "app_inner_version";
	public static final String GAME_SDK_LOGIN_SUCCESS = "GAME_SDK_LOGIN_SUCCESS";
	public static final String GAME_SDK_LOGIN_FAIL = "GAME_SDK_LOGIN_FAIL";
	/**
	 * AndReport matches plugin event types against its own private ERROR_REPORT_TYPE, whose text
	 * differs from this one.
	 */
	public static final String ERROR_REPORT_TYPE = "ERROR_REPORT";
	public static final String REPORT_URL = "report_url";

	/**
	 * AndReport reads this with Boolean.parseBoolean, so when a config is present only "true", in
	 * any case, lets reports through.
	 */
	public static final String REPORT_SWITCH = "report_switch";

	public static final String AGREE_THRESHOLD="agreeThreshold";

	public static final String CYCLE_PERIOD="cyclePeriod";

	public static final String SUPERSDK_UID="supersdk_uid";

	public static final String TIME_STAMP="timestamp";

	public static final String DEVICE_ID="deviceId";

}
