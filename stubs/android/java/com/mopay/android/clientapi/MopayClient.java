/*
 * Stand-in for the proprietary Mopay client SDK (com.mopay.android.clientapi), which no package
 * registry serves. It has only the members com.wiyun.game.Mopay calls. No payment is made: a
 * payment answers ERROR (not paid) unless a test has called MopayCommonData.setPaid(true), and
 * even then nothing is bought here; items come only from the game server.
 */
package com.mopay.android.clientapi;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The client of the Mopay app on the device. A purchase is started as an activity for result
 * (request code 123) with the action ACTION_PURCHASE; its answer is read with
 * MopayCommonData.a(requestCode, resultCode, data).
 */
public class MopayClient {
    public static final String ACTION_PURCHASE = "com.mopay.android.PURCHASE";
    public static final int REQUEST_CODE = 123;

    public enum InitializeResult {
        OK, MOPAY_APP_DOWNLOADING
    }

    public enum DownloadStatus {
    }

    private Activity activity;
    private final List<IDownloadListener> downloadListeners = new ArrayList<IDownloadListener>();

    public MopayClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Initializes the client; the stand-in's Mopay app is always there.
     */
    public InitializeResult b() {
        return InitializeResult.OK;
    }

    /** Adds a listener for the download of the Mopay app. */
    public void a(IDownloadListener listener) {
        downloadListeners.add(listener);
    }

    /** Removes a listener for the download of the Mopay app. */
    public void b(IDownloadListener listener) {
        downloadListeners.remove(listener);
    }

    /** Releases the client. */
    public void c() {
        downloadListeners.clear();
        activity = null;
    }

    /**
     * Starts a purchase.
     *
     * @return false when it cannot be started
     */
    public boolean a(IMopayPurchase purchase) {
        if (activity == null || !(purchase instanceof MopayPurchaseFactory.Purchase)) {
            return false;
        }
        MopayPurchaseFactory.Purchase p = (MopayPurchaseFactory.Purchase) purchase;
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra("button_id", p.buttonId);
        intent.putExtra("app_secret", p.appSecret);
        for (PurchaseParam key : p.values.keySet()) {
            intent.putExtra(key.name(), p.values.get(key));
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
        return true;
    }
}
