/*
 * Holds the SDK's shared static state and ties its parts together. The first init stores the
 * application context and keys, creates a Handler on the main looper and registers a listener on
 * the event bus. It then starts login, either for the stored user id or by fetching the accounts
 * bound to this device, and also requests the app config. responseListener handles every server
 * response: it updates the cached account, counters and registries, then posts a message code for
 * each result. dispatchMessage runs those codes on the main thread, either as toasts or as calls
 * to each registered client that implements the matching interface. A public launcher called
 * online with no user id stores a pendingAction and opens the account switcher instead, and
 * runPendingAction replays that stored action and resets it to zero.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.wiyun.game.core.DbCipher;
import com.wiyun.game.core.NetworkState;
import com.wiyun.game.core.RequestCache;
import com.wiyun.game.crypto.DigestUtil;
import com.wiyun.game.event.BlobResult;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ResponseListener;
import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.ChallengeRequest;
import com.wiyun.game.model.ChallengeResult;
import com.wiyun.game.model.Leaderboard;
import com.wiyun.game.model.Product;
import com.wiyun.game.model.Score;
import com.wiyun.game.model.User;
import com.wiyun.game.model.internal.Account;
import com.wiyun.game.model.internal.AchievementDefinition;
import com.wiyun.game.model.internal.AppConfig;
import com.wiyun.game.model.internal.ChallengeDefinition;
import com.wiyun.game.model.internal.ChallengeInfo2;
import com.wiyun.game.model.internal.ChallengeToUser;
import com.wiyun.game.model.internal.GameSaveInfo;
import com.wiyun.game.model.internal.Leaderboard2;
import com.wiyun.game.model.internal.LoginResponse;
import com.wiyun.game.model.internal.PurchaseRecord;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the WiGame SDK: initialization, login state, UI launchers and client callbacks.
 */
public class WiGame {

	/** Query scores submitted today. */
	public static final String TIMESPAN_DAY = "D";

	/** Query scores submitted this week. */
	public static final String TIMESPAN_WEEK = "W";

	/** Query scores submitted this month. */
	public static final String TIMESPAN_MONTH = "M";

	/** Query all scores. */
	public static final String TIMESPAN_ALL = "A";

	/**
	 * Currency labels used by the UI. The first init loads them from string resources, and a
	 * successful type-100 response replaces either one when the server sends a non-empty value.
	 */
	static String wicoinLabel = null;
	static String honorLabel = null;
	/**
	 * Optional custom views for the home page, set through setHomeHeader and setHomeFooter; null
	 * means the client supplied none.
	 */
	static View homeHeader = null;
	static View homeFooter = null;

	/**
	 * Public message code that dispatchMessage routes to wySaveGameProgress, with the game name in
	 * obj, the total size in arg1 and the uploaded size in arg2.
	 */
	public static final int MSG_CLIENT_SAVE_GAME_PROGRESS = 1044;

	public static final String LOG = "WiYun";

	/**
	 * The credentials and the session key that saveState and restoreState carry through a Bundle;
	 * a non-empty sessionKey is exactly what isLoggedIn tests.
	 */
	private static String appKey;
	private static String secretKey;
	private static String locale;
	private static String sessionKey = null;

	/**
	 * Turned on during the first init when AppInfo reports sandbox, and readable through
	 * isSandboxMode.
	 */
	private static boolean sandboxMode = false;

	/** The toast notification will be displayed at top of screen. */
	public static final int TOAST_SIDE_TOP = 0;

	/** The toast notification will be displayed at bottom of screen. */
	public static final int TOAST_SIDE_BOTTOM = 1;

	/**
	 * Holds TOAST_SIDE_TOP or TOAST_SIDE_BOTTOM as passed to setToastSide; the setter stores any
	 * int without a range check.
	 */
	private static int toastSide = 0;
	/**
	 * Cleared when a login response (type 6) arrives; while it is set, reportLocation sends
	 * nothing.
	 */
	private static boolean loggingIn = false;
	/**
	 * Set whenever the account switcher is opened because no user id is known, or when init finds
	 * no stored user; while it is set, a login result shows no welcome-back toast. clearSession
	 * resets it.
	 */
	private static boolean needsSwitchAccount;
	/**
	 * Accounts bound to this device, filled by response types 3 and 4 and passed to the switcher
	 * as the bound_users extra; tryShowLoginScreen and clearSession set it back to null.
	 */
	static ArrayList<Account> boundUsers;
	/**
	 * Becomes true once the type-4 bound-user response arrives, successful or not; it is one of
	 * the gates that tryShowLoginScreen waits for.
	 */
	private static boolean boundUsersLoaded;
	/**
	 * Saved games from the last successful type-97 response; the list is cleared and refilled in
	 * place, so code holding the same list sees the new entries.
	 */
	static ArrayList<ChallengeDefinition> savedGameList;

	/**
	 * Read from the optional distribution config; when true, init reads the channel and the
	 * channel package list from system properties.
	 */
	private static boolean checkRomInfo;
	/**
	 * Must be true for tryShowLoginScreen to open the Login screen; a received app config copies
	 * isLoginPromptEnabled into it, and a failed config fetch sets it false.
	 */
	private static boolean loginDisabledFlag = true;
	/**
	 * Makes tryShowLoginScreen act once: it is set there and cleared again only by a repeated init
	 * that finds no session.
	 */
	private static boolean loginInProgress = false;
	/**
	 * Sent to Login inverted, as the force extra; a failed config fetch sets it true so that login
	 * is not forced.
	 */
	private static boolean noForceLogin = false;
	/**
	 * Set by any type-8 response, success or failure, so the login-screen gate never waits for a
	 * config that failed.
	 */
	private static boolean appConfigReceived = false;
	/**
	 * Passed to Login as the prompt_binding extra; changed through setHintBinding.
	 */
	private static boolean hintBinding = true;
	/**
	 * Channel name taken from the distribution config, from the ROM when checkRomInfo is on, or
	 * detected lazily by getChannel when still null.
	 */
	private static String channelName;
	/**
	 * True after a type-19 user-info response about the current user; clearSession resets it.
	 */
	private static boolean profileLoaded;
	/**
	 * The four counts last shown in the pending toast. A type-19 response compares fresh values
	 * with them so the toast reappears only on a change, and every successful login zeroes them.
	 */
	private static int pendingChallengeCount;
	private static int unreadMessageCount;
	private static int noticeCount;
	private static int pendingFriendCount;
	/**
	 * Time in ms of the last successful type-19 response, stamped for any user; a type-7 response
	 * refreshes user info only when this is more than 60 seconds old.
	 */
	static long lastLocationTime;

	/**
	 * Filled lazily by detectDeviceManufacturer the first time getDeviceBrand or getDeviceModel
	 * runs.
	 */
	private static String deviceBrand;
	private static String deviceModel;
	/**
	 * -1 until hasUserMap first runs; then 1 when the UserMap class loads and 0 when it does not.
	 */
	private static int userMapState = -1;

	/**
	 * True once every package named in the ROM channel package properties is installed; only
	 * checked when checkRomInfo is on and it is still false.
	 */
	static boolean channelPackageFound;
	/**
	 * -1 until getDensityPx computes the value and caches it for the rest of the process.
	 */
	private static int densityPx = -1;

	/**
	 * Set by every init from the default locale: true for any language other than zh, compared
	 * ignoring case. setAbroadOnly and setDomesticOnly override it until the next init.
	 */
	private static boolean abroadOnly;

	/**
	 * Cached profile of the current user. clearSession replaces it with an empty Account, so any
	 * code still holding the old instance keeps the old data.
	 */
	private static Account myAccount;
	/**
	 * Weak so the SDK does not keep an activity alive; set from an Activity passed to init or
	 * through setCurrentActivity.
	 */
	private static WeakReference<Activity> currentActivityRef;
	/**
	 * Application context stored by the first init. A non-null value counts as initialized for
	 * isInited and initIfNeeded, and every public entry that throws IllegalStateException tests
	 * it.
	 */
	private static Context appContextHolder;

	static Context appContext;

	/**
	 * Set near the end of the first init; until then responseListener drops every response.
	 */
	private static boolean initialized;
	static String version;
	/**
	 * App-private directories taken from the first init; the encrypted id and name files and the
	 * saved app config live in filesDir.
	 */
	static File filesDir;
	static File cacheDir;
	private static ImageCache imageCache;
	/**
	 * Defaults to portrait; init replaces it with the orientation requested by an Activity passed
	 * as the context.
	 */
	static int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	static boolean fullscreen;

	/**
	 * Registered callback receivers; every read and write happens inside static synchronized
	 * methods, so all of them share the class lock.
	 */
	private static List<WiGameClient> clients = new ArrayList<WiGameClient>();

	/**
	 * Shared by fetchLastKnownLocation and clearSession, so a location fetch and the swap of
	 * myAccount never interleave.
	 */
	private static Object locationLock = new Object();

	/**
	 * Created once by the first init on the main looper. Each message posted to it goes through
	 * dispatchMessage, so toasts and client callbacks run on the UI thread.
	 */
	private static Handler mainHandler;

	// values of pendingAction, also passed to Home as "pending_action"
	private static final int ACTION_SHOW_CHALLENGE = 1;
	private static final int ACTION_GO_LEADERBOARD = 2;
	private static final int ACTION_GO_LEADERBOARDS = 3;
	private static final int ACTION_SHOW_HOME = 4;
	private static final int ACTION_SAVE_GAME = 5;
	private static final int ACTION_BUY = 6;
	private static final int ACTION_DELETE_GAME = 7;
	private static final int ACTION_LOAD_GAME = 8;
	private static final int ACTION_SUBMIT_SCORE = 9;
	private static final int ACTION_GO_DISCUSSION = 10;
	private static final int ACTION_GO_ACHIEVEMENTS = 11;
	private static final int ACTION_GO_DEVELOPER_GAMES = 12;
	private static final int ACTION_GO_PENDING_CHALLENGES = 13;
	private static final int ACTION_GO_ME = 14;
	private static final int ACTION_GO_PENDING_FRIENDS = 15;
	private static final int ACTION_GO_UNREAD_MESSAGES = 16;
	private static final int ACTION_GO_NOTICES = 17;
	private static final int ACTION_GO_UNREAD_MESSAGE = 18;
	private static final int ACTION_SHARE = 19;
	private static final int ACTION_GO_WIYUN_PLAZA = 20;
	private static final int ACTION_FEEDBACK = 21;
	private static final int ACTION_RECHARGE = 22;

	/**
	 * Zero when nothing is deferred, otherwise one of the ACTION_ values. Each deferring launcher
	 * overwrites it, so only the latest request survives, and runPendingAction resets it to zero
	 * after acting.
	 */
	private static int pendingAction;
	/**
	 * Depending on pendingAction this holds a leaderboard id, an unread message id or feedback
	 * text; runPendingAction sends it as the lb_id or topic_id extra.
	 */
	private static String pendingLeaderboardId;
	private static String pendingFirstPage;
	/**
	 * SendChallenge intent built while no user id was known; runPendingAction starts it once and
	 * then drops it.
	 */
	private static Intent pendingChallengeIntent;
	/**
	 * Non-null while a challenge result is being submitted; submitChallengeResult refuses another
	 * result until the type-58 response clears it.
	 */
	private static ChallengeResult pendingChallengeResult;
	/**
	 * Scores waiting either for a user or for the server's answer; a type-17 response finds its
	 * entry by callId.
	 */
	static List<PendingScore> pendingScores;
	/**
	 * Shared by saveGame and loadGame; loadGame fills only the name and leaves blob null.
	 */
	static PendingSaveGame pendingSaveGame;
	static String pendingDeleteName;
	static Intent pendingPurchaseIntent;
	/**
	 * Achievements sent to the server whose answer has not arrived; unlockAchievement uses it to
	 * drop duplicates, and the type-46 handler removes the answered entry.
	 */
	private static List<PendingAchievement> pendingAchievements;

	/**
	 * True when SDK_INT exists and is greater than 3; when false, init only warns with a toast.
	 */
	static boolean supportsAndroidSdk;

	/**
	 * Created by the first init, so excludeMarket needs init to have run first.
	 */
	private static List<String> excludedMarkets;

	/**
	 * Client switches that suppress individual toasts. hideWelcomeBackToast is also set to true
	 * after every login result, so a welcome-back toast appears at most once after the client
	 * clears it.
	 */
	private static boolean hideNoticeToast;
	private static boolean hideWelcomeBackToast;
	private static boolean hideAchievementUnlockToast;
	private static boolean hideScoreToast;
	/**
	 * hideRecharge and disableInAppPurchase can also be preset from the distribution config; while
	 * disableInAppPurchase is true, buy returns at once.
	 */
	private static boolean hideRecharge;
	private static boolean disableInAppPurchase;
	/**
	 * forbidAutoLogin stops the first init from starting login, and stops a repeated init from
	 * fetching bound users; the other two are only exposed through getters and setters.
	 */
	private static boolean forbidSwitchAccount;
	private static boolean forbidUnbindAccount;
	private static boolean forbidAutoLogin;

	static {
		// SDK_INT is read by reflection so the class still loads where the field is absent. A
		// value above 3 means API level 4 or newer, and any reflection failure counts as
		// unsupported.
		try {
			Field f = Build.VERSION.class.getField("SDK_INT");
			supportsAndroidSdk = f != null && f.getInt(null) > 3;
		} catch (Exception e) {
			supportsAndroidSdk = false;
		}
	}

