/*
 * Drives the SDK's social screens under Robolectric against the local game server. Each test seeds
 * users, invitations, messages, topics or challenges in the server's State while holding its lock,
 * logs a new user in, and reopens the SDK to reach Home. It then moves through Home's tabs,
 * options menu, Dashboard tiles and list rows, and uses waitFor to idle the main looper until
 * adapters show the server's answers. Finally it asserts on both the rows and the server's State.
 * The helpers that locate screens read the `home` field, so openHome must run before any of them.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.State;

/**
 * Friends, other users, messages, notices and the forum. The user on the device starts
 * from Home; the other users act through the stand-in server's state.
 */
public class SocialTest extends SdkTestBase {
    /**
     * Set by openHome. Every helper that looks up the top screen, a tile or a string goes through
     * it.
     */
    private Home home;

    /**
     * loginAsNewUser binds the user and then closes every SDK screen. This second openSdk must
     * therefore start Home itself, which open checks against the Intent's component class.
     */
    private void openHome(String name) {
        loginAsNewUser(name);
        game.openSdk();
        home = open(Home.class);
    }

    /**
     * Two levels deep: Home's current tab activity is cast to ActivityStack, and that stack's
     * current activity is the screen on top. A tab holding anything other than an ActivityStack
     * fails here with ClassCastException.
     */
    private Activity current() {
        return ((ActivityStack) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity();
    }

    /** The top screen of Home's current tab. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T top(Class<T> screen) {
        // Compares classes exactly, so a subclass of the expected screen fails the assertion.
        assertEquals(screen, current().getClass());
        return (T) current();
    }

    /**
     * Waits for a screen in a tab to finish and hands it to its tab, as Android's Activity.finish
     * does for a child (Robolectric's only marks the screen finished).
     */
    private void finished(Activity child) {
        // waitFor keeps idling the main looper until the screen reports it is finishing. Only then
        // does the tab get finishFromChild, which lets the screen underneath reload; the tests
        // wait for that reload next.
        waitFor("finish", child::isFinishing);
        home.getLocalActivityManager().getCurrentActivity().finishFromChild(child);
    }

    private State.User user(String name) {
        // Looks the user up by name in the server. Tests read the returned user's fields inside
        // synchronized blocks on State, because the server threads change them.
        return server.user(name);
    }

    private void myWiYunRow(int position) {
        // Switches to the MyWiYun tab first, so that top resolves against that tab's stack. The
        // tests use row 0 for friends, 1 for neighbors, 3 for message threads and 4 for notices.
        home.getTabHost().setCurrentTabByTag("my_wiyun");
        tapRow(top(MyWiYun.class).getListView(), position);
    }

    /** Taps the Dashboard tile with the given title. */
    private void tile(int title) {
        // The grid is read through its adapter, not its laid-out children. This finds the tile
        // however small the grid is, but it needs each tile view to be a TextView.
        GridView grid = top(Dashboard.class).findViewById(R.id.wy_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            // getText returns a CharSequence, so contentEquals compares by content. equals would
            // fail against a String.
            if (home.getString(title).contentEquals(((TextView) v).getText())) {
                // The index is passed as both position and id. The loop stops at the first tile
                // whose title matches.
                grid.performItemClick(v, i, i);
                return;
            }
        }
        // Reached only when no tile carries the title, for example when the server config has
        // switched that tile off.
        throw new AssertionError("no tile " + home.getString(title));
    }

    private static void tapRow(ListView list, int position) {
        // The clicked view is built fresh from the adapter with a null convertView, and the
        // position doubles as the id. Rows that are scrolled out of view can therefore be tapped
        // too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps (or long-presses) a row, then picks the item with the given title from its context menu. */
    private static void menuItem(ListView list, int position, boolean longPress, String title) {
        // A long press needs a real attached child. The index is shifted by the first visible
        // position, so the row must currently be on screen.
        if (longPress) {
            list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        } else {
            tapRow(list, position);
        }
        // Assumes the last dialog shown is the AlertDialog list that the tap or long press just
        // opened.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by their toString, so titles that are built with String.format
            // must be formatted the same way by the caller.
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        // Thrown when the dialog lacks the item, for example when a menu offers remove focus but
        // not focus.
        throw new AssertionError("no menu item " + title);
    }

    /** The text of the view with the given id in each row the list shows now, joined by "|". */
    private static String rows(ListView list, int id) {
        // Walks the adapter rather than the visible children, so off-screen rows are included.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(id);
            // A row without the view, or with empty text, adds an empty field. Three message rows
            // in which only the last two carry text therefore give "|hi|are you there?".
            b.append(i == 0 ? "" : "|").append(t == null ? "" : t.getText());
        }
        return b.toString();
    }

    private void waitForToast(int text) {
        // Compares the latest toast with the resolved resource text and keeps polling until they
        // match.
        waitFor(home.getString(text), () -> home.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void friendListSortsByPinyinAndAnswersInvitationsFromItsMenu() {
        // Four users are created: one becomes a friend, and the other three send pending
        // invitations.
        server.addUser("bob");
        server.addUser("\u5b89\u742a"); // An Qi
        server.addUser("carol");
        server.addUser("dave");
        openHome("alice");
        State s = server.state();
        // Holding State's lock makes the server wait, so the SDK never sees only part of this
        // seed.
        synchronized (s) {
            s.acceptInvitation(s.inviteFriend(user("\u5b89\u742a"), user("alice"), ""));
            s.inviteFriend(user("bob"), user("alice"), "hi from bob");
            s.inviteFriend(user("carol"), user("alice"), "");
            s.inviteFriend(user("dave"), user("alice"), "");
        }
        // The options item at Menu.FIRST + 1 opens the friend list; the top check just below
        // confirms that screen.
        assertTrue(home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST + 1, 0));
        FriendList list = top(FriendList.class);
        ListView lv = list.getListView();
        list.findViewById(R.id.wy_tab2).performClick();
        // Four rows means three invitations plus the closing "No more to load" row. They are
        // listed newest first, so bob's invitation sits at index 2.
        waitFor("invitations", () -> lv.getAdapter().getCount() == 4);
        assertEquals("dave wants to add you as a friend.|carol wants to add you as a friend."
                + "|bob wants to add you as a friend.|No more to load", rows(lv, R.id.wy_text));
        assertEquals("hi from bob", rows(lv, R.id.wy_text3).split("\\|")[2]);

        // Accepting bob's invitation at row 2 leaves two invitations and the end row.
        menuItem(lv, 2, false, list.getString(R.string.wy_context_item_accept));
        waitFor("accepted", () -> lv.getAdapter().getCount() == 3);
        // Decline-all opens from any row. It empties the list down to the single placeholder row
        // that shows the no-invitations label.
        menuItem(lv, 0, false, list.getString(R.string.wy_context_item_decline_all));
        waitFor("declined", () -> lv.getAdapter().getCount() == 1);
        assertEquals(list.getString(R.string.wy_label_no_friend_invitations), rows(lv, R.id.wy_text));

        list.findViewById(R.id.wy_tab).performClick();
        // The friends tab sorts the two friends by pinyin, which places the Chinese name before
        // bob.
        waitFor("friends", () -> rows(lv, R.id.wy_text).equals("\u5b89\u742a|bob"));
        assertEquals(1, ((SectionIndexer) lv.getAdapter()).getPositionForSection(2)); // B
        synchronized (s) {
            // The server must agree with the screen: alice now has two friends, including bob, and
            // no invitation remains.
            assertEquals(2, user("alice").friends.size());
            assertTrue(user("alice").friends.contains(user("bob").id));
            assertTrue(s.invitations.isEmpty());
        }
    }

    @Test
    public void searchUserFindsUsersByNameAndOpensTheirDashboard() {
        server.addUser("bob");
        server.addUser("bobby");
        openHome("alice");
        assertTrue(home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST, 0));
        SearchUser search = top(SearchUser.class);
        // An empty field is refused locally with a toast, before any request reaches the server.
        search.findViewById(R.id.wy_button).performClick();
        assertEquals(search.getString(R.string.wy_toast_please_enter_searched_name), ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.wy_edit)).setText(" BO ");
        search.findViewById(R.id.wy_button).performClick();
        ListView lv = search.getListView();
        waitFor("results", () -> lv.getAdapter().getCount() == 2);
        assertEquals("bob|bobby", rows(lv, R.id.wy_text));
        // Row 1 is bobby, so his dashboard opens in the same tab and shows his name.
        tapRow(lv, 1);
        UserDashboard d = top(UserDashboard.class);
        assertEquals("bobby", ((TextView) d.findViewById(R.id.wy_text2)).getText().toString());
    }

