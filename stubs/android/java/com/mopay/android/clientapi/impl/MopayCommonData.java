/*
 * Stand-in for the proprietary Mopay client SDK (com.mopay.android.clientapi), which no package
 * registry serves. It has only the members com.wiyun.game.Mopay calls. No payment is made: a
 * payment answers ERROR (not paid) unless a test has called MopayCommonData.setPaid(true), and
 * even then nothing is bought here; items come only from the game server.
 */
package com.mopay.android.clientapi.impl;

import android.app.Activity;
import android.content.Intent;

import com.mopay.android.clientapi.IMopayResult;
import com.mopay.android.clientapi.MopayStatus;

/**
 * Reads the answer of a purchase started by MopayClient.
 */
public class MopayCommonData {
    private static boolean paid;

    /**
     * For tests: whether the next answers say the payment went through. Off by default.
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * @param data the result Intent; it may carry "error_message" and the purchase's values
     */
    public static IMopayResult a(int requestCode, int resultCode, Intent data) {
        final Intent in = data == null ? new Intent() : data;
        final MopayStatus status = paid && resultCode == Activity.RESULT_OK ? MopayStatus.SUCCESS : MopayStatus.ERROR;
        final String message = status == MopayStatus.SUCCESS ? null
                : in.hasExtra("error_message") ? in.getStringExtra("error_message") : "not paid";
        return new IMopayResult() {
            public MopayStatus b() {
                return status;
            }

            public String a() {
                return in.getStringExtra("b");
            }

            public String f() {
                return in.getStringExtra("c");
            }

            public Double g() {
                return in.getDoubleExtra("amount", 0);
            }

            public String h() {
                return in.getStringExtra("d");
            }

            public String i() {
                return in.getStringExtra("button_id");
            }

            public String c() {
                return status == MopayStatus.SUCCESS ? null : String.valueOf(resultCode);
            }

            public String e() {
                return message;
            }

            public String d() {
                return in.getStringExtra("app_secret");
            }
        };
    }
}
