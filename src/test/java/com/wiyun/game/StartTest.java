/*
 * Robolectric tests follow the SDK from a game's start, through login, to its first screens. They
 * use SdkTestBase helpers (startGame, open, waitFor, received, loginAsNewUser) and read the
 * server's state and request log to check results. Each test either starts with no user and clicks
 * through Welcome, LoginOrSwitch and GetMostOut, or logs a user in first and then restarts the
 * game or opens the SDK. A restart first tears the running game down with pause, stop and destroy.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** A game starts the SDK, which logs in and opens Home. */
public class StartTest extends SdkTestBase {
    @Test
    public void newDeviceOpensWelcomeBindsANewUserAndOpensHome() {
        startGame();
        game.openSdk();
        // On Welcome, wy_button2 leads to LoginOrSwitch. The Login screen is reached through the
        // host's LocalActivityManager under the id "login".
        open(Welcome.class).findViewById(R.id.wy_button2).performClick();
        LoginOrSwitch host = open(LoginOrSwitch.class);
        Login login = (Login) host.getLocalActivityManager().getActivity("login");
        ((EditText) login.findViewById(R.id.wy_edit)).setText("alice");
        login.findViewById(R.id.wy_button).performClick();
        // Login reaches the server asynchronously, so the broadcast is polled for before the
        // server-side user is checked.
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        assertEquals("alice", server.user("alice").name);

        open(GetMostOut.class).findViewById(R.id.wy_button).performClick();
        Home home = open(Home.class);
        // After GetMostOut, Home must open on the "app" tab, and that tab's AppTab must have a
        // Dashboard as its current activity.
        assertEquals("app", home.getTabHost().getCurrentTabTag());
        Activity tab = home.getLocalActivityManager().getCurrentActivity();
        assertTrue(tab instanceof AppTab);
        assertTrue(((AppTab) tab).getCurrentActivity() instanceof Dashboard);
    }

    @Test
    public void knownDeviceLogsInWithoutAScreenAndWelcomesBack() {
        loginAsNewUser("bob");
        // Destroying the controller and dropping it makes the next startGame a fresh start on a
        // device the server already knows.
        gameController.pause().stop().destroy();
        gameController = null;

        startGame();
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        waitFor("welcome back toast", () -> toastText() != null);
        assertTrue(toastText(), toastText().contains("bob"));
        // Nothing was started, which shows that the returning user logged in without any screen
        // and was greeted only by the toast.
        assertEquals(null, org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aGameClosedWhileItsLoginIsOnItsWaySendsItsOwnLoginAtItsNextStart() throws Exception {
        loginAsNewUser("fay");
        gameController.pause().stop().destroy();
        // The count is taken after the first login, so the wait below needs exactly the two logins
        // of the starts inside the block.
        long before = logins();
        synchronized (server.state()) { // the server answers nothing until this block ends
            startGame();
            // The pause gives the first start time to send its login before that game is destroyed
            // and a second start begins.
            Thread.sleep(300);
            gameController.pause().stop().destroy();
            startGame(); // a start of its own, not one that waits on the closed game's login
        }
        // before + 2 means each start sent and completed its own login, rather than the second
        // start reusing the first start's pending request.
        waitFor("a login from each start", () -> logins() == before + 2);
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
    }

    private long logins() {
        // Counts request log entries exactly equal to "POST /cloud/device/login 200", that is,
        // device logins the server answered with 200.
        return server.requestLog().stream().filter("POST /cloud/device/login 200"::equals).count();
    }

    @Test
    public void loggedInStartUiOpensHomeWithItsThreeTabs() {
        loginAsNewUser("carol");
        game.openSdk();
        Home home = open(Home.class);
        home.getTabHost().setCurrentTabByTag("my_wiyun");
        // Each Home tab hosts an ActivityStack, and the visible screen is that stack's current
        // activity.
        MyWiYun my = (MyWiYun) ((ActivityStack) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity();
        // The user name arrives from the server after the screen opens, so the text view is polled
        // rather than read once.
        waitFor("name on MyWiYun", () -> "carol".contentEquals(((TextView) my.findViewById(R.id.wy_text)).getText()));
        home.getTabHost().setCurrentTabByTag("wiyun");
        assertTrue(((ActivityStack) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity() instanceof WiYun);
    }

    @Test
    public void homeV3StartedDirectlyOpensOnTheDashboard() {
        loginAsNewUser("erin");
        HomeV3 home = launch(HomeV3.class, new android.content.Intent(game, HomeV3.class));
        assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof Dashboard);
    }

    @Test
    public void refusedLoginIsBroadcast() {
        loginAsNewUser("dave");
        gameController.pause().stop().destroy();
        gameController = null;
        // With no users left on the server, the device login of the next start is refused and
        // LOGIN_FAILED must be broadcast.
        server.state().users.clear();

        startGame();
        waitFor("LOGIN_FAILED", () -> received(WiGame.ACTION_LOGIN_FAILED));
    }

    @Test
    public void destroyStopsTheSdk() {
        startGame();
        WiGame.destroy(game);
        // After WiGame.destroy, startUI must throw IllegalStateException. Returning normally
        // reaches fail.
        try {
            WiGame.startUI();
            fail("startUI after destroy");
        } catch (IllegalStateException expected) {
        }
    }
}
