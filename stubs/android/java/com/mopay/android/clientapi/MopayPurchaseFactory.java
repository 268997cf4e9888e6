/*
 * Stand-in for the proprietary Mopay client SDK (com.mopay.android.clientapi), which no package
 * registry serves. It has only the members com.wiyun.game.Mopay calls. No payment is made: a
 * payment answers ERROR (not paid) unless a test has called MopayCommonData.setPaid(true), and
 * even then nothing is bought here; items come only from the game server.
 */
package com.mopay.android.clientapi;

import java.util.EnumMap;
import java.util.Map;

/**
 * Makes the purchases for a Mopay button.
 */
public class MopayPurchaseFactory {
    public static IMopayPurchase a(final String appSecret, final String buttonId) {
        return new Purchase(appSecret, buttonId);
    }

    /**
     * A purchase's values, sent with the payment request.
     */
    static final class Purchase implements IMopayPurchase {
        final String appSecret;
        final String buttonId;
        final Map<PurchaseParam, String> values = new EnumMap<PurchaseParam, String>(PurchaseParam.class);

        Purchase(String appSecret, String buttonId) {
            this.appSecret = appSecret;
            this.buttonId = buttonId;
        }

        public void a(PurchaseParam param, String value) {
            values.put(param, value);
        }
    }
}
