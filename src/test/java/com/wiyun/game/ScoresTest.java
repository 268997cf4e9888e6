/*
 * Checks leaderboards, score submission and achievements against the test server, and what happens
 * when it cannot be reached. Tests seed boards, users and scores into server state under its lock,
 * then call WiGame's public methods. They wait for broadcasts, toasts, server records or the rows
 * of list screens hosted inside Home. Offline cases point wiyun.api.url at a port with no
 * listener, so scores and unlocks are kept in ScoreStore's local database and sent after a later
 * start with the working URL. Helpers turn list rows into text, collect the SDK's toasts from the
 * game's window and read server state.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.wiyun.game.net.EventDispatcher;
import com.wiyun.game.net.EventListener2;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/** Leaderboards, scores and achievements, online and offline. */
public class ScoresTest extends SdkTestBase {
    @Test
    public void submitScoreAsANewUserShowsTheScoreBindsTheNameAndPostsTheScore() {
        server.addLeaderboard(appId, "lb1", "High Score", "");
        startGame();
        // The converter turns 420 into "420 pts" for display only. The server still receives the
        // number 420 with the 3-byte blob, and the typed name "alice" becomes the new user's name.
        WiGame.setScoreConverter(s -> s + " pts");
        WiGame.submitScore("lb1", 420, new byte[] { 1, 2, 3 });
        SubmitScore screen = open(SubmitScore.class);
        assertEquals("420 pts", text(screen, R.id.wy_text));
        ((EditText) screen.findViewById(R.id.wy_edit)).setText("alice");
        // The test waits until the loading indicator over the screen's content is gone before
        // clicking submit.
        waitFor("the bound-users lookup", () -> !Utils.isLoading(screen.findViewById(android.R.id.content)));
        screen.findViewById(R.id.wy_button).performClick();
        waitFor("SCORE_SUBMITTED", () -> received(WiGame.ACTION_SCORE_SUBMITTED));
        waitFor("toast", () -> toasts().contains("Score submitted."));
        waitFor("SubmitScore to close", screen::isFinishing);
        synchronized (server.state()) {
            State.Score s = server.state().scores.get(0);
            assertEquals(420, s.value);
            assertEquals("alice", server.state().users.get(s.userId).name);
            assertEquals(3, s.blob.length);
        }
    }

    @Test
    public void submitScoreShowsTheNameRefusesAnEmptyOrTakenOneAndSavesAChangedOneFirst() {
        // The current user's name fills the edit. A blank name is refused on the device without a
        // server round trip. "carol" belongs to another user and is refused by the server, leaving
        // the screen open. "bobby" is saved as the user's name before the score, so the single
        // score is stored under bobby and the local user is renamed too.
        loginAsNewUser("bob");
        server.addUser("carol");
        server.addLeaderboard(appId, "lb1", "High Score", "");
        WiGame.submitScore("lb1", 10, null);
        SubmitScore screen = open(SubmitScore.class);
        EditText name = screen.findViewById(R.id.wy_edit);
        assertEquals("bob", name.getText().toString());
        name.setText("  ");
        screen.findViewById(R.id.wy_button).performClick();
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());

        name.setText("carol");
        screen.findViewById(R.id.wy_button).performClick();
        waitFor("the server's refusal", () -> "The name carol is already taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        name.setText("bobby");
        screen.findViewById(R.id.wy_button).performClick();
        waitFor("SubmitScore to close", screen::isFinishing);
        synchronized (server.state()) {
            assertEquals(1, server.state().scores.size());
            assertEquals("bobby", server.state().users.get(server.state().scores.get(0).userId).name);
        }
        assertEquals("bobby", WiGame.getCurrentUser().getName());
    }