    @Test
    public void userDashboardShowsAUserRemovesAndInvitesAFriendAndOpensMessages() {
        State.User carol = server.addUser("carol");
        openHome("alice");
        State s = server.state();
        synchronized (s) {
            // carol becomes a friend with points, a location and one played game. These are the
            // values her dashboard rows show.
            s.acceptInvitation(s.inviteFriend(carol, user("alice"), ""));
            carol.point = 42;
            carol.hasLocation = true;
            carol.lat = 31.2;
            carol.lon = 121.5;
            s.play(carol, s.apps.get(appId));
        }
        myWiYunRow(0);
        FriendList friends = top(FriendList.class);
        // Row 0 of MyWiYun opens the friend list, where carol is the only friend.
        waitFor("friends", () -> rows(friends.getListView(), R.id.wy_text).equals("carol"));
        tapRow(friends.getListView(), 0);
        UserDashboard d = top(UserDashboard.class);
        ListView lv = d.getListView();
        // wy_text4 shows her points. Waiting for "42" ensures that the user info has arrived
        // before the rows are checked.
        waitFor("user info", () -> "42".contentEquals(((TextView) d.findViewById(R.id.wy_text4)).getText()));
        // Two rows describe her friend and game counts. The third, the location row, has no
        // wy_text2, hence the trailing empty field.
        assertEquals("carol has 1 friend|carol has played 1 game|", rows(lv, R.id.wy_text2));
        assertEquals(d.getString(R.string.wy_item_last_known_location), rows(lv, R.id.wy_text).split("\\|")[2]);
        tapRow(lv, 0);
        FriendList hers = top(FriendList.class);
        waitFor("her friends", () -> rows(hers.getListView(), R.id.wy_text).equals("alice"));
        // Another user's friend list hides the friends/invitations tab bar.
        assertEquals(View.GONE, hers.findViewById(R.id.wy_tab_bar).getVisibility());
        // Returns from her friend list to her dashboard, which the following steps keep using.
        WiGame.session.goBack();

        Button friendButton = d.findViewById(R.id.wy_button2);
        assertEquals(d.getString(R.string.wy_button_remove_friend), friendButton.getText().toString());
        // For a friend this button removes her. Once the toast appears, the same button offers to
        // add her again.
        friendButton.performClick();
        waitForToast(R.string.wy_toast_friend_is_removed);
        assertEquals(d.getString(R.string.wy_button_add_friend), friendButton.getText().toString());
        // This click reveals the invitation text field, and button 4 sends the invitation.
        friendButton.performClick();
        ((EditText) d.findViewById(R.id.wy_edit)).setText("play with me");
        d.findViewById(R.id.wy_button4).performClick();
        waitForToast(R.string.wy_toast_friend_invitation_is_sent);
        synchronized (s) {
            assertTrue(carol.friends.isEmpty());
            assertEquals("play with me", s.invitationsTo(carol).get(0).message);
        }
        // A second invitation is rejected by the server, and its own error text becomes the toast.
        friendButton.performClick(); // again: the server's refusal is shown
        d.findViewById(R.id.wy_button4).performClick();
        waitFor("refusal", () -> "You have already invited carol.".equals(ShadowToast.getTextOfLatestToast()));

        d.findViewById(R.id.wy_button).performClick();
        MessageList m = top(MessageList.class);
        // The messages button opens MessageList with carol's id in the user_id extra.
        assertEquals(carol.id, m.getIntent().getStringExtra("user_id"));
    }


