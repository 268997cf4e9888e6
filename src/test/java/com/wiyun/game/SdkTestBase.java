package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.wiyun.game.example.ExampleGame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.GameServer;

/**
 * Runs the SDK as a game embeds it: the stand-in game server on 127.0.0.1, the example game as
 * host, and the SDK's own screens opened from the Intents it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String APP_KEY = "test-app-key";
    protected static final String SECRET = "test-secret";

    protected GameServer server;
    protected String appId;
    protected ActivityController<ExampleGame> gameController;
    protected ExampleGame game;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        System.setProperty("wiyun.api.url", server.start());
        appId = server.addApp(APP_KEY, SECRET, "Test Game");
        Application app = RuntimeEnvironment.getApplication();
        HostShadows.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void stopAll() {
        closeScreens();
        if (gameController != null) {
            gameController.pause().stop().destroy();
        }
        server.stop();
    }

    protected ExampleGame startGame() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class);
        i.putExtra("app_key", APP_KEY);
        i.putExtra("secret", SECRET);
        gameController = Robolectric.buildActivity(ExampleGame.class, i).setup();
        game = gameController.get();
        return game;
    }

    /** Runs the main looper until the condition holds, while the SDK's threads talk to the server. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the SDK to start the given screen and creates it from the started Intent. */
    protected <T extends Activity> T open(Class<T> screen) {
        final Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName() + " to be started", () -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        assertNotNull(started[0].getComponent());
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return launch(screen, started[0]);
    }

    /** Creates a screen from an Intent, as the system does for the Intent a game or the SDK starts. */
    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** A new user binds this device through Welcome and Login, as in the first run of a game. */
    protected void loginAsNewUser(String name) {
        startGame();
        game.openSdk();
        open(Welcome.class).findViewById(R.id.wy_button2).performClick();
        Login login = (Login) open(LoginOrSwitch.class).getLocalActivityManager().getActivity("login");
        ((EditText) login.findViewById(R.id.wy_edit)).setText(name);
        login.findViewById(R.id.wy_button).performClick();
        waitFor("LOGGED_IN", () -> received(WiGame.ACTION_LOGGED_IN));
        open(GetMostOut.class).findViewById(R.id.wy_button).performClick();
        ShadowLooper.idleMainLooper();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        closeScreens();
        game.received.clear();
    }

    /** The user leaves the SDK's screens and is back in the game. */
    protected void closeScreens() {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        screens.clear();
    }

    /** The text of the SDK's toast shown over the game, or null. */
    protected String toastText() {
        TextView t = game.findViewById(R.id.wy_tv_toast);
        return t == null ? null : t.getText().toString();
    }

    protected boolean received(String action) {
        for (Intent i : game.received) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }
}
