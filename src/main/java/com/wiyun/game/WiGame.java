/*
 * A process-wide static facade for an online game service: it keeps the session, current user,
 * location and pending submissions, and connects the game's calls to screens, server requests and
 * broadcasts. init must run first: it loads the stored user, starts the image cache, location
 * updates and event dispatcher, registers syncListener, and then either logs the device in or asks
 * for bound users. Server replies arrive in syncListener, which updates currentUser and the
 * session key, retries unauthorized operations, and finishes the single pending score, challenge
 * result or queued achievement unlocks. A main-looper handler shows toasts, sends the heartbeat
 * and forwards purchase, download and load-game results to registered clients; destroy tears all
 * of this down.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.wiyun.game.digest.Md5;
import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.Challenge;
import com.wiyun.game.model.Item;
import com.wiyun.game.model.ItemAttachment;
import com.wiyun.game.model.Session;
import com.wiyun.game.model.User;
import com.wiyun.game.model.charge.ChargeItem;
import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener;
import com.wiyun.game.net.Response;
import com.wiyun.game.util.ActivationReporter;
import com.wiyun.game.util.NetworkProxyMonitor;
import com.wiyun.game.util.TeaCipher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * All members are static, so every caller in the process shares one session, one current user and
 * one pending score, challenge and action.
 */
public class WiGame {
    public static final boolean DEBUG = false;
    public static final boolean TRACE = false;
    public static final boolean LOG_PERFORMANCE = false;

    /**
     * The client version
     */
    public static final String CLIENT_VERSION = "1.3.3";
    public static final int CHALLENGE_TYPE_ONE_SHOT = 0;
    public static final int CHALLENGE_TYPE_REPEATABLE = 2;
    
    /**
     * Sent by syncListener after a successful login reply; ACTION_LOGIN_FAILED follows a failed
     * one and carries the HTTP status under "status_code".
     */
    public static final String ACTION_LOGGED_IN = "com.wiyun.game.LOGGED_IN";
    public static final String ACTION_LOGIN_FAILED = "com.wiyun.game.LOGIN_FAILED";
    /**
     * Sent by startChallenge and testPlayChallenge, with the EXTRA_OUT_ keys below holding the
     * challenge-to-user ID, sender name, type, score and optional blob.
     */
    public static final String ACTION_PLAY_CHALLENGE = "com.wiyun.game.PLAY_CHALLENGE";
    /**
     * Sent once the challenge result reply arrives, whether or not it failed;
     * ACTION_SCORE_SUBMITTED is sent likewise for scores, and also when a silent score is only
     * stored offline.
     */
    public static final String ACTION_CHALLENGE_RESULT_SUBMITTED = "com.wiyun.game.CHALLENGE_RESULT_SUBMITTED";
    public static final String ACTION_SCORE_SUBMITTED = "com.wiyun.game.SCORE_SUBMITTED";
    /** Broadcast when the player used an item of the bag; extra "alias". */
    public static final String ACTION_ITEM_USED = "com.wiyun.game.ITEM_USED";

    /**
     * Keys of the extras put into ACTION_PLAY_CHALLENGE intents.
     */
    public static final String EXTRA_OUT_SCORE = "score";
    public static final String EXTRA_OUT_BLOB = "blob";
    public static final String EXTRA_OUT_CHALLENGE_TYPE = "type";
    public static final String EXTRA_OUT_CHALLENGE_TO_USER_ID = "challenge_to_user_id";
    public static final String EXTRA_OUT_FROM_USERNAME = "from_username";

    public static final String LOG = "WiYun";

    static ActivityLauncher session;

    /**
     * 0 when init was called with production true, otherwise 1; reinit turns it back into that
     * boolean.
     */
    static int serverMode = 1;
    static boolean sandboxMode;

    /**
     * A non-empty sessionKey is what hasSession tests; a 401 reply clears it and a successful
     * login sets it.
     */
    private static String appKey, secretKey, sessionKey = null;
    /**
     * locationPending is true while a geocoder thread runs, so a second lookup is not started;
     * locationFound records whether the last lookup produced an address.
     */
    private static boolean locationPending, locationFound, loggingIn = false;
    private static Address lastAddress;
    private static User currentUser;
    private static Context context;
    private static Handler handler;
    private static boolean welcomeBackHidden;
    private static ScoreConverter scoreConverter;

    /**
     * Whether or not user has user information.
     */
    private static boolean hasUserInfo;
    /**
     * Set when a screen is opened with no known user; while it is true the welcome-back toasts
     * after a login reply are not shown.
     */
    private static boolean awaitingLogin;
    /**
     * The device ID of this phone, lazily filled in.
     */
    private static String deviceId;
    /**
     * -1 until getDeviceId has run, then 1 when the fallback ID was used and 0 for a
     * device-supplied ID.
     */
    private static int deviceIdType = -1;
    private static String mccMnc;

    /**
     * The action to replay once a user exists; dispatchPending reads it and resets it to 0, which
     * means none.
     */
    private static int pendingAction;
    private static String pendingLeaderboardId;
    private static Intent pendingIntent;
    /**
     * Single slots: only one challenge result and one score can be in flight, and new submissions
     * are dropped with a warning while a slot is taken.
     */
    private static ChallengeResult pendingChallenge;
    static ScoreSubmission pendingScore;
    /**
     * Unlocks sent to the server and waiting for their reply; findPendingUnlock searches it so the
     * same achievement is not sent twice.
     */
    private static List<AchievementUnlock> achievements;
    /**
     * Set from the bound-users reply and passed to SwitchAccount; cleared after login and on reset
     * or destroy.
     */
    private static ArrayList<User> boundUsers;
    /**
     * Changed only through increaseActive and decreaseActive; the first welcome-back toast is
     * shown only when it is 0.
     */
    private static int activeCount;

    private static String resourceId;
    private static boolean sessionFlag = false;
    private static int retryCount;
    private static int maxRetryCount;

    private static int toastSide = 0;
    /**
     * Held weakly so that remembering the current activity does not keep it from being collected.
     */
    private static WeakReference<Activity> currentActivityRef;

    static File filesDir;
    static File cacheDir;
    /**
     * Chooses between the Home and HomeV3 screens everywhere a home screen is opened or its stack
     * is touched.
     */
    static boolean hasDensityDpi;

    /**
     * Guards reset, destroy, refreshLocation and the end of each geocoder thread, which run on
     * different threads.
     */
    private static final Object lock = new Object();

    private static String channelName;
    private static String deviceBrand;
    private static String deviceModel;
    /**
     * -1 means not computed yet; getDensityDpi fills it on first use.
     */
    private static int densityPx = -1;
    private static boolean hideRecharge;
    /**
     * Registered callback receivers; addWiGameClient keeps at most one per class name.
     */
    private static List<WiGameClient> clients = new ArrayList<WiGameClient>();

    static {
        // getField throws NoSuchFieldException when the platform's DisplayMetrics has no
        // densityDpi field, and the catch then selects HomeV3.
        try {
            Field f = DisplayMetrics.class.getField("densityDpi");
            hasDensityDpi = f != null;
        } catch (Exception e) {
            hasDensityDpi = false;
        }
    }

    /**
     * Lets the game supply its own text for a score; formatScore falls back to the plain number
     * when it is unset or returns empty text.
     */
    public static interface ScoreConverter {
        String scoreToString(int score);
    }