    @Test
    public void neighborListShowsUsersNearTheReportedLocationAndLoadsMore() {
        synchronized (server.state()) {
            // Twenty-six users, na to nz, each 0.01 degree of latitude further north than the
            // device.
            for (int i = 0; i < 26; i++) {
                State.User u = server.state().createUser("n" + (char) ('a' + i));
                u.hasLocation = true;
                u.lat = 31.2 + i * 0.01;
                u.lon = 121.5;
            }
        }
        // the device knows where it is (the geocoder of the test config gives the address there)
        Application app = RuntimeEnvironment.getApplication();
        // With the permission granted, GPS enabled and a last known fix set, the SDK can report
        // the device's position after login.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openHome("alice");
        // The neighbor list is opened only once the server has stored alice's location.
        waitFor("location reported", () -> server.user("alice").hasLocation);

        myWiYunRow(1);
        NeighborList list = top(NeighborList.class);
        ListView lv = list.getListView();
        // The first page holds 25 neighbors plus a load-more row at index 25.
        waitFor("neighbors", () -> lv.getAdapter().getCount() == 26);
        assertEquals("na", rows(lv, R.id.wy_text).split("\\|")[0]);
        // nb is 0.01 degree of latitude away, which is about 1.1 km.
        assertEquals("Recently 1.1 km from me", rows(lv, R.id.wy_text4).split("\\|")[1]);
        // Tapping the load-more row fetches the rest, which gives 26 neighbors plus an end row. nz
        // then sits at index 25.
        tapRow(lv, 25);
        waitFor("more neighbors", () -> lv.getAdapter().getCount() == 27);
        assertEquals("nz", rows(lv, R.id.wy_text).split("\\|")[25]);
    }

