package com.wiyun.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends SdkTestBase {
    @Test
    public void newDeviceOpensWelcomeAndStartLogsIn() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        startGame();
        game.openSdk();
        Welcome welcome = open(Welcome.class);
        welcome.findViewById(R.id.wy_button2).performClick();
        LoginOrSwitch host = open(LoginOrSwitch.class);
        System.out.println("TABS " + host.getTabWidget().getTabCount() + " ids " + host.getLocalActivityManager());
        System.out.println("CUR " + host.getLocalActivityManager().getCurrentActivity() + " view " + host.getTabHost().getCurrentView() + " tab " + host.getTabHost().getCurrentTab());
        Login login = (Login) host.getLocalActivityManager().getActivity("login");
        System.out.println("NAME " + ((android.widget.EditText) login.findViewById(R.id.wy_edit)).getText());
        login.findViewById(R.id.wy_button).performClick();
        try { waitFor("logged in", () -> received(WiGame.ACTION_LOGGED_IN)); } finally { System.out.println("LOG " + server.requestLog()); System.out.println("STARTED " + org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity()); }
        assertTrue(WiGame.hasSession());
    }
}
