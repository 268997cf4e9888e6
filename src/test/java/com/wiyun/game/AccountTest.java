package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/** Issue 6: account and settings screens. */
public class AccountTest extends SdkTestBase {
    private Home home;
    private ActivityStack tab;
    private MyWiYun my;

    @Test
    public void welcomeWithOneBoundAccountLogsInAsIt() {
        State.User ann = accountsBoundAfterStart("ann").get(0);
        game.openSdk();
        open(Welcome.class).findViewById(R.id.wy_button2).performClick();
        Login login = (Login) open(LoginOrSwitch.class).getLocalActivityManager().getActivity("login");
        assertEquals("ann", text(login, R.id.wy_text3));
        login.findViewById(R.id.wy_button).performClick();
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        assertEquals(ann.id, WiGame.getCurrentUserId());
    }

    @Test
    public void newUserLoginRefusesAnEmptyNameThenBindsAndSavesGetMostOutChoices() {
        startGame();
        game.openSdk();
        open(Welcome.class).findViewById(R.id.wy_button2).performClick();
        Login login = (Login) open(LoginOrSwitch.class).getLocalActivityManager().getActivity("login");
        set(login, R.id.wy_edit, "  ");
        login.findViewById(R.id.wy_button).performClick();
        assertEquals(login.getString(R.string.wy_toast_username_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        set(login, R.id.wy_edit, "gina");
        login.findViewById(R.id.wy_button).performClick();
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        GetMostOut more = open(GetMostOut.class);
        more.findViewById(R.id.wy_checkbox).performClick();
        more.findViewById(R.id.wy_button).performClick();
        waitFor("settings saved", () -> !server.user("gina").shareLocation);
        assertTrue(server.user("gina").shareStatus);
        assertTrue(server.state().isBound(WiGame.getDeviceId(), server.user("gina").id));
        open(Home.class);
    }

    @Test
    public void changeMyNameSavesTheNameAndRefusesEmptyOrSameName() {
        loginAsNewUser("hank");
        ChangeMyName screen = (ChangeMyName) row(controlPanel(), R.string.wy_item_change_name);
        set(screen, R.id.wy_edit, "");
        screen.findViewById(R.id.wy_button).performClick();
        assertEquals(screen.getString(R.string.wy_toast_new_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        set(screen, R.id.wy_edit, "hank ");
        screen.findViewById(R.id.wy_button).performClick();
        assertEquals(screen.getString(R.string.wy_toast_new_name_is_same_as_old), ShadowToast.getTextOfLatestToast());

        set(screen, R.id.wy_edit, "henry");
        screen.findViewById(R.id.wy_button).performClick();
        closed(screen);
        assertEquals("henry", server.state().users.get(WiGame.getCurrentUserId()).name);
        tab.goBack();
        assertEquals("henry", text(my, R.id.wy_text));
    }

    @Test
    public void privacySettingsAreSavedToTheServer() {
        loginAsNewUser("ivy");
        Activity screen = row(controlPanel(), R.string.wy_item_privacy_and_other_settings);
        screen.findViewById(R.id.wy_checkbox2).performClick();
        screen.findViewById(R.id.wy_button).performClick();
        waitFor("saved", () -> !server.user("ivy").shareStatus);
        assertTrue(server.user("ivy").shareLocation);
        closed(screen);
    }

    // ---- helpers

    /** Starts the game on a device with no account, then binds new players to the device on the server. */
    private java.util.List<State.User> accountsBoundAfterStart(String... names) {
        startGame();
        waitFor("bound users checked", () -> server.requestLog().contains("GET /cloud/device/bind 200"));
        java.util.List<State.User> users = new java.util.ArrayList<State.User>();
        for (String name : names) {
            State.User u = server.addUser(name);
            synchronized (server.state()) {
                server.state().bind(WiGame.getDeviceId(), u);
            }
            users.add(u);
        }
        return users;
    }

    /** MyWiYun → Edit profile. */
    private ControlPanel controlPanel() {
        game.openSdk();
        home = open(Home.class);
        home.getTabHost().setCurrentTabByTag("my_wiyun");
        tab = (ActivityStack) home.getLocalActivityManager().getCurrentActivity();
        my = (MyWiYun) tab.getCurrentActivity();
        click(my, 5);
        return (ControlPanel) tab.getCurrentActivity();
    }

    /** Taps the ControlPanel row with this label; returns the screen it opened. */
    private Activity row(ControlPanel panel, int label) {
        ListView list = panel.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == label) {
                click(panel, i);
                return tab.getCurrentActivity();
            }
        }
        throw new AssertionError("no row " + panel.getString(label));
    }

    /**
     * Waits for a screen to finish itself. Robolectric's finish() only marks it, so a screen inside
     * a tab stack is handed to its parent's finishFromChild here, as Android's finish() does.
     */
    private void closed(Activity screen) {
        waitFor(screen.getClass().getSimpleName() + " to finish", screen::isFinishing);
        if (screen.getParent() != null) {
            screen.getParent().finishFromChild(screen);
        }
    }

    private static void click(ListActivity screen, int position) {
        ListView list = screen.getListView();
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private static void set(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
