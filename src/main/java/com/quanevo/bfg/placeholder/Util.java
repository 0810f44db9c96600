/*
 * debugLog accepts a message and prefix, but its body is empty, so calls do nothing.
 */
package com.quanevo.bfg.placeholder;

public class Util {
    public static void debugLog(String message, String logprefix)
    {
    }
}
