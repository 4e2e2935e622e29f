/*
 * Persists fetch results per app ID. The JSON text goes to a file named after the app ID in the
 * app's files directory, while the fetch time and a test-mode value go to a private preference
 * store. Every reader returns null or -1 when nothing is stored.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

class FileUtil {
	static final String PREF_NAME = "getinfo";
	static final String PREF_TEST_MODE = "test_mode";
	private static final String PREF_LAST_TIME = "last_time_";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	static String getGetInfoFilePath(Context context, String appID) {
		return new File(context.getFilesDir(), "getinfo_" + appID).getPath();
	}

	/** null when there is no file */
	static String loadStringFile(String path) {
		try {
			return readString(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	static String readString(InputStream in) {
		// The \\A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty stream has no token and gives the empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String str = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return str;
	}

	/** A failed save only leaves no cache. */
	static void saveStringFile(String path, String str) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(str.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
		}
	}

	/** The last fetch time, -1 when none */
	static long getAdLastTime(Context context, String appID) {
		// The key carries the app ID, so each app ID keeps its own fetch time.
		return getPreferences(context).getLong(PREF_LAST_TIME + appID, -1);
	}

	static void setAdLastTime(Context context, String appID, long time) {
		// commit writes synchronously, so the time is stored before the background fetch returns
		// its result.
		getPreferences(context).edit().putLong(PREF_LAST_TIME + appID, time).commit();
	}

	/** The stored test mode, -1 when none */
	static int getTestMode(Context context) {
		return getPreferences(context).getInt(PREF_TEST_MODE, -1);
	}
}
