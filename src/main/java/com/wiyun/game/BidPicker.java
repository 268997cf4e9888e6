/*
 * Shows a bid entry screen whose limits come from the launching intent, checks the typed bid and
 * returns it to the caller in the "value" extra. readIntent must run before initViews, because the
 * label and the edit box show the limits it loads. The confirm button returns the checked bid. The
 * second button returns 0 with RESULT_OK. The third finishes without setting any result, so the
 * caller gets the default cancelled result.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class BidPicker extends Activity implements View.OnClickListener {
    private TextView infoText;
    private EditText bidEdit;

    /**
     * A maxBid of zero means there is no upper limit: the label shows the unlimited text and
     * onClick skips the max check.
     */
    private int minBid;
    private int maxBid;
    private int initBid;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_bid_picker);
        readIntent();
        initViews();
    }

    private void readIntent() {
        Intent intent = getIntent();
        minBid = intent.getIntExtra("min", 0);
        maxBid = intent.getIntExtra("max", 0);
        initBid = intent.getIntExtra("init", 0);
        // A missing or zero "init" extra falls back to minBid, so with min 10 and no init the box
        // starts at 10.
        if (initBid == 0) {
            initBid = minBid;
        }
    }

    private void initViews() {
        infoText = (TextView) findViewById(R.id.wy_text);
        bidEdit = (EditText) findViewById(R.id.wy_edit);

        // The format arguments are min, then max or the unlimited label, then the current user's
        // points.
        infoText.setText(String.format(getString(R.string.wy_label_about_make_a_bet),
                String.valueOf(minBid),
                maxBid == 0 ? getString(R.string.wy_label_unlimited) : String.valueOf(maxBid),
                WiGame.getCurrentUser().getPoint()));
        bidEdit.setText(String.valueOf(initBid));

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button3);
        btn.setOnClickListener(this);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wy_button) {
            // The checks run in order: min, then max, then points. The first one that fails shows
            // its toast and the screen stays open. With min 10, max 0 and 50 points, a bid of 60
            // passes the first two checks and fails on points.
            int bid = Utils.parseInt(bidEdit.getText().toString().trim());
            if (bid < minBid) {
                Toast.makeText(this, R.string.wy_toast_bid_is_less_than_min, Toast.LENGTH_SHORT).show();
            } else if (maxBid > 0 && bid > maxBid) {
                Toast.makeText(this, R.string.wy_toast_bid_is_larger_than_max, Toast.LENGTH_SHORT).show();
            } else if (bid > WiGame.getCurrentUser().getPoint()) {
                Toast.makeText(this, R.string.wy_toast_bid_is_larger_than_your_points, Toast.LENGTH_SHORT).show();
            } else {
                Intent data = new Intent();
                data.putExtra("value", bid);
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (id == R.id.wy_button2) {
            Intent data = new Intent();
            // This returns 0 without running any of the range checks, even when minBid is above 0.
            data.putExtra("value", 0);
            setResult(RESULT_OK, data);
            finish();
        } else if (id == R.id.wy_button3) {
            finish();
        }
    }
}
