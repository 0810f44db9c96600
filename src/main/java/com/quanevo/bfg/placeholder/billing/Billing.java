/*
 * Base of the store-specific billing classes. Each store implements purchasing, consuming,
 * acknowledging, listing purchases and requesting details, and inherits the ActivityObserver
 * lifecycle hooks.
 */
package com.quanevo.bfg.placeholder.billing;

import android.util.Log;

import com.quanevo.bfg.placeholder.GameActivity;

public abstract class Billing extends ActivityObserver {
    private static final String TAG = "Billing";

    public abstract void purchase(String sku, String payload);

    public abstract void consume(String sku);

    public abstract void acknowledge(String sku);

    public abstract void getPurchases();

    public abstract void requestDetails(String[] skus);

    // Result of a purchase to the game: code 0 ok, 1 cancelled, 7 already owned, anything else a failure
    public static void nativeBillingPurchase(int requestId, int code, String sku, String userId) {
        Log.d(TAG, "nativeBillingPurchase: request " + requestId + " code " + code + " sku " + sku + " user " + userId);
        // Only the code and the sku, wrapped as a one-element array, reach the game; requestId and
        // userId are only logged.
        GameActivity.getGameActivity().nativeCheckPurchase(code, new String[]{sku});
    }
}
