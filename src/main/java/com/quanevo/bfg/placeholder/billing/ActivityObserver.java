package com.quanevo.bfg.placeholder.billing;

import android.content.Intent;

// Lifecycle hooks of the game activity; observers override the ones they need.
public class ActivityObserver {
    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * data may be null, as in Activity.onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }
}
