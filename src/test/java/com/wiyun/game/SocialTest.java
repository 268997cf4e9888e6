package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/** Issue 7: friends, other users, messages, notices and the forum, between two users of the server. */
public class SocialTest extends SdkTestBase {
    private Home home;

    /** Logs in a new user and opens Home on its first tab. */
    private void openHome(String name) {
        loginAsNewUser(name);
        game.openSdk();
        home = open(Home.class);
    }

    /** The top screen of Home's current tab. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T top(Class<T> screen) {
        Activity a = ((ActivityStack) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity();
        assertEquals(screen, a.getClass());
        return (T) a;
    }

    private State.User user(String name) {
        return server.user(name);
    }

    /** The text of the first TextView with the given id in each row the list shows now. */
    private static String rows(ListView list, int id) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(id);
            b.append(i == 0 ? "" : "|").append(t == null ? "" : t.getText());
        }
        return b.toString();
    }

    /** Taps the row at the position and picks the context menu item with the given title. */
    private static void contextItem(ListView list, int position, String title) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void friendListSortsByPinyinAndAnswersInvitationsFromItsMenu() {
        server.addUser("bob");
        server.addUser("\u5b89\u742a"); // An Qi
        server.addUser("carol");
        server.addUser("dave");
        openHome("alice");
        State s = server.state();
        synchronized (s) {
            s.acceptInvitation(s.inviteFriend(user("\u5b89\u742a"), user("alice"), ""));
            s.inviteFriend(user("bob"), user("alice"), "hi from bob");
            s.inviteFriend(user("carol"), user("alice"), "");
            s.inviteFriend(user("dave"), user("alice"), "");
        }
        assertTrue(home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST + 1, 0));
        FriendList list = top(FriendList.class);
        ListView lv = list.getListView();
        list.findViewById(R.id.wy_tab2).performClick();
        waitFor("invitations", () -> lv.getAdapter().getCount() == 4);
        assertEquals("dave wants to add you as a friend.|carol wants to add you as a friend."
                + "|bob wants to add you as a friend.|No more to load", rows(lv, R.id.wy_text));
        assertEquals("hi from bob", rows(lv, R.id.wy_text3).split("\\|")[2]);

        contextItem(lv, 2, list.getString(R.string.wy_context_item_accept));
        waitFor("accepted", () -> lv.getAdapter().getCount() == 3);
        contextItem(lv, 0, list.getString(R.string.wy_context_item_decline_all));
        waitFor("declined", () -> lv.getAdapter().getCount() == 1);
        assertEquals(list.getString(R.string.wy_label_no_friend_invitations), rows(lv, R.id.wy_text));

        list.findViewById(R.id.wy_tab).performClick();
        waitFor("friends", () -> rows(lv, R.id.wy_text).equals("\u5b89\u742a|bob"));
        assertEquals(1, ((SectionIndexer) lv.getAdapter()).getPositionForSection(2)); // B
        synchronized (s) {
            assertEquals(2, user("alice").friends.size());
            assertTrue(user("alice").friends.contains(user("bob").id));
            assertTrue(s.invitations.isEmpty());
        }
    }
}
