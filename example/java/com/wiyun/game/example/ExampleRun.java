/*
 * Runs ExampleGame under Robolectric against a local GameServer through two launches, printing
 * each SDK screen it reaches and the broadcasts the game receives. run configures the server URL
 * and permissions before the first startGame, because the game calls WiGame.init from onCreate.
 * next takes each activity the SDK asks to start, builds it and keeps its controller in opened, so
 * close can destroy them all later. waitFor pumps the main looper so that work posted back from
 * the SDK's threads actually runs.
 */
package com.wiyun.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wiyun.game.HostShadows;
import com.wiyun.game.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.GameServer;

/**
 * The example run (README, "Start the program"): starts the stand-in game server, then runs the
 * example game under Robolectric as a player would — first start on a new device, then the next
 * start — and prints each SDK screen that opens and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer();
        // The URL that start returns is put into the wiyun.api.url property before any game
        // activity is built.
        System.setProperty("wiyun.api.url", server.start());
        // The key and secret match the extras that startGame puts on the launch intent.
        server.addApp("example-key", "example-secret", "Example Game");
        HostShadows.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        System.out.println("stand-in game server at " + System.getProperty("wiyun.api.url"));

        System.out.println("== first start: a new device");
        ActivityController<ExampleGame> game = startGame();
        game.get().openSdk();
        Activity welcome = next();
        welcome.findViewById(R.id.wy_button2).performClick();
        // The screen after the welcome is a TabActivity, and the login form is its embedded
        // activity tagged "login", so fields are looked up there and not on the tab host.
        Activity login = ((TabActivity) next()).getLocalActivityManager().getActivity("login");
        show(login);
        ((EditText) login.findViewById(R.id.wy_edit)).setText("player");
        System.out.println("   types the name \"player\" and taps " + text(login.findViewById(R.id.wy_button)));
        login.findViewById(R.id.wy_button).performClick();
        // The login outcome reaches the game as a broadcast to ExampleGame's receiver, so a
        // non-empty list means the first action has arrived.
        waitFor(() -> !game.get().received.isEmpty());
        System.out.println("game received " + game.get().received.get(0).getAction());
        next().findViewById(R.id.wy_button).performClick();
        TabActivity home = (TabActivity) next();
        for (String tab : new String[] { "app", "my_wiyun", "wiyun" }) {
            home.getTabHost().setCurrentTabByTag(tab);
            // A condition that is never true makes waitFor pump the looper for the full 3 s,
            // giving each tab's content time to load.
            waitFor(() -> false);
            // Each tab hosts an ActivityGroup, and that group's current activity is the screen on
            // view.
            Activity top = ((ActivityGroup) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity();
            System.out.print("   tab " + tab + ": ");
            show(top);
        }
        // The SDK screens are torn down before the game's own controller.
        close();
        game.pause().stop().destroy();

        System.out.println("== next start: the same device");
        ActivityController<ExampleGame> again = startGame();
        // This launch calls no openSdk, so the broadcast and toast must come from init alone.
        waitFor(() -> !again.get().received.isEmpty());
        System.out.println("game received " + again.get().received.get(0).getAction());
        waitFor(() -> again.get().findViewById(R.id.wy_tv_toast) != null);
        System.out.println("toast over the game: " + text(again.get().findViewById(R.id.wy_tv_toast)));
        again.pause().stop().destroy();
        server.stop();
    }

    private ActivityController<ExampleGame> startGame() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class);
        i.putExtra("app_key", "example-key");
        i.putExtra("secret", "example-secret");
        return Robolectric.buildActivity(ExampleGame.class, i).setup();
    }

    /** Waits for the SDK to start a screen, creates it and prints what it shows. */
    private Activity next() throws Exception {
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda store the intent. getNextStartedActivity removes it
        // from the queue, so each call yields a new start.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Class<? extends Activity> screen = Class.forName(started[0].getComponent().getClassName())
                .asSubclass(Activity.class);
        // Robolectric does not launch started activities itself, so the screen is built here from
        // the same intent so that it sees the SDK's extras.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, started[0]).setup();
        opened.add(c);
        show(c.get());
        return c.get();
    }

    private void close() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private static void show(Activity screen) {
        List<String> texts = new ArrayList<String>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("SDK screen " + screen.getClass().getSimpleName() + " shows " + texts);
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view and its whole subtree are skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are trimmed, and blank ones are left out. Buttons and edit fields count because
        // they are TextViews.
        if (v instanceof TextView && text(v).length() > 0) {
            texts.add(text(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    private static String text(View v) {
        // Callers pass only TextViews. Any other view fails the cast.
        return ((TextView) v).getText().toString().trim();
    }

    /** Runs the main looper while the SDK talks to the server, until the condition holds or 3 s pass. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most about 150 times (3000 ms over 20 ms sleeps). If the deadline passes, the
        // method returns without signalling, and the caller goes on with the condition unmet.
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
    }
}
