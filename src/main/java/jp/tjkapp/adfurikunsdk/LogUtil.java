/*
 * Wraps android.util.Log so messages are written only after setIsDebugable(true); logging is off
 * until then.
 */
package jp.tjkapp.adfurikunsdk;

import android.util.Log;

class LogUtil {
	private boolean mIsDebugable;

	void setIsDebugable(boolean isDebugable) {
		mIsDebugable = isDebugable;
	}

	void debug(String tag, String msg) {
		if (mIsDebugable) {
			Log.d(tag, msg);
		}
	}

	void debug_i(String tag, String msg) {
		if (mIsDebugable) {
			Log.i(tag, msg);
		}
	}

	void debug_e(String tag, Exception e) {
		if (mIsDebugable) {
			Log.e(tag, e.toString(), e);
		}
	}
}