    @Test
    public void whoIsPlayingListsFriendsAndEveryonePlayingThisGame() {
        State.User bob = server.addUser("bob");
        State.User carol = server.addUser("carol");
        State.User dave = server.addUser("dave");
        openHome("alice");
        State s = server.state();
        synchronized (s) {
            // bob and dave are friends, but only bob has played. carol plays and scores without
            // being a friend.
            s.acceptInvitation(s.inviteFriend(bob, user("alice"), ""));
            s.acceptInvitation(s.inviteFriend(dave, user("alice"), ""));
            s.play(bob, s.apps.get(appId));
            s.play(carol, s.apps.get(appId));
            s.addPoints(carol, appId, 5);
        }
        tile(R.string.wy_item_who_is_playing);
        WhoIsPlaying w = top(WhoIsPlaying.class);
        ListView lv = w.getListView();
        waitFor("friends playing", () -> lv.getAdapter().getCount() == 5);
        // The friends tab shows a Myself section and a Friends section with bob only; dave never
        // played, so he is absent.
        assertEquals("Myself|alice|Friends|bob|No more to load", rows(lv, R.id.wy_text));
        w.findViewById(R.id.wy_tab2).performClick();
        waitFor("everyone playing", () -> lv.getAdapter().getCount() == 6);
        // The everyone tab lists both players of this app, carol and bob, under the Everyone
        // header.
        assertEquals("Myself|alice|Everyone|carol|bob|No more to load", rows(lv, R.id.wy_text));
    }

