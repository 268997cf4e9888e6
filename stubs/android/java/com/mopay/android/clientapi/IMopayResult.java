/*
 * Stand-in for the proprietary Mopay client SDK (com.mopay.android.clientapi), which no package
 * registry serves. It has only the members com.wiyun.game.Mopay calls. No payment is made: a
 * payment answers ERROR (not paid) unless a test has called MopayCommonData.setPaid(true), and
 * even then nothing is bought here; items come only from the game server.
 */
package com.mopay.android.clientapi;

/**
 * The answer of a payment: b() the status, e() the error message, c() the error code; the other
 * values describe the payment (a() the order tag, f() the description, g() the amount, h() the
 * vendor, i() the button id, d() the app secret).
 */
public interface IMopayResult {
    MopayStatus b();

    String a();

    String f();

    Double g();

    String h();

    String i();

    String c();

    String e();

    String d();
}