    /**
     * Receives every server response from EventDispatcher; the order of its three stages matters:
     * generic 401 and retry handling, then the login reply, then per-type handling of still-active
     * responses, and finally the heartbeat reschedule.
     */
    private static final EventListener syncListener = new EventListener() {
        public void handleEvent(Response r) {
            // Responses that arrive after destroy or before init completes are ignored, since most
            // fields are null then.
            if (!initialized) {
                return;
            }

            // 7: login
            if (r.type != 7) {
                // For non-login replies a failure other than 401 drops the operation from the
                // pending list, and a success clears any retry mark.
                if (r.failed) {
                    // On a first 401 the session is cleared, the response is marked inactive so
                    // the switch below skips it, and the device logs in again; a second 401 for an
                    // operation already being retried only clears its retry mark, so it is not
                    // retried forever.
                    if (r.statusCode == 401) {
                        setSessionKey(null);
                        if (ApiClient.isRetrying(r.type)) {
                            // 如果是先前重试过的， 则标记为不在重试
                            ApiClient.removeRetryingOperation(r.type);
                        } else {
                            // 将其标记为不在活动中
                            r.active = false;
                            // 从未授权中恢复该操作
                            ApiClient.loginDevice(currentUser.getId());
                        }
                    } else {
                        ApiClient.removePendingOperation(r.type);
                    }
                } else {
                    ApiClient.removeRetryingOperation(r.type);
                }
            }

            // The login reply: on failure the operations held back for lack of a session are put
            // back in the queue, and on success they are sent again with the new key.
            if (r.type == 7) {
                // Cleared first so that reportLocation, reached through refreshLocation below, is
                // no longer blocked by isLoggingIn.
                setLoggingIn(false);
                if (r.failed) {
                    ApiClient.requeueUnauthorized();
                    ApiClient.removePendingOperation(r.type);
                    // A 403 forgets the stored user ID and name, so the next init starts again
                    // with checkBoundUsers.
                    if (r.statusCode == 403) {
                        deleteUserId();
                        deleteUserName();
                    } else {
                        if (!welcomeBackHidden && !awaitingLogin) {
                            handler.sendEmptyMessage(MSG_TOAST_FAILED_WELCOME_BACK);
                        }
                    }

                    Intent i = new Intent(ACTION_LOGIN_FAILED);
                    i.putExtra("status_code", r.statusCode);
                    broadcast(i);
                } else {
                    // The session's user data is persisted and copied into the shared currentUser,
                    // which screens read directly.
                    Session session = (Session) r.data;
                    setSessionKey(session.getSessionKey());
                    setResourceId(session.getResId());

                    saveUserId(session.getUserId());
                    saveUserName(session.getUsername());

                    currentUser.setId(session.getUserId());
                    currentUser.setAvatarUrl(session.getAvatarUrl());
                    currentUser.setName(session.getUsername());
                    currentUser.setPoint(session.getPoint());
                    currentUser.setLastAppId(session.getLastAppId());
                    currentUser.setLastAppName(session.getLastAppName());
                    currentUser.setHasUsablePassword(session.hasUsablePassword());
                    currentUser.setState(1);
                    currentUser.setBoundMobile(session.getBoundMobile());
                    currentUser.setBoundEmail(session.getBoundEmail());
                    // Once logged in the bound-user list is no longer needed to pick an account.
                    boundUsers = null;

                    refreshLocation();
                    broadcast(new Intent(ACTION_LOGGED_IN));

                    // The welcome-back toast needs the flag unset, no login screen waiting and no
                    // active screen counted.
                    if (!welcomeBackHidden && !awaitingLogin && activeCount == 0) {
                        handler.sendEmptyMessage(MSG_TOAST_FIRST_WELCOME_BACK);
                    }

                    // 重新执行该操作
                    ApiClient.resendUnauthorized();
                    // 保持当前用户的最新信息
                    ApiClient.getUserInfo(currentUser.getId());
                    ScoreStore.clearUserIds();

                    new CacheCommitter().start();
                }
                // Set after any login reply, so only the first reply of a run can show a
                // welcome-back toast.
                setHideWelcomeBackToast(true);
            }

            // r.active is false when the 401 handling above took the response, or when a case
            // below finished it.
            if (r.active) {
                switch (r.type) {
                    // When this request fails, the home screen opens in offline mode and takes
                    // over a pending one-leaderboard or all-leaderboards request, which is then
                    // cleared so dispatchPending does not open it again.
                    case 1:
                        if (r.failed) {
                            // open home in offline mode, carrying a pending leaderboard request
                            Intent home = new Intent(context, hasDensityDpi ? Home.class : HomeV3.class);
                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            home.putExtra("offline", true);
                            if (pendingAction == 2 || pendingAction == 3) {
                                home.putExtra("pending_action", pendingAction);
                                home.putExtra("lb_id", pendingLeaderboardId);
                                pendingAction = 0;
                                pendingLeaderboardId = null;
                            }
                            context.startActivity(home);
                        }
                        break;
                    // Only when the reply succeeds and its user_id parameter equals the current
                    // user: open screens get an EXIT broadcast limited to registered receivers,
                    // the stored ID is deleted, state is reset and bound users are fetched again.
                    case 3:
                        if (!r.failed) {
                            String uid = r.getParam("user_id");
                            if (!TextUtils.isEmpty(uid) && getCurrentUserId().equals(uid)) {
                                Intent exit = new Intent("com.wiyun.game.EXIT");
                                exit.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                context.sendBroadcast(exit);
                                new File(context.getFilesDir(), "wiyun_id").delete();
                                reset();
                                ApiClient.checkBoundUsers();
                            }
                        }
                        break;
                    // lastSyncTime is stamped here and read by case 8 to limit how often user info
                    // is fetched.
                    case 15: // user info
                        if (!r.failed) {
                            lastSyncTime = System.currentTimeMillis();
                            User user = (User) r.data;
                            if (user.getId().equals(currentUser.getId())) {
                                currentUser.setName(user.getName());
                                currentUser.setPoint(user.getPoint());
                                currentUser.setAppCount(user.getAppCount());
                                currentUser.setState(user.getState());
                                currentUser.setFriendCount(user.getFriendCount());
                                currentUser.setShareLocation(user.isShareLocation());
                                currentUser.setShareStatus(user.isShareStatus());
                                currentUser.setPendingFriendCount(user.getPendingFriendCount());
                                currentUser.setPendingSharingCount(user.getPendingSharingCount());
                                currentUser.setUnreadMessageCount(user.getUnreadMessageCount());
                                currentUser.setNoticeCount(user.getNoticeCount());
                                currentUser.setHasUsablePassword(user.hasUsablePassword());

                                // Null URLs are compared as empty text, so a change from null to
                                // "" does not count; a real change deletes the cached avatar
                                // stored under "p_" plus the user ID.
                                String newAvatarUrl = user.getAvatarUrl() == null ? "" : user.getAvatarUrl();
                                String avatarUrl = currentUser.getAvatarUrl() == null ? "" : currentUser
                                        .getAvatarUrl();
                                if (!avatarUrl.equals(newAvatarUrl)) {
                                    currentUser.setAvatarUrl(newAvatarUrl);
                                    imageCache.deleteImage("p_" + currentUser.getId());
                                }
                                hasUserInfo = true;
                            }
                        }
                        break;
                    // A successful reply drops the current user's cached avatar so the next load
                    // fetches it again.
                    case 19:
                        if (!r.failed) {
                            imageCache.deleteImage("p_" + getCurrentUserId());
                        }
                        break;

                    // A successful reply triggers a fresh user-info request, whose reply updates
                    // currentUser in case 15.
                    case 27:
                        if (!r.failed) {
                            ApiClient.getUserInfo(getCurrentUserId());
                        }
                        break;
                    case 18: // nickname changed
                        if (!r.failed) {
                            String nickname = r.getParam("username");
                            if (!TextUtils.isEmpty(nickname)) {
                                currentUser.setName(nickname);
                                saveUserName(nickname);
                            }
                        }
                        break;

                    // The score is finished whatever the outcome: broadcast, toast, stored with
                    // done true on success or false on failure, and the slot freed for the next
                    // submitScore.
                    case 13: // score submitted
                        if (pendingScore == null) {
                            break;
                        }

                        if (!r.failed) {
                            pendingScore.done = true;
                        }

                        context.sendBroadcast(new Intent(ACTION_SCORE_SUBMITTED));
                        handler.sendEmptyMessage(MSG_TOAST_SCORE_SUBMITTED);

                        ScoreStore.insertScore(pendingScore);

                        pendingScore = null;
                        break;

                    // String data means no user list came back; with exactly one bound user that
                    // account is adopted and logged in, while several are left for SwitchAccount
                    // to offer.
                    case 5: // bound users
                        if (!r.failed && !(r.data instanceof String)) {
                            boundUsers = (ArrayList<User>) r.data;
                            if (boundUsers.size() == 1) {
                                User u = boundUsers.get(0);
                                currentUser.setName(u.getName());
                                currentUser.setId(u.getId());
                                currentUser.setAvatarUrl(u.getAvatarUrl());
                                ApiClient.loginDevice(getCurrentUserId());
                            }
                        }
                        r.active = false;
                        break;

                    // Fetches user info at most once a minute: with lastSyncTime 0 after init the
                    // difference is far above 60 000 ms and a fetch runs, while a reply 30 000 ms
                    // after the last sync does nothing.
                    case 8:
                        r.active = false;
                        long current = System.currentTimeMillis();
                        long diff = current - lastSyncTime;
                        if (diff > 60 * 1000) {
                            ApiClient.getUserInfo(getCurrentUserId());
                        }
                        break;

                    // The pending unlock is matched by the reply's achievement_id; it is stored
                    // with done true only on success, and removed from the queue either way.
                    case 41: // achievement unlocked
                        r.active = false;
                        AchievementUnlock unlock = null;
                        String achId = r.getParam("achievement_id");
                        unlock = findPendingUnlock(achId);
                        if (!r.failed && unlock != null) {
                            unlock.done = true;

                            if (hasSession()) {
                                // 更新一下 现有积分
                                ApiClient.getUserInfo(getCurrentUserId());
                            }
                        }

                        if (unlock != null) {
                            ScoreStore.insertAchievement(unlock);
                        }

                        if (achievements != null) {
                            // When no pending unlock matched, unlock is null and removing it
                            // leaves the list unchanged.
                            achievements.remove(unlock);
                        }
                        break;

                    case 50:
                        if (!r.failed && hasSession()) {
                            ApiClient.getUserInfo(getCurrentUserId());
                        }
                        break;

                    // A failed result is stored for later sending and a cached toast is shown;
                    // either way the broadcast is sent and the slot is freed.
                    case 52: // challenge result submitted
                        if (r.failed) {
                            handler.sendEmptyMessage(MSG_TOAST_CHALLENGE_RESULT_FAILED);
                            ScoreStore.insertResult(pendingChallenge);
                        } else {
                            handler.sendEmptyMessage(MSG_TOAST_CHALLENGE_RESULT_SUBMITTED);
                            if (hasSession()) {
                                ApiClient.getUserInfo(getCurrentUserId());
                            }
                        }
                        context.sendBroadcast(new Intent(ACTION_CHALLENGE_RESULT_SUBMITTED));

                        r.active = false;
                        pendingChallenge = null;
                        break;
                }
            }

            // Each successful reply moves the heartbeat 20 * 60 * 1000 = 1 200 000 ms into the
            // future, so a heartbeat is sent only after twenty minutes without success.
            if (!r.failed) {
                handler.removeMessages(MSG_HEARTBEAT);
                handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 20 * 60 * 1000);
            }
        }
    };

    /**
     * Rebuilds the production flag from serverMode (0 means true) and runs init again with the
     * saved keys.
     */
    static void reinit(Context c) {
        boolean savedMode = serverMode == 0;
        init(c, appKey, secretKey, savedMode, sandboxMode);
        ResourceUtil.refresh(context);
    }

    /**
     * Defaults to the non-production server without sandbox.
     */
    public static void init(Context c, String key, String secret) {
        init(c, key, secret, false, false);
    }

    public static void init(Context c, String key, String secret, boolean production,
            boolean sandbox) {
        // A previous initialization is torn down first; destroy does so only when the given
        // context has the same hash code as the stored one.
        if (context != null) {
            destroy(context);
        }
        // Resources are attached before anything below reads strings or starts screens.
        ResourceUtil.attach(c);

        WiGame.context = c;
        filesDir = context.getFilesDir();
        cacheDir = context.getCacheDir();
        lastSyncTime = 0;
        appKey = key;
        secretKey = secret;
        currentUser = new User();

        serverMode = production ? 0 : 1;
        sandboxMode = sandbox;
        achievements = new ArrayList<AchievementUnlock>();
        // Bound to the main looper, so toasts and client callbacks run on the UI thread whichever
        // thread posts them.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                handleToastMessage(m);
            }
        };

        // 初始化当前用户 ID
        byte[] data = Utils.readFile(new File(filesDir, "wiyun_id"));
        // The stored ID and name are read back through Utils.decryptString with the same labels
        // saveUserId and saveUserName write with; no file means no known user.
        if (data != null) {
            String id = Utils.toUtf8String(data);
            id = Utils.decryptString(null, id, "wiyun_id");
            currentUser.setId(id);
            // 初始化当前用户名字
            byte[] name = Utils.readFile(new File(filesDir, "wiyun_name"));
            id = Utils.toUtf8String(name);
            id = Utils.decryptString(null, id, "wiyun_name");
            currentUser.setName(id);
        }

        ScoreStore.open(filesDir);

        OfflineConfig.load(context);

        NetworkProxyMonitor.init(context, null);

        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        // Only an enabled provider is used; updates are asked for at most hourly (3 600 000 ms) or
        // after 1000 metres of movement.
        String best = locationManager.getBestProvider(crit, true);
        if (best != null) {
            locationManager
                    .requestLocationUpdates(best, 3600000L, 1000.0F, locationListener);
        }

        imageCache = new ImageLoader(context);
        imageCache.start();

        // The listener is added before the dispatcher starts, so no reply is missed; initialized
        // is set last so replies are not handled while setup is incomplete.
        registerSyncListener();

        EventDispatcher.getInstance().start();
        initialized = true;

        // With no stored user the bound users are fetched and awaitingLogin suppresses the welcome
        // toast; otherwise the stored user logs in straight away.
        if (TextUtils.isEmpty(getCurrentUserId())) {
            awaitingLogin = true;
            ApiClient.checkBoundUsers();
        } else {
            ApiClient.loginDevice(getCurrentUserId());
        }

        ActivationReporter.report(context, appKey);
    }

    /**
     * Forgets the user and session but keeps the context, handler and caches, unlike destroy.
     */
    static void reset() {
        synchronized (lock) {
            awaitingLogin = false;
            sessionKey = null;
            currentUser = new User();
            hasUserInfo = false;
            boundUsers = null;
        }
    }

    /**
     * Tears down everything init built and nulls the shared state; afterwards the public entry
     * points throw IllegalStateException until init runs again.
     */
    public static void destroy(Context c) {
        synchronized (lock) {
            if (context == null) {
                return;
            }
            // only the context passed to init may tear it down
            if (c.hashCode() != context.hashCode()) {
                return;
            }
            // Cleared first so replies still being dispatched are ignored by syncListener while
            // the rest is torn down.
            initialized = false;
            CJC.sAS = false;
            NetworkProxyMonitor.shutdown();
            EventDispatcher.getInstance().stop();
            EventDispatcher.getInstance().removeHandler(syncListener);
            if (imageCache != null) {
                imageCache.stop();
                imageCache = null;
            }
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(locationListener);
            ApiClient.clearRetryingOperations();
            ApiClient.clearPendingOperations();
            clearPendingIntent();
            ScoreStore.close();
            ItemRepository.close();
            OfflineConfig.clear();
            // The heartbeat is removed before the handler is dropped, or it would still fire later
            // with no context.
            handler.removeMessages(MSG_HEARTBEAT);
            handler = null;
            achievements.clear();
            achievements = null;
            pendingAction = 0;
            boundUsers = null;
            locationFound = false;
            locationPending = false;
            loggingIn = false;
            welcomeBackHidden = false;
            lastAddress = null;
            sessionKey = null;
            context = null;
            appKey = null;
            secretKey = null;
            currentUser = null;
            hasUserInfo = false;
            awaitingLogin = false;
            session = null;
            scoreConverter = null;
            pendingChallenge = null;
            pendingScore = null;
        }
    }

    /**
     * Also called by reinit's init; addHandler is given the same listener object each time.
     */
    static void registerSyncListener() {
        EventDispatcher.getInstance().addHandler(syncListener);
    }

    /**
     * Saves the keys needed to rebuild the session into a Bundle; restoreState reads them back
     * under the same keys.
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
     * Message codes for the shared handler; handleToastMessage also takes the codes 1002, 1011,
     * 10111 and 1015 posted by other classes.
     */
    static final int MSG_TOAST_FIRST_WELCOME_BACK = 1;
    static final int MSG_TOAST_FAILED_WELCOME_BACK = 2;
    static final int MSG_TOAST_CHALLENGE_RESULT_SUBMITTED = 3;
    static final int MSG_TOAST_CHALLENGE_RESULT_FAILED = 4;
    static final int MSG_HEARTBEAT = 5;
    static final int MSG_TOAST_SCORE_SUBMITTED = 6;
    static final int MSG_TOAST_SUBMITTING_SCORE = 7;
    static final int MSG_TOAST_SUBMITTING_CHALLENGE_RESULT = 8;
    static final int MSG_TOAST_ACHIEVEMENT_UNLOCKED = 10;
    // posted by Utils.showToast and Utils.hideToast
    static final int MSG_TOAST_ANIM_COMPLETED = 11;
    static final int MSG_HIDE_TOAST = 12;

    /**
     * Runs on the main thread; each toast case checks context first because messages can still
     * arrive after destroy.
     */
    private static void handleToastMessage(Message msg) {
        switch (msg.what) {
            case MSG_TOAST_FIRST_WELCOME_BACK:
                if (context != null && currentUser != null) {
                    Utils.showToast(context, String.format(
                            context.getString(R.string.wy_toast_welcome_back),
                            currentUser.getName()));
                }
                break;

            // Shows the same welcome text as a successful login but passes true as
            // Utils.showToast's extra argument.
            case MSG_TOAST_FAILED_WELCOME_BACK:
                if (context != null && currentUser != null) {
                    String name = currentUser.getName();
                    Utils.showToast(context, String.format(
                            context.getString(R.string.wy_toast_welcome_back), name), true);
                }
                break;

            case MSG_TOAST_CHALLENGE_RESULT_SUBMITTED:
                if (context != null) {
                    Utils.showToast(context,
                            context.getString(R.string.wy_toast_challenge_result_submitted));
                }
                break;

            case MSG_TOAST_CHALLENGE_RESULT_FAILED:
                if (context != null) {
                    Utils.showToast(context,
                            context.getString(R.string.wy_toast_challenge_result_cached), true);
                }
                break;

            case MSG_TOAST_SCORE_SUBMITTED:
                if (context != null) {
                    Utils.showToast(context, context.getString(R.string.wy_toast_score_submitted));
                }
                break;

            case MSG_TOAST_SUBMITTING_SCORE:
                if (context != null) {
                    Utils.showToast(context, context.getString(R.string.wy_toast_submitting_score));
                }
                break;

            case MSG_TOAST_SUBMITTING_CHALLENGE_RESULT:
                if (context != null) {
                    Utils.showToast(context,
                            context.getString(R.string.wy_toast_submitting_challenge_result));
                }
                break;

            // Sends the heartbeat and repeats the activation report; syncListener schedules this
            // message after each successful reply.
            case MSG_HEARTBEAT:
                ApiClient.sendHeartBeat();
                ActivationReporter.report(context, appKey);
                break;

            case MSG_TOAST_ANIM_COMPLETED:
                Utils.hideToast((View) msg.obj);
                break;

            // Removes the toast view from its parent if it is still attached.
            case MSG_HIDE_TOAST: {
                View v = (View) msg.obj;
                if (v != null && v.getParent() != null) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                break;
            }

            case 1002: { // LoadGameDialog downloaded a saved game: its name and file path
                String[] params = (String[]) msg.obj;
                notifyLoadGameOK(params[0], params[1]);
                break;
            }

            case 1011: { // ChargeBuy: the item was bought
                ChargeItem item = (ChargeItem) msg.obj;
                notifyBuyProductOK(item.getItemAlias(), item.getQuantity(), item.getDlcId(), item.getReceipt());
                break;
            }

            case 10111: { // ChargeBuy: the item was not bought
                ChargeItem item = (ChargeItem) msg.obj;
                notifyBuyProductFailed(item.getItemAlias(), item.getQuantity(), item.getErrorCode());
                break;
            }

            case 1015: { // DLCDownloader: each downloaded file is named by its DLC id
                for (ItemAttachment a : (List<ItemAttachment>) msg.obj) {
                    notifyGetDLCOK(a.getAlias(), new File(a.getPath()).getName(), a.getPath());
                }
                break;
            }

            // Shows the achievement name when one was attached to the message, and a generic text
            // otherwise.
            case MSG_TOAST_ACHIEVEMENT_UNLOCKED:
                if (context != null) {
                    if (msg.obj != null) {
                        Utils.showToast(context, String.format(
                                context.getString(R.string.wy_toast_x_achievement_unlocked),
                                (String) msg.obj));
                    } else {
                        Utils.showToast(context,
                                context.getString(R.string.wy_toast_achievement_unlocked));
                    }
                }
                break;
        }
    }

    /**
     * Only onLocationChanged acts; each new fix starts a geocoder lookup unless one is already
     * running.
     */
    private static final LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            // locationPending is set here, before the thread starts, so a burst of fixes starts
            // only one lookup.
            if (location != null && !locationPending) {
                locationPending = true;
                locationFound = false;
                lastAddress = null;
                lookupAddress(location);
            }
        }
    };

    /**
     * True only while a non-empty session key is held.
     */
    static boolean hasSession() {
        return !TextUtils.isEmpty(sessionKey);
    }

    static boolean hasUserInfo() {
        return hasUserInfo;
    }

    /**
     * Without a context the answer is false; without a ConnectivityManager the network is assumed
     * present; otherwise Wi-Fi is checked first and then mobile.
     */
    static boolean isNetworkAvailable() {
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return true;
        }

        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isAvailable()) {
            return true;
        } else {
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            } else {
                return false;
            }
        }
    }

    /**
     * Three paths: offline or with a known user the home screen opens at once; otherwise
     * SwitchAccount (when bound users are known) or Welcome opens, and pendingAction 4 makes
     * dispatchPending open home after login.
     */
    public static void startUI() {
        if (context == null) {
            throw new IllegalStateException("You should call init before start cloud");
        }
        ResourceUtil.refresh(context);
        boolean hasNetwork = isNetworkAvailable();

        if (!hasNetwork || !TextUtils.isEmpty(getCurrentUserId())) {
            Intent i = new Intent(context, hasDensityDpi ? Home.class : HomeV3.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("offline", !hasNetwork);
            context.startActivity(i);
        } else if (boundUsers != null) {
            awaitingLogin = true;
            pendingAction = 4;
            Intent i = new Intent(context, SwitchAccount.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putParcelableArrayListExtra("bound_users", boundUsers);
            context.startActivity(i);
        } else {
            awaitingLogin = true;
            pendingAction = 4;
            Intent i = new Intent(context, Welcome.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Like startUI, but pending action 3 is passed straight to the home screen when it can open
     * now, or kept for dispatchPending after login.
     */
    public static void openLeaderboards() {
        if (context == null) {
            throw new IllegalStateException("You should call init before open leaderboard");
        }
        ResourceUtil.refresh(context);
        boolean hasNetwork = isNetworkAvailable();

        if (!hasNetwork || !TextUtils.isEmpty(getCurrentUserId())) {
            Intent i = new Intent(context, hasDensityDpi ? Home.class : HomeV3.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("offline", !hasNetwork);
            i.putExtra("pending_action", 3);
            context.startActivity(i);
        } else if (boundUsers != null) {
            awaitingLogin = true;
            pendingAction = 3;
            Intent i = new Intent(context, SwitchAccount.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putParcelableArrayListExtra("bound_users", boundUsers);
            context.startActivity(i);
        } else {
            awaitingLogin = true;
            pendingAction = 3;
            Intent i = new Intent(context, Welcome.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
    
    /**
     * Pending action 2 with the leaderboard ID: passed to the home screen when it can open now,
     * otherwise kept in pendingLeaderboardId until login.
     */
    public static void openLeaderboard(String lbId) {
        if (context == null) {
            throw new IllegalStateException("You should call init before open leaderboard");
        }
        ResourceUtil.refresh(context);
        boolean hasNetwork = isNetworkAvailable();

        if (!hasNetwork || !TextUtils.isEmpty(getCurrentUserId())) {
            Intent i = new Intent(context, hasDensityDpi ? Home.class : HomeV3.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("offline", !hasNetwork);
            i.putExtra("pending_action", 2);
            i.putExtra("lb_id", lbId);
            context.startActivity(i);
        } else if (boundUsers != null) {
            awaitingLogin = true;
            pendingAction = 2;
            pendingLeaderboardId = lbId;
            Intent i = new Intent(context, SwitchAccount.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putParcelableArrayListExtra("bound_users", boundUsers);
            context.startActivity(i);
        } else {
            awaitingLogin = true;
            pendingAction = 2;
            pendingLeaderboardId = lbId;
            Intent i = new Intent(context, Welcome.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Sends with no leaderboard ID.
     */
    public static void sendChallenge(String challengeDefinitionId, int score, byte[] blob) {
        sendChallenge(challengeDefinitionId, score, blob, null);
    }

    /**
     * Builds the SendChallenge intent first, so it can be opened at once or held until a user
     * exists.
     */
    public static void sendChallenge(String challengeDefinitionId, int score, byte[] blob,
            String leaderboardId) {
        if (context == null) {
            throw new IllegalStateException("You should call init before send challenge");
        }
        ResourceUtil.refresh(context);

        Intent i = new Intent(context, SendChallenge.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("def_id", challengeDefinitionId);
        i.putExtra("score", score);
        i.putExtra("blob", blob);
        i.putExtra("leaderboard_id", leaderboardId);

        // With no user the intent is kept, an account screen opens, and dispatchPending case 1
        // later starts the kept intent.
        if (TextUtils.isEmpty(getCurrentUserId())) {
            pendingIntent = i;
            pendingAction = 1;

            if (boundUsers != null) {
                Intent switchAcc = new Intent(context, SwitchAccount.class);
                switchAcc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                switchAcc.putParcelableArrayListExtra("bound_users", boundUsers);
                context.startActivity(switchAcc);
            } else {
                Intent Welcome = new Intent(context, Welcome.class);
                Welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Welcome);
            }

        } else {
            context.startActivity(i);
        }
    }

    /**
     * Requires init and a challenge-to-user ID; returns quietly when a result is already in flight
     * or no user exists.
     */
    public static void submitChallengeResult(String challengeToUserId, int result, int score,
            byte[] blob) {
        if (context == null) {
            throw new IllegalStateException("You should call init before send challenge");
        }

        if (challengeToUserId == null) {
            throw new IllegalArgumentException("ChallengeToUser id is empty");
        }

        // The fixed ID that testPlayChallenge sends; a result for it only shows the success toast
        // and nothing reaches the server.
        if ("test_ctu_id".equals(challengeToUserId)) {
            handler.sendEmptyMessage(MSG_TOAST_CHALLENGE_RESULT_SUBMITTED);
            return;
        }

        if (pendingChallenge != null) {
            Log.w(LOG, "another challenge result is in submitting, so quickly you finish another challenge?");
            return;
        }

        if (TextUtils.isEmpty(getCurrentUserId())) {
            Log.w(LOG, "There is no bound user found, where do you receive this challenge?");
            return;
        }
        ResourceUtil.refresh(context);

        pendingChallenge = new ChallengeResult();
        pendingChallenge.userId = getCurrentUserId();
        pendingChallenge.challengeToUserId = challengeToUserId;
        pendingChallenge.score = score;
        // The result is reduced to its sign: 5 becomes 1, -3 becomes -1 and 0 stays 0.
        pendingChallenge.result = result > 0 ? 1 : result < 0 ? -1 : 0;
        pendingChallenge.blob = blob;

        sendPendingChallenge();
    }

    /**
     * Shows the submitting toast and sends the result; the reply in syncListener case 52 frees
     * pendingChallenge.
     */
    private static void sendPendingChallenge() {
        handler.sendEmptyMessage(MSG_TOAST_SUBMITTING_CHALLENGE_RESULT);
        ApiClient.submitChallengeResult(pendingChallenge.challengeToUserId, pendingChallenge.result,
                pendingChallenge.score, pendingChallenge.blob);
    }

    /**
     * Not silent: SubmitScore opens instead of the score being sent directly.
     */
    public static void submitScore(String leaderboardId, int score, byte[] blob) {
        submitScore(leaderboardId, score, blob, false);
    }

    /**
     * Requires init and a non-empty leaderboard ID; a second score while one is pending is dropped
     * with a warning.
     */
    public static void submitScore(String leaderboardId, int score, byte[] blob,
            boolean silent) {
        if (context == null) {
            throw new IllegalStateException("You should call init before submit score");
        }
        if (TextUtils.isEmpty(leaderboardId)) {
            throw new IllegalArgumentException("leaderboard id is empty");
        }
        if (pendingScore != null) {
            Log.w(LOG, "another score is in submitting, so quickly you finish another score?");
            return;
        }

        ResourceUtil.refresh(context);

        pendingScore = new ScoreSubmission();
        pendingScore.userId = getCurrentUserId();
        pendingScore.leaderboardId = leaderboardId;
        pendingScore.score = score;
        pendingScore.blob = blob;
        pendingScore.time = System.currentTimeMillis();
        // Both coordinates are 0 when no address has been found, the same value getLatitude gives
        // for a missing coordinate.
        pendingScore.latitude = getLatitude();
        pendingScore.longitude = getLongitude();

        // Silent with no user: the score is stored locally as not done and the submitted toast and
        // broadcast are sent at once. Silent with a user: it is sent and syncListener case 13
        // finishes it.
        if (silent) {
            handler.sendEmptyMessage(MSG_TOAST_SUBMITTING_SCORE);
            if (TextUtils.isEmpty(getCurrentUserId())) {
                handler.sendEmptyMessage(MSG_TOAST_SCORE_SUBMITTED);
                ScoreStore.insertScore(pendingScore);
                pendingScore = null;
                context.sendBroadcast(new Intent(ACTION_SCORE_SUBMITTED));
            } else {
                ApiClient.submitScore(pendingScore.leaderboardId, pendingScore.score,
                        pendingScore.blob, pendingScore.latitude, pendingScore.longitude);
            }
        } else {
            context.startActivity(new Intent(context, SubmitScore.class));
        }
    }

    /**
     * Requires init and an ID; an unlock already waiting for a reply, or one ScoreStore already
     * knows, is ignored.
     */
    public static void unlockAchievement(String achievementId) {
        if (context == null) {
            throw new IllegalStateException("You should call init before unlock achievement");
        }
        if (TextUtils.isEmpty(achievementId)) {
            throw new IllegalArgumentException("achievement id is empty");
        }

        if (findPendingUnlock(achievementId) != null) {
            Log.w(LOG, "same achievement is in unlocking, you want to unlock twice?");
            return;
        }

        if (ScoreStore.isAchievementUnlocked(achievementId)) {
            return;
        }

        AchievementUnlock item = new AchievementUnlock();
        item.userId = getCurrentUserId();
        item.achievementId = achievementId;
        item.unlockTime = System.currentTimeMillis();

        // The toast shows the achievement's name when OfflineConfig knows the ID.
        Achievement ach = OfflineConfig.findAchievement(achievementId);
        if (ach == null) {
            handler.sendEmptyMessage(MSG_TOAST_ACHIEVEMENT_UNLOCKED);
        } else {
            handler.sendMessage(Message.obtain(handler, MSG_TOAST_ACHIEVEMENT_UNLOCKED, ach.getName()));
        }

        // With no user the unlock is only stored locally; otherwise it is queued and sent, and
        // syncListener case 41 stores it when the reply arrives.
        if (TextUtils.isEmpty(getCurrentUserId())) {
            ScoreStore.insertAchievement(item);
        } else {
            achievements.add(item);
            ApiClient.unlockAchievement(item.achievementId);
        }
    }

    /**
     * Linear search by ID over the unlocks waiting for a reply; null when none matches or the list
     * is gone after destroy.
     */
    private static AchievementUnlock findPendingUnlock(String achievementId) {
        if (achievements != null) {
            Iterator<AchievementUnlock> it = achievements.iterator();
            while (it.hasNext()) {
                AchievementUnlock item = it.next();
                if (item.achievementId.equals(achievementId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Broadcasts the received challenge to the game, using the challenge-to-user record's ID so
     * the game can pass it back to submitChallengeResult.
     */
    static void startChallenge(com.wiyun.game.model.ChallengeResult challengeToUser,
            Challenge challenge, byte[] blob) {
        if (context != null) {
            Intent i = new Intent(ACTION_PLAY_CHALLENGE);
            i.putExtra(EXTRA_OUT_CHALLENGE_TO_USER_ID, challengeToUser.getId());
            i.putExtra(EXTRA_OUT_FROM_USERNAME, challenge.getUsername());
            i.putExtra(EXTRA_OUT_CHALLENGE_TYPE, challenge.getType());
            i.putExtra(EXTRA_OUT_SCORE, challenge.getScore());
            if (blob != null) {
                i.putExtra(EXTRA_OUT_BLOB, blob);
            }
            context.sendBroadcast(i);
        }
    }

    /**
     * Broadcasts a fake challenge whose ID submitChallengeResult recognizes and does not send.
     */
    public static void testPlayChallenge(String username, int type, int score, byte[] blob) {
        if (context != null) {
            Intent i = new Intent(ACTION_PLAY_CHALLENGE);
            i.putExtra(EXTRA_OUT_CHALLENGE_TO_USER_ID, "test_ctu_id");
            i.putExtra(EXTRA_OUT_FROM_USERNAME, username);
            i.putExtra(EXTRA_OUT_CHALLENGE_TYPE, type);
            i.putExtra(EXTRA_OUT_SCORE, score);
            if (blob != null) {
                i.putExtra(EXTRA_OUT_BLOB, blob);
            }
            context.sendBroadcast(i);
        }
    }

    /**
     * hasLatitude, hasLongitude and hasLocation all read the last geocoded address and are false
     * while none exists.
     */
    static boolean hasLatitude() {
        if (lastAddress != null && lastAddress.hasLatitude()) {
            return true;
        }
        return false;
    }

    static boolean hasLongitude() {
        if (lastAddress != null && lastAddress.hasLongitude()) {
            return true;
        }
        return false;
    }

    static boolean hasLocation() {
        if (hasLatitude() && hasLongitude()) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when there is no address or it has no latitude, so 0 also means unknown;
     * getLongitude works the same way.
     */
    static double getLatitude() {
        if (lastAddress == null) {
            return 0;
        } else {
            return lastAddress.hasLatitude() ? lastAddress.getLatitude() : 0;
        }
    }

    static double getLongitude() {
        if (lastAddress == null) {
            return 0;
        } else {
            return lastAddress.hasLongitude() ? lastAddress.getLongitude() : 0;
        }
    }

    static boolean isLocationFound() {
        return locationFound;
    }

    /**
     * Called after login; it geocodes the provider's last known fix when no address has been found
     * yet, otherwise it only reports the address it has.
     */
    private static void refreshLocation() {
        synchronized (lock) {
            if (locationPending) {
                return;
            }

            // When no enabled provider or no last fix exists, reportLocation runs anyway and
            // returns early because lastAddress is null.
            if (!locationFound) {
                LocationManager locationManager = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);
                Criteria crit = new Criteria();
                String best = locationManager.getBestProvider(crit, true);
                Location location = best == null ? null : locationManager
                        .getLastKnownLocation(best);

                if (location != null) {
                    locationPending = true;
                    lastAddress = null;
                    lookupAddress(location);
                } else {
                    reportLocation();
                }
            } else {
                reportLocation();
            }
        }
    }

    /**
     * The geocoder lookup runs on a low-priority background thread, so its work does not run on
     * the caller's thread.
     */
    private static void lookupAddress(final Location location) {
        Thread th = new Thread() {
            @Override
            public void run() {
                Geocoder gcd = new Geocoder(context);
                // The query built here fills only the coordinates, so the lookup by latitude and
                // longitude is the branch taken.
                LocationQuery query = new LocationQuery(location);
                try {
                    if (!TextUtils.isEmpty(query.address)) {
                        List list = gcd.getFromLocationName(
                                query.address, 1);
                        if (list.size() > 0) {
                            lastAddress = (Address) list.get(0);
                        }
                    } else if (!Double.isNaN(query.latitude) && !Double.isNaN(query.longitude)) {
                        List list = gcd.getFromLocation(query.latitude,
                                query.longitude, 1);
                        if (list.size() > 0) {
                            lastAddress = (Address) list.get(0);
                        }
                    }
                } catch (Exception e) {
                    Log.w(LOG, "Problem using geocoder" + e);
                } finally {
                    // Runs even when the geocoder throws, so locationPending is always cleared;
                    // when destroy has already run, currentUser is null and the state is left
                    // alone.
                    synchronized (lock) {
                        if (currentUser != null) {
                            locationPending = false;
                            locationFound = lastAddress != null;

                            reportLocation();
                        }
                    }
                }
            }
        };
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * Sends only when there is a user ID and an address and no login is in progress; a missing
     * coordinate is sent as 0.
     */
    private static void reportLocation() {
        if (currentUser == null || TextUtils.isEmpty(getCurrentUserId())
                || lastAddress == null || isLoggingIn()) {
            return;
        }

        ApiClient.updateMyLocation(lastAddress.hasLatitude() ? lastAddress.getLatitude() : 0d,
                lastAddress.hasLongitude() ? lastAddress.getLongitude() : 0d);
    }

    /**
     * The ID is encrypted with the label "wiyun_id" and read back by init with the same label;
     * saveUserName does the same with "wiyun_name".
     */
    static void saveUserId(String userId) {
        File idFile = new File(filesDir, "wiyun_id");
        Utils.writeFile(idFile, Utils.encryptString(null, userId, "wiyun_id"));
    }

    static void saveUserName(String userName) {
        File idFile = new File(filesDir, "wiyun_name");
        Utils.writeFile(idFile, Utils.encryptString(null, userName, "wiyun_name"));
    }

    /**
     * Deleting the files means the next init has no stored user and fetches bound users.
     */
    static void deleteUserId() {
        File idFile = new File(filesDir, "wiyun_id");
        idFile.delete();
    }
    
    static void deleteUserName() {
        File idFile = new File(filesDir, "wiyun_name");
        idFile.delete();
    }
    
    static Context getContext() {
        return context;
    }
    
    /**
     * Does nothing after destroy, when the context is null.
     */
    static void broadcast(Intent intent) {
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Created by init and stopped and nulled by destroy; trimImageCache and loadImage check for
     * null.
     */
    private static ImageLoader imageCache;

    static void trimImageCache() {
        if (imageCache != null) {
            imageCache.trim();
        }
    }

    /**
     * Null when the cache is gone, otherwise whatever the loader returns for the key, URL and
     * default resource.
     */
    static Bitmap loadImage(String key, String url, int defaultId) {
        return imageCache == null ? null : imageCache.loadBitmap(key, url, defaultId);
    }

    /**
     * Gives empty text when init has not run.
     */
    public static String getString(int id) {
        return context == null ? "" : context.getString(id);
    }

    static boolean isSessionFlag() {
        return sessionFlag;
    }

    static String getAppKey() {
        return appKey;
    }

    static String getSecretKey() {
        return secretKey;
    }

    /**
     * Computed once and cached. It throws IllegalArgumentException without a context or without
     * the READ_PHONE_STATE permission. Otherwise it tries the telephony ID, then the secure
     * setting, then a fixed fallback string.
     */
    public static String getDeviceId() {
        if (deviceId == null) {
            Context ctx = WiGame.getContext();

            if (ctx == null) {
                logAndThrow("Context is not set");
            } else if (ctx.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")
                    == PackageManager.PERMISSION_DENIED) {
                logAndThrow("Cannot get a device ID.  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.READ_PHONE_STATE\" />");

            } else {
                TelephonyManager tm = (TelephonyManager) ctx
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                    if (deviceId == null) {
                        deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                                "android_id");
                    }
                    if (deviceId == null) {
                        deviceId = "000000000000000";
                    }
                    // Type 1 marks the fixed fallback, which is replaced below by a generated ID.
                    deviceIdType = "000000000000000".equals(deviceId) ? 1 : 0;
                } else {
                    deviceIdType = 1;
                    Log.w(LOG, "No device ID available.");
                }

                // The generated ID is "emu" plus a random UUID, encrypted into the file wiyun_fdi
                // and reused on later runs, so it stays the same across restarts.
                if (deviceIdType == 1 && "000000000000000".equals(deviceId)) {
                    // It's an emulator, let's create an ID for it.
                    String emuDeviceId = null;
                    File idFile = new File(filesDir, "wiyun_fdi");
                    if (idFile.exists()) {
                        byte[] data = Utils.readFile(idFile);
                        if (data != null) {
                            byte[] plain = Utils.decryptBytes(null, data, "wiyun_fdi");
                            if (plain != null) {
                                emuDeviceId = Utils.toUtf8String(plain);
                            }
                        }
                    }
                    if (TextUtils.isEmpty(emuDeviceId)) {
                        emuDeviceId = "emu" + UUID.randomUUID().toString();
                        Utils.writeFile(idFile, Utils.encryptString(null, emuDeviceId, "wiyun_fdi"));
                    }
                    deviceId = emuDeviceId;
                }
            }
        }
        return deviceId;
    }

    /**
     * Runs getDeviceId when the type is unknown; if it is still unknown, a model name of "sdk"
     * counts as an emulator.
     */
    public static boolean isEmulator() {
        if (deviceIdType == -1) {
            getDeviceId();
        }
        if (deviceIdType == -1) {
            deviceIdType = "sdk".equalsIgnoreCase(Build.MODEL) ? 1 : 0;
        }
        return deviceIdType == 1;
    }

    /**
     * Cached once non-empty; computed as mcc * 100 + mnc, so mcc 234 with mnc 15 gives 23415.
     */
    static String getMccMnc() {
        if (!TextUtils.isEmpty(mccMnc)) {
            return mccMnc;
        }
        if (context == null) {
            return "";
        }

        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        mccMnc = String.valueOf(conf.mcc * 100 + conf.mnc);
        return mccMnc;
    }

    /**
     * Logs the message at error level before throwing it.
     */
    static void logAndThrow(String message) {
        Log.e(LOG, message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Never null: empty text stands for no user or no init.
     */
    static String getCurrentUserId() {
        return currentUser == null ? "" :
                TextUtils.isEmpty(currentUser.getId()) ? "" : currentUser.getId();
    }

    static User getCurrentUser() {
        return currentUser;
    }

    static String getSessionKey() {
        return sessionKey;
    }

    static void setSessionKey(String sessionKey) {
        WiGame.sessionKey = sessionKey;
    }

    static boolean isLoggingIn() {
        return loggingIn;
    }

    static void setLoggingIn(boolean loggingIn) {
        WiGame.loggingIn = loggingIn;
    }

    public static boolean isHideWelcomeBackToast() {
        return welcomeBackHidden;
    }

    public static void setHideWelcomeBackToast(boolean hideWelcomeBackToast) {
        welcomeBackHidden = hideWelcomeBackToast;
    }

    static void setResourceId(String resourceId) {
        WiGame.resourceId = resourceId;
    }

    static String getResourceId() {
        return resourceId;
    }

    /** Gets the toast side: 0 top, 1 bottom. */
    public static int getToastSide() {
        return toastSide;
    }

    static Activity getCurrentActivity() {
        return currentActivityRef != null ? currentActivityRef.get() : null;
    }

    /**
     * A null activity is ignored and the previous reference is kept.
     */
    public static void setCurrentActivity(Activity act) {
        if (act != null)
            currentActivityRef = new WeakReference<Activity>(act);
    }

    public static Handler getHandler() {
        return handler;
    }

    static int getMaxRetryCount() {
        return maxRetryCount;
    }

    static int getRetryCount() {
        return retryCount;
    }

    /**
     * increaseActive and decreaseActive keep the count that gates the first welcome-back toast in
     * syncListener.
     */
    static void increaseActive() {
        activeCount++;
    }

    static void decreaseActive() {
        activeCount--;
    }

    static void clearPendingIntent() {
        pendingIntent = null;
    }

    /**
     * Replays the action that was held while an account was chosen, and resets pendingAction to 0
     * in all cases except one: a leaderboard request when a home screen already exists.
     */
    static void dispatchPending() {
        switch (pendingAction) {
            case 2: // open one leaderboard
            case 3: // open all leaderboards
                // A home screen already showing keeps the pending action, so this call opens
                // nothing.
                if (hasDensityDpi ? Home.instance != null : HomeV3.instance != null) {
                    break;
                }
                Intent i = new Intent(context, hasDensityDpi ? Home.class : HomeV3.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("pending_action", pendingAction);
                i.putExtra("lb_id", pendingLeaderboardId);
                context.startActivity(i);
                pendingAction = 0;
                pendingLeaderboardId = null;
                break;
            case 4: // start home
                Intent a = new Intent(context, hasDensityDpi ? Home.class : HomeV3.class);
                a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(a);
                pendingAction = 0;
                break;
            // pendingIntent is the SendChallenge intent that sendChallenge kept.
            case 1: // send challenge
                context.startActivity(pendingIntent);
                pendingAction = 0;
                pendingIntent = null;
                break;
            case 5: // open recharge
                Intent charge = new Intent(context, ChargeBuy.class);
                charge.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(charge);
                pendingAction = 0;
                break;
            default:
                pendingAction = 0;
                break;
        }
    }

    public static void setScoreConverter(ScoreConverter converter) {
        WiGame.scoreConverter = converter;
    }

    /**
     * With no converter, or when it returns empty text, the score is printed in decimal, so 1500
     * becomes "1500".
     */
    static String formatScore(int score) {
        if (scoreConverter == null) {
            return String.valueOf(score);
        }
        String s = scoreConverter.scoreToString(score);

        return TextUtils.isEmpty(s) ? String.valueOf(score) : s;
    }

    /**
     * getAppName, setAppName, refreshHome and reloadHome each call the stack method of whichever
     * home class hasDensityDpi selects.
     */
    static String getAppName() {
        if (hasDensityDpi) {
            return Home.peekStack();
        }
        return HomeV3.peekApp();
    }

    static void setAppName(String appName) {
        if (hasDensityDpi) {
            Home.pushStack(appName);
        } else {
            HomeV3.pushApp(appName);
        }
    }

    static void refreshHome() {
        if (hasDensityDpi) {
            Home.clearStacks();
        } else {
            HomeV3.clearApps();
        }
    }

    static void reloadHome() {
        if (hasDensityDpi) {
            Home.popStack();
        } else {
            HomeV3.popApp();
        }
    }

    /**
     * Detected on first use and cached while non-null.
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
     * The channel comes from the manifest meta-data key first, then from a system property read
     * through reflection, and is "unknown" when that reflection fails.
     */
    static String detectChannel() {
        String res = null;
        if (context != null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                // A missing metaData bundle or a non-string value throws and is caught, leaving
                // the property lookup below to run.
                res = (String) ai.metaData.get("com.wiyun.sdk.channel");
            } catch (Exception e) {
            }
        }

        // fall back to the ROM's channel property
        if (TextUtils.isEmpty(res)) {
            try {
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
     * When either of two app store packages is installed, brand and model are fixed strings chosen
     * by screen height (over 800 pixels gives the tablet name); otherwise Build's values are used.
     * Without a context both stay null and the getters try again next time.
     */
    static void detectDeviceManufacturer() {
        if (context != null) {
            boolean isLenovo = false;
            PackageManager pm = context.getPackageManager();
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
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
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
     * Derived from the density scale: 1.5 gives 240. It needs init to have run, since context is
     * read directly.
     */
    static int getDensityDpi() {
        if (densityPx == -1) {
            densityPx = (int) (context.getResources().getDisplayMetrics().density * 160);
        }

        return densityPx;
    }

    public static boolean isHideRecharge() {
        return hideRecharge;
    }

    /** Sets whether the recharge entry is hidden. */
    public static void setHideRecharge(boolean hide) {
        hideRecharge = hide;
    }

    /** Opens the recharge screen, after choosing an account when there is none yet. */
    public static void openRecharge() {
        if (context == null) {
            throw new IllegalStateException("You should call init before open recharge");
        }

        // Only online with no user does it route through SwitchAccount; pendingAction 5 then opens
        // ChargeBuy after login. Offline or with a user ChargeBuy opens at once.
        if (isNetworkAvailable() && TextUtils.isEmpty(getCurrentUserId())) {
            awaitingLogin = true;

            Intent i = new Intent(context, SwitchAccount.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (boundUsers != null)
                i.putParcelableArrayListExtra("bound_users", boundUsers);

            context.startActivity(i);

            pendingAction = 5;
        } else {
            Intent i = new Intent(context, ChargeBuy.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Opens the payment screen with the given values as extras; nothing happens before init.
     */
    static void startMoPay(String wicoins, String button_id, String app_sec) {
        if (context != null) {
            Intent intent = new Intent(context, Mopay.class);
            intent.putExtra("wicoins", wicoins);
            intent.putExtra("button_id", button_id);
            intent.putExtra("app_sec", app_sec);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The player used an item of the bag: a consumable one is used up, and the game hears of it
     * through ACTION_ITEM_USED.
     */
    static void useItem(String alias) {
        // The broadcast is sent only when ItemRepository.useItem reports success.
        if (ItemRepository.useItem(alias)) {
            Intent i = new Intent(ACTION_ITEM_USED);
            i.putExtra("alias", alias);
            broadcast(i);
        }
    }

    /**
     * A DLC item whose file DLCDownloader got, with "use" set, is used at once.
     */
    static void registerDlc(String name, String alias, Item item) {
        if (item != null) {
            useItem(alias);
        }
    }

    /** Adds a WiGame client to receive callbacks; a client of the same class replaces the old one. */
    public synchronized static void addWiGameClient(WiGameClient client) {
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
        // Removes by identity, not by class.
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
     * All notify methods synchronize on the class like add and remove, so the list is not changed
     * by those methods during iteration; each calls only clients that implement the matching
     * interface.
     */
    synchronized static void notifyLoadGameOK(String name, String blobPath) {
        if (clients != null) {
            for (WiGameClient c : clients) {
                if (c != null && c instanceof WiGameLoadSaveClient)
                    ((WiGameLoadSaveClient) c).wyLoadGameOK(name, blobPath);
            }
        }
    }

    synchronized static void notifyBuyProductOK(String alias, int quantity, String dlcId, byte[] receipt) {
        if (clients != null) {
            for (WiGameClient c : clients) {
                if (c != null && c instanceof WiGameVirtualGoodsClient)
                    ((WiGameVirtualGoodsClient) c).wyBuyProductOK(alias, quantity, dlcId, receipt);
            }
        }
    }

    synchronized static void notifyBuyProductFailed(String alias, int quantity, IAPErrorCode errorCode) {
        if (clients != null) {
            for (WiGameClient c : clients) {
                if (c != null && c instanceof WiGameVirtualGoodsClient)
                    ((WiGameVirtualGoodsClient) c).wyBuyProductFailed(alias, quantity, errorCode);
            }
        }
    }

    synchronized static void notifyGetDLCOK(String alias, String dlcId, String path) {
        if (clients != null) {
            for (WiGameClient c : clients) {
                if (c != null && c instanceof WiGameVirtualGoodsClient)
                    ((WiGameVirtualGoodsClient) c).wyGetDLCOK(alias, dlcId, path);
            }
        }
    }

    enum DLCErrorCode {
        E_OK, E_ALREADY_EXISTS, E_CANNOT_CREATE, E_DOWNLOAD_BREAK, E_GENERAL;
    }

    public enum IAPErrorCode {
        E_OK, E_NO_PRODUCT, E_CANCELLED, E_GENERAL;
    }

    /**
     * Pending challenge result, stored through ScoreStore when sending fails.
     */
    static final class ChallengeResult {
        String userId;
        String challengeToUserId;
        int score;
        int result;
        byte[] blob;

        /**
         * The signature is the MD5 of "ctuId:score:result:blobDigest", encrypted with a
         * deterministic cipher, so equal fields always give equal bytes; for ctu1, score 500,
         * result 1 and no blob the seed is "ctu1:500:1:". The user ID is not part of it.
         */
        public void toContentValues(ContentValues values) {
            TeaCipher cipher = new TeaCipher();
            cipher.setDeterministic(true);
            values.put("uid", userId);
            values.put("ctu_id", challengeToUserId);
            values.put("score", score);
            values.put("result", result);
            if (blob != null) {
                values.put("_blob", blob);
            }
            StringBuilder seed = new StringBuilder();
            seed.append(challengeToUserId).append(':').append(score).append(':').append(result)
                .append(':').append(blob == null ? "" : Arrays.toString(Md5.digest(blob)));
            byte[] sig = Md5.digest(Utils.toUtf8Bytes(seed.toString()));
            sig = Utils.encryptBytes(cipher, sig, "wiyun.db");
            values.put("sig", sig);
        }
    }

    static final class ScoreSubmission {
        String userId, leaderboardId;
        int score;
        byte[] blob;
        long time;
        double latitude, longitude;
        boolean done;

        /**
         * The seed joins leaderboard, score, time, latitude, longitude and blob digest; for lb1,
         * 1200, time 1000, no location and no blob it is "lb1:1200:1000:0.0:0.0:". The done flag
         * is not signed, so it can change without changing the signature.
         */
        public void toContentValues(ContentValues values) {
            values.put("uid", userId);
            values.put("lb_id", leaderboardId);
            values.put("score", score);
            values.put("ct", time);
            values.put("done", done);
            values.put("lat", latitude);
            values.put("lon", longitude);
            if (blob != null) {
                values.put("_blob", blob);
            }
            TeaCipher cipher = new TeaCipher();
            cipher.setDeterministic(true);
            StringBuilder seed = new StringBuilder();
            seed.append(leaderboardId).append(':').append(score).append(':').append(time)
                .append(':').append(latitude).append(':').append(longitude)
                .append(':').append(blob == null ? "" : Arrays.toString(Md5.digest(blob)));
            byte[] sig = Md5.digest(Utils.toUtf8Bytes(seed.toString()));
            sig = Utils.encryptBytes(cipher, sig, "wiyun.db");
            values.put("sig", sig);
        }
    }

    static final class AchievementUnlock {
        String userId, achievementId;
        long unlockTime;
        boolean done;

        /**
         * Only the achievement ID and unlock time are signed: "a1" unlocked at 1000 gives the seed
         * "a1:1000".
         */
        public void toContentValues(ContentValues values) {
            values.put("uid", userId);
            values.put("ach_id", achievementId);
            values.put("ut", unlockTime);
            values.put("done", done);
            TeaCipher cipher = new TeaCipher();
            cipher.setDeterministic(true);
            StringBuilder seed = new StringBuilder();
            seed.append(achievementId).append(':').append(unlockTime);
            byte[] sig = Md5.digest(Utils.toUtf8Bytes(seed.toString()));
            sig = Utils.encryptBytes(cipher, sig, "wiyun.db");
            values.put("sig", sig);
        }
    }

    /**
     * Coordinates default to NaN, which lookupAddress treats as missing.
     */
    private static final class LocationQuery {
        public String address = null;
        public double latitude = Double.NaN;
        public double longitude = Double.NaN;
        public String countryCode = "US";

        public LocationQuery(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * The initialized status
     */
    private static boolean initialized;

    /**
     * Time of the last successful user-info reply in milliseconds; 0 after init, so the first
     * throttled request in syncListener case 8 always fetches.
     */
    static long lastSyncTime;
}
