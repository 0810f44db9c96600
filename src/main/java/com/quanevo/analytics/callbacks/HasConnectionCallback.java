/*
 * Single-method callback that returns a boolean result to its caller.
 */
package com.quanevo.analytics.callbacks;

public interface HasConnectionCallback {
    boolean operation();
}
