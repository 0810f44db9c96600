/*
 * Receives a fetched config version, with its keys and values passed as two string arrays.
 */
package com.quanevo.analytics.callbacks;

public interface OnFirebaseConfigFetchResultCallback {
    void operation(int version, String[] params_keys, String[] params_values);
}
