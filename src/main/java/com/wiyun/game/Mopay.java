/*
 * Runs a Mopay purchase of WiCoins through MopayClient. onCreate reads wicoins, button_id and
 * app_sec from the intent and creates the client. onPostCreate branches on the InitializeResult:
 * OK starts the purchase at once, MOPAY_APP_DOWNLOADING shows the download panel and gives the
 * client a download listener that swaps in the continue panel, and any other result closes with a
 * toast. The outcome comes back in onActivityResult under request code 123, where a toast reports
 * the status and the activity finishes.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.mopay.android.clientapi.IDownloadListener;
import com.mopay.android.clientapi.IMopayPurchase;
import com.mopay.android.clientapi.IMopayResult;
import com.mopay.android.clientapi.MopayClient;
import com.mopay.android.clientapi.MopayPurchaseFactory;
import com.mopay.android.clientapi.MopayStatus;
import com.mopay.android.clientapi.PurchaseParam;
import com.mopay.android.clientapi.impl.MopayCommonData;

public class Mopay extends Activity implements View.OnClickListener {
    private View downloadPanel;
    private View continuePanel;
    private IDownloadListener downloadListener;
    private String appSecret;
    private String buttonId;
    private int wicoins;

    private MopayClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WiGame.sandboxMode) {
            // Fullscreen is applied only when WiGame.sandboxMode is set.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("wy_activity_mopay"));

        readIntentExtras();

        bindViews();
    }

    private void bindViews() {
        downloadPanel = findViewById(ResourceUtil.getViewId("wy_ll_download_panel"));
        continuePanel = findViewById(ResourceUtil.getViewId("wy_ll_continue_panel"));

        Button btn = (Button) findViewById(ResourceUtil.getViewId("wy_btn_cancel"));
        btn.setOnClickListener(this);
        btn = (Button) findViewById(ResourceUtil.getViewId("wy_btn_continue"));
        btn.setOnClickListener(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // wicoins arrives as a string extra and is used only in the purchase description.
        wicoins = Utils.parseInt(intent.getStringExtra("wicoins"));
        buttonId = intent.getStringExtra("button_id");
        appSecret = intent.getStringExtra("app_sec");
        if (TextUtils.isEmpty(appSecret)) {
            appSecret = "YOUR_MOPAY_APP_SECRET";
        }

        // Without button_id no purchase is built, so the activity shows a toast and closes instead
        // of creating the client.
        if (TextUtils.isEmpty(buttonId)) {
            Toast.makeText(this, ResourceUtil.getStringId("wy_toast_cannot_use_mopay"), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            client = new MopayClient(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        MopayClient.InitializeResult initResult = client.b();
        if (initResult == MopayClient.InitializeResult.OK) {
            downloadPanel.setVisibility(View.INVISIBLE);
            continuePanel.setVisibility(View.INVISIBLE);
            startPurchase();
        } else if (initResult == MopayClient.InitializeResult.MOPAY_APP_DOWNLOADING) {
            continuePanel.setVisibility(View.INVISIBLE);
            // The status argument is not inspected, so any callback swaps the panels; the continue
            // button then calls startPurchase.
            downloadListener = new IDownloadListener() {
                @Override
                public void a(MopayClient.DownloadStatus status) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            downloadPanel.setVisibility(View.INVISIBLE);
                            continuePanel.setVisibility(View.VISIBLE);
                        }
                    });
                }
            };
            client.a(downloadListener);
        } else {
            Toast.makeText(this, ResourceUtil.getStringId("wy_toast_mopay_initialization_failed"), Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // downloadListener is set only in the downloading branch, hence its null check; the client
        // is nulled so this block runs once.
        if (client != null) {
            if (downloadListener != null) {
                client.b(downloadListener);
            }

            client.c();
            client = null;
        }

        super.onDestroy();
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtil.getViewId("wy_btn_cancel")) {
            finish();
        } else if (id == ResourceUtil.getViewId("wy_btn_continue")) {
            startPurchase();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the super call.
        if (requestCode != 123) {
            return;
        }

        IMopayResult mr = MopayCommonData.a(requestCode, resultCode, data);
        MopayStatus status = mr.b();
        mr.a();
        mr.f();
        mr.g().doubleValue();
        mr.h();
        mr.i();

        // SUCCESS and any status other than ERROR show the same ongoing toast. Only ERROR shows
        // errorMessage, with null replaced by an empty string.
        if (MopayStatus.SUCCESS.equals(status)) {
            Toast.makeText(this, ResourceUtil.getStringId("wy_toast_mopay_payment_is_ongoing"), Toast.LENGTH_SHORT).show();
            finish();
        } else if (MopayStatus.ERROR.equals(status)) {
            mr.c();
            String errorMessage = mr.e();
            mr.d();
            Toast.makeText(this,
                    String.format(ResourceUtil.getString("wy_toast_mopay_payment_failed"),
                            errorMessage == null ? "" : errorMessage), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, ResourceUtil.getStringId("wy_toast_mopay_payment_is_ongoing"), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void startPurchase() {
        IMopayPurchase purchase = MopayPurchaseFactory.a(appSecret, buttonId);
        // Joins the current user id and the time in milliseconds with a semicolon, so user u1 at
        // time 1234 gives u1;1234.
        purchase.a(PurchaseParam.b, WiGame.getCurrentUserId() + ";" + System.currentTimeMillis());
        // For example, wicoins 100 gives "100 WiCoins".
        purchase.a(PurchaseParam.c, String.format("%d WiCoins", wicoins));
        purchase.a(PurchaseParam.d, "WiGame");

        // On a false return, a toast is shown and the activity closes.
        if (!client.a(purchase)) {
            Toast.makeText(this, ResourceUtil.getStringId("wy_toast_failed_to_start_mopay"), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