    @Test
    public void silentSubmitPostsWithoutAScreen() {
        loginAsNewUser("dave");
        server.addLeaderboard(appId, "lb1", "High Score", "");
        // The fourth argument true submits without opening SubmitScore: no activity is started,
        // yet the broadcast and the toast still come.
        WiGame.submitScore("lb1", 77, null, true);
        waitFor("SCORE_SUBMITTED", () -> received(WiGame.ACTION_SCORE_SUBMITTED));
        waitFor("toast", () -> toasts().contains("Score submitted."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        synchronized (server.state()) {
            assertEquals(77, server.state().scores.get(0).value);
        }
    }

    /** The local store keeps a score submitted before there is any user, and returns it. */
    @Test
    public void scoreStoreKeepsAScoreSubmittedBeforeAnyUserExists() {
        // With no user and no board on the server, the score still yields SCORE_SUBMITTED and is
        // kept locally; queryScores for "lb1" and "D" returns it with 55 in column 3.
        startGame();
        WiGame.submitScore("lb1", 55, null, true);
        waitFor("SCORE_SUBMITTED", () -> received(WiGame.ACTION_SCORE_SUBMITTED));
        Cursor c = ScoreStore.queryScores("lb1", "D");
        try {
            assertTrue(c.moveToFirst());
            assertEquals(55, c.getInt(3));
            assertEquals(0, c.getInt(2));
        } finally {
            c.close();
        }
    }

    @Test
    public void keptScoresAndUnlocksReachTheServerAfterTheNextLogin() throws Exception {
        // Score 30 and ach1 are kept before any user exists and reach the server after erin logs
        // in. Later, with the API URL closed, 40 and ach2 are kept locally, stay off the server,
        // and arrive only when the game restarts with the URL restored.
        server.addLeaderboard(appId, "lb1", "High Score", "");
        server.addAchievement(appId, "ach1", "First Steps", "", 10, false);
        server.addAchievement(appId, "ach2", "Sharp Shooter", "", 20, false);
        // before any user exists
        startGame();
        WiGame.submitScore("lb1", 30, null, true);
        WiGame.unlockAchievement("ach1");
        gameController.pause().stop().destroy();
        gameController = null;
        loginAsNewUser("erin");
        waitFor("the kept score and unlock", () -> scoreValues("lb1").contains(30) && unlocked("ach1"));

        // while the server can't be reached
        String url = System.getProperty("wiyun.api.url");
        System.setProperty("wiyun.api.url", closedUrl());
        WiGame.submitScore("lb1", 40, null, true);
        WiGame.unlockAchievement("ach2");
        waitFor("SCORE_SUBMITTED", () -> received(WiGame.ACTION_SCORE_SUBMITTED));
        waitFor("the unlock to be kept", () -> ScoreStore.isAchievementUnlocked("ach2"));
        System.setProperty("wiyun.api.url", url);
        assertFalse(scoreValues("lb1").contains(40) || unlocked("ach2"));
        gameController.pause().stop().destroy();
        startGame();
        waitFor("the second kept score and unlock", () -> scoreValues("lb1").contains(40) && unlocked("ach2"));
    }

    /** A kept score whose signature no longer matches is dropped, and the kept score after it is still sent. */
    @Test
    public void aKeptScoreWithABrokenSignatureDoesNotHoldBackTheNextOne() throws Exception {
        // Two scores, 40 then 45, are kept while the API is unreachable. Score 40's stored
        // signature is overwritten in the SDK's database wiyun_game.db while the game is stopped,
        // so on the next start 45 reaches the server and 40 does not.
        server.addLeaderboard(appId, "lb1", "High Score", "");
        loginAsNewUser("erin");
        String url = System.getProperty("wiyun.api.url");
        System.setProperty("wiyun.api.url", closedUrl());
        WiGame.submitScore("lb1", 40, null, true);
        waitFor("the first score to be kept", () -> pendingScores() == 1);
        WiGame.submitScore("lb1", 45, null, true);
        waitFor("the second score to be kept", () -> pendingScores() == 2);
        System.setProperty("wiyun.api.url", url);
        gameController.pause().stop().destroy();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "wiyun_game.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE scores SET sig = x'00' WHERE score = 40");
        // The database is closed before the restart so the SDK opens it afresh.
        db.close();
        startGame();
        waitFor("the second kept score", () -> scoreValues("lb1").contains(45));
        assertFalse(scoreValues("lb1").contains(40));
    }

    @Test
    public void openLeaderboardsListsTheServersBoardsAndOpensOne() {
        loginAsNewUser("frank");
        server.addLeaderboard(appId, "b1", "Longest Jump", "in metres");
        server.addLeaderboard(appId, "b2", "Most Coins", "");
        WiGame.openLeaderboards();
        LeaderboardList list = (LeaderboardList) top(open(Home.class));
        // Each row joins a board's title and description with a space. Position 1 is "Most Coins",
        // so the ScoreList that opens is for b2.
        waitFor("the server's boards", () -> rows(list).equals(List.of("Longest Jump in metres", "Most Coins")));
        click(list, 1);
        ScoreList scores = (ScoreList) top(Home.instance);
        assertEquals("b2", scores.getIntent().getStringExtra("leaderboard_id"));
    }

    @Test
    public void openLeaderboardShowsEachTabsScoresFromTheServer() {
        loginAsNewUser("gina");
        // Worked positions: gina scores 700 at 31.2,121.5. hal, her mutual friend, scores 500
        // nearby, and jo scores 100 nearby. ida scores 900 far away at 39.9,116.4, dated 3 days
        // back.
        Location here = new Location("gps");
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor("a location", WiGame::hasLocation);
        server.addLeaderboard(appId, "lb1", "High Score", "");
        State.User hal = server.addUser("hal");
        State.User ida = server.addUser("ida");
        State.User jo = server.addUser("jo");
        synchronized (server.state()) {
            State s = server.state();
            s.userByName("gina").friends.add(hal.id);
            hal.friends.add(s.userByName("gina").id);
            State.Leaderboard lb = s.leaderboards.get("lb1");
            s.submitScore(hal, lb, 500, 31.3, 121.6, "", null);
            s.submitScore(jo, lb, 100, 31.1, 121.4, "", null);
            // Moving ida's score 3 days earlier keeps it out of the Day list but in the Week list.
            // There it ranks first and pushes jo to rank 4, the first rank shown as a number.
            s.submitScore(ida, lb, 900, 39.9, 116.4, "", null).time -= 3 * 24 * 3600 * 1000L;
        }
        WiGame.submitScore("lb1", 700, null, true);
        waitFor("SCORE_SUBMITTED", () -> received(WiGame.ACTION_SCORE_SUBMITTED));

        WiGame.openLeaderboard("lb1");
        ScoreList list = (ScoreList) top(open(Home.class));
        // Global, Day: ranks 1 to 3 show a medal instead of a number
        waitFor("global day", () -> scoreRows(list).equals(List.of("My Score", "gina 700", "Everyone", "gina 700",
                "hal 500", "jo 100", "No more to load")));
        list.findViewById(R.id.wy_tab6).performClick();
        waitFor("global week", () -> scoreRows(list).equals(List.of("My Score", "gina 700", "Everyone", "ida 900",
                "gina 700", "hal 500", "4. jo 100", "No more to load")));
        list.findViewById(R.id.wy_tab2).performClick();
        // The friends list holds only gina and hal, the pair linked as friends above.
        waitFor("friends week", () -> scoreRows(list).equals(List.of("My Score", "gina 700", "My Friends",
                "gina 700", "hal 500", "No more to load")));
        list.findViewById(R.id.wy_tab3).performClick();
        // The nearby list drops ida, whose score was made far away.
        waitFor("nearby week", () -> scoreRows(list).equals(List.of("My Score", "gina 700", "Everyone", "gina 700",
                "hal 500", "jo 100", "No more to load")));
        // Row 4 of the nearby list is "hal 500" (after My Score, gina 700, Everyone, gina 700), so
        // tapping it opens UserDashboard for hal.
        click(list, 4);
        assertTrue(top(Home.instance) instanceof UserDashboard);
        assertEquals(hal.id, top(Home.instance).getIntent().getStringExtra("user_id"));
    }

    @Test
    public void unlockAchievementToastsAtOncePostsAndIgnoresASecondUnlock() {
        loginAsNewUser("jack");
        server.addAchievement(appId, "ach1", "First Steps", "", 10, false);
        WiGame.unlockAchievement("ach1");
        // The toast shows on the main looper at once, before the server answers. Once the unlock
        // is stored, a second unlock shows no toast and sends no request, leaving one POST
        // /achievement.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Achievement unlocked: First Steps"), toasts());
        waitFor("the unlock on the server", () -> unlocked("ach1"));
        waitFor("the unlock to be stored", () -> ScoreStore.isAchievementUnlocked("ach1"));
        WiGame.unlockAchievement("ach1");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Achievement unlocked: First Steps"), toasts());
        assertEquals(1, count("POST /achievement 200"));
    }

    @Test
    public void achievementTileListsTheServersAchievementsAndTheirAccomplishers() throws Exception {
        loginAsNewUser("kim");
        State.User leo = server.addUser("leo");
        server.addAchievement(appId, "ach1", "First Steps", "Finish level 1", 10, false);
        server.addAchievement(appId, "ach3", "Hidden Treasure", "The secret room", 30, true);
        synchronized (server.state()) {
            State s = server.state();
            s.unlock(s.userByName("kim"), s.achievements.get("ach1"));
            s.unlock(leo, s.achievements.get("ach1"));
        }
        game.openSdk();
        Home home = open(Home.class);
        Dashboard dashboard = (Dashboard) top(home);
        GridView grid = dashboard.findViewById(R.id.wy_grid);
        // Grid item 1 of the dashboard opens the achievement list. A hidden achievement shows a
        // fixed secret text in place of its description.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        AchievementList list = (AchievementList) top(home);
        waitFor("the achievements", () -> rows(list).size() == 3);
        assertTrue(rows(list).get(0).startsWith("First Steps Finish level 1 Achieved "));
        assertEquals("Hidden Treasure This is a secret achievement. 30", rows(list).get(1));

        AtomicInteger pages = new AtomicInteger(); // called after the screen, which is added later
        // Counts each dispatched event whose type is 40; the wait below uses the count to know
        // that both page requests were answered.
        EventListener2 counter = r -> pages.addAndGet(r.type == 40 ? 1 : 0);
        EventDispatcher.getInstance().addListener(counter);
        click(list, 0);
        AchievementAccomplishers acc = (AchievementAccomplishers) top(home);
        waitFor("friends tab", () -> rows(acc, R.id.wy_text, R.id.wy_text4).equals(List.of("Players who achieved First Steps", "Me 10", "No more to load")));
        acc.findViewById(R.id.wy_tab2).performClick();
        waitFor("all tab", () -> rows(acc, R.id.wy_text, R.id.wy_text4).equals(List.of("Players who achieved First Steps", "leo 10", "No more to load")));

        // Taken before the two taps. After both answers arrive, the rows must belong to the last
        // tab tapped (leo 10), not to the late friends page.
        int before = pages.get();
        synchronized (server.state()) { // the friends page is still on its way when all is tapped
            acc.findViewById(R.id.wy_tab).performClick();
            Thread.sleep(5);
            acc.findViewById(R.id.wy_tab2).performClick();
        }
        waitFor("both pages", () -> pages.get() == before + 2);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Players who achieved First Steps", "leo 10", "No more to load"), rows(acc, R.id.wy_text, R.id.wy_text4));
        EventDispatcher.getInstance().removeListener(counter);
    }

    @Test
    public void offlineTheScreensShowOfflineConfigCachedScoresAndLocalUnlocks() throws Exception {
        // After one login, the game restarts with the API unreachable and gets LOGIN_FAILED, yet a
        // score and an unlock are still kept. The board list comes from the offline configuration,
        // the score list shows the cached 321 at rank 1, and the local unlock of ach2 shows as
        // Achieved.
        loginAsNewUser("mia");
        gameController.pause().stop().destroy();
        System.setProperty("wiyun.api.url", closedUrl());
        startGame();
        waitFor("LOGIN_FAILED", () -> received(WiGame.ACTION_LOGIN_FAILED));
        WiGame.submitScore("lb1", 321, null, true);
        waitFor("SCORE_SUBMITTED", () -> received(WiGame.ACTION_SCORE_SUBMITTED));
        WiGame.unlockAchievement("ach2");
        waitFor("the unlock to be kept", () -> ScoreStore.isAchievementUnlocked("ach2"));

        WiGame.openLeaderboards();
        Home home = open(Home.class);
        LeaderboardList boards = (LeaderboardList) top(home);
        assertEquals(List.of("High Score", "Fastest Time"), rows(boards, R.id.wy_text));
        click(boards, 0);
        ScoreList scores = (ScoreList) top(home);
        waitFor("the cached score", () -> scoreRows(scores).equals(List.of("1. mia 321")));

        closeScreens();
        game.openSdk();
        home = open(Home.class);
        GridView grid = top(home).findViewById(R.id.wy_grid);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        AchievementList list = (AchievementList) top(home);
        waitFor("the offline achievements", () -> rows(list).size() == 3);
        assertEquals("First Steps Finish the first level 10", rows(list).get(0));
        assertTrue(rows(list).get(1).startsWith("Sharp Shooter Score 1000 points in one game Achieved "));
    }

    // ---- helpers


    private static List<String> scoreRows(ScoreList list) {
        // Score rows use only the texts of wy_text and wy_text4.
        return rows(list, R.id.wy_text, R.id.wy_text4);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the SDK's toasts shown over the game. */
    private List<String> toasts() {
        List<String> out = new ArrayList<String>();
        // SDK toasts are searched as views in the game's decor view tree, matched by the id
        // wy_tv_toast.
        collectToasts(game.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Depth-first walk in child order; a matching toast view's own children are not searched.
     */
    private static void collectToasts(android.view.View v, List<String> out) {
        if (v.getId() == R.id.wy_tv_toast) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectToasts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static Activity top(Home home) {
        // Home's current local activity is an ActivityStack, whose current activity is the screen
        // on top; the cast fails if another activity is current.
        return ((ActivityStack) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity();
    }

    /** Each row of a list screen: the visible texts of the given views (all texts without ids), joined by spaces. */
    private static List<String> rows(ListActivity screen, int... ids) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = screen.getListAdapter();
        // A screen without an adapter yields an empty list.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            android.view.View row = a.getView(i, null, screen.getListView());
            StringBuilder b = new StringBuilder();
            for (int id : ids) {
                android.view.View v = row.findViewById(id);
                // Views missing from the row or not VISIBLE add nothing, so hidden fields drop out
                // of the joined text.
                if (v != null && v.getVisibility() == android.view.View.VISIBLE) {
                    b.append(b.length() > 0 ? " " : "").append(texts(v));
                }
            }
            out.add(ids.length == 0 ? texts(row) : b.toString());
        }
        return out;
    }

    /**
     * Invisible views give "". Non-empty child texts are joined by single spaces, so a row whose
     * TextViews read "hal" and "500" gives "hal 500".
     */
    private static String texts(android.view.View v) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (t.length() > 0) {
                    b.append(b.length() > 0 ? " " : "").append(t);
                }
            }
        }
        return b.toString();
    }

    private static void click(ListActivity screen, int position) {
        // Clicks without a view, passing the position as the id as well.
        screen.getListView().performItemClick(null, position, position);
    }

    /**
     * The values of one leaderboard's scores in the server's order, copied under the state's lock.
     */
    private List<Integer> scoreValues(String lbId) {
        List<Integer> out = new ArrayList<Integer>();
        synchronized (server.state()) {
            for (State.Score s : server.state().scores) {
                if (s.leaderboardId.equals(lbId)) {
                    out.add(s.value);
                }
            }
        }
        return out;
    }

    private static int pendingScores() {
        // Counts the rows of ScoreStore's pending-score cursor; the cursor is closed even if
        // counting throws.
        Cursor c = ScoreStore.queryPendingScores();
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private boolean unlocked(String achId) {
        synchronized (server.state()) {
            // True once any user has unlocked the achievement; an id missing from the map throws
            // NullPointerException.
            return !server.state().achievements.get(achId).unlocks.isEmpty();
        }
    }

    /**
     * Counts exact matches in the server's request log, such as "POST /achievement 200".
     */
    private int count(String request) {
        int n = 0;
        for (String r : server.requestLog()) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }

    private static String closedUrl() throws Exception {
        // Binding port 0 lets the system choose a free port. Closing the socket at once leaves
        // nothing listening there, so requests to the returned URL fail to connect.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return "http://localhost:" + port;
    }
}
