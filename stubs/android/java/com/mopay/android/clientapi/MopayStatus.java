/*
 * Stand-in for the proprietary Mopay client SDK (com.mopay.android.clientapi), which no package
 * registry serves. It has only the members com.wiyun.game.Mopay calls. No payment is made: a
 * payment answers ERROR (not paid) unless a test has called MopayCommonData.setPaid(true), and
 * even then nothing is bought here; items come only from the game server.
 */
package com.mopay.android.clientapi;

public enum MopayStatus {
    SUCCESS, ERROR
}
