/*
 * Runs one fetch off the main thread. doInBackground requests the base URL followed by the app ID,
 * sends the given User-Agent, reads the whole body and parses it, which also caches it.
 * onPostExecute then hands the result to the listener on the main thread; the result is null on
 * any network, status or parse failure.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** Fetches the ad information; null on an error. */
class GetInfoTask extends AsyncTask<Void, Void, AdInfo> {
	interface OnLoadListener {
		void onLoadFinish(AdInfo adInfo);
	}

	private OnLoadListener mOnLoadListener;
	private Context mContext;
	private String mAppID;
	private LogUtil mLog;
	private String mUserAgent;

	GetInfoTask(OnLoadListener listener, Context context, String appID, LogUtil log, String userAgent) {
		mOnLoadListener = listener;
		mContext = context;
		mAppID = appID;
		mLog = log;
		mUserAgent = userAgent;
	}

	@Override
	protected AdInfo doInBackground(Void... params) {
		try {
			URLConnection conn = new URL(ApiAccessUtil.getGetInfoBaseUrl() + mAppID).openConnection();
			conn.setRequestProperty("User-Agent", mUserAgent);
			// getInputStream throws IOException on an error status
			String jsonStr = FileUtil.readString(conn.getInputStream());
			// isCache false makes the parse save the body and the fetch time.
			return ApiAccessUtil.stringToAdInfo(mContext, mAppID, jsonStr, mLog, false);
		} catch (IOException e) {
			mLog.debug_e(Constants.TAG_NAME, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(AdInfo adInfo) {
		mOnLoadListener.onLoadFinish(adInfo);
	}
}
