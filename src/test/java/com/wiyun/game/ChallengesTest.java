/*
 * Exercises the SDK's challenge flows end to end: each test seeds users, challenge definitions,
 * points and results into the server's state under its lock, drives the SDK screens by clicking
 * views, then checks the rows shown and the server's stored challenge. Rows are read through
 * rowText and collect, which join a row's visible texts with '|', so assertions compare strings
 * such as "Race|1|1|0|0|+10|-4|Balance: +6|". The stack field is set by openChallengeList and read
 * by top(), so top() only works after openChallengeList in the same test. playAs and givePoints
 * restart the game as another user and clear the received intents.
 */
package com.wiyun.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/** Challenges sent, received, played and answered between two users of the stand-in server. */
public class ChallengesTest extends SdkTestBase {
    /**
     * The ActivityStack in Home's current tab, assigned in openChallengeList; top() dereferences
     * it, so calling top() before that throws a NullPointerException.
     */
    private ActivityStack stack;


    /**
     * Checks that one challenge picked on three tabs (friends, neighbours, competitors) reaches
     * all three users with the chosen message, bid, score and blob.
     */
    @Test
    public void sendChallengeSendsToPickedFriendNeighbourAndCompetitorWithMessageAndBid() {
        loginAsNewUser("alice");
        State.User bob = server.addUser("bob");
        State.User carol = server.addUser("carol");
        State.User dave = server.addUser("dave");
        server.addChallengeDefinition(appId, "race", "Race", "Beat my time", 5, 20, 2);
        server.addLeaderboard(appId, "times", "Times", "");
        befriend("alice", "bob");
        synchronized (server.state()) {
            // A score of 130 on the "times" leaderboard makes this user a competitor, and it is
            // the "Best score: 130" checked on the third tab.
            server.state().submitScore(carol, server.state().leaderboards.get("times"), 130, null, null, "", null);
            // This user sits 0.01 degrees of latitude north of the device position simulated below
            // (31.21 against 31.2, same longitude), so he shows as a neighbour.
            dave.hasLocation = true;
            dave.lat = 31.21;
            dave.lon = 121.5;
        }
        // Restarts the game logged in with 30 points, the amount the bid prompt quotes; the
        // friendship and the scores are seeded first so the new login sees them.
        givePoints("alice", 30);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The GPS fix is delivered asynchronously, so the test waits until the SDK holds it before
        // opening the send screen.
        waitFor("a location", WiGame::hasLocation);

        // Score 120 and the blob are stored with the challenge; "times" names the leaderboard
        // created above.
        WiGame.sendChallenge("race", 120, new byte[] {1, 2, 3}, "times");
        SendChallenge send = loaded(open(SendChallenge.class));
        ListView list = send.getListView();
        assertEquals("Race", text(send, R.id.wy_tv_challenge_name));
        assertTrue(rowText(list, 0), rowText(list, 0).startsWith("bob|"));
        // A click toggles selection; the selection survives tab switches, as the final receiver
        // set of three shows.
        list.performItemClick(null, 0, 0);
        send.findViewById(R.id.wy_tab2).performClick();
        // Each tab loads from the server asynchronously, so the test polls until the expected
        // first row appears instead of reading at once.
        waitFor("the neighbours", () -> rowText(list, 0).startsWith("dave|"));
        list.performItemClick(null, 0, 0);
        send.findViewById(R.id.wy_tab3).performClick();
        waitFor("the competitors", () -> rowText(list, 0).startsWith("carol|"));
        assertTrue(rowText(list, 0), rowText(list, 0).contains("|Best score: 130|"));
        list.performItemClick(null, 0, 0);
        BidPicker picker = openBidPicker(send);
        // Bounds 5 and 20 come from the definition's minimum and maximum bid, and 30 from
        // givePoints.
        assertEquals("Bet between 5 and 20 points. You have 30 points.", text(picker, R.id.wy_text));
        ((EditText) picker.findViewById(R.id.wy_edit)).setText("10");
        picker.findViewById(R.id.wy_button).performClick();
        // Robolectric does not hand a finished activity's result back on its own, so the picker's
        // result code and intent are fed to the send screen's onActivityResult here.
        shadowOf(send).receiveResult(new Intent(send, BidPicker.class), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals("Score: 120, bet: 10 points", text(send, R.id.wy_tv_score_and_bet));
        ((EditText) send.findViewById(R.id.wy_et_challenge_message)).setText("beat this");
        send.findViewById(R.id.wy_b_send).performClick();

        // Sending runs in the background; the screen finishing marks the request as done, after
        // which the server holds exactly one challenge.
        waitFor("SendChallenge to close", send::isFinishing);
        synchronized (server.state()) {
            State.Challenge c = server.state().challenges.values().iterator().next();
            assertEquals("beat this", c.message);
            assertEquals(10, c.bid);
            assertEquals(120, c.score);
            assertArrayEquals(new byte[] {1, 2, 3}, c.blob);
            Set<String> to = new HashSet<String>();
            for (State.Receiver r : c.receivers) {
                to.add(r.userId);
            }
            assertEquals(new HashSet<String>(Arrays.asList(bob.id, carol.id, dave.id)), to);
        }
    }

    /**
     * Without a logged-in user, sendChallenge first leads through Welcome and login, then opens
     * the send screen; nothing is sent for an empty selection or an out-of-range bid.
     */
    @Test
    public void newUsersSendChallengeOpensAfterLoginAndRefusesNoUserAndBadBids() {
        server.addChallengeDefinition(appId, "race", "Race", "", 5, 20, 2);
        startGame();
        WiGame.sendChallenge("race", 120, null);
        open(Welcome.class).findViewById(R.id.wy_button2).performClick();
        // The login form is a child activity named "login" inside the tabbed LoginOrSwitch screen.
        Login login = (Login) open(LoginOrSwitch.class).getLocalActivityManager().getActivity("login");
        ((EditText) login.findViewById(R.id.wy_edit)).setText("alice");
        login.findViewById(R.id.wy_button).performClick();
        open(GetMostOut.class).findViewById(R.id.wy_button).performClick();

        SendChallenge send = loaded(open(SendChallenge.class));
        assertEquals("You have no friends to challenge.|", rowText(send.getListView(), 0));
        send.findViewById(R.id.wy_b_send).performClick();
        // The send button refuses an empty selection with a toast; the empty challenge map at the
        // end proves nothing went out.
        assertEquals("Please select at least one friend.", ShadowToast.getTextOfLatestToast());

        BidPicker picker = openBidPicker(send);
        EditText bid = picker.findViewById(R.id.wy_edit);
        // Each pair is a typed bid and its toast: 4 is below the minimum 5, 21 above the maximum
        // 20, and 10 is in range but more than the new user's points.
        String[][] refused = {{"4", "The bet is less than the minimum."}, {"21", "The bet is larger than the maximum."},
                {"10", "The bet is larger than your points."}};
        for (String[] r : refused) {
            bid.setText(r[0]);
            picker.findViewById(R.id.wy_button).performClick();
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        // A refused bid keeps the picker open, so the same picker serves all three attempts.
        assertFalse(picker.isFinishing());
        synchronized (server.state()) {
            assertTrue(server.state().challenges.isEmpty());
        }
    }

    /**
     * Seeds one won, one lost and one pending challenge for the user named bob, then reads them on
     * the pending tab, the statistics tab and both history tabs.
     */
    @Test
    public void receiverSeesThePendingChallengeTheResultsAndTheHistory() {
        loginAsNewUser("bob");
        State.User alice = server.addUser("alice");
        State.User bob = server.user("bob");
        State.ChallengeDefinition race = server.addChallengeDefinition(appId, "race", "Race", "", 0, 0, 2);
        synchronized (server.state()) {
            // Both users get 100 points so the bids of 10 and 4 can be covered.
            alice.point = 100;
            bob.point = 100;
            // Arguments run sender, definition, receivers, message, score, bid, blob; the receiver
            // then submits result 1 with score 60, a win worth the bid of 10.
            State.Challenge won = server.state().sendChallenge(alice, race, Arrays.asList(bob), "first", 50, 10, null);
            server.state().submitResult(bob, won.receivers.get(0), 1, 60, null);
            // Here bob is the sender and the receiver's result 1 is a win for her, so bob loses
            // his bid of 4.
            State.Challenge lost = server.state().sendChallenge(bob, race, Arrays.asList(alice), "mine", 30, 4, null);
            server.state().submitResult(alice, lost.receivers.get(0), 1, 40, null);
            server.state().sendChallenge(alice, race, Arrays.asList(bob), "second", 70, 0, null);
        }

        ChallengeList challenges = openChallengeList();
        ListView list = challenges.getListView();
        // A count of 2 marks the list as loaded; row 0 is the challenge still waiting, the one
        // with bid 0.
        waitFor("the pending challenge", () -> list.getAdapter().getCount() == 2);
        assertEquals("Race|Challenge from alice|second|Bet: 0 points|", rowText(list, 0));

        challenges.findViewById(R.id.wy_tab2).performClick();
        // Tab 2 shows per-definition statistics; the balance is +10 won minus 4 lost, giving +6.
        waitFor("the statistics", () -> rowText(list, 0).startsWith("Race|"));
        // won 1 (+10), lost 1 (-4), no ties or rejections
        assertEquals("Race|1|1|0|0|+10|-4|Balance: +6|", rowText(list, 0));

        // Tapping a statistics row opens that definition's history on the stack, which top() then
        // returns.
        list.performItemClick(null, 0, 0);
        ChallengeHistoryList history = top();
        ListView hl = history.getListView();
        waitFor("the history", () -> hl.getAdapter().getCount() == 3);
        assertEquals("Race|Challenge from alice|first|+10|", rowText(hl, 1));
        // The second history tab lists challenges this user sent, so row 1 now shows the one he
        // lost.
        history.findViewById(R.id.wy_tab2).performClick();
        waitFor("my challenges", () -> rowText(hl, 1).startsWith("Race|"));
        assertEquals("Race|Challenge to alice|mine|-4|", rowText(hl, 1));
    }

    /**
     * Accepting a one-shot challenge asks for confirmation, downloads the blob, then sends the
     * game a PLAY_CHALLENGE intent with the challenge data.
     */
    @Test
    public void acceptDownloadsTheBlobAndTheGamePlaysTheChallenge() {
        loginAsNewUser("bob");
        State.User alice = server.addUser("alice");
        State.User carol = server.addUser("carol");
        State.ChallengeDefinition race = server.addChallengeDefinition(appId, "race", "Race", "", 0, 0,
                WiGame.CHALLENGE_TYPE_ONE_SHOT);
        State.Challenge c;
        synchronized (server.state()) {
            c = server.state().sendChallenge(alice, race, Arrays.asList(server.user("bob"), carol), "beat me", 80, 0,
                    new byte[] {7, 8, 9});
            // The second receiver has already answered with result -1 and score 40, so her row
            // shows a score while the receiver's own row says "Not played yet".
            server.state().submitResult(carol, c.receivers.get(1), -1, 40, null);
        }

        ChallengeDetail detail = openPendingChallenge(openChallengeList());
        ListView dl = detail.getListView();
        assertEquals("Race|", rowText(dl, 0));
        assertEquals("alice's score: 80|Not played yet|Bet: 0 points|", rowText(dl, 1));
        assertTrue(rowText(dl, 2), rowText(dl, 2).startsWith("alice|beat me|Accept|Reject|"));
        assertEquals("bob|Online|Not played yet|", rowText(dl, 4));
        assertEquals("carol|carol's score: 40|", rowText(dl, 5));

        // getView with a null convertView builds a fresh message row, whose first button is
        // Accept.
        dl.getAdapter().getView(2, null, dl).findViewById(R.id.wy_button).performClick();
        // A one-shot challenge asks for confirmation before play; the positive button continues to
        // the blob download.
        AlertDialog oneShot = (AlertDialog) ShadowDialog.getLatestDialog();
        oneShot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        open(DownloadBlob.class);
        waitFor("PLAY_CHALLENGE", () -> received(WiGame.ACTION_PLAY_CHALLENGE));
        Intent play = game.received.get(0);
        // The intent carries the id of the receiver record, the same id submitChallengeResult
        // later takes, not the challenge's id.
        assertEquals(c.receivers.get(0).id, play.getStringExtra(WiGame.EXTRA_OUT_CHALLENGE_TO_USER_ID));
        assertEquals(WiGame.CHALLENGE_TYPE_ONE_SHOT, play.getIntExtra(WiGame.EXTRA_OUT_CHALLENGE_TYPE, -1));
        assertEquals(80, play.getIntExtra(WiGame.EXTRA_OUT_SCORE, -1));
        assertArrayEquals(new byte[] {7, 8, 9}, play.getByteArrayExtra(WiGame.EXTRA_OUT_BLOB));
    }

    /**
     * A receiver with 0 points cannot accept a bid of 20, while rejecting marks his record
     * REJECTED and empties the pending list.
     */
    @Test
    public void acceptWithTooFewPointsIsRefusedAndRejectEmptiesThePendingList() {
        loginAsNewUser("bob");
        State.User alice = server.addUser("alice");
        State.ChallengeDefinition race = server.addChallengeDefinition(appId, "race", "Race", "", 0, 0, 2);
        State.Challenge c;
        synchronized (server.state()) {
            // The sender's 50 points cover her bid of 20; the receiver, a new user, has none.
            alice.point = 50;
            c = server.state().sendChallenge(alice, race, Arrays.asList(server.user("bob")), "", 80, 20, null);
        }

        ChallengeList challenges = openChallengeList();
        ChallengeDetail detail = openPendingChallenge(challenges);
        ListView dl = detail.getListView();
        // One built row view serves both the Accept click and the Reject click.
        View message = dl.getAdapter().getView(2, null, dl);
        message.findViewById(R.id.wy_button).performClick();
        assertEquals("The bet is 20 points but you have only 0 points.", ShadowToast.getTextOfLatestToast());

        // Reject finishes the detail screen and reloads the challenge list below it, which then
        // shows only its placeholder row.
        message.findViewById(R.id.wy_button2).performClick();
        ListView list = challenges.getListView();
        waitFor("the pending list to reload", () -> rowText(list, 0).equals("No pending challenges.|"));
        assertEquals("Challenge rejected.", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        synchronized (server.state()) {
            assertEquals(State.Receiver.REJECTED, c.receivers.get(0).result);
        }
    }

    /**
     * The receiver's result reaches the server, and the challenger then sees it in her detail and
     * cancels the receiver who has not played.
     */
    @Test
    public void submittedResultShowsInTheChallengersDetailWhereSheCancelsTheRest() {
        loginAsNewUser("bob");
        State.User alice = server.addUser("alice");
        State.User carol = server.addUser("carol");
        State.ChallengeDefinition race = server.addChallengeDefinition(appId, "race", "Race", "", 0, 0, 2);
        State.Challenge c;
        synchronized (server.state()) {
            alice.point = 50;
            c = server.state().sendChallenge(alice, race, Arrays.asList(server.user("bob"), carol), "", 80, 10, null);
        }
        // Receiver records keep the order of the receiver list, so index 0 is bob's.
        State.Receiver bobs = c.receivers.get(0);

        // The game reports a result by receiver id, result, score and blob without any SDK screen.
        WiGame.submitChallengeResult(bobs.id, 1, 95, new byte[] {4, 2});
        waitFor("CHALLENGE_RESULT_SUBMITTED", () -> received(WiGame.ACTION_CHALLENGE_RESULT_SUBMITTED));
        // toasts() starts and ends each text with '|', so matching "|…|" finds the whole toast
        // text and not part of a longer one.
        waitFor("the toast", () -> toasts().contains("|Challenge result sent.|"));
        synchronized (server.state()) {
            assertEquals(1, bobs.result);
            assertEquals(95, bobs.score);
            assertArrayEquals(new byte[] {4, 2}, bobs.blob);
        }

        // Restarts the game as the challenger; she has to reach the challenge through her
        // statistics and her sent-history tab.
        playAs("alice");
        ListView list = openChallengeList().getListView();
        ((ChallengeList) top()).findViewById(R.id.wy_tab2).performClick();
        waitFor("the statistics", () -> rowText(list, 0).startsWith("Race|"));
        list.performItemClick(null, 0, 0);
        ChallengeHistoryList history = top();
        ListView hl = history.getListView();
        history.findViewById(R.id.wy_tab2).performClick();
        waitFor("my challenges", () -> rowText(hl, 1).startsWith("Race|"));
        hl.performItemClick(null, 1, 1);
        ChallengeDetail detail = top();
        ListView dl = detail.getListView();
        // Six rows mean the detail has loaded, with receivers in rows 4 and 5.
        waitFor("the challenge", () -> dl.getAdapter().getCount() == 6);
        assertEquals("bob|Online|bob's score: 95|", rowText(dl, 4));
        ImageView result = dl.getAdapter().getView(4, null, dl).findViewById(R.id.wy_image2);
        // Result 1 makes the win icon appear in the receiver's row.
        assertEquals(R.drawable.wy_icon_win, shadowOf(result.getDrawable()).getCreatedFromResId());
        assertEquals("carol|Waiting for the player|", rowText(dl, 5));

        // The fourth button in the message row cancels the receivers who have not answered; the
        // detail drops carol's row and the server keeps only bob's record.
        dl.getAdapter().getView(2, null, dl).findViewById(R.id.wy_button4).performClick();
        waitFor("carol's row to go", () -> dl.getAdapter().getCount() == 5);
        synchronized (server.state()) {
            assertEquals(Arrays.asList(bobs), c.receivers);
        }
    }

    /**
     * A result that cannot reach the server is stored on the device and uploaded after the next
     * start and login.
     */
    @Test
    public void resultSubmittedOfflineIsCachedAndSentAfterTheNextLogin() throws Exception {
        loginAsNewUser("bob");
        State.User alice = server.addUser("alice");
        State.ChallengeDefinition race = server.addChallengeDefinition(appId, "race", "Race", "", 0, 0, 2);
        State.Receiver bobs;
        synchronized (server.state()) {
            bobs = server.state().sendChallenge(alice, race, Arrays.asList(server.user("bob")), "", 80, 0, null)
                    .receivers.get(0);
        }

        // Pointing the API URL at a port nothing listens on makes the upload fail, which makes the
        // SDK store the result instead.
        System.setProperty("wiyun.api.url", closedPortUrl());
        WiGame.submitChallengeResult(bobs.id, -1, 30, null);
        waitFor("CHALLENGE_RESULT_SUBMITTED", () -> received(WiGame.ACTION_CHALLENGE_RESULT_SUBMITTED));
        waitFor("the toast", () -> toasts().contains("|Challenge result saved. It will be sent when you are online.|"));

        // The real URL must be restored before the restart, or the cached upload would fail again.
        System.setProperty("wiyun.api.url", server.baseUrl());
        gameController.pause().stop().destroy();
        startGame();
        // The upload happens asynchronously after login, so the test polls the receiver record
        // under the server lock.
        waitFor("the cached result to reach the server", () -> {
            synchronized (server.state()) {
                return bobs.result == -1 && bobs.score == 30;
            }
        });
    }

    /**
     * A test play uses the fixed receiver id "test_ctu_id"; submitting a result for it only
     * toasts, with no broadcast and no request to the server.
     */
    @Test
    public void testPlayChallengeStartsTheGameAndItsResultOnlyShowsTheToast() {
        startGame();
        WiGame.testPlayChallenge("tester", WiGame.CHALLENGE_TYPE_REPEATABLE, 77, new byte[] {5});
        waitFor("PLAY_CHALLENGE", () -> received(WiGame.ACTION_PLAY_CHALLENGE));
        // The newest received intent is taken, since starting the game may have delivered others
        // before it.
        Intent play = game.received.get(game.received.size() - 1);
        assertEquals("test_ctu_id", play.getStringExtra(WiGame.EXTRA_OUT_CHALLENGE_TO_USER_ID));
        assertEquals("tester", play.getStringExtra(WiGame.EXTRA_OUT_FROM_USERNAME));
        assertEquals(WiGame.CHALLENGE_TYPE_REPEATABLE, play.getIntExtra(WiGame.EXTRA_OUT_CHALLENGE_TYPE, -1));
        assertEquals(77, play.getIntExtra(WiGame.EXTRA_OUT_SCORE, -1));
        assertArrayEquals(new byte[] {5}, play.getByteArrayExtra(WiGame.EXTRA_OUT_BLOB));

        WiGame.submitChallengeResult("test_ctu_id", 1, 80, null);
        waitFor("the toast", () -> toastText() != null);
        assertEquals("Challenge result sent.", toastText());
        assertFalse(received(WiGame.ACTION_CHALLENGE_RESULT_SUBMITTED));
        // The request log holds no "/challenge/result" call, so the test result never reached the
        // server.
        assertFalse(server.requestLog().toString().contains("/challenge/result"));
    }

    // ---- helpers

    /** Home, its app tab's Dashboard, and a tap on the Challenge tile. */
    private ChallengeList openChallengeList() {
        // Opens Home and records its current tab's stack so that top() can follow later screens.
        game.openSdk();
        Home home = open(Home.class);
        stack = (ActivityStack) home.getLocalActivityManager().getCurrentActivity();
        Dashboard dashboard = top();
        GridView grid = dashboard.findViewById(R.id.wy_grid);
        // Scans every tile for one whose text starts with the challenge label; the last match
        // wins, and tile stays -1 when none matches.
        int tile = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (rowText(grid, i).startsWith(dashboard.getString(R.string.wy_item_challenge))) {
                tile = i;
            }
        }
        grid.performItemClick(grid.getChildAt(tile), tile, tile);
        return top();
    }

    /** The receiver's first pending challenge, opened from his challenge list. */
    private ChallengeDetail openPendingChallenge(ChallengeList challenges) {
        ListView list = challenges.getListView();
        // Two rows mean the list has loaded; row 0 is the first pending challenge.
        waitFor("the pending challenge", () -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        ChallengeDetail detail = top();
        // The detail fetches its challenge asynchronously, so the test waits for at least one row.
        waitFor("the challenge", () -> detail.getListView().getAdapter().getCount() > 0);
        return detail;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T top() {
        return (T) stack.getCurrentActivity();
    }

    private <T extends Activity> T loaded(T screen) {
        // A screen counts as loaded once its progress panel is no longer VISIBLE, whether hidden
        // or gone.
        View progress = screen.findViewById(R.id.wy_ll_progress_panel);
        waitFor(screen.getClass().getSimpleName() + " to load", () -> progress.getVisibility() != View.VISIBLE);
        return screen;
    }

    private BidPicker openBidPicker(SendChallenge send) {
        send.findViewById(R.id.wy_b_bet).performClick();
        return open(BidPicker.class);
    }

    /** The texts over the game: its log, then the SDK's toasts, in the order they were shown. */
    private String toasts() {
        // The leading '|' gives the first text a delimiter on both sides, like every later one.
        StringBuilder sb = new StringBuilder("|");
        collect(game.findViewById(android.R.id.content), sb);
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible texts of the row, as the list shows it. */
    private static String rowText(AdapterView<?> list, int position) {
        StringBuilder sb = new StringBuilder();
        // A null convertView makes the adapter build a new row, so the texts come from the current
        // data and not from a recycled view.
        collect(list.getAdapter().getView(position, null, list), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE is skipped with its whole subtree; TextView subclasses such
        // as EditText and Button add their text. For a row with a visible "Race" and a hidden
        // subtitle the result is "Race|".
        if (v.getVisibility() != View.VISIBLE) {
            return;
        } else if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * Sends one invitation each way; after this pair the friends tab lists the other user.
     */
    private void befriend(String a, String b) {
        synchronized (server.state()) {
            server.state().inviteFriend(server.user(a), server.user(b), "");
            server.state().inviteFriend(server.user(b), server.user(a), "");
        }
    }

    /** The user gets points on the server and starts the game again, which logs him in with them. */
    private void givePoints(String name, int points) {
        synchronized (server.state()) {
            // Points are set on the server, so they count only once the login in playAs reads
            // them.
            server.user(name).point = points;
        }
        playAs(name);
    }

    /** The device's stored user becomes this one (bound to it on the server); the game starts again. */
    private void playAs(String name) {
        State.User u = server.user(name);
        synchronized (server.state()) {
            // Binding the device id, together with the saved user id below, makes the next start
            // log in as this user.
            server.state().bind(WiGame.getDeviceId(), u);
        }
        WiGame.saveUserId(u.id);
        closeScreens();
        // The game activity is fully destroyed and started again so that the SDK logs in anew.
        gameController.pause().stop().destroy();
        startGame();
        waitFor("LOGGED_IN as " + name, () -> received(WiGame.ACTION_LOGGED_IN));
        // Clearing the intents from this login means later received() checks see only what
        // follows.
        game.received.clear();
    }

    /** The stand-in server's URL with a port nothing listens on. */
    private String closedPortUrl() throws Exception {
        // Port 0 makes the system pick a free port; closing the socket at once leaves nothing
        // listening on it.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = s.getLocalPort();
        s.close();
        String base = server.baseUrl();
        return base.substring(0, base.lastIndexOf(':') + 1) + port;
    }
}
