/*
 * Static helpers for fetching ad information: the base URL, a network check, and parsing a JSON
 * answer into an AdInfo. The getinfo.url system property overrides the built-in base URL, which is
 * how the test reaches its local server. Parsing a freshly fetched answer also writes it to the
 * per-app cache file and stamps the fetch time.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

class ApiAccessUtil {
	static String getGetInfoBaseUrl() {
		return System.getProperty("getinfo.url", Constants.GETINFO_BASE_URL);
	}

	static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network counts as offline, the same as a disconnected one.
		return ni != null && ni.isConnected();
	}

	/** Parses the answer; null if it is not one. A fresh answer (isCache false) is cached. */
	static AdInfo stringToAdInfo(Context context, String appID, String jsonStr, LogUtil log, boolean isCache) {
		if (jsonStr == null) {
			return null;
		}
		try {
			// A body that is not JSON, or has no ad_info_detail array, throws here, so the cache
			// is left untouched.
			JSONArray details = new JSONObject(jsonStr).getJSONArray("ad_info_detail");
			AdInfo adInfo = new AdInfo();
			adInfo.adInfoDetailArray = new ArrayList<JSONObject>();
			for (int i = 0; i < details.length(); i++) {
				adInfo.adInfoDetailArray.add(details.getJSONObject(i));
			}
			// Cached answers are not saved again, so the stored time keeps measuring the age of
			// the last real fetch.
			if (!isCache) {
				FileUtil.saveStringFile(FileUtil.getGetInfoFilePath(context, appID), jsonStr);
				FileUtil.setAdLastTime(context, appID, new Date().getTime());
			}
			return adInfo;
		} catch (JSONException e) {
			log.debug_e(Constants.TAG_NAME, e);
			return null;
		}
	}
}