	/**
	 * Central handler for every event-bus response. It first settles the call bookkeeping in Api,
	 * then handles the login result (type 6), then acts per response type while propagate is still
	 * true, mostly by posting a success or failure code to mainHandler. Last, any successful
	 * response postpones the keep-alive timer.
	 */
	private static final ResponseListener responseListener = new ResponseListener() {
		@Override
		public void onResponse(BlobResult resp) {
			// Responses that arrive before the first init has finished are dropped without any
			// bookkeeping.
			if (!WiGame.initialized)
				return;

			if (resp.type != 6) {
				if (resp.failed) {
					if (resp.status == 401) { // session no longer valid
						WiGame.setSessionKey(null);

						// On the login call itself a 401 only finishes the call. For any other
						// call, propagation is switched off so the per-type handling below is
						// skipped, and a new login for the stored user id is started.
						if (Api.isLoginCall(resp.type)) {
							Api.finishCall(resp.type);
						} else {
							resp.propagate = false;

							Api.login(myAccount.getId());
						}
					} else
						Api.failCall(resp.type);
				} else
					Api.finishCall(resp.type);
			}

			// login result
			if (resp.type == 6) {
				// loggingIn is cleared first, so reportLocation, reached through
				// fetchLastKnownLocation below, is able to send the location.
				WiGame.setLoggingIn(false);

				if (resp.failed) {
					// A failed login resets Api's login state and fails the call. Status 403
					// deletes both the id and the name file, so the next init starts with no
					// stored user. 406 shows the banned toast, and any other status shows the
					// welcome-back notice unless it is suppressed. Clients get message 1001 in
					// every failure case.
					Api.resetLogin();

					Api.failCall(resp.type);

					if (resp.status == 403) {
						WiGame.deleteUserIdFile();

						WiGame.deleteUserNameFile();
					} else if (resp.status == 406) { // device banned
						mainHandler.sendEmptyMessage(13);
					} else if (!WiGame.hideWelcomeBackToast && !WiGame.needsSwitchAccount) {
						mainHandler.sendEmptyMessage(2);
					}

					mainHandler.sendEmptyMessage(1001);
				} else {
					// Stores the session key, persists the encrypted id and name, and copies the
					// profile into myAccount. The level is set to 1 until a later type-19 response
					// brings the real value.
					LoginResponse login = (LoginResponse) resp.data;
					setSessionKey(login.getSessionKey());

					saveUserId(login.getUserId());
					saveUserName(login.getUserName());

					myAccount.setId(login.getUserId());
					myAccount.setAvatarUrl(login.getAvatarUrl());
					myAccount.setName(login.getUserName());
					myAccount.setHonor(login.getHonor());
					myAccount.setAppCount(login.getAppCount());
					myAccount.setFriendCount(login.getFriendCount());

					myAccount.setLevel(1);
					myAccount.setCity(login.getCity());
					myAccount.setFemale(login.isFemale());
					myAccount.setSignature(login.getSignature());
					myAccount.setCoins(login.getCoins());
					myAccount.setTitle(login.getTitle());

					// Zeroing the counters means the next type-19 response counts as a change
					// whenever any count is non-zero, so the pending toast can appear after each
					// login.
					pendingChallengeCount = 0;
					pendingFriendCount = 0;
					unreadMessageCount = 0;
					noticeCount = 0;

					// Puts the session key into a cookie for the SDK host, so web views that use
					// CookieManager send it with their requests.
					CookieManager.getInstance().setCookie(
							"http://sdk-host.example",
							String.format("user_id=%s;domain=%s", WiGame.getSessionKey(), "sdk-host.example"));

					fetchLastKnownLocation();

					// Guest logins never show the welcome-back toast.
					if (!Boolean.parseBoolean(resp.getParam("guest"))) {
						if (!WiGame.hideWelcomeBackToast && !WiGame.needsSwitchAccount)
							mainHandler.sendEmptyMessage(1);
					}

					// Order after a successful login: queued calls are flushed, the profile and
					// game info are refreshed, cached scores are resubmitted and a SessionSync
					// task starts. Clients then hear of the login through 1000, and message 15 is
					// scheduled for five minutes later to send a checkpoint.
					Api.flushPending();

					Api.getUserInfo(myAccount.getId());
					Api.refreshGameInfo();

					ScoreStore.resubmit();

					new SessionSync().execute();

					mainHandler.sendEmptyMessage(1000);
					mainHandler.sendEmptyMessageDelayed(15, 1000 * 60 * 5);
				}

				// Set after every login result, success or failure, so later logins stay silent
				// unless the client clears the flag again.
				WiGame.setHideWelcomeBackToast(true);
			}

			if (resp.propagate) {
				switch (resp.type) {
				case 1:
					// A successful type-1 result flagged as guest is bound at once, using the
					// returned data as the argument.
					if (!resp.failed && Boolean.parseBoolean(resp.getParam("guest"))) {
						Api.bindGuest((String) resp.data, true);
					}
					break;
				case 2:
					if (!resp.failed) {
						// Acts only when the response names the current user: an EXIT broadcast
						// goes to registered receivers only, the session is cleared and the
						// bound-user list is fetched again.
						String user_id = resp.getParam("user_id");
						if (!TextUtils.isEmpty(user_id) && WiGame.getMyId().equals(user_id)) {
							Intent intent = new Intent("com.wiyun.game.EXIT");
							intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
							WiGame.sendBroadcastIntent(intent);

							WiGame.clearSession();
							Api.getBoundUsers();
						}
					}
					break;
				case 3:
					// A String payload is not taken as a list and is ignored; only list data
					// replaces boundUsers.
					if (!resp.failed && !(resp.data instanceof String)) {
						WiGame.boundUsers = (ArrayList<Account>) resp.data;
					}
					break;
				case 4:
					// The first bound account becomes the current user and is logged in. With no
					// bound account, clients get 1033. Either way the list is marked as loaded,
					// the login-screen gate is checked and propagation is switched off.
					if (!resp.failed && !(resp.data instanceof String)) {
						WiGame.boundUsers = (ArrayList<Account>) resp.data;
						if (!WiGame.boundUsers.isEmpty()) {
							Account acct = WiGame.boundUsers.get(0);
							myAccount.setName(acct.getName());
							myAccount.setId(acct.getId());
							myAccount.setAvatarUrl(acct.getAvatarUrl());

							Api.login(getMyId());
						}
					}
					if (WiGame.boundUsers == null || WiGame.boundUsers.isEmpty()) {
						WiGame.mainHandler.sendEmptyMessage(1033);
					}

					WiGame.boundUsersLoaded = true;
					WiGame.tryShowLoginScreen();

					resp.propagate = false;
					break;
				case 7:
					resp.propagate = false;

					// Example: with lastLocationTime 90 seconds ago, user info is fetched again;
					// at 30 seconds it is not.
					if (System.currentTimeMillis() - WiGame.lastLocationTime > 60 * 1000) {
						Api.getUserInfo(getMyId());
					}
					break;
				case 8:
					appConfigReceived = true;

					if (!resp.failed) {
						AppConfig config = (AppConfig) resp.data;

						// The registries receive the server's lists, and the raw JSON from
						// resp.extra is saved so that loadAppConfig can restore them at the next
						// init before any network call.
						LeaderboardRegistry.setAchievements(config.getAchievements());
						LeaderboardRegistry.setLeaderboards(config.getLeaderboards());

						loginDisabledFlag = config.isLoginPromptEnabled();
						noForceLogin = config.isLoginOptional();

						saveAppConfig(Utils.toBytes((String) resp.extra));
					} else {
						// Without a config, loginDisabledFlag false stops tryShowLoginScreen from
						// opening Login, and noForceLogin is set true.
						loginDisabledFlag = false;
						noForceLogin = true;
					}

					tryShowLoginScreen();
					break;
				case 9:
					// This case and the other list or score types below only pass the whole
					// BlobResult to the main thread under a failure or success code;
					// dispatchMessage then reads callId and the params from it.
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1017, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1018, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 10:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1020, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1019, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 11:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1022, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1021, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 12:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1024, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1023, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 13:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1026, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1025, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 14:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1028, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1027, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 15:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1030, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1029, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 16:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1032, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1031, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 17: {
					// A score response whose callId matches no pending entry is ignored entirely,
					// with no toast and no client callback.
					PendingScore ps = findPendingScore(resp.callId);
					if (ps == null)
						break;

					if (!resp.failed) {
						ps.done = true;
					}

					if (!resp.failed) {
						String lbId = resp.getParam("leaderboard_id");
						int score = Utils.parseInt(resp.getParam("score"));

						// Only unique leaderboards keep a local best score. Example: a stored best
						// of 500 and a new score of 650 stores 650; a new score of 400 keeps 500.
						Leaderboard2 registry = LeaderboardRegistry.getLeaderboard(lbId);
						if (registry != null && registry.isUnique() && score > ScoreStore.getBestScore(lbId)) {
							ScoreStore.setBestScore(lbId, score);
						}

						// arg1 carries the score, arg2 the rank taken from resp.value, and obj the
						// leaderboard id, which dispatchMessage passes on to notifyScoreSubmitted.
						Message msg = mainHandler.obtainMessage(1012,
								Utils.parseInt(resp.getParam("score")),
								resp.value,
								resp.getParam("leaderboard_id"));
						mainHandler.sendMessage(msg);

						if (!WiGame.hideScoreToast) {
							Message msg2 = mainHandler.obtainMessage(7, resp);
							mainHandler.sendMessage(msg2);
						}
					} else if (!WiGame.hideScoreToast) {
						mainHandler.sendEmptyMessage(8);
					}

					// The entry is written to the store on both success and failure, with done set
					// only on success.
					ScoreStore.saveScore(ps);
					break;
				}
				case 19:
					if (!resp.failed) {
						// Stamped on every successful user-info response, including those about
						// other users.
						WiGame.lastLocationTime = System.currentTimeMillis();
						Account acct = (Account) resp.data;

						// Only a response about the current user updates myAccount, the pending
						// counters and profileLoaded; other users' info goes only to clients
						// through 1004.
						if (acct.getId().equals(myAccount.getId())) {
							myAccount.setName(acct.getName());
							myAccount.setHonor(acct.getHonor());
							myAccount.setCoins(acct.getCoins());
							myAccount.setAppCount(acct.getAppCount());
							myAccount.setLevel(acct.getLevel());
							myAccount.setFriendCount(acct.getFriendCount());

							myAccount.setTitle(acct.getTitle());
							myAccount.setRank(acct.getRank());

							myAccount.setPendingFriendCount(acct.getPendingFriendCount());
							myAccount.setPendingSharingCount(acct.getPendingSharingCount());

							myAccount.setUnreadMessageCount(acct.getUnreadMessageCount());
							myAccount.setPendingChallengeCount(acct.getPendingChallengeCount());
							myAccount.setAppPendingChallengeCount(acct.getAppPendingChallengeCount());

							myAccount.setNoticeCount(acct.getNoticeCount());
							myAccount.setSignature(acct.getSignature());

							myAccount.setFemale(acct.isFemale());

							if (appContext == null) {
								int friends = acct.getPendingFriendCount();
								int challenges = acct.getAppPendingChallengeCount();
								int messages = acct.getUnreadMessageCount();
								int notices = acct.getNoticeCount();

								// The pending toast is considered only when at least one of the
								// four counts differs from the values stored at the last
								// comparison.
								if (friends != WiGame.pendingFriendCount || challenges != WiGame.pendingChallengeCount
										|| messages != WiGame.unreadMessageCount || notices != WiGame.noticeCount) {
									WiGame.pendingFriendCount = friends;
									WiGame.pendingChallengeCount = challenges;
									WiGame.unreadMessageCount = messages;
									WiGame.noticeCount = notices;

									if (!WiGame.hideNoticeToast) {
										showPendingToast(appContextHolder);
									}
								}
							}

							// Null avatar URLs compare as empty strings. When the URL has changed,
							// the cached portrait under the p_ key of the user is evicted so the
							// next load fetches the new image.
							String url1 = acct.getAvatarUrl() == null ? "" : acct.getAvatarUrl();
							String url2 = myAccount.getAvatarUrl() == null ? "" : myAccount.getAvatarUrl();
							if (!url2.equals(url1)) {
								myAccount.setAvatarUrl(url1);
								WiGame.imageCache.remove(Utils.joinKey("p_", WiGame.myAccount.getId()));
							}

							WiGame.profileLoaded = true;
						}

						Message msg = Message.obtain(mainHandler, 1004, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(mainHandler, 1005, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 22:
					if (!resp.failed) {
						// A successful rename updates both the cached and the persisted name; an
						// empty username leaves both unchanged.
						String username = resp.getParam("username");
						if (!TextUtils.isEmpty(username)) {
							myAccount.setName(username);
							saveUserName(username);
						}
					}
					break;
				case 23:
					if (!resp.failed) {
						Account user = WiGame.getMyUser();
						if (user != null) {
							// On success the new avatar URL comes as the data, and the cached
							// portrait is evicted so it is loaded again.
							user.setAvatarUrl((String) resp.data);
						}
						WiGame.imageCache.remove(Utils.joinKey("p_", WiGame.getMyId()));
					}
					break;
				case 26:
					if (!resp.failed) {
						Message msg = Message.obtain(mainHandler, 1051, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(mainHandler, 1052, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 28:
					if (!resp.failed) {
						Message msg = Message.obtain(mainHandler, 1006, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(mainHandler, 1007, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 30:
					if (!resp.failed) {
						// Friend request results carry only the target user id as obj, not the
						// whole response.
						Message msg = Message.obtain(mainHandler, 1008, resp.getParam("user_id"));
						mainHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(mainHandler, 1009, resp.getParam("user_id"));
						mainHandler.sendMessage(msg);
					}
					break;
				case 31:
					if (!resp.failed) {
						// After a successful type-31 response the current user's profile is
						// fetched again so the cached counts catch up.
						Api.getUserInfo(getMyId());
					}
					break;
				case 43:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1034, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1035, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 46: {
					// The pending entry is matched by achievement id. On success it is marked
					// unlocked and, when logged in, the profile is refreshed. The entry is stored
					// locally either way and removed from the pending list, so a later unlock of
					// the same id is no longer treated as a duplicate.
					PendingAchievement pa = findPendingAchievement(resp.getParam("achievement_id"));
					if (!resp.failed && pa != null) {
						pa.unlocked = true;

						if (isLoggedIn()) {
							Api.getUserInfo(getMyId());
						}
					}

					if (pa != null)
						ScoreStore.saveAchievement(pa);

					resp.propagate = false;

					if (pendingAchievements != null) {
						pendingAchievements.remove(pa);
					}
					break;
				}
				case 56:
					if (!resp.failed && isLoggedIn()) {
						Api.getUserInfo(getMyId());
					}
					break;
				case 58: {
					// A failed submission is saved by ScoreStore and the cached notice shown,
					// while success shows the submitted toast. Clients get 1013 with the result in
					// both cases, and clearing pendingChallengeResult lets the next submission
					// start.
					if (resp.failed) {
						mainHandler.sendEmptyMessage(5);
						ScoreStore.saveChallengeResult(pendingChallengeResult);
					} else {
						mainHandler.sendEmptyMessage(4);
						if (isLoggedIn()) {
							Api.getUserInfo(WiGame.getMyId());
						}
					}

					Message msg = Message.obtain(mainHandler, 1013, pendingChallengeResult);
					mainHandler.sendMessage(msg);

					resp.propagate = false;

					pendingChallengeResult = null;
					break;
				}
				case 79:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1043, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1042, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 81:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(1056, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(1057, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 82:
					if (!resp.failed) {
						// A type-82 response carries the new coin balance in resp.value.
						myAccount.setCoins(resp.value);
					}
					break;
				case 90:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(10115, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(10116, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 93:
					if (!resp.failed) {
						// Each purchase record becomes its own message: restored records go to
						// 10112, new ones to 1011, whose handler also confirms the purchase with
						// the server.
						for (PurchaseRecord record : (List<PurchaseRecord>) resp.data) {
							if (record.isRestored()) {
								Message msg = mainHandler.obtainMessage(10112, record);
								mainHandler.sendMessage(msg);
							} else {
								Message msg = mainHandler.obtainMessage(1011, record);
								mainHandler.sendMessage(msg);
							}
						}
					}
					break;
				case 95:
					if (resp.failed) {
						Message msg = mainHandler.obtainMessage(10114, resp);
						mainHandler.sendMessage(msg);
					} else {
						Message msg = mainHandler.obtainMessage(10113, resp);
						mainHandler.sendMessage(msg);
					}
					break;
				case 97:
					if (!resp.failed) {
						// Replaced in place: the list is created on first use, then cleared and
						// refilled from the response.
						if (WiGame.savedGameList == null)
							WiGame.savedGameList = new ArrayList<ChallengeDefinition>();

						WiGame.savedGameList.clear();
						WiGame.savedGameList.addAll((ArrayList<ChallengeDefinition>) resp.data);
					}
					break;
				case 100:
					if (!resp.failed) {
						// Either label is kept unchanged when the server sends it empty;
						// propagation is switched off in both the success and the failure case.
						GameSaveInfo gsi = (GameSaveInfo) resp.data;

						if (!TextUtils.isEmpty(gsi.coinLabel))
							wicoinLabel = gsi.coinLabel;

						if (!TextUtils.isEmpty(gsi.honorLabel))
							honorLabel = gsi.honorLabel;
					}
					resp.propagate = false;
					break;
				default:
					break;
				}
			}

			// Any successful response pushes the keep-alive (message 6) back; removing the old
			// message first keeps only one timer queued.
			if (!resp.failed) {
				mainHandler.removeMessages(6);
				mainHandler.sendEmptyMessageDelayed(6, 1000 * 60 * 20); // keep alive after 20 minutes
			}
		}
	};

	/**
	 * Receives the updates requested in fetchLastKnownLocation. Each fix is stored in AppInfo and
	 * reported, and updates stop once a fix states an accuracy under 1000 m. Example: 1500 m keeps
	 * listening, 80 m stops.
	 */
	private static final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			AppInfo.setLocation(location);

			if (location.hasAccuracy() && location.getAccuracy() < 1000f && appContextHolder != null) {
				LocationManager lm = (LocationManager) appContextHolder.getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(this);
			}

			reportLocation();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	/**
	 * Tests the application context, which the first init sets early, before initialized is set.
	 */
	public static boolean isInited() {
		return appContextHolder != null;
	}

	/**
	 * Runs init again with the stored key, secret, version and fullscreen flag, so those must come
	 * from an earlier init or from restoreState.
	 */
	static void initIfNeeded(Context context) {
		if (appContextHolder == null)
			init(context, appKey, secretKey, version, fullscreen);
	}

	/**
	 * Initializes WiGame; call it before using any other service.
	 * 
	 * @param context The context.
	 * @param app_key Your application's key.
	 * @param secret_key Your application's secret key.
	 * @param version Your application's version.
	 * @param full_screen Whether WiGame activities run in fullscreen.
	 */
	public static void init(Context context, String app_key, String secret_key, String version, boolean full_screen) {
		// Forwards with the unused fifth flag set to false.
		init(context, app_key, secret_key, version, false, full_screen);
	}

	/**
	 * Has two paths. The first call does the full setup: context, keys, lists, mainHandler, the
	 * stored user and app config, the listener, the event bus, optional distribution settings,
	 * launch stats, permission warnings and the start of login. A later call only refreshes the
	 * request cache, then either refreshes a live session or resets login state and fetches bound
	 * users. Both paths schedule the five-minute cache refresh and run InitTasks.
	 */
	public static void init(Context context, String app_key, String secret_key, String v, boolean obsolete_flag,
			boolean full_screen) {
		// The orientation and a weak reference are taken only when the context is an Activity; any
		// other context keeps the earlier values.
		if (context instanceof Activity) {
			requestedOrientation = ((Activity) context).getRequestedOrientation();
			currentActivityRef = new WeakReference<Activity>((Activity) context);
		}

		locale = Locale.getDefault().getLanguage();
		// Example: language zh or ZH gives abroadOnly false; en or ja gives true.
		abroadOnly = !"zh".equalsIgnoreCase(locale);

		if (WiGame.appContextHolder != null) {
			RequestCache.refresh();

			// On a repeated init with a live session, 1000 tells clients again that they are
			// logged in, and the profile and app config are fetched again.
			if (isLoggedIn()) {
				mainHandler.sendEmptyMessage(1000);
				Api.getUserInfo(getMyId());
				Api.getAppConfig(null);
			} else {
				// Clearing loginInProgress lets tryShowLoginScreen run again when the new
				// bound-user response arrives.
				loginInProgress = false;

				pendingAction = 0;

				if (!WiGame.forbidAutoLogin) {
					Api.getBoundUsers();
				}
			}
		} else {
			// Only the application context is kept, so no activity is retained past its life.
			Context applicationContext = context.getApplicationContext();

			RequestCache.start();

			WiGame.appContextHolder = applicationContext;

			CookieSyncManager.createInstance(appContextHolder);

			version = v;
			filesDir = applicationContext.getFilesDir();
			cacheDir = applicationContext.getCacheDir();

			lastLocationTime = 0;
			appKey = app_key;
			secretKey = secret_key;
			myAccount = new Account();

			fullscreen = full_screen;

			pendingAchievements = new ArrayList<PendingAchievement>();
			pendingScores = new ArrayList<PendingScore>();
			excludedMarkets = new ArrayList<String>();

			// The handler is created before anything can post to it and before the listener is
			// registered.
			mainHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					WiGame.dispatchMessage(msg);
				}
			};

			AppInfo.setAppKey(appKey);
			AppInfo.setSecretKey(secretKey);
			AppInfo.init(applicationContext);

			// currency labels
			wicoinLabel = Resources.getString("wy_label_wicoin");
			honorLabel = Resources.getString("wy_label_honor");

			// The stored id and name are encrypted strings keyed by their file names; the name
			// file is read only when an id file exists.
			File f = new File(filesDir, "wiyun_id");
			byte[] data = Utils.readFile(f);
			if (data != null) {
				String user_id = Utils.decryptString(null, Utils.bytesToString(data), "wiyun_id");
				myAccount.setId(user_id);

				File f2 = new File(filesDir, "wiyun_name");
				byte[] data2 = Utils.readFile(f2);
				String s = Utils.bytesToString(data2);
				String user_name = Utils.decryptString(null, s, "wiyun_name");
				myAccount.setName(user_name);
			}

			// Needs filesDir, which is set above, before any score or achievement can be cached.
			ScoreStore.init(filesDir);

			// Restores the achievement and leaderboard registries from the saved config before any
			// network call.
			loadAppConfig();

			NetworkState.register(appContextHolder, null);

			imageCache = new ImageCache(appContextHolder);
			imageCache.load();

			// Registered before the event bus starts, so no response is missed.
			registerResponseListener();

			EventBus.getInstance().start();

			if (AppInfo.isSandbox())
				setSandboxMode(true);

			// From here on responseListener handles responses instead of dropping them.
			initialized = true;

			// Reads optional settings from a distribution config class when it is on the class
			// path. getField throws for a missing field, so a missing field skips itself and every
			// later field. Any failure keeps the defaults.
			try {
				Class<?> cls = Class.forName("com.wiyun.distribute.DistributeConfig");
				if (cls != null) {
					Field channelNameField = cls.getField("channelName");
					if (channelNameField != null) {
						channelName = (String) channelNameField.get(null);
					}

					Field disableInAppPurchaseField = cls.getField("disableInAppPurchase");
					if (disableInAppPurchaseField != null) {
						disableInAppPurchase = disableInAppPurchaseField.getBoolean(null);
					}

					Field disableChargeField = cls.getField("disableCharge");
					if (disableChargeField != null) {
						hideRecharge = disableChargeField.getBoolean(null);
					}

					Field checkRomInfoField = cls.getField("checkRomInfo");
					if (checkRomInfoField != null) {
						checkRomInfo = checkRomInfoField.getBoolean(null);
					}
				}
			} catch (Exception e) {
				// distribution config is optional
			}

			// With checkRomInfo, a ROM channel replaces the configured one unless it is empty or
			// unknown. When every ROM-listed package is installed, an MD5 hex digest of the
			// comma-joined list is reported.
			if (checkRomInfo) {
				String rv = detectChannel();
				if (!TextUtils.isEmpty(rv) && !"unknown".equals(rv)) {
					channelName = rv;
				}

				if (!channelPackageFound) {
					String pkgs = detectChannelPackages();
					if (!TextUtils.isEmpty(pkgs)) {
						channelPackageFound = hasAllChannelPackages(pkgs);
						if (channelPackageFound) {
							String digest = DigestUtil.md5Hex(Utils.toBytes(pkgs));
							StatsReporter.reportPackages(appContextHolder, digest);
						}
					}
				}
			}

			StatsReporter.reportLaunch(appContextHolder, WiGame.appKey);

			// A missing permission only produces a warning toast; init goes on in every case.
			if (applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
				Toast.makeText(applicationContext, "you must add INTERNET permission", Toast.LENGTH_SHORT).show();

			if (applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				Toast.makeText(applicationContext, "you must add READ_PHONE_STATE permission", Toast.LENGTH_SHORT)
						.show();

			if (applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
				Toast.makeText(applicationContext, "you must add ACCESS_WIFI_STATE permission", Toast.LENGTH_SHORT)
						.show();

			if (applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
				Toast.makeText(applicationContext, "you must add android.permission.ACCESS_NETWORK_STATE permission",
						Toast.LENGTH_SHORT).show();

			if (applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				Toast.makeText(applicationContext,
						"you must add android.Manifest.permission.WRITE_EXTERNAL_STORAGE permission",
						Toast.LENGTH_SHORT).show();

			if (!supportsAndroidSdk)
				Toast.makeText(applicationContext, "WiGame only support Android 1.6 or higher version",
						Toast.LENGTH_SHORT).show();

			// warn when the user map still uses the SDK's own map key
			if (!"com.wiyun.game".equals(appContextHolder.getPackageName())
					&& Utils.keyEquals(Utils.getMapKey(appContextHolder, Resources.getActivityName("wy_activity_usermap")),
							Utils.toBytes("0OY_NeVg2RsyrJJdZLDHjGwb0u-KU29bKFt6YYQ"), true))
				Toast.makeText(appContextHolder, Resources.getText("wy_toast_replace_map_key"), Toast.LENGTH_LONG).show();

			// Logs in the stored user, or fetches bound users when no id is stored; the app config
			// is requested either way.
			if (!WiGame.forbidAutoLogin) {
				saveSessionForUser(getMyId());
			}
		}

		// Message 14 refreshes the request cache and posts itself again every five minutes.
		mainHandler.sendEmptyMessageDelayed(14, 1000 * 60 * 5);

		InitTasks.run();
	}

	/**
	 * An empty id falls back to the stored one. With neither, needsSwitchAccount is set and bound
	 * users are fetched, and their response logs in the first account. The app config is requested
	 * in every case, which feeds tryShowLoginScreen.
	 */
	private static void saveSessionForUser(String id) {
		if (TextUtils.isEmpty(id))
			id = getMyId();

		if (TextUtils.isEmpty(id)) {
			WiGame.needsSwitchAccount = true;
			Api.getBoundUsers();
		} else {
			Api.login(id);
		}
		Api.getAppConfig(null);
	}

	/**
	 * Example: "a,b" gives true only when both a and b are installed; one unknown package or a
	 * null gid array gives false.
	 */
	private static boolean hasAllChannelPackages(String s) {
		String[] pkgs = s.split(",");
		PackageManager pm = appContextHolder.getPackageManager();
		for (String p : pkgs) {
			try {
				if (pm.getPackageGids(p) == null)
					return false;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Deletes the stored id file but keeps the name file, drops the session and replaces
	 * myAccount. Callers such as logout read the id and name before calling.
	 */
	static void clearSession() {
		synchronized (locationLock) {
			File f1 = new File(filesDir, "wiyun_id");
			f1.delete();

			needsSwitchAccount = false;
			sessionKey = null;
			myAccount = new Account();
			WiGame.profileLoaded = false;

			WiGame.boundUsers = null;
			pendingAction = 0;
		}
	}

	static void registerResponseListener() {
		EventBus.getInstance().addListener(responseListener);
	}

	/**
	 * Waits until the bound users (type 4) and the app config (type 8) have both arrived,
	 * prompting is enabled and it has not run already. Login opens only when no bound account
	 * exists and no action is deferred, and boundUsers is cleared in both cases.
	 */
	private static void tryShowLoginScreen() {
		if (boundUsersLoaded && appConfigReceived && loginDisabledFlag && !loginInProgress) {
			loginInProgress = true;

			if ((boundUsers == null || boundUsers.isEmpty()) && pendingAction == 0) {
				Intent intent = new Intent(appContextHolder, Login.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("force", !noForceLogin);
				intent.putExtra("prompt_binding", hintBinding);
				appContextHolder.startActivity(intent);
			}

			boundUsers = null;
		}
	}

	/**
	 * Keeps the keys and the session in a Bundle so that restoreState can bring them back after
	 * the process is recreated.
	 */
	static void saveState(Bundle b) {
		b.putString("app_key", appKey);
		b.putString("secret_key", secretKey);
		b.putString("session_key", sessionKey);
	}

	static void restoreState(Bundle b) {
		appKey = b.getString("app_key");
		secretKey = b.getString("secret_key");
		sessionKey = b.getString("session_key");
	}

	/**
	 * Runs on the main looper for every message posted to mainHandler. Codes below 1000 are the
	 * SDK's own toasts and timers. Codes from 1000 up forward results to clients, unpacking the
	 * BlobResult or other object that responseListener posted.
	 */
	private static void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (appContextHolder != null && myAccount != null) {
				// Code 1 shows the welcome back as a plain toast; code 2, used after a failed
				// login, shows it as a notice.
				Utils.showToast(String.format(Resources.getString("wy_toast_welcome_back"), myAccount.getName()));
			}
			break;
		case 2:
			if (appContextHolder != null && myAccount != null) {
				Utils.showNotice(String.format(Resources.getString("wy_toast_welcome_back"), myAccount.getName()), true);
			}
			break;
		case 3:
			if (appContextHolder != null) {
				Utils.showToast(Resources.getString("wy_toast_submitting_challenge_result"));
			}
			break;
		case 4:
			if (appContextHolder != null) {
				Utils.showToast(Resources.getString("wy_toast_challenge_result_submitted"));
			}
			break;
		case 5:
			if (appContextHolder != null) {
				Utils.showNotice(Resources.getString("wy_toast_challenge_result_cached"), true);
			}
			break;
		case 6:
			// Keep-alive: pings the server and reports the launch again; the next successful
			// response arms it again.
			Api.keepAlive();
			StatsReporter.reportLaunch(appContextHolder, appKey);
			break;
		case 7:
			if (appContextHolder != null) {
				BlobResult r = (BlobResult) msg.obj;
				// A rank of 0 means the server gave none, so the stored best score is shown
				// instead, as a time on time leaderboards. Example: 125432 ms gives millis 432,
				// 125 s, then 2 min 5 s, shown as 2:05.432. An unknown leaderboard shows no toast.
				if (r.value == 0) {
					String lbId = r.getParam("leaderboard_id");
					int score = ScoreStore.getBestScore(lbId);

					Leaderboard2 defn = LeaderboardRegistry.getLeaderboard(lbId);
					if (defn != null) {
						if (defn.isTime()) {
							int millis = score % 1000;
							score /= 1000;
							int min = score / 60;
							int sec = score % 60;
							String timeString = String.format("%d:%02d.%03d", min, sec, millis);
							Utils.showToast(String.format(Resources.getString("wy_toast_score_submitted_with_rank_0"),
									timeString));
						} else {
							Utils.showToast(String.format(Resources.getString("wy_toast_score_submitted_with_rank_0"),
									String.valueOf(score)));
						}
					}
				} else {
					Utils.showToast(String.format(Resources.getString("wy_toast_score_submitted_with_rank"), r.value));
				}
			}
			break;
		case 8:
			Utils.showToast(Resources.getString("wy_toast_score_cached"));
			break;
		case 9:
			if (appContextHolder != null) {
				if (msg.obj != null) {
					String name = (String) msg.obj;
					Utils.showToast(String.format(Resources.getString("wy_toast_x_achievement_unlocked"), name));
				} else {
					Utils.showToast(Resources.getString("wy_toast_achievement_unlocked"));
				}
			}
			break;
		case 10:
			// arg1 carries the mode picked by showPendingToast; ToastClickListener turns it into
			// the page to open.
			Utils.showActionToast(appContextHolder,
					(String) msg.obj,
					Resources.getLayout("wy_toast_enter"),
					new ToastClickListener(msg.arg1),
					Resources.getId("wy_b_show_challenge"),
					Resources.getId("wy_b_challenge_later"));
			break;
		case 11:
			Utils.hideToastView((View) msg.obj);
			break;
		case 12: {
			// Removes a view from its parent; a null view or one without a parent is ignored.
			View v = (View) msg.obj;
			if (v != null && v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			break;
		}
		case 13:
			if (appContextHolder != null && myAccount != null) {
				Utils.showToast(Resources.getString("wy_toast_device_banned"));
			}
			break;
		case 14:
			RequestCache.refresh();

			mainHandler.sendEmptyMessageDelayed(14, 1000 * 60 * 5);
			break;
		case 15:
			// Sends the current Unix time in seconds minus 300; message 15 is posted five minutes
			// after a login, so this is about the login time.
			checkpoint(new String[] { "login_time", String.valueOf(System.currentTimeMillis() / 1000 - 5 * 60) });
			break;
		case 1000:
			notifyLoggedIn(sessionKey);
			break;
		case 1001:
			notifyLoginFailed();
			break;
		case 1002: {
			String[] params = (String[]) msg.obj;
			notifyLoadGameOK(params[0], params[1]);
			break;
		}
		case 1004: {
			BlobResult r = (BlobResult) msg.obj;
			// User-info, friend and neighbor results parse their call id from a call_id param; the
			// other results use BlobResult.callId.
			notifyUserInfoGot(Utils.parseLong(r.getParam("call_id")), (User) r.data);
			break;
		}
		case 1005: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetUserInfoFailed(Utils.parseLong(r.getParam("call_id")), r.getParam("user_id"));
			break;
		}
		case 1006: {
			BlobResult r = (BlobResult) msg.obj;
			notifyFriendListGot(Utils.parseLong(r.getParam("call_id")), r.getParam("user_id"), (ArrayList<User>) r.data,
					Utils.parseInt(r.getParam("start")));
			break;
		}
		case 1007: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetFriendListFailed(Utils.parseLong(r.getParam("call_id")), r.getParam("user_id"),
					Utils.parseInt(r.getParam("start")));
			break;
		}
		case 1008:
			notifyFriendRequestSent((String) msg.obj);
			break;
		case 1009:
			notifySendFriendRequestFailed((String) msg.obj);
			break;
		case 1010:
			notifyPortraitGot((String) msg.obj);
			break;
		case 1011: {
			PurchaseRecord record = (PurchaseRecord) msg.obj;
			notifyBuyProductOK(record.getAlias(), record.getQuantity(), record.getDlcId(), record.getReceipt());
			break;
		}
		case 1012:
			notifyScoreSubmitted((String) msg.obj, msg.arg1, msg.arg2);
			break;
		case 1013:
			notifyChallengeResultSubmitted((ChallengeResult) msg.obj);
			break;
		case 1014:
			notifyPlayChallenge((ChallengeRequest) msg.obj);
			break;
		case 1017:
			notifyGetLeaderboardListFailed(((BlobResult) msg.obj).callId);
			break;
		case 1018: {
			BlobResult r = (BlobResult) msg.obj;
			notifyLeaderboardListGot(r.callId, (List<Leaderboard>) r.data, Utils.parseInt(r.getParam("start")));
			break;
		}
		case 1019: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGlobalScoresGot(r.callId, (List<Score>) r.data, r.getParam("leaderboard_id"), r.getParam("time_tab"),
					Utils.parseInt(r.getParam("start")), r.value);
			break;
		}
		case 1020: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetGlobalScoresFailed(r.callId, r.getParam("leaderboard_id"), r.getParam("time_tab"),
					Utils.parseInt(r.getParam("start")), Utils.parseInt(r.getParam("count")));
			break;
		}
		case 1021: {
			BlobResult r = (BlobResult) msg.obj;
			notifyFriendScoresGot(r.callId, (List<Score>) r.data, r.getParam("leaderboard_id"), r.getParam("time_tab"),
					Utils.parseInt(r.getParam("start")), r.value);
			break;
		}
		case 1022: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetFriendScoresFailed(r.callId, r.getParam("leaderboard_id"), r.getParam("time_tab"),
					Utils.parseInt(r.getParam("start")), Utils.parseInt(r.getParam("count")));
			break;
		}
		case 1023: {
			BlobResult r = (BlobResult) msg.obj;
			notifyNearbyScoresGot(r.callId, (List<Score>) r.data, r.getParam("leaderboard_id"), r.getParam("time_tab"),
					Utils.parseInt(r.getParam("start")), r.value);
			break;
		}
		case 1024: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetNearbyScoresFailed(r.callId, r.getParam("leaderboard_id"), r.getParam("time_tab"),
					Utils.parseInt(r.getParam("start")), Utils.parseInt(r.getParam("count")));
			break;
		}
		case 1025: {
			BlobResult r = (BlobResult) msg.obj;
			notifyMyScoreInGlobalGot(r.callId, (Score) r.data, r.getParam("leaderboard_id"), r.getParam("time_tab"));
			break;
		}
		case 1026: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetMyScoreInGlobalFailed(r.callId, r.getParam("leaderboard_id"), r.getParam("time_tab"));
			break;
		}
		case 1027: {
			BlobResult r = (BlobResult) msg.obj;
			notifyMyScoreInFriendGot(r.callId, (Score) r.data, r.getParam("leaderboard_id"), r.getParam("time_tab"));
			break;
		}
		case 1028: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetMyScoreInFriendFailed(r.callId, r.getParam("leaderboard_id"), r.getParam("time_tab"));
			break;
		}
		case 1029: {
			BlobResult r = (BlobResult) msg.obj;
			notifyMyScoreInNearbyGot(r.callId, (Score) r.data, r.getParam("leaderboard_id"), r.getParam("time_tab"));
			break;
		}
		case 1030: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetMyScoreInNearbyFailed(r.callId, r.getParam("leaderboard_id"), r.getParam("time_tab"));
			break;
		}
		case 1031: {
			BlobResult r = (BlobResult) msg.obj;
			notifyScoreBlobGot(r.callId, (String) r.data, (String) r.extra);
			break;
		}
		case 1032: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetScoreBlobFailed(r.callId, (String) r.data);
			break;
		}
		case 1033:
			notifyNoBoundUsers();
			break;
		case 1034:
			notifyGetAchievementListFailed(((BlobResult) msg.obj).callId);
			break;
		case 1035: {
			BlobResult r = (BlobResult) msg.obj;
			notifyAchievementListGot(r.callId, (List<Achievement>) r.data, Utils.parseInt(r.getParam("start")));
			break;
		}
		case 1036:
			notifyAchievementIconGot((String) msg.obj);
			break;
		case 1042:
			notifySaveGameOK(((BlobResult) msg.obj).getParam("tag"));
			break;
		case 1043:
			notifySaveGameFailed(((BlobResult) msg.obj).getParam("tag"));
			break;
		case 1044:
			wySaveGameProgress((String) msg.obj, msg.arg1, msg.arg2);
			break;
		case 1047:
			notifyLoadGameProgress((String) msg.obj, msg.arg1, msg.arg2);
			break;
		case 1048:
			notifyLoadGameFailed((String) msg.obj);
			break;
		case 1049: {
			String[] params = (String[]) msg.obj;
			notifyLoggedOut(params[0], params[1]);
			break;
		}
		case 1050: {
			Object[] params = (Object[]) msg.obj;
			notifyUrlAccepted((String) params[0], (String) params[1], (Map<String, String>) params[2]);
			break;
		}
		case 1051: {
			BlobResult r = (BlobResult) msg.obj;
			notifyNeighborListGot(Utils.parseLong(r.getParam("call_id")), (ArrayList<User>) r.data,
					Utils.parseInt(r.getParam("start")));
			break;
		}
		case 1052: {
			BlobResult r = (BlobResult) msg.obj;
			notifyGetNeighborListFailed(Utils.parseLong(r.getParam("call_id")), Utils.parseInt(r.getParam("start")));
			break;
		}
		case 1053: {
			DlcDownloader.Event event = (DlcDownloader.Event) msg.obj;
			notifyGetDLCOK(event.alias, event.dlcId, event.path);
			break;
		}
		case 1054: {
			DlcDownloader.Event event = (DlcDownloader.Event) msg.obj;
			notifyGetDLCFailed(event.alias, event.dlcId, event.errorCode);
			break;
		}
		case 1055: {
			DlcDownloader.Event event = (DlcDownloader.Event) msg.obj;
			notifyGetDLCProgress(event.alias, event.dlcId, msg.arg1, msg.arg2);
			break;
		}
		case 1056:
			notifyDeleteGameFailed(((BlobResult) msg.obj).getParam("tag"));
			break;
		case 1057:
			notifyDeleteGameOK(((BlobResult) msg.obj).getParam("tag"));
			break;
		case 10111: {
			PurchaseRecord record = (PurchaseRecord) msg.obj;
			notifyBuyProductFailed(record.getAlias(), record.getQuantity(), record.getErrorCode());
			break;
		}
		case 10112: {
			PurchaseRecord record = (PurchaseRecord) msg.obj;
			notifyBuyProductRestored(record.getAlias(), record.getQuantity(), record.getDlcId(), record.getReceipt());
			break;
		}
		case 10113:
			notifyVerifyTransactionOK(((BlobResult) msg.obj).getParam("transaction_id"));
			break;
		case 10114:
			notifyVerifyTransactionFailed(((BlobResult) msg.obj).getParam("transaction_id"));
			break;
		case 10115:
			notifyGetProductListFailed(((BlobResult) msg.obj).callId);
			break;
		case 10116: {
			BlobResult r = (BlobResult) msg.obj;
			notifyProductListGot(r.callId, (List<Product>) r.data);
			break;
		}
		case 10141:
			notifyChallengeRequestSent();
			break;
		default:
			break;
		}
	}

	/** Gets a value indicating whether current user has logged in. */
	public static boolean isLoggedIn() {
		// An empty or null session key counts as logged out, whatever myAccount holds.
		return !TextUtils.isEmpty(sessionKey);
	}

	/**
	 * Logs in the given user, or requests the bound users when no id is known.
	 * 
	 * @param user_id WiYun user id.
	 */
	public static void login(String user_id) {
		// Same path as init's automatic login, so an empty id falls back to the stored one or to
		// the bound-user list.
		saveSessionForUser(user_id);
	}

	/** Logs out current account. */
	public static void logout() {
		// Does nothing when not logged in. The id and name are read before clearSession empties
		// the account, then sent to clients as 1049.
		if (isLoggedIn()) {
			String[] info = new String[] { getMyId(), getMyName() };

			clearSession();

			Message msg = Message.obtain(mainHandler, 1049, info);
			mainHandler.sendMessage(msg);
		}
	}

	/** Gets current logged in user's name, or an empty string. */
	public static String getMyName() {
		// Returns an empty string instead of null when no name is known.
		return myAccount.getName() == null ? "" : myAccount.getName();
	}

	static boolean isProfileLoaded() {
		return profileLoaded;
	}

	/** Whether the network is available. */
	public static boolean isNetworkAvailable() {
		// True as soon as any network reports CONNECTED; false before init or without a
		// ConnectivityManager.
		if (appContextHolder == null)
			return false;

		ConnectivityManager cm = (ConnectivityManager) appContextHolder.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}

		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if (infos != null) {
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shows a toast about pending friend requests, challenges, messages and notices.
	 */
	public static void showPendingToast(Context context) {
		// Joins one line per non-zero count. mode keeps the last kind found and becomes 5 when
		// more than one kind is present. Example: 2 friend requests only give mode 2; 1 challenge
		// and 3 messages give mode 5, which opens the profile. Nothing shows when every count is
		// zero.
		int modes = 0;
		int mode = 0;

		StringBuffer buf = new StringBuffer();
		if (pendingFriendCount > 0) {
			modes++;
			mode = 2;
			buf.append(String.format(Resources.getString("wy_label_my_friends_hint2"), pendingFriendCount));
		}

		if (pendingChallengeCount > 0) {
			modes++;
			mode = 1;
			if (buf.length() > 0)
				buf.append("\n");
			buf.append(String.format(Resources.getString("wy_label_pending_challenge_hint"), pendingChallengeCount));
		}

		if (unreadMessageCount > 0) {
			modes++;
			mode = 3;
			if (buf.length() > 0)
				buf.append("\n");
			buf.append(String.format(Resources.getString("wy_label_my_message_hint2"), unreadMessageCount));
		}

		if (noticeCount > 0) {
			modes++;
			mode = 4;
			if (buf.length() > 0)
				buf.append("\n");
			buf.append(String.format(Resources.getString("wy_label_system_notice_hint2"), noticeCount));
		}

		if (modes > 0) {
			// several kinds pending: open the profile
			if (modes > 1)
				mode = 5;
			Message msg = Message.obtain(mainHandler, 10, mode, 0, buf.toString());
			mainHandler.sendMessage(msg);
		}
	}

	/**
	 * Launches the main UI, optionally on the given first page.
	 */
	public static void startUI(String first_page) {
		// Opens Home directly when offline or when a user id is known. Only an online device with
		// no user goes through the switcher, with ACTION_SHOW_HOME and the first page deferred.
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before start cloud");
		}

		if (!isNetworkAvailable() || !TextUtils.isEmpty(getMyId())) {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			i.putExtra("first_page", first_page);
			appContextHolder.startActivity(i);
		} else {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_SHOW_HOME;
			pendingFirstPage = first_page;
		}
	}

	/** Launches the main UI. */
	public static void startUI() {
		startUI(null);
	}

	/** Opens the feedback composer. */
	public static void sendFeedback(String content) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before send feedback");
		}

		// Offline only shows a toast and defers nothing. The feedback text travels in
		// pendingLeaderboardId and becomes the topic_id extra of ComposeTopic.
		if (!WiGame.isNetworkAvailable()) {
			Utils.showToast(Resources.getString("wy_toast_no_network_to_send_feedback"));
		} else if (TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_FEEDBACK;
			pendingLeaderboardId = content;
		} else {
			pendingAction = ACTION_FEEDBACK;
			pendingLeaderboardId = content;

			runPendingAction();
		}
	}

	/** Opens the share UI. */
	public static void openShareUI() {
		// Same pattern as the other launchers below: online with no user opens the switcher and
		// defers the action; otherwise Home opens with pending_action, even offline.
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open share ui");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_SHARE;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_SHARE);
			appContextHolder.startActivity(i);
		}
	}

	/** Opens the unread notices. */
	public static void openUnreadNotices() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open unread notices");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_NOTICES;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_NOTICES);
			appContextHolder.startActivity(i);
		}
	}

	public static void openUnreadMessage(String id) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open unread messages");
		}

		// The message id is deferred in pendingLeaderboardId, or sent at once as the lb_id extra.
		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_UNREAD_MESSAGE;
			pendingLeaderboardId = id;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_UNREAD_MESSAGE);
			i.putExtra("lb_id", id);
			appContextHolder.startActivity(i);
		}
	}

