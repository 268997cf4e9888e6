package com.wiyun.game.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.wiyun.game.WiGame;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host: a game's Activity that embeds the SDK as a game does. It starts the SDK with
 * its app key and secret (extras "app_key" and "secret"), opens the SDK's UI, and keeps the SDK's
 * broadcasts it receives.
 */
public class ExampleGame extends Activity {
    public final List<Intent> received = new ArrayList<Intent>();
    private TextView log;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            log.append(intent.getAction() + "\n");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new TextView(this);
        setContentView(log);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WiGame.ACTION_LOGGED_IN);
        filter.addAction(WiGame.ACTION_LOGIN_FAILED);
        filter.addAction(WiGame.ACTION_SCORE_SUBMITTED);
        filter.addAction(WiGame.ACTION_CHALLENGE_RESULT_SUBMITTED);
        filter.addAction(WiGame.ACTION_PLAY_CHALLENGE);
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        WiGame.init(this, getIntent().getStringExtra("app_key"), getIntent().getStringExtra("secret"));
    }

    /** The game's "more games / leaderboards" button. */
    public void openSdk() {
        WiGame.startUI();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        WiGame.destroy(this);
        super.onDestroy();
    }
}
