/*
 * Runs a GetInfoData under Robolectric the way an app would, printing each state and detail count.
 * Robolectric's main looper runs posted work only when idled by hand, so the loop idles it to let
 * the fetch result and state notices arrive.
 */
package jp.tjkapp.adfurikunsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** Plays the app's part: loads the app ID "sample" and prints each state. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private int mState;

	@Test
	public void run() throws Exception {
		GetInfoData data = new GetInfoData(RuntimeEnvironment.getApplication(), "sample", new GetInfoData.OnGetInfoStateChangeListener() {
			@Override
			public void onGetInfoStateChange(int getInfoState, AdInfo adInfo) {
				mState = getInfoState;
				System.out.println("state " + getInfoState + ", details " + (adInfo == null ? "none" : adInfo.adInfoDetailArray.size()));
			}
		});
		data.onResume();
		// Stops after 100 rounds of 50 ms, about five seconds, or once a state of 2 or more is
		// reported, which the tests show ends a fetch.
		for (int i = 0; i < 100 && mState < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		data.onPause();
		data.destroy();
	}
}