	/** Opens the unread messages. */
	public static void openUnreadMessages() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open unread messages");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_UNREAD_MESSAGES;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_UNREAD_MESSAGES);
			appContextHolder.startActivity(i);
		}
	}

	/** Opens the pending friend requests. */
	public static void openPendingFriends() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open pending friends");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_PENDING_FRIENDS;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_PENDING_FRIENDS);
			appContextHolder.startActivity(i);
		}
	}

	/** Opens my profile page. */
	public static void openMyProfile() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open my profile");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_ME;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_ME);
			appContextHolder.startActivity(i);
		}
	}

	/** Shows all pending challenges. */
	public static void openPendingChallenges() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open pending challenges");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_PENDING_CHALLENGES;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_PENDING_CHALLENGES);
			appContextHolder.startActivity(i);
		}
	}

	/** Shows the developer's games. */
	public static void openDeveloperGames() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open developer games");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_DEVELOPER_GAMES;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_DEVELOPER_GAMES);
			appContextHolder.startActivity(i);
		}
	}

	/** Shows the discussions about your game. */
	public static void openDiscussion() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open discussion");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_DISCUSSION;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_DISCUSSION);
			appContextHolder.startActivity(i);
		}
	}

	/** Shows the achievements of the current game. */
	public static void openAchievements() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open achievements");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_ACHIEVEMENTS;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_ACHIEVEMENTS);
			appContextHolder.startActivity(i);
		}
	}

	/** Opens the recharge page. */
	public static void openChargeUI() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open recharge");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_RECHARGE;
		} else {
			// With a user, or offline, the recharge page opens directly instead of going through
			// Home.
			Intent i = new Intent(appContextHolder, ChargeBuy.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContextHolder.startActivity(i);
		}
	}

	/** Opens the plaza tab of the main UI. */
	public static void openWiYunPlaza() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open wiyun plaza");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_WIYUN_PLAZA;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_WIYUN_PLAZA);
			// Tab 0 is sent both here and when the same action is replayed by runPendingAction.
			i.putExtra("tab", 0);

			appContextHolder.startActivity(i);
		}
	}

	/** Shows all leaderboards. */
	public static void openLeaderboards() {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open leaderboard");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_LEADERBOARDS;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_LEADERBOARDS);
			appContextHolder.startActivity(i);
		}
	}

	/** Shows one leaderboard. */
	public static void openLeaderboard(String lb_id) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before open leaderboard");
		}

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);

			pendingAction = ACTION_GO_LEADERBOARD;
			pendingLeaderboardId = lb_id;
		} else {
			Intent i = new Intent(appContextHolder, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pending_action", ACTION_GO_LEADERBOARD);
			i.putExtra("lb_id", lb_id);
			appContextHolder.startActivity(i);
		}
	}

	/** Opens the UI for sending a challenge. */
	public static void sendChallenge(String def_id, int score, byte[] blob) {
		sendChallenge(def_id, score, blob, null);
	}

	/** Opens the UI for sending a challenge. */
	public static void sendChallenge(String def_id, int score, byte[] blob, String leaderboard_id) {
		// The intent is built first so that it can either start now or be stored as
		// pendingChallengeIntent. Unlike the other launchers, this one does not check the network.
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before send challenge");
		}

		Intent i = new Intent(appContextHolder, SendChallenge.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("def_id", def_id);
		i.putExtra("score", score);
		i.putExtra("blob", blob);
		i.putExtra("leaderboard_id", leaderboard_id);

		if (TextUtils.isEmpty(getMyId())) {
			pendingChallengeIntent = i;
			pendingAction = ACTION_SHOW_CHALLENGE;

			Intent i2 = new Intent(appContextHolder, SwitchAccount.class);
			i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i2.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i2);
		} else {
			appContextHolder.startActivity(i);
		}
	}

	/** Submits the result of a played challenge in the background. */
	public static void submitChallengeResult(String ctu_id, int result, int score, byte[] blob) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before send challenge");
		}

		if (ctu_id == null) {
			throw new IllegalArgumentException("ChallengeToUser id is empty");
		}

		// The fixed id set by testPlayChallenge only shows the submitted toast and sends nothing
		// to the server.
		if ("test_ctu_id".equals(ctu_id)) {
			mainHandler.sendEmptyMessage(4);
			return;
		}

		// Only one result can be in flight; a second one is logged and dropped, not queued.
		if (pendingChallengeResult != null) {
			Log.w(LOG, "another challenge result is in submitting, so quickly you finish another challenge?");
			return;
		}

		if (TextUtils.isEmpty(getMyId())) {
			Log.w(LOG, "There is no bound user found, where do you receive this challenge?");
			return;
		}

		pendingChallengeResult = new ChallengeResult();
		pendingChallengeResult.setUserId(getMyId());
		pendingChallengeResult.setCtuId(ctu_id);
		pendingChallengeResult.setScore(score);
		// result is reduced to its sign: 7 becomes 1, -3 becomes -1 and 0 stays 0.
		pendingChallengeResult.setResult(result > 0 ? 1 : result < 0 ? -1 : 0);
		pendingChallengeResult.setBlob(blob);

		submitPendingChallengeResult();
	}

	private static void submitPendingChallengeResult() {
		mainHandler.sendEmptyMessage(3);

		Api.submitChallengeResult(pendingChallengeResult.getCtuId(),
				pendingChallengeResult.getResult(),
				pendingChallengeResult.getScore(),
				pendingChallengeResult.getBlob());
	}

	/** Submits a score with UI. */
	public static void submitScore(String lb_id, int score, byte[] blob) {
		submitScore(lb_id, score, blob, null, false);
	}

	/** Submits a score with an extra value, with UI. */
	public static void submitScore(String lb_id, int score, byte[] blob, String ext_value) {
		submitScore(lb_id, score, blob, ext_value, false);
	}

	/** Submits a score, with or without UI. */
	public static void submitScore(String lb_id, int score, byte[] blob, boolean without_ui) {
		submitScore(lb_id, score, blob, null, without_ui);
	}

	/**
	 * Submits a score. Without network, or without a user when no UI is wanted, the score is cached.
	 */
	public static void submitScore(String lb_id, int score, byte[] blob, String ext_value, boolean without_ui) {
		// Picks one of three paths. Offline, the score is cached. Online with no user, it is
		// cached when no UI is wanted and deferred behind the switcher otherwise. With a user, it
		// is either sent directly or shown in SubmitScore.
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before submit score");
		}

		if (TextUtils.isEmpty(lb_id)) {
			throw new IllegalArgumentException("leaderboard id is empty");
		}

		// The location is captured now, so a cached score keeps the place where it was made.
		PendingScore ps = new PendingScore();

		ps.userId = getMyId();
		ps.leaderboardId = lb_id;
		ps.score = score;
		ps.blob = blob;
		ps.extValue = ext_value;
		ps.createdTime = System.currentTimeMillis();
		ps.latitude = getLatitude();
		ps.longitude = getLongitude();
		ps.withoutUI = without_ui;

		// The cached toast (message 8) can be suppressed, but the score is stored in every offline
		// case.
		if (!isNetworkAvailable()) {
			if (!WiGame.hideScoreToast) {
				mainHandler.sendEmptyMessage(8);
			}
			ScoreStore.saveScore(ps);
		} else if (TextUtils.isEmpty(getMyId())) {
			// Without UI, no switcher opens and the score simply waits in the store.
			if (without_ui) {
				if (!WiGame.hideScoreToast) {
					mainHandler.sendEmptyMessage(8);
				}
				ScoreStore.saveScore(ps);
			} else {
				pendingAction = ACTION_SUBMIT_SCORE;
				pendingScores.add(ps);

				Intent i2 = new Intent(appContextHolder, SwitchAccount.class);
				i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (boundUsers != null)
					i2.putParcelableArrayListExtra("bound_users", boundUsers);
				appContextHolder.startActivity(i2);
			}
		} else {
			// The score joins pendingScores before the call, and its callId is how the type-17
			// response finds it.
			if (without_ui) {
				pendingScores.add(ps);
				ps.callId = Api.submitScore(ps.leaderboardId, ps.score, ps.blob, ps.extValue, ps.latitude,
						ps.longitude);
			} else {
				Intent intent = new Intent(appContextHolder, SubmitScore.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("pending_score", ps);
				appContextHolder.startActivity(intent);
			}
		}
	}

	/** Checks whether an achievement was unlocked. */
	public static boolean isAchievementUnlocked(String ach_id) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before unlock achievement");
		}

		if (TextUtils.isEmpty(ach_id)) {
			throw new IllegalArgumentException("achievement id is empty");
		}

		return ScoreStore.isAchievementUnlocked(ach_id);
	}

	/** Unlocks an achievement; it is cached when no user is bound. */
	public static void unlockAchievement(String ach_id) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before unlock achievement");
		}

		if (TextUtils.isEmpty(ach_id)) {
			throw new IllegalArgumentException("achievement id is empty");
		}

		// A pending unlock for the same id makes this call a no-op, logged as a warning.
		if (findPendingAchievement(ach_id) != null) {
			Log.w(LOG, "same achievement is in unlocking, you want to unlock twice?");
			return;
		}

		// An achievement the store already has as unlocked is skipped without a toast.
		if (ScoreStore.isAchievementUnlocked(ach_id))
			return;

		PendingAchievement pa = new PendingAchievement();
		pa.userId = getMyId();
		pa.achievementId = ach_id;
		pa.unlockTime = System.currentTimeMillis();

		// The toast shows before any server answer and uses the registry name when the id is
		// known.
		if (!WiGame.hideAchievementUnlockToast) {
			AchievementDefinition ach = LeaderboardRegistry.getAchievement(ach_id);
			if (ach == null) {
				mainHandler.sendEmptyMessage(9);
			} else {
				mainHandler.sendMessage(Message.obtain(mainHandler, 9, ach.getName()));
			}
		}

		// With no user the unlock is only stored locally; otherwise it joins the pending list and
		// goes to the server.
		if (TextUtils.isEmpty(getMyId())) {
			ScoreStore.saveAchievement(pa);
		} else {
			pendingAchievements.add(pa);
			Api.unlockAchievement(pa.achievementId);
		}
	}

	/** Opens the purchase dialog for a product. */
	public static void buy(String alias, int quantity) {
		// Returns silently when purchases are disabled, even before the init check.
		if (disableInAppPurchase) {
			return;
		}

		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before start cloud");
		}

		// The purchase intent is stored first; with a user, or offline, runPendingAction starts it
		// at once.
		pendingAction = ACTION_BUY;
		pendingPurchaseIntent = new Intent(appContextHolder, PurchaseDialog.class);
		pendingPurchaseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pendingPurchaseIntent.putExtra("alias", alias);
		pendingPurchaseIntent.putExtra("quantity", quantity);

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);
		} else {
			runPendingAction();
		}
	}

	/** Loads a named saved game from the cloud. */
	public static void loadGame(String name) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before start cloud");
		}

		// The name is stored as a deferred load and, unless the switcher is needed,
		// runPendingAction starts a LoadGameTask at once.
		pendingAction = ACTION_LOAD_GAME;
		pendingSaveGame = new PendingSaveGame();
		pendingSaveGame.name = name;

		if (isNetworkAvailable() && TextUtils.isEmpty(getMyId())) {
			needsSwitchAccount = true;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);
		} else {
			runPendingAction();
		}
	}

	/**
	 * Has no init check and relies on appContextHolder having been set.
	 */
	public static void showSwitchAccountDialog() {
		Intent i = new Intent(appContextHolder, SwitchAccount.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (boundUsers != null)
			i.putParcelableArrayListExtra("bound_users", boundUsers);

		appContextHolder.startActivity(i);
	}

	/**
	 * Linear search by achievement id; null when the list is missing or no entry matches.
	 */
	private static PendingAchievement findPendingAchievement(String id) {
		if (pendingAchievements != null) {
			for (PendingAchievement pa : pendingAchievements) {
				if (pa.achievementId.equals(id))
					return pa;
			}
		}

		return null;
	}

	/**
	 * Builds a ChallengeRequest from the challenge data and passes it to clients as 1014, then
	 * broadcasts RESET; a blob is set only when one is given.
	 */
	static void dispatchChallengeRequest(String defId, ChallengeToUser ctu, ChallengeInfo2 info, byte[] blob) {
		if (appContextHolder != null) {
			ChallengeRequest cr = new ChallengeRequest();
			cr.setChallengeDefinitionId(defId);
			cr.setCtuId(ctu.getId());
			cr.setFromUsername(info.getFromUsername());
			cr.setScore(info.getScore());
			cr.setPortraitUrl(info.getPortraitUrl());
			cr.setBid(info.getBid());
			cr.setFromUserId(info.getFromUserId());

			if (blob != null)
				cr.setBlob(blob);
			Message msg = Message.obtain(mainHandler, 1014, cr);
			mainHandler.sendMessage(msg);

			Intent intent = new Intent("com.wiyun.game.RESET");
			appContextHolder.sendBroadcast(intent);
		}
	}

	/**
	 * The fixed ctu id makes a later submitChallengeResult show the submitted toast without a
	 * server call.
	 */
	public static void testPlayChallenge(ChallengeRequest cr) {
		if (appContextHolder != null) {
			cr.setCtuId("test_ctu_id");
			Message msg = Message.obtain(mainHandler, 1014, cr);
			mainHandler.sendMessage(msg);

			Intent intent = new Intent("com.wiyun.game.RESET");
			appContextHolder.sendBroadcast(intent);
		}
	}

	/** Saves game data to the cloud under a name. */
	public static void saveGame(String name, byte[] datas) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before save game");
		}

		// Saving requires the network; offline shows a notice and stores nothing.
		if (!isNetworkAvailable()) {
			Utils.showNotice(Resources.getString("wy_label_no_network_to_save_game"), true);
			return;
		}

		pendingSaveGame = new PendingSaveGame();
		pendingSaveGame.blob = datas;
		pendingSaveGame.name = name;

		if (TextUtils.isEmpty(getMyId())) {
			pendingAction = ACTION_SAVE_GAME;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);
		} else {
			pendingAction = ACTION_SAVE_GAME;
			runPendingAction();
		}
	}

	/** Deletes a named saved game from the cloud. */
	public static void deleteGame(String name) {
		if (appContextHolder == null) {
			throw new IllegalStateException("You should call init before delete a game archive");
		}

		if (!isNetworkAvailable()) {
			Utils.showNotice(Resources.getString("wy_label_no_network_to_delete_game"), true);
			return;
		}

		// Recorded before the user check so runPendingAction can send it later; it is not cleared
		// after use.
		pendingDeleteName = name;

		if (TextUtils.isEmpty(getMyId())) {
			pendingAction = ACTION_DELETE_GAME;

			Intent i = new Intent(appContextHolder, SwitchAccount.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (boundUsers != null)
				i.putParcelableArrayListExtra("bound_users", boundUsers);

			appContextHolder.startActivity(i);
		} else {
			pendingAction = ACTION_DELETE_GAME;
			runPendingAction();
		}
	}

	public static double getLatitude() {
		return AppInfo.getLatitude();
	}

	public static double getLongitude() {
		return AppInfo.getLongitude();
	}

	/**
	 * Runs under locationLock. With no known location it tries the last network fix, then the last
	 * GPS fix. If neither exists it requests updates; otherwise the fix is stored and reported. A
	 * location already known is reported again.
	 */
	private static void fetchLastKnownLocation() {
		synchronized (locationLock) {
			if (AppInfo.getLocation() == null) {
				LocationManager lm = (LocationManager) appContextHolder.getSystemService(Context.LOCATION_SERVICE);

				Location location = null;
				try {
					location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location == null) {
						location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				} catch (Exception e) {
				}
				if (location == null) {
					if (appContextHolder.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						// requestLocationUpdates without a Looper argument delivers on the calling
						// thread's looper, so the requests are posted to the main handler. Updates
						// come at most every 10 minutes or 1000 m. Network updates need coarse
						// permission and GPS updates fine permission.
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								try {
									LocationManager lm = (LocationManager) appContextHolder
											.getSystemService(Context.LOCATION_SERVICE);
									lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60 * 10,
											1000f, locationListener);
								} catch (Exception e) {
								}
							}
						});
					}

					if (appContextHolder.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								try {
									LocationManager lm = (LocationManager) appContextHolder
											.getSystemService(Context.LOCATION_SERVICE);
									lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60 * 10, 1000f,
											locationListener);
								} catch (Exception e) {
								}
							}
						});
					}
				} else {
					AppInfo.setLocation(location);

					// A last-known fix is reported at once, with no further updates requested.
					reportLocation();
				}
			} else {
				reportLocation();
			}
		}
	}

	/**
	 * Sends only with a known user, a stored location and no login in flight.
	 */
	private static void reportLocation() {
		if (myAccount != null && !TextUtils.isEmpty(getMyId()) && AppInfo.getLocation() != null && !isLoggingIn()) {
			Api.reportLocation(AppInfo.getLatitude(), AppInfo.getLongitude());

			try {
				// Locale.US keeps a dot as the decimal mark whatever the device locale; a failure
				// to set the cookie is ignored.
				CookieManager.getInstance().setCookie(
						"http://sdk-host.example",
						String.format(Locale.US, "wigame_config_location=%f,%f;domain=%s", getLatitude(), getLongitude(),
								"sdk-host.example"));
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The id is encrypted with the file name as its key name, matching the decryption in init.
	 */
	static void saveUserId(String user_id) {
		// write encrypted user id to file
		File f = new File(filesDir, "wiyun_id");
		Utils.writeFile(f, Utils.encryptString(null, user_id, "wiyun_id"));
	}

	/**
	 * Stores the raw config JSON unencrypted, for loadAppConfig at the next init.
	 */
	static void saveAppConfig(byte[] datas) {
		File f = new File(filesDir, "wiyun_app_config");
		Utils.writeFile(f, datas);
	}

	/**
	 * A missing file, empty content or malformed JSON leaves the registries as they were.
	 */
	static void loadAppConfig() {
		File f = new File(filesDir, "wiyun_app_config");
		if (f.exists()) {
			byte[] data = Utils.readFile(f);
			String s = Utils.bytesToString(data);
			if (!TextUtils.isEmpty(s)) {
				try {
					AppConfig config = AppConfig.fromJson(new JSONObject(s));
					LeaderboardRegistry.setAchievements(config.getAchievements());
					LeaderboardRegistry.setLeaderboards(config.getLeaderboards());
				} catch (JSONException e) {
				}
			}
		}
	}

	static void saveUserName(String user_name) {
		// write encrypted user name to file
		File f = new File(filesDir, "wiyun_name");
		Utils.writeFile(f, Utils.encryptString(null, user_name, "wiyun_name"));
	}

	/**
	 * Both delete helpers are used after a 403 login failure, so the next start has no stored
	 * user.
	 */
	static void deleteUserIdFile() {
		File f = new File(filesDir, "wiyun_id");
		f.delete();
	}

	static void deleteUserNameFile() {
		File f = new File(filesDir, "wiyun_name");
		f.delete();
	}

	public static Context getContext() {
		return appContextHolder;
	}

	static void sendBroadcastIntent(Intent i) {
		if (appContextHolder != null) {
			appContextHolder.sendBroadcast(i);
		}
	}

	static void clearImageCache() {
		if (imageCache != null) {
			imageCache.clear();
		}
	}

	/**
	 * Returns null until init has created the cache.
	 */
	static Bitmap getCachedBitmap(String id, String url, int defaultId) {
		if (imageCache == null)
			return null;
		return imageCache.get(id, url, defaultId);
	}

	/** Gets current logged in user's id, or an empty string. */
	public static String getMyId() {
		// Never null: an empty string stands for no user, and every user check in this class uses
		// TextUtils.isEmpty on it.
		return myAccount == null ? "" : TextUtils.isEmpty(myAccount.getId()) ? "" : myAccount.getId();
	}

	/**
	 * Returns the same live Account as getMyInfo, which clearSession replaces rather than clears.
	 */
	static Account getMyUser() {
		return myAccount;
	}

	/** Gets current logged in user's info. */
	public static User getMyInfo() {
		return myAccount;
	}

	static String getSessionKey() {
		return sessionKey;
	}

	static void setSessionKey(String session_key) {
		sessionKey = session_key;
	}

	static boolean isLoggingIn() {
		return loggingIn;
	}

	static void setLoggingIn(boolean in) {
		loggingIn = in;
	}

	/** Whether the welcome back toast is hidden. */
	public static boolean isHideWelcomeBackToast() {
		return hideWelcomeBackToast;
	}

	/** Sets whether the welcome back toast is hidden. */
	public static void setHideWelcomeBackToast(boolean hide) {
		hideWelcomeBackToast = hide;
	}

	/** Whether the pending notice toast is hidden. */
	public static boolean isHideNoticeToast() {
		return hideNoticeToast;
	}

	/** Sets whether the pending notice toast is hidden. */
	public static void setHideNoticeToast(boolean hide) {
		hideNoticeToast = hide;
	}

	/** Sets whether score toasts are hidden. */
	public static void setHideScoreToast(boolean hide) {
		hideScoreToast = hide;
	}

	/** Whether score toasts are hidden. */
	public static boolean isHideScoreToast() {
		return hideScoreToast;
	}

	/** Sets whether the achievement unlocked toast is hidden. */
	public static void setHideAchievementUnlockToast(boolean hide) {
		hideAchievementUnlockToast = hide;
	}

	/** Whether the achievement unlocked toast is hidden. */
	public static boolean isHideAchievementUnlockToast() {
		return hideAchievementUnlockToast;
	}

	/** Whether the recharge entry is hidden. */
	public static boolean isHideRecharge() {
		return hideRecharge;
	}

	/** Sets whether the recharge entry is hidden. */
	public static void setHideRecharge(boolean hide) {
		hideRecharge = hide;
	}

	public static Handler getHandler() {
		return mainHandler;
	}

	static void clearPendingChallenge() {
		pendingChallengeIntent = null;
	}

	/**
	 * Replays the deferred request once and then resets pendingAction to zero in every case. Page
	 * actions open Home with pending_action. The other cases start the stored intents, uploads,
	 * loads, deletes or score submissions.
	 */
	static void runPendingAction() {
		switch (pendingAction) {
		case ACTION_SHOW_CHALLENGE:
			appContextHolder.startActivity(pendingChallengeIntent);
			pendingChallengeIntent = null;
			break;
		case ACTION_GO_LEADERBOARD:
		case ACTION_GO_LEADERBOARDS:
		case ACTION_GO_DISCUSSION:
		case ACTION_GO_ACHIEVEMENTS:
		case ACTION_GO_DEVELOPER_GAMES:
		case ACTION_GO_PENDING_CHALLENGES:
		case ACTION_GO_ME:
		case ACTION_GO_PENDING_FRIENDS:
		case ACTION_GO_UNREAD_MESSAGES:
		case ACTION_GO_NOTICES:
		case ACTION_GO_UNREAD_MESSAGE:
		case ACTION_SHARE:
		case ACTION_GO_WIYUN_PLAZA:
			// When Home is already visible nothing is started and pendingLeaderboardId is kept;
			// pendingAction is still reset at the end.
			if (Home.visible)
				break;

			Intent intent = new Intent(appContextHolder, Home.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("pending_action", pendingAction);
			switch (pendingAction) {
			case ACTION_GO_LEADERBOARD:
				intent.putExtra("lb_id", pendingLeaderboardId);
				break;
			case ACTION_GO_UNREAD_MESSAGE:
				intent.putExtra("lb_id", pendingLeaderboardId);
				break;
			case ACTION_GO_WIYUN_PLAZA:
				intent.putExtra("tab", 0);
				break;
			default:
				break;
			}
			appContextHolder.startActivity(intent);
			pendingLeaderboardId = null;
			break;
		case ACTION_SHOW_HOME:
			Intent intent2 = new Intent(appContextHolder, Home.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("first_page", pendingFirstPage);
			appContextHolder.startActivity(intent2);
			break;
		// Save and load both use pendingSaveGame and set it to null afterwards.
		case ACTION_SAVE_GAME:
			uploadGame(pendingSaveGame.name, pendingSaveGame.blob);
			pendingSaveGame = null;
			break;
		case ACTION_BUY:
			appContextHolder.startActivity(pendingPurchaseIntent);
			pendingPurchaseIntent = null;
			break;
		// Sends a delete for the stored name; the server's answer arrives as response type 81.
		case ACTION_DELETE_GAME:
			Api.deleteGame(pendingDeleteName);
			break;
		case ACTION_LOAD_GAME:
			startLoadGame(pendingSaveGame.name);
			pendingSaveGame = null;
			break;
		// Scores that already have a callId were sent and are skipped; the rest are submitted
		// directly or opened in SubmitScore.
		case ACTION_SUBMIT_SCORE:
			if (pendingScores != null) {
				for (PendingScore ps : pendingScores) {
					if (ps.callId != 0)
						continue;

					if (ps.withoutUI) {
						ps.callId = Api.submitScore(ps.leaderboardId, ps.score, ps.blob, ps.extValue, ps.latitude,
								ps.longitude);
					} else {
						Intent intent3 = new Intent(appContextHolder, SubmitScore.class);
						intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent3.putExtra("pending_score", ps);
						appContextHolder.startActivity(intent3);
					}
				}
			}
			break;
		case ACTION_FEEDBACK:
			Intent intent4 = new Intent(appContextHolder, ComposeTopic.class);
			intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent4.putExtra("topic_id", pendingLeaderboardId);
			intent4.putExtra("post_mode", 4);
			appContextHolder.startActivity(intent4);
			break;
		case ACTION_RECHARGE:
			Intent intent5 = new Intent(appContextHolder, ChargeBuy.class);
			intent5.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContextHolder.startActivity(intent5);
			break;
		default:
			break;
		}

		// Reached by every case, so a second call does nothing until a new action is stored.
		pendingAction = 0;
	}

	/** Adds a WiGame client to receive callbacks; a client of the same class replaces the old one. */
	public synchronized static void addWiGameClient(WiGameClient client) {
		// Scans from the end so removals do not shift indexes still to be visited. Null entries
		// and clients with the same class name are removed, so a newer client replaces an older
		// one of its class. Adding an instance that is already present returns at once.
		if (clients != null) {
			for (int i = clients.size() - 1; i >= 0; --i) {
				WiGameClient c = clients.get(i);
				if (c == client)
					return;

				if (c == null || c.getClass().getName().equals(client.getClass().getName())) {
					clients.remove(i);
				}
			}
			clients.add(client);
		}
	}

	/** Removes a WiGame client. */
	public synchronized static void removeWiGameClient(WiGameClient client) {
		// Removes by identity; a client that was never added leaves the list unchanged.
		if (clients != null) {
			for (int i = clients.size() - 1; i >= 0; --i) {
				WiGameClient c = clients.get(i);
				if (c == client) {
					clients.remove(i);
				}
			}
		}
	}

	/**
	 * Returns the first pending score with that call id, or null.
	 */
	static PendingScore findPendingScore(long callId) {
		if (pendingScores != null) {
			for (PendingScore ps : pendingScores) {
				if (ps.callId == callId)
					return ps;
			}
		}

		return null;
	}

	/**
	 * Each notify method holds the class lock, like addWiGameClient and removeWiGameClient, and
	 * calls only clients that implement the matching interface. All notify methods are reached
	 * through dispatchMessage on the main looper.
	 */
	static synchronized void notifyLoggedIn(String session_key) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoginClient)
					((WiGameLoginClient) c).wyLoggedIn(session_key);
			}
		}
	}

	static synchronized void notifyLoginFailed() {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoginClient)
					((WiGameLoginClient) c).wyLogInFailed();
			}
		}
	}

	static synchronized void notifyLoggedOut(String user_id, String user_name) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLogoutClient)
					((WiGameLogoutClient) c).wyLoggedOut(user_id, user_name);
			}
		}
	}

	static synchronized void notifyNoBoundUsers() {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyNoBoundUsersGot();
			}
		}
	}

	static synchronized void notifySwitchAccountCancelled() {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wySwitchAccountDialogCancelled();
			}
		}
	}

	static synchronized void notifyScoreSubmitted(String leaderboardId, int score, int rank) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyScoreSubmitted(leaderboardId, score, rank);
			}
		}
	}

	static synchronized void notifyChallengeResultSubmitted(ChallengeResult result) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameChallengeClient)
					((WiGameChallengeClient) c).wyChallengeResultSubmitted(result);
			}
		}
	}

	static synchronized void notifyPlayChallenge(ChallengeRequest req) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameChallengeClient)
					((WiGameChallengeClient) c).wyPlayChallenge(req);
			}
		}
	}

	static synchronized void notifyChallengeRequestSent() {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameChallengeClient)
					((WiGameChallengeClient) c).wyChallengeRequestSent();
			}
		}
	}

	/**
	 * Public, unlike the other notify methods, and also reached through the public code
	 * MSG_CLIENT_SAVE_GAME_PROGRESS.
	 */
	public synchronized static void wySaveGameProgress(String name, int totalSize, int uploadedSize) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoadSaveClient)
					((WiGameLoadSaveClient) c).wySaveGameProgress(name, totalSize, uploadedSize);
			}
		}
	}

	synchronized static void notifySaveGameOK(String name) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoadSaveClient)
					((WiGameLoadSaveClient) c).wySaveGameOK(name);
			}
		}
	}

	synchronized static void notifySaveGameFailed(String name) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoadSaveClient)
					((WiGameLoadSaveClient) c).wySaveGameFailed(name);
			}
		}
	}

	synchronized static void notifyLoadGameOK(String name, String blobPath) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoadSaveClient)
					((WiGameLoadSaveClient) c).wyLoadGameOK(name, blobPath);
			}
		}
	}

	synchronized static void notifyLoadGameProgress(String name, int totalBytes, int downloadedBytes) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoadSaveClient)
					((WiGameLoadSaveClient) c).wyLoadGameProgress(name, totalBytes, downloadedBytes);
			}
		}
	}

	synchronized static void notifyLoadGameFailed(String name) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoadSaveClient)
					((WiGameLoadSaveClient) c).wyLoadGameFailed(name);
			}
		}
	}

	synchronized static void notifyDeleteGameFailed(String name) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoadSaveClient)
					((WiGameLoadSaveClient) c).wyDeleteGameFailed(name);
			}
		}
	}

	synchronized static void notifyDeleteGameOK(String name) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLoadSaveClient)
					((WiGameLoadSaveClient) c).wyDeleteGameOK(name);
			}
		}
	}

	synchronized static void notifyScoreBlobGot(long callId, String scoreId, String blobPath) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyScoreBlobGot(callId, scoreId, blobPath);
			}
		}
	}

	synchronized static void notifyGetScoreBlobFailed(long callId, String scoreId) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGetScoreBlobFailed(callId, scoreId);
			}
		}
	}

	synchronized static void notifyUserInfoGot(long callId, User user) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyUserInfoGot(callId, user);
			}
		}
	}

	synchronized static void notifyGetUserInfoFailed(long callId, String user_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyGetUserInfoFailed(callId, user_id);
			}
		}
	}

	synchronized static void notifyFriendListGot(long callId, String user_id, ArrayList<User> friends, int start) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyFriendListGot(callId, user_id, friends, start);
			}
		}
	}

	synchronized static void notifyNeighborListGot(long callId, ArrayList<User> neighbors, int start) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyNeighborListGot(callId, neighbors, start);
			}
		}
	}

	synchronized static void notifyGetFriendListFailed(long callId, String user_id, int start) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyGetFriendListFailed(callId, user_id, start);
			}
		}
	}

	synchronized static void notifyGetNeighborListFailed(long callId, int start) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyGetNeighborListFailed(callId, start);
			}
		}
	}

	synchronized static void notifyFriendRequestSent(String user_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyFriendRequestSent(user_id);
			}
		}
	}

	synchronized static void notifySendFriendRequestFailed(String user_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wySendFriendRequestFailed(user_id);
			}
		}
	}

	synchronized static void notifyPortraitGot(String user_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameUserClient)
					((WiGameUserClient) c).wyPortraitGot(user_id);
			}
		}
	}

	synchronized static void notifyLeaderboardListGot(long callId, List<Leaderboard> leaderboards, int start) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyLeaderboardListGot(callId, leaderboards, start);
			}
		}
	}

	synchronized static void notifyGetLeaderboardListFailed(long callId) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGetLeaderboardListFailed(callId);
			}
		}
	}

	synchronized static void notifyGlobalScoresGot(long callId, List<Score> scores, String leaderboardId,
			String timeSpan, int start, int total) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGlobalScoresGot(callId, scores, leaderboardId, timeSpan, start,
							total);
			}
		}
	}

	synchronized static void notifyGetGlobalScoresFailed(long callId, String leaderboardId, String timeSpan,
			int start, int count) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGetGlobalScoresFailed(callId, leaderboardId, timeSpan, start,
							count);
			}
		}
	}

	synchronized static void notifyFriendScoresGot(long callId, List<Score> scores, String leaderboardId,
			String timeSpan, int start, int total) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyFriendScoresGot(callId, scores, leaderboardId, timeSpan, start,
							total);
			}
		}
	}

	synchronized static void notifyGetFriendScoresFailed(long callId, String leaderboardId, String timeSpan,
			int start, int count) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGetFriendScoresFailed(callId, leaderboardId, timeSpan, start,
							count);
			}
		}
	}

	synchronized static void notifyNearbyScoresGot(long callId, List<Score> scores, String leaderboardId,
			String timeSpan, int start, int total) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyNearbyScoresGot(callId, scores, leaderboardId, timeSpan, start,
							total);
			}
		}
	}

	synchronized static void notifyGetNearbyScoresFailed(long callId, String leaderboardId, String timeSpan,
			int start, int count) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGetNearbyScoresFailed(callId, leaderboardId, timeSpan, start,
							count);
			}
		}
	}

	synchronized static void notifyMyScoreInGlobalGot(long callId, Score score, String leaderboardId, String timeSpan) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyMyScoreInGlobalGot(callId, score, leaderboardId, timeSpan);
			}
		}
	}

	synchronized static void notifyGetMyScoreInGlobalFailed(long callId, String leaderboardId, String timeSpan) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGetMyScoreInGlobalFailed(callId, leaderboardId, timeSpan);
			}
		}
	}

	synchronized static void notifyMyScoreInFriendGot(long callId, Score score, String leaderboardId, String timeSpan) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyMyScoreInFriendGot(callId, score, leaderboardId, timeSpan);
			}
		}
	}

	synchronized static void notifyGetMyScoreInFriendFailed(long callId, String leaderboardId, String timeSpan) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGetMyScoreInFriendFailed(callId, leaderboardId, timeSpan);
			}
		}
	}

	synchronized static void notifyMyScoreInNearbyGot(long callId, Score score, String leaderboardId, String timeSpan) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyMyScoreInNearbyGot(callId, score, leaderboardId, timeSpan);
			}
		}
	}

	synchronized static void notifyGetMyScoreInNearbyFailed(long callId, String leaderboardId, String timeSpan) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameLeaderboardClient)
					((WiGameLeaderboardClient) c).wyGetMyScoreInNearbyFailed(callId, leaderboardId, timeSpan);
			}
		}
	}

	/**
	 * Reached from the type-93 response through message 1011.
	 */
	synchronized static void notifyBuyProductOK(String alias, int quantity, String dlcId, byte[] receipt) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyBuyProductOK(alias, quantity, dlcId, receipt);
			}
		}

		// After the clients have run, the receipt is turned into a string and confirmed with the
		// server.
		Api.confirmPurchase(Utils.bytesToString(receipt));
	}

	synchronized static void notifyBuyProductRestored(String alias, int quantity, String dlcId, byte[] receipt) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyBuyProductRestored(alias, quantity, dlcId, receipt);
			}
		}
	}

	synchronized static void notifyBuyProductFailed(String alias, int quantity, IAPErrorCode error_code) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyBuyProductFailed(alias, quantity, error_code);
			}
		}
	}

	synchronized static void notifyVerifyTransactionOK(String transaction_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyVerifyTransactionOK(transaction_id);
			}
		}
	}

	synchronized static void notifyVerifyTransactionFailed(String transaction_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyVerifyTransactionFailed(transaction_id);
			}
		}
	}

	synchronized static void notifyGetProductListFailed(long call_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyGetProductListFailed(call_id);
			}
		}
	}

	synchronized static void notifyProductListGot(long call_id, List<Product> products) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyGetProductListOK(call_id, products);
			}
		}
	}

	synchronized static void notifyGetDLCFailed(String alias, String dlc_id, DLCErrorCode error_code) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyGetDLCFailed(alias, dlc_id, error_code);
			}
		}
	}

	synchronized static void notifyGetDLCOK(String alias, String dlc_id, String path) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyGetDLCOK(alias, dlc_id, path);
			}
		}
	}

	synchronized static void notifyGetDLCProgress(String alias, String dlc_id, int totalBytes, int downloadedBytes) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameVirtualGoodsClient)
					((WiGameVirtualGoodsClient) c).wyGetDLCProgress(alias, dlc_id, totalBytes, downloadedBytes);
			}
		}
	}

	synchronized static void notifyAchievementListGot(long call_id, List<Achievement> achievements, int start) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameAchievementClient)
					((WiGameAchievementClient) c).wyAchievementListGot(call_id, achievements, start);
			}
		}
	}

	synchronized static void notifyGetAchievementListFailed(long call_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameAchievementClient)
					((WiGameAchievementClient) c).wyGetAchievementListFailed(call_id);
			}
		}
	}

	synchronized static void notifyAchievementIconGot(String ach_id) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameAchievementClient)
					((WiGameAchievementClient) c).wyAchievementIconGot(ach_id);
			}
		}
	}

	/**
	 * Each app client is asked first and told of acceptance only when it agrees.
	 */
	synchronized static void notifyUrlAccepted(String host, String path, Map<String, String> params) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameAppClient) {
					if (((WiGameAppClient) c).wyShouldAcceptUrl(host, path, params))
						((WiGameAppClient) c).wyDidAcceptUrl(host, path, params);
				}
			}
		}
	}

	/**
	 * The first app client that answers anything other than WIGAME_PROCESS decides; with no such
	 * answer, WIGAME_PROCESS is returned.
	 */
	synchronized static WiGameAppClient.HowToHandleEvent interceptUserPortraitClick(String userId) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameAppClient) {
					WiGameAppClient.HowToHandleEvent rv = ((WiGameAppClient) c)
							.wyShouldInterceptUserPortraitClick(userId);
					if (rv != WiGameAppClient.HowToHandleEvent.WIGAME_PROCESS)
						return rv;
				}
			}
		}

		return WiGameAppClient.HowToHandleEvent.WIGAME_PROCESS;
	}

	/**
	 * True as soon as any app client asks to handle the click and leave the SDK UI.
	 */
	synchronized static boolean shouldExitForPortraitClick(String userId) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameAppClient) {
					WiGameAppClient.HowToHandleEvent rv = ((WiGameAppClient) c)
							.wyShouldInterceptUserPortraitClick(userId);
					if (rv == WiGameAppClient.HowToHandleEvent.CLIENT_PROCESS_AND_EXIT_WIGAME)
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Only clients that intercept the click receive wyUserPortraitClicked.
	 */
	synchronized static void notifyUserPortraitClicked(String userId) {
		if (clients != null) {
			for (WiGameClient c : clients) {
				if (c != null && c instanceof WiGameAppClient) {
					WiGameAppClient.HowToHandleEvent rv = ((WiGameAppClient) c)
							.wyShouldInterceptUserPortraitClick(userId);
					if (rv != WiGameAppClient.HowToHandleEvent.WIGAME_PROCESS)
						((WiGameAppClient) c).wyUserPortraitClicked(userId);
				}
			}
		}
	}

	/**
	 * Detects once when unset and caches the result, including "unknown".
	 */
	public static String getChannel() {
		if (channelName == null) {
			channelName = detectChannel();
		}
		return channelName;
	}

	static boolean isChannelSet() {
		return !TextUtils.isEmpty(channelName);
	}

	/**
	 * Reads the channel from the app's meta-data first. Missing meta-data throws inside the try
	 * and leaves res null. Then it falls back to a system property read by reflection, and a
	 * reflection failure yields "unknown".
	 */
	static String detectChannel() {
		String res = null;
		if (appContextHolder != null) {
			try {
				ApplicationInfo ai = appContextHolder.getPackageManager().getApplicationInfo(
						appContextHolder.getPackageName(), PackageManager.GET_META_DATA);
				res = (String) ai.metaData.get("com.wiyun.sdk.channel");
			} catch (Exception e) {
			}
		}

		// fall back to the ROM's channel property
		if (TextUtils.isEmpty(res)) {
			try {
				// SystemProperties is not public API, so its get method is reached through
				// reflection.
				Class c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				res = (String) get.invoke(c, "ro.jq.channel.name");
			} catch (Exception e) {
				res = "unknown";
			}
		}

		return res;
	}

	/**
	 * Example: a count property of 2 with packages p1 and p2 gives "p1,p2"; a count of 0, an
	 * unparsable count or any failure gives null.
	 */
	static String detectChannelPackages() {
		StringBuilder sb = null;
		try {
			Class c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			int channels = Utils.parseInt((String) get.invoke(c, "ro.jq.channel.packages"));
			if (channels > 0) {
				sb = new StringBuilder();
				for (int i = 1; i <= channels; ++i) {
					// Each name is followed by a comma, and the last comma is removed after the
					// loop.
					sb.append((String) get.invoke(c, "ro.jq.channel.package." + i));
					sb.append(',');
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
			}
		} catch (Exception e) {
		}

		return sb == null ? null : sb.toString();
	}

	/**
	 * When either of two app store packages is installed, the brand becomes a fixed string and the
	 * model depends on screen height, with one string above 800 px and another otherwise. In all
	 * other cases Build.BRAND and Build.MODEL are used. Nothing is set before init.
	 */
	static void detectDeviceManufacturer() {
		if (appContextHolder != null) {
			boolean isLenovo = false;
			PackageManager pm = appContextHolder.getPackageManager();
			try {
				isLenovo = pm.getPackageGids("com.lenovo.appstore") != null;
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (!isLenovo) {
				try {
					isLenovo = pm.getPackageGids("com.lenovo.leos.appstore") != null;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			if (isLenovo) {
				deviceBrand = "lenovo";
				DisplayMetrics dm = appContextHolder.getResources().getDisplayMetrics();
				if (dm.heightPixels > 800) {
					deviceModel = "lepad";
				} else {
					deviceModel = "lephone";
				}
			} else {
				deviceBrand = Build.BRAND;
				deviceModel = Build.MODEL;
			}
		}
	}

	static String getDeviceBrand() {
		if (deviceBrand == null)
			detectDeviceManufacturer();

		return deviceBrand;
	}

	static String getDeviceModel() {
		if (deviceModel == null)
			detectDeviceManufacturer();

		return deviceModel;
	}

	/**
	 * True when detection chose the model string used for heights of 800 px or less;
	 * getDeviceBrand runs detection first when needed.
	 */
	static boolean isLenovoPhone() {
		getDeviceBrand();
		return "lephone".equals(deviceModel);
	}

	/**
	 * The class lookup runs once, and any Throwable, including a missing class, counts as absent.
	 */
	static boolean hasUserMap() {
		if (userMapState == -1) {
			try {
				userMapState = Class.forName("com.wiyun.game.UserMap") != null ? 1 : 0;
			} catch (Throwable e) {
				userMapState = 0;
			}
		}

		return userMapState == 1;
	}

	/**
	 * Density times 160. Example: density 1.5 gives 240 and 0.75 gives 120.
	 */
	static int getDensityPx() {
		if (densityPx == -1) {
			densityPx = (int) (appContextHolder.getResources().getDisplayMetrics().density * 160);
		}

		return densityPx;
	}

	/** Whether sandbox mode is on. */
	public static boolean isSandboxMode() {
		return sandboxMode;
	}

	static boolean isAbroadOnly() {
		return abroadOnly;
	}

	/** Sets sandbox mode. */
	public static void setSandboxMode(boolean is_sandbox) {
		sandboxMode = is_sandbox;
	}

	/** Sets the toast side, {@link #TOAST_SIDE_TOP} or {@link #TOAST_SIDE_BOTTOM}. */
	public static void setToastSide(int side) {
		toastSide = side;
	}

	/** Gets the toast side. */
	public static int getToastSide() {
		return toastSide;
	}

	/** Whether switching account is forbidden. */
	public static boolean isSwitchAccountForbidden() {
		return forbidSwitchAccount;
	}

	/** Sets whether switching account is forbidden. */
	public static void setForbidSwitchAccount(boolean forbid) {
		forbidSwitchAccount = forbid;
	}

	/** Whether unbinding account is forbidden. */
	public static boolean isUnbindAccountForbidden() {
		return forbidUnbindAccount;
	}

	/** Sets whether unbinding account is forbidden. */
	public static void setForbidUnbindAccount(boolean forbid) {
		forbidUnbindAccount = forbid;
	}

	/** Requests a user's info; returns the call id. */
	public static long getUserInfo(String userId) {
		return Api.getUserInfo(userId);
	}

	/** Requests all leaderboards of the current game; returns the call id. */
	public static long getLeaderboards() {
		return Api.getLeaderboards(null, 0, Integer.MAX_VALUE);
	}

	/** Requests leaderboards of the current game; returns the call id. */
	public static long getLeaderboards(int start, int count) {
		return Api.getLeaderboards(null, start, count);
	}

	/** Requests all achievements of the current game; returns the call id. */
	public static long getAchievements() {
		return Api.getAchievements(null, 0, Integer.MAX_VALUE);
	}

	/** Requests achievements of the current game; returns the call id. */
	public static long getAchievements(int start, int count) {
		return Api.getAchievements(null, start, count);
	}

	/** Requests all friends of a user; returns the call id. */
	public static long getFriends(String user_id) {
		return Api.getFriends(user_id, 0, Integer.MAX_VALUE);
	}

	/** Requests friends of a user; returns the call id. */
	public static long getFriends(String user_id, int start, int count) {
		return Api.getFriends(user_id, start, count);
	}

	/** Requests neighboring users; returns the call id. */
	public static long getNeighbors(int start, int count) {
		return Api.getNeighbors(getLatitude(), getLongitude(), start, count);
	}

	/** Sends a friend request with a message. */
	public static void addFriend(String userId, String message) {
		Api.addFriend(userId, message);
	}

	public static Bitmap getPortrait(User user) {
		return Utils.loadPortrait(null,
				true,
				Utils.joinKey("p_", user.getId()),
				user.getAvatarUrl(),
				user.isFemale());
	}

	public static Bitmap getAchievementIcon(Achievement achievement) {
		return Utils.loadIcon(null, true, "ach_", achievement.getId(), achievement.getIconUrl());
	}

	public static Bitmap getItemIcon(Product product) {
		return Utils.loadIcon(null, true, "gii_", product.getId(), product.getIconUrl());
	}

	public static Bitmap getPortrait(String user_id, String url) {
		return Utils.loadPortrait(null, true, Utils.joinKey("p_", user_id), url, false);
	}

	public static Bitmap getPortrait(String user_id) {
		return Utils.loadImage(null, true, Utils.joinKey("p_", user_id), null);
	}

	public static Bitmap getMyPortrait() {
		return Utils.loadImage(null, true, Utils.joinKey("p_", getMyId()), getMyUser().getAvatarUrl());
	}

	public static Bitmap getAchievementIcon(String ach_id) {
		return Utils.loadImage(null, true, Utils.joinKey("ach_", ach_id), null);
	}

	public static Bitmap getItemIcon(String item_id) {
		return Utils.loadImage(null, true, Utils.joinKey("gii_", item_id), null);
	}

	public static void setHintBinding(boolean enabled) {
		hintBinding = enabled;
	}

	/** Requests global scores of a leaderboard; returns the call id. */
	public static long getGlobalScores(String leaderboardId, String timeSpan, int start, int count) {
		return Api.getGlobalScores(null, leaderboardId, timeSpan, start, count);
	}

	/** Requests friends' scores of a leaderboard; returns the call id. */
	public static long getFriendScores(String leaderboardId, String timeSpan, int start, int count) {
		return Api.getFriendScores(null, leaderboardId, timeSpan, start, count);
	}

	/** Requests nearby users' scores of a leaderboard; returns the call id. */
	public static long getNearbyScores(String leaderboardId, String timeSpan, int start, int count) {
		return Api.getNearbyScores(null, leaderboardId, timeSpan, getLatitude(), getLongitude(), start, count);
	}

	/** Requests current user's global score; returns the call id. */
	public static long getMyScoreInGlobal(String leaderboardId, String timeSpan) {
		return Api.getMyScoreInGlobal(null, leaderboardId, timeSpan);
	}

	/** Requests current user's score among friends; returns the call id. */
	public static long getMyScoreInFriends(String leaderboardId, String timeSpan) {
		return Api.getMyScoreInFriends(null, leaderboardId, timeSpan);
	}

	/** Requests current user's score among nearby users; returns the call id. */
	public static long getMyScoreInNearby(String leaderboardId, String timeSpan) {
		return Api.getMyScoreInNearby(null, leaderboardId, timeSpan, getLatitude(), getLongitude());
	}

	/** Downloads the blob of a score in the background; returns the call id. */
	public static long getScoreBlob(String scoreId) {
		// The call id is the current time in ms, returned before the download thread has done
		// anything.
		long callId = System.currentTimeMillis();
		BlobDownloader bd = new BlobDownloader(scoreId, callId);
		bd.start();

		return callId;
	}

	/** Sets whether WiGame activities run in fullscreen. */
	public static void setFullscreen(boolean flag) {
		fullscreen = flag;
	}

	/** Whether WiGame activities run in fullscreen. */
	public static boolean isFullscreen() {
		return fullscreen;
	}

	/**
	 * Finishes the remembered activity only if it is still alive and not already finishing.
	 */
	static void finishCurrentActivity() {
		if (currentActivityRef != null) {
			Activity act = currentActivityRef.get();
			if (act != null && !act.isFinishing()) {
				act.finish();
			}
		}
	}

	static Activity getCurrentActivity() {
		return currentActivityRef != null ? currentActivityRef.get() : null;
	}

	/**
	 * A null activity keeps the previous reference.
	 */
	public static void setCurrentActivity(Activity act) {
		if (act != null)
			currentActivityRef = new WeakReference<Activity>(act);
	}

	static void startMopay(String wicoins, String button_id, String app_sec) {
		if (appContextHolder != null) {
			Intent intent = new Intent(appContextHolder, Mopay.class);
			intent.putExtra("wicoins", wicoins);
			intent.putExtra("button_id", button_id);
			intent.putExtra("app_sec", app_sec);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContextHolder.startActivity(intent);
		}
	}

	static void setLocale(String s) {
		locale = s;
	}

	static String getLocale() {
		return locale;
	}

	public static void setAbroadOnly() {
		abroadOnly = true;
	}

	public static void setDomesticOnly() {
		abroadOnly = false;
	}

	/** Excludes a market package. */
	public static void excludeMarket(String pkg) {
		// Duplicates are allowed; isMarketExcluded only tests membership.
		excludedMarkets.add(pkg);
	}

	static boolean isMarketExcluded(String pkg) {
		return excludedMarkets.contains(pkg);
	}

	static void uploadGame(String name, byte[] blob) {
		Api.saveGame(null, name, blob);
	}

	static void startLoadGame(String name) {
		LoadGameTask task = new LoadGameTask(name);
		task.start();
	}

	/** Reports key/value pairs to the server. */
	public static void checkpoint(String[] pairs) {
		Api.checkpoint(pairs);
	}

	/** Sets whether automatic login on init is forbidden. */
	public static void setForbidAutoLogin(boolean forbidAutoLogin) {
		WiGame.forbidAutoLogin = forbidAutoLogin;
	}

	/** Sets a custom header view for the home page. */
	public static void setHomeHeader(View v) {
		homeHeader = v;
	}

	/** Sets a custom footer view for the home page. */
	public static void setHomeFooter(View v) {
		homeFooter = v;
	}

	/** Restores transactions; returns the call id. */
	public static long restoreTransactions() {
		return Api.restoreTransactions();
	}

	/** Downloads a DLC in the background. */
	public static void getDLC(String alias, String dlcId, String dlcPath) {
		// A null DLC id starts nothing and produces no callback.
		if (dlcId != null) {
			DlcDownloader task = new DlcDownloader(alias, dlcId, dlcPath);
			task.start();
		}
	}

	/** Verifies a purchase receipt; returns the call id. */
	public static long verifyTransaction(byte[] receipt) {
		return Api.verifyTransaction(receipt);
	}

	/** Requests the product list; returns the call id. */
	public static long getProductList() {
		// Requests every product for this app key, from 0 up to Integer.MAX_VALUE.
		return Api.getProductList(appKey, 0, Integer.MAX_VALUE);
	}

	/**
	 * Error codes passed to wyGetDLCFailed through the DLC events posted as 1054.
	 */
	enum DLCErrorCode {
		E_OK, E_ALREADY_EXISTS, E_CANNOT_CREATE, E_DOWNLOAD_BREAK, E_GENERAL;
	}

	public enum IAPErrorCode {
		E_OK, E_NO_PRODUCT, E_CANCELLED, E_GENERAL;
	}

	/**
	 * A cached achievement unlock as stored in the local store; unlocked maps to the done column.
	 */
	static final class PendingAchievement {
		String userId;
		String achievementId;
		long unlockTime;
		boolean unlocked;

		/**
		 * The sig column holds an MD5 of "achievementId:unlockTime" encrypted with DbCipher; for
		 * example, "a1:1000" is hashed for achievement a1 unlocked at time 1000.
		 */
		public void toContentValues(ContentValues values) {
			values.put("uid", userId);
			values.put("ach_id", achievementId);
			values.put("ut", unlockTime);
			values.put("done", unlocked);

			// calculate signature
			DbCipher cipher = new DbCipher();
			cipher.setEncrypt(true);
			StringBuilder sb = new StringBuilder();
			sb.append(achievementId).append(':').append(unlockTime);
			byte[] md5 = DigestUtil.md5(Utils.toBytes(sb.toString()));
			byte[] sig = Utils.encryptBytes(cipher, md5, "wiyun.db");

			values.put("sig", sig);
		}
	}

	static final class PendingSaveGame {
		String name;
		byte[] blob;
	}

	/**
	 * Serializable so it can travel as the pending_score extra to SubmitScore.
	 */
	static final class PendingScore implements Serializable {
		String userId;
		String leaderboardId;
		int score;
		byte[] blob;
		String extValue;
		long createdTime;
		double latitude;
		double longitude;
		boolean done;
		boolean withoutUI;
		long callId;

		public void toContentValues(ContentValues values) {
			values.put("uid", userId);
			values.put("lb_id", leaderboardId);
			values.put("score", score);
			values.put("ct", createdTime);
			values.put("done", done);
			values.put("lat", latitude);
			values.put("lon", longitude);
			if (extValue != null)
				values.put("ev", extValue);
			if (blob != null) {
				values.put("_blob", blob);
			}

			// calculate signature
			DbCipher cipher = new DbCipher();
			cipher.setEncrypt(true);
			StringBuilder sb = new StringBuilder();
			// The signature joins leaderboard, score, time, latitude, longitude, extValue and the
			// blob's MD5 as Arrays.toString, separated by colons. A null extValue appends the text
			// null, and a null blob leaves the last field empty; for example,
			// lb1:500:1000:0.0:0.0:null: for a score of 500.
			sb.append(leaderboardId).append(':').append(score).append(':').append(createdTime).append(':')
					.append(latitude).append(':').append(longitude).append(':').append(extValue).append(':')
					.append(blob == null ? "" : Arrays.toString(DigestUtil.md5(blob)));
			byte[] md5 = DigestUtil.md5(Utils.toBytes(sb.toString()));
			byte[] sig = Utils.encryptBytes(cipher, md5, "wiyun.db");

			values.put("sig", sig);
		}
	}

	/**
	 * Handles the two buttons of the pending toast: the show button opens the page for the mode,
	 * and both buttons hide the toast.
	 */
	private static final class ToastClickListener implements View.OnClickListener {
		private int mode;

		ToastClickListener(int mode) {
			this.mode = mode;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == Resources.getId("wy_b_show_challenge")) {
				switch (mode) {
				case 1:
					WiGame.openPendingChallenges();
					break;
				case 2:
					WiGame.openPendingFriends();
					break;
				case 3:
					WiGame.openUnreadMessages();
					break;
				case 4:
					WiGame.openUnreadNotices();
					break;
				case 5:
					WiGame.openMyProfile();
					break;
				default:
					break;
				}
				// The button's tag is the toast view. Queued hide messages for it are dropped and
				// one is posted now, so the toast closes at once.
				mainHandler.removeMessages(11, v.getTag());
				Message msg = Message.obtain(mainHandler, 11, v.getTag());
				mainHandler.sendMessage(msg);
			} else if (id == Resources.getId("wy_b_challenge_later")) {
				mainHandler.removeMessages(11, v.getTag());
				Message msg = Message.obtain(mainHandler, 11, v.getTag());
				mainHandler.sendMessage(msg);
			}
		}
	}
}
