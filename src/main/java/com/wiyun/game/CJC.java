/*
 * Holds a single static boolean flag, sAS, which defaults to false.
 */
package com.wiyun.game;

public class CJC {
    public static boolean sAS;
}
