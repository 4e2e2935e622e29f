/*
 * Fetches and keeps an app's ad-management info, choosing between a network request, a cached JSON
 * file or a timed retry, and reports each state change to one listener. loadAdfurikunData, run on
 * resume, compares the time of the last fetch with the retry interval to pick a path.
 * requestGetInfo sets state 0 (no info held) or 1 (info held), then loads from the network or the
 * cache. The async task's callback stores the result, sets state 2 (nothing available) or 3 (info
 * available) and schedules the next fetch. All timers share one Handler, and onPause and destroy
 * remove pending retries and cancel the running task.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.WebView;

import java.util.Date;

class GetInfoData {
	private Context mContext;
	private String mAppID;
	private LogUtil mLog;
	private boolean mIsLog;
	private String mUserAgent;
	private OnGetInfoStateChangeListener mOnGetInfoStateChangeListener;
	
	AdInfo mAdInfo;
	boolean mIsPause;
	boolean mIsLoading;
	/**
	 * Starts at -1 so that the first change to any of states 0 to 3 always notifies the listener.
	 */
	private int mGetInfoState;
	private GetInfoTask mGetInfoTask;
	
	final Runnable retryGetInfo = new Runnable() {
		@Override
		public void run() {
			requestGetInfo();
		}
	};

	private final Runnable changeInfo = new Runnable() {
		@Override
		public void run() {
			requestChangeInfo();
		}
	};

	Handler handler;
	
	public GetInfoData(Context context, String appID, OnGetInfoStateChangeListener listener) {
		// A Handler built without a Looper binds to the calling thread, so the constructor must
		// run on a thread that has a Looper, and every posted runnable runs there.
		handler = new Handler();
		// This default stays in place when appID is null or empty.
		mAppID = Constants.DEFAULT_APP_ID;
		initialize(context, appID, listener);
	}
	
	private void initialize(Context context, String appID, OnGetInfoStateChangeListener listener) {
		mContext = context.getApplicationContext();
		if (appID != null && appID.length() > 0) {
			mAppID = appID;
		}
		
		mOnGetInfoStateChangeListener = listener;
		
		mIsLog = false;
		mLog = new LogUtil();
		mIsPause = false;
		mGetInfoState = -1;
		mGetInfoTask = null;
		
		mAdInfo = null;
		mIsLoading = false;
		
		// The WebView is created only to read the default user agent, which is passed to each
		// network fetch, and is destroyed at once.
		WebView uaWV = new WebView(context);
		mUserAgent = uaWV.getSettings().getUserAgentString();
		uaWV.destroy();
		
		if (Constants.DETAIL_LOG) {
			mLog.debug_i(Constants.TAG_NAME, "BASEURL=" + ApiAccessUtil.getGetInfoBaseUrl());
		}
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				mIsLog = ai.metaData.getBoolean("adfurikun_test", false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			mLog.debug_e(Constants.TAG_NAME, e);
		}

		// A test mode stored on file overrides the manifest flag: -1 keeps the meta-data value, 0
		// forces logging on, and any other value turns it off.
		int testMode = FileUtil.getTestMode(context);
		
		if (testMode == -1) {
			mLog.setIsDebugable(mIsLog);
		} else {
			if (testMode == 0) {
				mIsLog = true;
			} else {
				mIsLog = false;
			}
			mLog.setIsDebugable(mIsLog);
		}
		
		mLog.debug_i(Constants.TAG_NAME, "adfurikun_appkey" + "[" + mAppID + "]");
	}
	
	protected void onPause() {
		mIsPause = true;
		handler.removeCallbacks(retryGetInfo);
		cancelTask();
	}
	
	protected void onResume() {
		mIsPause = false;
		loadAdfurikunData();
	}
	
	
	protected void destroy() {
		handler.removeCallbacks(retryGetInfo);
		handler.removeCallbacks(changeInfo);
		cancelTask();
	}

	private void cancelTask() {
		mIsLoading = false;
		if (mGetInfoTask != null) {
			mGetInfoTask.cancel(true);
			mGetInfoTask = null;
		}
	}
	
	final void changeGetInfoState(int state, boolean isDelay) {
		// Setting the same state again does nothing, so the listener hears of each state only once
		// per change.
		if (mGetInfoState != state) {
			mGetInfoState = state;
			if (mAdInfo != null) {
				if (mGetInfoState == 3 && mAdInfo.adInfoDetailArray != null) {
					if (mAdInfo.adInfoDetailArray.size() <= 0) {
						// データ無し
						mLog.debug(Constants.TAG_NAME, ">>>>>>>>>>>>>>>>>nolist!!");
					}
				}
			}

			// Any pending delayed notification is dropped, so only the latest state is delivered;
			// the delayed form is used by the network callback.
			handler.removeCallbacks(changeInfo);
			if (isDelay) {
				handler.postDelayed(changeInfo, Constants.CHANGEINFO_TIME);
			} else {
				requestChangeInfo();
			}
		}
	}

	protected AdInfo getAdInfo() {
		return mAdInfo;
	}
	
	protected String getAppID() {
		return mAppID;
	}
	
	protected boolean isLog() {
		return mIsLog;
	}
	
	private void loadAdfurikunData() {
		// A fetch already in flight is left running.
		if (mIsLoading) {
			return;
		}
		
		// タイマー停止
		handler.removeCallbacks(retryGetInfo);
		cancelTask();
		
		if (mIsPause) {
			return;
		}

		// 前回通信時間からGetInfoリトライタイマーを設定します
		long lastTime = FileUtil.getAdLastTime(mContext, mAppID);
		long curTime = new Date().getTime();
		long diffTime = curTime - lastTime;
		
		// -1 means no fetch time has been recorded yet.
		if (lastTime == -1) {
			requestGetInfo();
		} else {
			if (diffTime >= Constants.GETINFO_RETRY_TIME) {
				requestGetInfo();
			} else {
				if (mAdInfo == null) {
					mAdInfo = loadFromCache();
					if (mAdInfo == null) {	//データ無しの場合変更通知
						changeGetInfoState(2, false);
						if (ApiAccessUtil.isConnected(mContext)) {
							requestGetInfo();
						} else {
							// リトライタイマー開始
							handler.postDelayed(retryGetInfo, Constants.GETINFO_CONNECTERR_RETRY_TIME);
						}
						return;
					}
				}
				changeGetInfoState(3, false);

				// リトライタイマー開始
				long retryTime = Constants.GETINFO_RETRY_TIME - diffTime;
				handler.postDelayed(retryGetInfo, retryTime);
			}
		}
	}
	
	final void requestChangeInfo() {
		if (mOnGetInfoStateChangeListener != null) {
			mOnGetInfoStateChangeListener.onGetInfoStateChange(mGetInfoState, mAdInfo);
		}
	}

	/** adfurikun 広告情報取得
	 */
	final void requestGetInfo() {
		// タイマー停止
		handler.removeCallbacks(retryGetInfo);
		cancelTask();
		
		if (mAdInfo == null) {
			changeGetInfoState(0, false);
		} else {
			changeGetInfoState(1, false);
		}
		
		// ネットワークからの取得
		if (ApiAccessUtil.isConnected(mContext)) {
			loadFromNetwork();
		} else {	// キャッシュから取得
			if (mAdInfo == null) {
				mAdInfo = loadFromCache();
				if (mAdInfo == null) {	//データ無しの場合変更通知
					changeGetInfoState(2, false);
					// リトライタイマー開始
					handler.postDelayed(retryGetInfo, Constants.GETINFO_CONNECTERR_RETRY_TIME);
					return;
				}
			}
			changeGetInfoState(3, false);
		}
	}

	private void loadFromNetwork() {
		// ネットワークの取得が既にされている場合は何もしない
		if (mAppID.length() <= 0) {
			return;
		}
		if (mIsLoading) {
			return;
		}

		cancelTask();
		
		// ネットワークより広告管理情報を取得
		mGetInfoTask = new GetInfoTask(new GetInfoTask.OnLoadListener() {
			@Override
			public void onLoadFinish(AdInfo adInfo) {
				// A result that arrives while paused is dropped.
				if (!mIsPause) {
					mIsLoading = false;
					mAdInfo = adInfo;
					if (mAdInfo == null) {
						// A failed or empty network result falls back to the cached file.
						mAdInfo = loadFromCache();
					}
					if (mAdInfo == null) {
						changeGetInfoState(2, true);
					} else {
						changeGetInfoState(3, true);
					}

					// The next refresh is scheduled whatever the outcome.
					handler.postDelayed(retryGetInfo, Constants.GETINFO_RETRY_TIME);
				}
			}
		}, mContext, mAppID, mLog, mUserAgent);
		// Set before execute so that nested calls return early; it is cleared in the callback or
		// by cancelTask.
		mIsLoading = true;
		mGetInfoTask.execute();
	}
	
	final AdInfo loadFromCache() {
		String jsonStr = FileUtil.loadStringFile(FileUtil.getGetInfoFilePath(mContext, mAppID));
		return ApiAccessUtil.stringToAdInfo(mContext, mAppID, jsonStr, mLog, true);
	}

	interface OnGetInfoStateChangeListener {
		/** GetInfoStateの変更通知を受け取るリスナー
		 * @param getInfoState GetInfoStateの状態
		 * @param adInfo 取得した広告データ
		 */
		void onGetInfoStateChange(int getInfoState, AdInfo adInfo);
	}
}
