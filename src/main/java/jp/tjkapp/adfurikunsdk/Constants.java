/*
 * Shared settings; times are in milliseconds, so the refresh interval is one hour and the retry
 * after a connection error thirty seconds.
 */
package jp.tjkapp.adfurikunsdk;

class Constants {
	static final String DEFAULT_APP_ID = "";
	static final boolean DETAIL_LOG = false;
	static final String TAG_NAME = "GetInfo";
	static final String GETINFO_BASE_URL = "http://localhost:8000/getinfo/";
	static final long CHANGEINFO_TIME = 500;
	static final long GETINFO_RETRY_TIME = 60 * 60 * 1000;
	static final long GETINFO_CONNECTERR_RETRY_TIME = 30 * 1000;
}
