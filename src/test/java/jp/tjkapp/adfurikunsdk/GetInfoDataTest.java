/*
 * Tests GetInfoData against a local HTTP server on a free port, with getinfo.url pointed at it.
 * The handler counts requests, records the User-Agent and answers with mStatus and mBody. Each
 * test checks the state digits the listener appends to mStates. finish and idleFor drive the main
 * looper by hand, so hour-long retries pass at once.
 */
package jp.tjkapp.adfurikunsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GetInfoDataTest {
	private Context mContext = RuntimeEnvironment.getApplication();
	private HttpServer mServer;
	private int mRequests;
	private String mUserAgent;
	private int mStatus = 200;
	private String mBody = "{\"ad_info_detail\":[{\"name\":\"a\"},{\"name\":\"b\"}]}";
	private String mStates = "";
	private AdInfo mAdInfo;

	@Before
	public void setUp() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				mRequests++;
				mUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
				// A length of 0 sends a chunked body of any length.
				exchange.sendResponseHeaders(mStatus, 0);
				exchange.getResponseBody().write(mBody.getBytes());
				exchange.close();
			}
		});
		mServer.start();
		System.setProperty("getinfo.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private GetInfoData create(String appID) {
		return new GetInfoData(mContext, appID, new GetInfoData.OnGetInfoStateChangeListener() {
			@Override
			public void onGetInfoStateChange(int getInfoState, AdInfo adInfo) {
				mStates += getInfoState;
				mAdInfo = adInfo;
			}
		});
	}

	private GetInfoData start(String appID) throws InterruptedException {
		GetInfoData data = create(appID);
		data.onResume();
		finish(data);
		return data;
	}

	/** Waits for the running fetch, then for its state notice. */
	private void finish(GetInfoData data) throws InterruptedException {
		// Polls up to 500 times at 10 ms while the fetch runs, idling so its result reaches the
		// main thread; then idles CHANGEINFO_TIME for the delayed notice.
		for (int i = 0; i < 500 && data.mIsLoading; i++) {
			Thread.sleep(10);
			idleFor(0);
		}
		idleFor(Constants.CHANGEINFO_TIME);
	}

	private void idleFor(long time) {
		shadowOf(Looper.getMainLooper()).idleFor(time, TimeUnit.MILLISECONDS);
	}

	@Test
	public void fetchOnResume() throws Exception {
		start("app");
		// 0 on resume, then 3 with the fetched answer; the User-Agent must be WebView's.
		assertEquals("03", mStates);
		assertEquals("b", mAdInfo.adInfoDetailArray.get(1).getString("name"));
		assertEquals(new WebView(mContext).getSettings().getUserAgentString(), mUserAgent);
	}

	@Test
	public void cacheWithinRefreshPeriod() throws Exception {
		start("app");
		start("app");
		// The second start reads the cache with a recent fetch time, so only one request is sent.
		assertEquals("033", mStates);
		assertEquals(2, mAdInfo.adInfoDetailArray.size());
		assertEquals(1, mRequests);
	}

	@Test
	public void periodicRefresh() throws Exception {
		GetInfoData data = start("app");
		mBody = "{\"ad_info_detail\":[{\"name\":\"c\"}]}";
		idleFor(Constants.GETINFO_RETRY_TIME);
		finish(data);
		mBody = "x";
		idleFor(Constants.GETINFO_RETRY_TIME);
		finish(data);
		// Each hourly refresh reports 1 then 3; the unparsable x still ends in 3 and keeps entry
		// c.
		assertEquals("031313", mStates);
		assertEquals("c", mAdInfo.adInfoDetailArray.get(0).getString("name"));
	}

	@Test
	public void offline() throws Exception {
		ShadowNetworkInfo network = shadowOf(mContext.getSystemService(ConnectivityManager.class).getActiveNetworkInfo());
		network.setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		GetInfoData data = start("app");
		network.setConnectionStatus(NetworkInfo.State.CONNECTED);
		idleFor(Constants.GETINFO_CONNECTERR_RETRY_TIME);
		finish(data);
		// cached, and the last fetch long ago
		network.setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		FileUtil.setAdLastTime(mContext, "app", 0);
		start("app");
		// Offline gives 2 with no request; the 30-second retry fetches (3); offline with a cache
		// and fetch time 0 gives 0 then 3 without a request.
		assertEquals("020303", mStates);
		assertEquals(1, mRequests);
	}

	@Test
	public void noData() throws Exception {
		mStatus = 500;
		start("app");
		mStatus = 200;
		mBody = "x";
		start("app");
		// A 500 status and an unparsable body both end in 2.
		assertEquals("0202", mStates);
	}

	@Test
	public void lifecycle() throws Exception {
		GetInfoData data = create("app");
		data.onResume();
		data.onPause();
		Thread.sleep(300);
		finish(data);
		// A pause before the result is delivered suppresses its notice.
		assertEquals("0", mStates);
		data.onResume();
		finish(data);
		data.onPause();
		idleFor(Constants.GETINFO_RETRY_TIME);
		data.onResume();
		data.destroy();
		idleFor(Constants.GETINFO_RETRY_TIME);
		// No refresh follows a pause, and nothing is reported after destroy.
		assertEquals("03", mStates);
	}

	private boolean isLog(boolean metaData, int testMode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("adfurikun_test", metaData);
		shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName()).applicationInfo.metaData = bundle;
		mContext.getSharedPreferences(FileUtil.PREF_NAME, 0).edit().putInt(FileUtil.PREF_TEST_MODE, testMode).commit();
		ShadowLog.clear();
		return create("app").isLog();
	}

	@Test
	public void logSwitch() {
		assertTrue(isLog(true, -1));
		assertFalse(ShadowLog.getLogsForTag(Constants.TAG_NAME).isEmpty());
		assertFalse(isLog(true, 1));
		assertTrue(ShadowLog.getLogsForTag(Constants.TAG_NAME).isEmpty());
		// No stored mode (-1) with the flag on enables logging, which writes to the GetInfo tag;
		// mode 1 disables it; mode 0 enables it despite the flag.
		assertTrue(isLog(false, 0));
	}

	@Test
	public void appID() throws Exception {
		// A null app ID reads back as the empty string, and nothing is requested.
		assertEquals("", start(null).getAppID());
		assertEquals(0, mRequests);
	}
}