    @Test
    public void anAppsDashboardShowsTheTilesItsServerConfigLeavesOnEvenIfLaidOutWhileTheConfigArrives() {
        String moonId = server.addApp("moon-key", "moon-secret", "Moon Race");
        openHome("alice");
        State s = server.state();
        Dashboard d;
        GridView grid;
        // Holding the lock delays the config response. This lets the grid be measured while it
        // still shows the six tiles the Dashboard has before the config arrives.
        synchronized (s) { // the server answers nothing until this block ends
            server.app(moonId).showChallenge = false;
            server.app(moonId).showWhoIsPlaying = false;
            Intent i = new Intent().putExtra("app_id", moonId).putExtra("app_name", "Moon Race");
            WiGame.session.startActivity2(Dashboard.class, i);
            d = top(Dashboard.class);
            grid = d.findViewById(R.id.wy_grid);
            // In a 480-pixel width the first row holds three tiles, so a 100-pixel height lays out
            // exactly three children.
            measure(grid, 100); // a short window shows the first row of the six offline tiles
            grid.layout(0, 0, 480, 100);
            assertEquals(3, grid.getChildCount());
            measure(grid, 800); // the window grows; the grid is measured with the offline tiles
        }
        long deadline = System.currentTimeMillis() + 15000;
        // A busy wait instead of waitFor, because waitFor idles the main looper and would run the
        // refresh before the stale layout could be tested.
        while (!postedBy(d) && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertTrue("the config's refresh is posted", postedBy(d));
        // The layout uses the measurement taken with six tiles, and it must still produce all six
        // children without failing.
        grid.layout(0, 0, 480, 800); // and laid out before that refresh runs
        assertEquals(6, grid.getChildCount());
        // Running the posted refresh applies the config: six tiles minus the two switched off
        // leaves four, and the discussion tile moves to index 2.
        ShadowLooper.idleMainLooper();
        measure(grid, 800);
        grid.layout(0, 0, 480, 800);
        assertEquals(4, grid.getChildCount());
        assertEquals(home.getString(R.string.wy_item_discussion), ((TextView) grid.getChildAt(2)).getText().toString());
    }

    private static void measure(View v, int height) {
        // Forcing a layout request makes measure recompute, even when the specs equal those of the
        // previous call.
        v.requestLayout();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /** Whether a runnable of the given screen waits in the main looper's queue. */
    private static boolean postedBy(Activity screen) {
        // The queue is locked the same way MessageQueue locks itself, so its linked list of
        // pending messages does not change while it is walked.
        MessageQueue q = Looper.getMainLooper().getQueue();
        synchronized (q) {
            for (Message m = ReflectionHelpers.getField(q, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                // Only callbacks whose class is nested in the screen's class are counted. Nested
                // and lambda class names start with the outer class name followed by "$".
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(screen.getClass().getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void findFriendsSecondButtonOpensSearchUser() {
        openHome("alice");
        // FindFriends is launched directly. Its buttons push screens into Home's current tab,
        // which is where top looks for them.
        FindFriends f = launch(FindFriends.class, new Intent(game, FindFriends.class));
        f.findViewById(R.id.wy_button).performClick();
        top(Dashboard.class);
        f.findViewById(R.id.wy_button2).performClick();
        top(SearchUser.class);
    }

    @Test
    public void messageThreadsAndMessageListShowReadAndSendMessages() {
        State.User bob = server.addUser("bob");
        State.User carol = server.addUser("carol");
        openHome("alice");
        State s = server.state();
        synchronized (s) {
            s.sendMessage(carol, user("alice"), "from carol");
            s.sendMessage(bob, user("alice"), "hi");
            s.sendMessage(bob, user("alice"), "are you there?");
        }
        myWiYunRow(3);
        MessageThreads threads = top(MessageThreads.class);
        ListView tl = threads.getListView();
        waitFor("threads", () -> tl.getAdapter().getCount() == 3);
        // Threads are ordered newest first, so bob's thread leads, followed by carol's and the end
        // row. Each thread row shows its latest message.
        assertEquals("bob|carol|No more to load", rows(tl, R.id.wy_text));
        assertEquals("are you there?", rows(tl, R.id.wy_text3).split("\\|")[0]);

        tapRow(tl, 0);
        MessageList m = top(MessageList.class);
        ListView ml = m.getListView();
        waitFor("messages", () -> ml.getAdapter().getCount() == 3);
        // The first row has no text in wy_text3. The next two are bob's messages in the order they
        // were sent.
        assertEquals("|hi|are you there?", rows(ml, R.id.wy_text3));
        // Opening the thread marks bob's two messages read on the server, which leaves carol's
        // single message unread.
        waitFor("thread read", () -> {
            synchronized (s) {
                return s.unreadMessageCount(user("alice")) == 1;
            }
        });
        ((EditText) m.findViewById(R.id.wy_edit)).setText("yes, here");
        m.findViewById(R.id.wy_button).performClick();
        waitFor("sent", () -> ml.getAdapter().getCount() == 4);
        assertEquals("|hi|are you there?|yes, here", rows(ml, R.id.wy_text3));
        synchronized (s) {
            State.Message last = s.messages.get(s.messages.size() - 1);
            // The reply is stored last, sent from alice to bob.
            assertEquals(user("alice").id + ">" + bob.id + " yes, here", last.fromId + ">" + last.toId + " " + last.body);
        }
    }

    @Test
    public void noticeListOpensTheScreenOfEachNoticeMarksItReadAndClears() {
        State.User bob = server.addUser("bob");
        State.User carol = server.addUser("carol");
        openHome("alice");
        State s = server.state();
        synchronized (s) {
            State.User alice = user("alice");
            State.App app = s.apps.get(appId);
            s.sendMessage(bob, alice, "old 1");
            s.sendMessage(bob, alice, "old 2");
            State.ChallengeDefinition def = server.addChallengeDefinition(appId, "c1", "Race", "", 0, 0, 0);
            s.sendChallenge(bob, def, Collections.singletonList(alice), "beat me", 10, 0, null);
            s.reply(bob, s.postTopic(alice, app, "Tips", "share them", "idea"), "jump twice");
            s.sendMessage(bob, alice, "hi");
            s.inviteFriend(carol, alice, "");
            s.acceptInvitation(s.inviteFriend(alice, bob, ""));
            s.shareApp(bob, app, Collections.singletonList(alice), "try it");
            s.sendMessage(carol, alice, "newest");
        }
        myWiYunRow(4);
        NoticeList notices = top(NoticeList.class);
        ListView lv = notices.getListView();
        waitFor("notices", () -> lv.getAdapter().getCount() == 10);
        // Clearing the newest notice, carol's message, leaves nine rows.
        menuItem(lv, 0, true, notices.getString(R.string.wy_context_item_clear));
        waitFor("cleared", () -> lv.getAdapter().getCount() == 9);

        List<Class<? extends Activity>> opened = Arrays.asList(AppDetail.class, UserDashboard.class,
                FriendList.class, MessageList.class, PostList.class, ChallengeDetail.class);
        String[] ids;
        synchronized (s) {
            // Each entry is "extra=value", and the screens follow the newest-first order of the
            // remaining notices. Only one topic and one challenge exist, so the first key of each
            // map is the right one.
            ids = new String[] {"app_id=" + appId, "user_id=" + bob.id, "user_id=" + user("alice").id,
                    "user_id=" + bob.id, "topic_id=" + s.topics.keySet().iterator().next(),
                    "challenge_id=" + s.challenges.keySet().iterator().next()};
        }
        for (int i = 0; i < opened.size(); i++) {
            tapRow(lv, 0);
            String[] id = ids[i].split("=");
            // Opening a notice must start its screen with the matching extra. Returning then marks
            // the notice read, and it leaves the list.
            assertEquals(id[1], top(opened.get(i)).getIntent().getStringExtra(id[0]));
            WiGame.session.goBack();
            // Nine rows before the first open, so after open number i the list is expected to hold
            // 8 - i rows.
            int left = 8 - i;
            waitFor("notice read", () -> lv.getAdapter().getCount() == left);
        }
        // Clear-all removes the remaining notices, so only the no-notices label row is left, and
        // the server keeps no unread notice.
        menuItem(lv, 0, true, notices.getString(R.string.wy_context_item_clear_all));
        waitFor("all cleared", () -> notices.getString(R.string.wy_label_no_system_notices).equals(rows(lv, R.id.wy_text)));
        synchronized (s) {
            assertTrue(s.unreadNotices(user("alice")).isEmpty());
        }
    }

    @Test
    public void discussionListsTopicsPostsANewOneAndFollowsIt() {
        State.User bob = server.addUser("bob");
        openHome("alice");
        synchronized (server.state()) {
            server.state().postTopic(bob, server.state().apps.get(appId), "Bugs", "report here", "problem");
        }
        tile(R.string.wy_item_discussion);
        TopicList topics = top(TopicList.class);
        ListView lv = topics.getListView();
        waitFor("topics", () -> rows(lv, R.id.wy_text).equals("Bugs|No more to load"));

        topics.findViewById(R.id.wy_button).performClick();
        ComposeTopic compose = top(ComposeTopic.class);
        // Posting with empty fields is refused locally with a toast.
        compose.findViewById(R.id.wy_button5).performClick();
        assertEquals(compose.getString(R.string.wy_toast_content_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.wy_edit)).setText("Tips");
        ((EditText) compose.findViewById(R.id.wy_edit2)).setText("jump twice");
        compose.findViewById(R.id.wy_button3).performClick();
        compose.findViewById(R.id.wy_button5).performClick();
        // The compose screen finishes after posting. Handing it back to its tab lets TopicList
        // reload with the new topic first.
        finished(compose);
        waitFor("topics reloaded", () -> rows(lv, R.id.wy_text).equals("Tips|Bugs|No more to load"));
        State.Topic tips;
        synchronized (server.state()) {
            tips = server.state().topics.values().stream().filter(t -> t.title.equals("Tips")).findFirst().get();
            // The server stores the topic under alice with the "idea" category and the typed
            // content.
            assertEquals(user("alice").id + " idea jump twice", tips.userId + " " + tips.category + " " + tips.content);
        }

        // The focus item adds alice to the topic's starredBy, and the remove-focus item empties it
        // again.
        menuItem(lv, 0, true, topics.getString(R.string.wy_context_item_focus_topic));
        waitForToast(R.string.wy_toast_topic_is_focused);
        assertTrue(tips.starredBy.contains(user("alice").id));
        menuItem(lv, 0, true, topics.getString(R.string.wy_context_item_remove_focus));
        waitForToast(R.string.wy_toast_topic_is_unfocused);
        assertTrue(tips.starredBy.isEmpty());
    }

    @Test
    public void postListPagesThroughATopicRepliesToTheTopicAndAFloorAndFollowsIt() {
        State.User bob = server.addUser("bob");
        openHome("alice");
        State.Topic t;
        synchronized (server.state()) {
            t = server.state().postTopic(bob, server.state().apps.get(appId), "Tips", "share them", "idea");
            // Twenty-six replies follow the topic body, which makes 27 posts in all.
            for (int i = 1; i <= 26; i++) {
                server.state().reply(bob, t, "tip " + i);
            }
        }
        tile(R.string.wy_item_discussion);
        TopicList topics = top(TopicList.class);
        waitFor("topics", () -> topics.getListAdapter().getCount() == 2);
        tapRow(topics.getListView(), 0);
        PostList posts = top(PostList.class);
        ListView lv = posts.getListView();
        TextView page = posts.findViewById(R.id.wy_text);
        // Page one shows the topic body and replies 1 to 25, which is 26 rows and "1/2". Page two
        // holds only reply 26.
        waitFor("first page", () -> lv.getAdapter().getCount() == 26);
        assertEquals("share them", rows(lv, R.id.wy_text4).split("\\|")[0]);
        assertEquals("tip 25", rows(lv, R.id.wy_text4).split("\\|")[25]);
        assertEquals("1/2", page.getText().toString());
        posts.findViewById(R.id.wy_button2).performClick();
        waitFor("second page", () -> "2/2".contentEquals(page.getText()) && lv.getAdapter().getCount() == 1);
        assertEquals("Reply #26|tip 26", rows(lv, R.id.wy_text) + "|" + rows(lv, R.id.wy_text4));

        // Replying to a floor opens ComposeReply with the reply-to-floor label already in the
        // text, and the test appends to it.
        menuItem(lv, 0, false, String.format(posts.getString(R.string.wy_context_item_reply_x_floor), 26));
        ComposeReply reply = top(ComposeReply.class);
        EditText text = reply.findViewById(R.id.wy_edit);
        assertEquals(String.format(posts.getString(R.string.wy_label_reply_x_floor), 26), text.getText().toString());
        text.append(": thanks");
        reply.findViewById(R.id.wy_button).performClick();
        finished(reply);
        // The own reply is added to the page being viewed, and its text keeps the prefilled label.
        waitFor("own reply shown", () -> lv.getAdapter().getCount() == 2);
        assertEquals("Reply to post #26: thanks", rows(lv, R.id.wy_text3).split("\\|")[1]);

        menuItem(lv, 0, false, posts.getString(R.string.wy_context_item_reply_floor_host));
        reply = top(ComposeReply.class);
        ((EditText) reply.findViewById(R.id.wy_edit)).setText("me too");
        reply.findViewById(R.id.wy_button).performClick();
        finished(reply);
        waitFor("second reply shown", () -> lv.getAdapter().getCount() == 3);

        menuItem(lv, 0, false, posts.getString(R.string.wy_context_item_focus_topic));
        waitForToast(R.string.wy_toast_topic_is_focused);
        menuItem(lv, 0, false, posts.getString(R.string.wy_context_item_remove_focus));
        waitForToast(R.string.wy_toast_topic_is_unfocused);
        synchronized (server.state()) {
            // 26 seeded replies plus the two posted here make 28. Index 27 is the floor-host
            // reply, "me too".
            assertEquals(28, t.replies.size());
            assertEquals(user("alice").id + " me too", t.replies.get(27).userId + " " + t.replies.get(27).content);
            assertTrue(t.starredBy.isEmpty());
        }
    }

    @Test
    public void homeNoticeBarRotatesTheCountsOfTheLatestUserInfo() {
        State.User bob = server.addUser("bob");
        openHome("alice");
        synchronized (server.state()) {
            // carol is created inside the lock along with her invitation and message, so no fetch
            // can see her without them.
            State.User carol = server.addUser("carol");
            server.state().inviteFriend(carol, user("alice"), "");
            server.state().sendMessage(carol, user("alice"), "hey");
            server.state().sendMessage(bob, user("alice"), "hi");
            server.state().sendMessage(bob, user("alice"), "there");
        }
        myWiYunRow(3);
        MessageThreads threads = top(MessageThreads.class);
        waitFor("threads", () -> threads.getListAdapter().getCount() == 3);
        // the lines the bar shows, in order (Robolectric's ViewAnimator keeps its own displayed child)
        TextSwitcher bar = home.findViewById(R.id.wy_text_switcher);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            ((TextView) bar.getChildAt(i)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    shown.add(text.toString());
                }

                public void afterTextChanged(Editable text) {
                }
            });
        }
        // Reading bob's thread leaves one unread message. The refreshed user info then feeds the
        // bar new counts.
        tapRow(threads.getListView(), 0); // reading the thread makes MyWiYun fetch the user info again
        waitFor("notices rotated", () -> {
            // Each poll advances the looper by a second, so the bar's timed rotation steps
            // forward. The wait ends once the notice count has appeared and the bar has moved on
            // to the user's name.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return shown.contains("4 new system notices") && shown.get(shown.size() - 1).equals("alice");
        });
        // Only the count lines are kept, so the assertion checks the order of the counts and
        // ignores the name lines between them.
        shown.retainAll(Arrays.asList("1 new friend invitations", "1 unread messages", "4 new system notices"));
        assertEquals("[1 new friend invitations, 1 unread messages, 4 new system notices]", shown.toString());
    }
}
