/*
 * A dialog-style activity that asks for a bid between the "min" and "max" extras, checks it
 * against the user's honor from WiGame.getMyUser(), and returns it in the "value" extra with
 * RESULT_OK. One button returns 0 in place of a bid, and another closes without setting a result.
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

/**
 * 出价对话框
 */
public class BidPicker extends Activity implements View.OnClickListener {
    private TextView hintText;
    private EditText bidInput;
    /**
     * The min, max and init values default to 0 when their extras are absent.
     */
    private int minBid;
    private int maxBid;
    private int initialBid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LocalizedStrings.getLayoutId("wy_activity_bid_picker"));

        readIntentExtras();
        initViews();
    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        minBid = intent.getIntExtra("min", 0);
        maxBid = intent.getIntExtra("max", 0);
        initialBid = intent.getIntExtra("init", 0);
        // A missing or zero "init" extra starts the input at the minimum bid.
        if (initialBid == 0) {
            initialBid = minBid;
        }
    }

    private void initViews() {
        hintText = (TextView) findViewById(LocalizedStrings.getViewId("wy_text"));
        bidInput = (EditText) findViewById(LocalizedStrings.getViewId("wy_edit"));

        // A max of 0 is shown as the unlimited label; the hint also shows the user's current
        // honor.
        hintText.setText(String.format(LocalizedStrings.getString("wy_label_about_make_a_bet"),
                String.valueOf(minBid),
                maxBid == 0 ? LocalizedStrings.getString("wy_label_unlimited") : String.valueOf(maxBid),
                WiGame.getMyUser().getHonor()));

        bidInput.setText(String.valueOf(initialBid));

        Button btn = (Button) findViewById(LocalizedStrings.getViewId("wy_button"));
        btn.setOnClickListener(this);

        btn = (Button) findViewById(LocalizedStrings.getViewId("wy_button2"));
        btn.setOnClickListener(this);

        btn = (Button) findViewById(LocalizedStrings.getViewId("wy_button3"));
        btn.setOnClickListener(this);
    }

    public void onClick(View view) {
        final int id = view.getId();
        if (id == LocalizedStrings.getViewId("wy_button")) {
            int bid = Codec.parseInt(bidInput.getText().toString().trim());
            // Checks run in order: below min, then above max (skipped when max is 0), then above
            // the user's honor. Example with min 10, max 0 and honor 50: a bid of 60 passes the
            // max check but is rejected by the honor check, while 30 is returned.
            if (bid < minBid) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_bid_is_less_than_min"),
                        Toast.LENGTH_SHORT).show();
            } else if (maxBid > 0 && bid > maxBid) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_bid_is_larger_than_max"),
                        Toast.LENGTH_SHORT).show();
            } else if (bid > WiGame.getMyUser().getHonor()) {
                Toast.makeText(this, LocalizedStrings.getStringId("wy_toast_bid_is_larger_than_your_points"),
                        Toast.LENGTH_SHORT).show();
            } else {
                final Intent data = new Intent();
                data.putExtra("value", bid);
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (id == LocalizedStrings.getViewId("wy_button2")) {
            // Returns 0 as the value with RESULT_OK and skips all bid checks.
            final Intent data = new Intent();
            data.putExtra("value", 0);
            setResult(RESULT_OK, data);
            finish();
        } else if (id == LocalizedStrings.getViewId("wy_button3")) {
            // Finishes without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            finish();
        }
    }
}
