/*
 * Drives the SDK's account screens under Robolectric against a test server whose State the tests
 * read and change directly under its lock. Each test starts the game, opens screens through the
 * SDK, fills fields and clicks buttons, then waits for the asynchronous result: a broadcast, a
 * change on the server, a toast or a screen finishing. The helpers share home, tab and my, which
 * controlPanel sets, so any test that uses tab or my must call controlPanel first.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/** Account and settings screens. */
public class AccountTest extends SdkTestBase {
    /**
     * Set by controlPanel (home also by some tests) and read afterwards by tests that go back or
     * check the My tab; they keep the values from the last call.
     */
    private Home home;
    private ActivityStack tab;
    private MyWiYun my;

    @Test
    public void welcomeWithOneBoundAccountLogsInAsIt() {
        // The account is bound only after the game's start-up bind check, so the SDK learns of it
        // when opened; Login then shows its name and its button logs in as it.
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
        // With no bound account the second button is not shown.
        assertFalse(login.findViewById(R.id.wy_button2).isShown());
        set(login, R.id.wy_edit, "  ");
        // A name of only spaces is refused with a toast, before any login.
        login.findViewById(R.id.wy_button).performClick();
        assertEquals(login.getString(R.string.wy_toast_username_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        set(login, R.id.wy_edit, "gina");
        login.findViewById(R.id.wy_button).performClick();
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        GetMostOut more = open(GetMostOut.class);
        // The first checkbox turns location sharing off while status sharing stays on, which is
        // what the two checks below assert.
        more.findViewById(R.id.wy_checkbox).performClick();
        more.findViewById(R.id.wy_button).performClick();
        waitFor("settings saved", () -> !server.user("gina").shareLocation);
        assertTrue(server.user("gina").shareStatus);
        assertTrue(server.state().isBound(WiGame.getDeviceId(), server.user("gina").id));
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
        // closed lets the tab stack drop the screen, so goBack returns to MyWiYun, which must show
        // the new name.
        closed(screen);
        // The new name is checked on the server under the current user's id.
        assertEquals("henry", server.state().users.get(WiGame.getCurrentUserId()).name);
        tab.goBack();
        assertEquals("henry", text(my, R.id.wy_text));
    }

    @Test
    public void privacySettingsAreSavedToTheServer() {
        loginAsNewUser("ivy");
        Activity screen = row(controlPanel(), R.string.wy_item_privacy_and_other_settings);
        // The second checkbox turns status sharing off while location sharing stays on, the
        // reverse of the GetMostOut test.
        screen.findViewById(R.id.wy_checkbox2).performClick();
        screen.findViewById(R.id.wy_button).performClick();
        waitFor("saved", () -> !server.user("ivy").shareStatus);
        assertTrue(server.user("ivy").shareLocation);
        closed(screen);
    }

    @Test
    public void welcomeWithSeveralBoundAccountsOpensSwitchAccountWhichLogsInTheTappedOne() {
        List<State.User> users = accountsBoundAfterStart("kim", "lee");
        // State is changed while holding its lock, as in every helper here.
        synchronized (server.state()) {
            users.get(1).point = 42;
            users.get(1).lastAppId = appId;
        }
        game.openSdk();
        open(Welcome.class).findViewById(R.id.wy_button2).performClick();
        SwitchAccount sw = open(SwitchAccount.class);
        // Row 1 is the second bound account; its row shows the name, the last game played and the
        // points set above.
        View row = sw.getListAdapter().getView(1, null, sw.getListView());
        assertEquals("lee", text(row, R.id.wy_text));
        assertEquals(sw.getString(R.string.wy_label_last_played_x, "Test Game"), text(row, R.id.wy_text2));
        assertEquals("42", text(row, R.id.wy_text3));
        assertTrue(sw.findViewById(R.id.wy_button2).isShown());
        // The first button opens UseAnotherAccount; the list is still there afterwards for the tap
        // on row 1.
        sw.findViewById(R.id.wy_button).performClick();
        open(UseAnotherAccount.class);

        click(sw, 1);
        // The screen's header switches to the tapped account once its login finishes.
        waitFor("logged in as lee", () -> sw.getString(R.string.wy_label_logged_in_as_x, "lee").equals(text(sw, R.id.wy_text)));
        assertEquals(users.get(1).id, WiGame.getCurrentUserId());
        // The second button opens Home, whose My tab must show the switched account.
        sw.findViewById(R.id.wy_button2).performClick();
        home = open(Home.class);
        home.getTabHost().setCurrentTabByTag("my_wiyun");
        MyWiYun me = (MyWiYun) ((ActivityStack) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity();
        assertEquals("lee", text(me, R.id.wy_text));
    }

    @Test
    public void useAnotherAccountBindsThisDeviceToAnExistingAccount() {
        // The password is stored hex-encoded, as the SDK sends it, so the plain text typed below
        // matches it on the server.
        State.User olga = accountWithPassword("olga", "olga@example.com", "secret");
        UseAnotherAccount use = useAnotherAccountFromWelcome();
        set(use, R.id.wy_edit, "olga@example.com");
        set(use, R.id.wy_edit3, "secret");
        use.findViewById(R.id.wy_button).performClick();
        Login login = (Login) open(LoginOrSwitch.class).getLocalActivityManager().getActivity("login");
        // After binding, Login shows the existing account's name and its button logs into it.
        assertEquals("olga", text(login, R.id.wy_text3));
        login.findViewById(R.id.wy_button).performClick();
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        assertEquals(olga.id, WiGame.getCurrentUserId());
        assertTrue(server.state().isBound(WiGame.getDeviceId(), olga.id));
    }

    @Test
    public void useAnotherAccountRefusesMissingFieldsAndShowsTheServersMessage() {
        accountWithPassword("pam", "pam@example.com", "secret");
        UseAnotherAccount use = useAnotherAccountFromWelcome();
        // Checks run in order, nothing entered, a bad e-mail, an empty password, and only then is
        // the server asked; its error text reaches the toast unchanged.
        use.findViewById(R.id.wy_button).performClick();
        assertEquals(use.getString(R.string.wy_toast_please_provide_at_least_one), ShadowToast.getTextOfLatestToast());
        set(use, R.id.wy_edit, "pam@");
        use.findViewById(R.id.wy_button).performClick();
        assertEquals(use.getString(R.string.wy_toast_email_is_invalid), ShadowToast.getTextOfLatestToast());
        set(use, R.id.wy_edit, "pam@example.com");
        use.findViewById(R.id.wy_button).performClick();
        assertEquals(use.getString(R.string.wy_toast_password_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        set(use, R.id.wy_edit3, "guess");
        use.findViewById(R.id.wy_button).performClick();
        waitFor("server's message", () -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the device unbound.
        assertFalse(server.state().isBound(WiGame.getDeviceId(), server.user("pam").id));
    }

    @Test
    public void embeddedSwitchAccountLogsInAnotherBoundAccount() {
        loginAsNewUser("quinn");
        State.User rita = server.addUser("rita");
        synchronized (server.state()) {
            // A second account is bound on the server while logged in; the embedded list is waited
            // for because it fills in later.
            server.state().bind(WiGame.getDeviceId(), rita);
        }
        SwitchAccount sw = (SwitchAccount) row(controlPanel(), R.string.wy_item_switch_account);
        waitFor("bound accounts", () -> sw.getListAdapter().getCount() == 2);
        assertEquals("rita", text(sw.getListAdapter().getView(1, null, sw.getListView()), R.id.wy_text));
        click(sw, 1);
        waitFor("logged in as rita", () -> sw.getString(R.string.wy_label_logged_in_as_x, "rita").equals(text(sw, R.id.wy_text)));
        assertEquals(rita.id, WiGame.getCurrentUserId());
        assertEquals("rita", text(my, R.id.wy_text));
    }

    @Test
    public void createNewAccountBindsAnotherAccountAndLogsIn() {
        loginAsNewUser("sam");
        Login login = (Login) row(controlPanel(), R.string.wy_item_create_new_account);
        set(login, R.id.wy_edit, "tess");
        login.findViewById(R.id.wy_button).performClick();
        // Creating an account from the panel logs in to it and shows it in wy_text5 without
        // leaving the screen.
        waitFor("logged in as tess", () -> login.getString(R.string.wy_label_logged_in_as_x, "tess").equals(text(login, R.id.wy_text5)));
        assertEquals(server.user("tess").id, WiGame.getCurrentUserId());
        // The device now has two bound accounts, the first user and the new one.
        assertEquals(2, server.state().boundUsers(WiGame.getDeviceId()).size());
        login.findViewById(R.id.wy_button2).performClick();
        // The second button closes the screen, and the My tab then shows the new account.
        assertTrue(login.isDestroyed());
        assertEquals("tess", text(my, R.id.wy_text));
    }

    @Test
    public void importFriendsRowOpensSearchUser() {
        loginAsNewUser("uma");
        assertTrue(row(controlPanel(), R.string.wy_item_import_friends) instanceof SearchUser);
    }

    @Test
    public void accountRetrievalKeepsTheEmailAndPasswordOnTheServer() {
        loginAsNewUser("vera");
        ControlPanel panel = controlPanel();
        // The unbind row is absent until an e-mail and password are set, and appears once they
        // are.
        assertEquals(-1, position(panel, R.string.wy_item_unbind_account));
        setRetrieval(panel, "vera@example.com", "pw1");
        assertEquals("vera@example.com", server.user("vera").email);
        assertEquals(Utils.encodeBytesHex(Utils.toUtf8Bytes("pw1")), server.user("vera").password);
        assertTrue(position(panel, R.string.wy_item_unbind_account) >= 0);
    }

    @Test
    public void accountRetrievalRefusesWithTheCodesMessages() {
        loginAsNewUser("walt");
        ControlPanel panel = controlPanel();
        AccountRetrieval ar = (AccountRetrieval) row(panel, R.string.wy_item_edit_account_retrieval);
        // wy_edit is the e-mail, wy_edit4 and wy_edit5 the new password and its confirmation; the
        // order of the messages shows the order of the checks.
        assertRefused(ar, R.string.wy_toast_please_provide_at_least_one);
        set(ar, R.id.wy_edit, "walt@");
        assertRefused(ar, R.string.wy_toast_email_is_invalid);
        set(ar, R.id.wy_edit, "walt@example.com");
        assertRefused(ar, R.string.wy_toast_new_password_cannot_be_empty);
        set(ar, R.id.wy_edit4, "a");
        assertRefused(ar, R.string.wy_toast_confirm_password_cannot_be_empty);
        set(ar, R.id.wy_edit5, "b");
        assertRefused(ar, R.string.wy_toast_two_passwords_not_match);

        // Once a password exists the screen also asks for the old one in wy_edit3, and a wrong old
        // password is refused by the server, not on the device.
        tab.goBack();
        setRetrieval(panel, "walt@example.com", "a");
        ar = (AccountRetrieval) row(panel, R.string.wy_item_edit_account_retrieval);
        set(ar, R.id.wy_edit4, "c");
        set(ar, R.id.wy_edit5, "c");
        assertRefused(ar, R.string.wy_toast_old_password_cannot_be_empty);
        set(ar, R.id.wy_edit3, "z");
        ar.findViewById(R.id.wy_button).performClick();
        waitFor("server's message", () -> "The old password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unbindAccountUnbindsTheDeviceClosesHomeAndLeavesNoUser() {
        loginAsNewUser("xena");
        String id = WiGame.getCurrentUserId();
        ControlPanel panel = controlPanel();
        // An e-mail and password are set first, since the unbind row is listed only then.
        setRetrieval(panel, "xena@example.com", "pw");
        UnbindAccount unbind = (UnbindAccount) row(panel, R.string.wy_item_unbind_account);
        assertEquals(unbind.getString(R.string.wy_label_current_account_is_x, "xena"), text(unbind, R.id.wy_text));
        unbind.findViewById(R.id.wy_button).performClick();
        // Unbinding finishes Home by itself, and afterwards the SDK has no current user, so
        // opening it again starts at Welcome.
        waitFor("Home closed", () -> home.isFinishing());
        waitFor("no user", () -> WiGame.getCurrentUserId().isEmpty());
        assertFalse(server.state().isBound(WiGame.getDeviceId(), id));
        game.openSdk();
        open(Welcome.class);
    }

    @Test
    public void changeMyPortraitUploadsThePickedImageAndDefaultDeletesIt() {
        loginAsNewUser("yuri");
        ChangeMyPortrait screen = (ChangeMyPortrait) row(controlPanel(), R.string.wy_item_change_avatar);
        click(screen, 1);
        // Picking row 1 starts an image picker for a result from Home; its outputX and outputY
        // extras give the size the returned bitmap must have.
        ShadowActivity.IntentForResult started = ((ShadowActivity) Shadow.extract(home)).getNextStartedActivityForResult();
        Intent pick = started.intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        int size = pick.getIntExtra("outputX", 0);
        Bitmap cropped = Bitmap.createBitmap(size, pick.getIntExtra("outputY", 0), Bitmap.Config.ARGB_8888);
        // The system answers the tab that asked (Robolectric loses which child asked, so it is handed the result here).
        tab.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The upload and the refreshed avatar URL are waited for separately, since each completes
        // on its own.
        waitFor("avatar uploaded", () -> server.user("yuri").avatar != null);
        waitFor("avatar URL", () -> WiGame.getCurrentUser().getAvatarUrl().contains("/avatar/"));

        // Row 2 resets to the default portrait, which deletes the server's copy and leaves an
        // empty URL.
        click(screen, 2);
        waitFor("avatar deleted", () -> server.user("yuri").avatar == null);
        waitFor("default avatar", () -> WiGame.getCurrentUser().getAvatarUrl().isEmpty());
    }

    @Test
    public void aDeviceWithOneBoundAccountLogsInByItselfWhenTheGameStarts() {
        State.User nora = accountsBoundAfterStart("nora").get(0);
        // Destroying and restarting the game makes the start-up bind check find the single bound
        // account and log in with no screen shown.
        gameController.pause().stop().destroy();
        gameController = null;
        startGame();
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        assertEquals(nora.id, WiGame.getCurrentUserId());
    }

    @Test
    public void openLeaderboardsWithNoUserLogsInFirstAndThenOpensThem() {
        startGame();
        // Opening leaderboards with nobody logged in goes through Welcome, Login and GetMostOut
        // first, and Home then opens on the leaderboard list.
        WiGame.openLeaderboards();
        open(Welcome.class).findViewById(R.id.wy_button2).performClick();
        Login login = (Login) open(LoginOrSwitch.class).getLocalActivityManager().getActivity("login");
        login.findViewById(R.id.wy_button).performClick();
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        open(GetMostOut.class).findViewById(R.id.wy_button).performClick();
        home = open(Home.class);
        assertTrue(((ActivityStack) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity() instanceof LeaderboardList);
    }

    // ---- helpers

    /** ControlPanel → account retrieval: sets the e-mail and a first password, and waits until it is saved. */
    private void setRetrieval(ControlPanel panel, String email, String password) {
        AccountRetrieval ar = (AccountRetrieval) row(panel, R.string.wy_item_edit_account_retrieval);
        set(ar, R.id.wy_edit, email);
        set(ar, R.id.wy_edit4, password);
        set(ar, R.id.wy_edit5, password);
        ar.findViewById(R.id.wy_button).performClick();
        // Saving closes the screen, which is how the helper knows the server accepted it.
        closed(ar);
    }

    private static void assertRefused(Activity screen, int message) {
        screen.findViewById(R.id.wy_button).performClick();
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static int position(ControlPanel panel, int label) {
        for (int i = 0; i < panel.getListAdapter().getCount(); i++) {
            // Rows are matched by comparing the item id with the label's string resource id, so -1
            // means the row is not listed.
            if (panel.getListAdapter().getItemId(i) == label) {
                return i;
            }
        }
        return -1;
    }

    /** A player bound to no device, who set this e-mail and password (kept as the SDK sends it). */
    private State.User accountWithPassword(String name, String email, String password) {
        State.User u = server.addUser(name);
        synchronized (server.state()) {
            u.email = email;
            u.password = Utils.encodeBytesHex(Utils.toUtf8Bytes(password));
        }
        return u;
    }

    /** A new device: Welcome → Start → LoginOrSwitch → "Use another account". */
    private UseAnotherAccount useAnotherAccountFromWelcome() {
        startGame();
        game.openSdk();
        open(Welcome.class).findViewById(R.id.wy_button2).performClick();
        // The first button of LoginOrSwitch leads to UseAnotherAccount.
        open(LoginOrSwitch.class).findViewById(R.id.wy_button).performClick();
        return open(UseAnotherAccount.class);
    }

    /** Starts the game on a device with no account, then binds new players to the device on the server. */
    private List<State.User> accountsBoundAfterStart(String... names) {
        startGame();
        // Waits for the game's first bind check, so that accounts bound afterwards are not seen at
        // start.
        waitFor("bound users checked", () -> server.requestLog().contains("GET /cloud/device/bind 200"));
        List<State.User> users = new ArrayList<State.User>();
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
        // Row 5 of MyWiYun opens ControlPanel in the same tab stack.
        click(my, 5);
        return (ControlPanel) tab.getCurrentActivity();
    }

    /** Taps the ControlPanel row with this label; returns the screen it opened. */
    private Activity row(ControlPanel panel, int label) {
        // The label string is the failure message, so a missing row is named in the report.
        assertTrue(panel.getString(label), position(panel, label) >= 0);
        click(panel, position(panel, label));
        return tab.getCurrentActivity();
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
        // No view is passed; the click reaches the list's item click listener with the adapter's
        // item id.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private static void set(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /**
     * Two overloads because a list row is a View and a screen an Activity; both read a TextView's
     * text.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
