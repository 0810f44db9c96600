/*
 * Fans the activity's lifecycle and intent callbacks out to the registered ActivityObserver
 * objects, calling them in the order they were added. Observers cannot be removed, and an observer
 * added twice is called twice for each callback.
 */
package com.quanevo.bfg.placeholder.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class ActivityObservable {
    private static final String TAG = "ActivityObservable";

    private final Activity m_Activity;
    /**
     * Every callback iterates this list with for-each, so adding an observer from inside a
     * callback would throw ConcurrentModificationException.
     */
    private final ArrayList<ActivityObserver> m_Observers = new ArrayList<ActivityObserver>();

    public ActivityObservable(Activity activity) {
        m_Activity = activity;
    }

    public void addObserver(ActivityObserver observer) {
        Log.d(TAG, m_Activity.getClass().getSimpleName() + " observed by " + observer.getClass().getSimpleName());
        m_Observers.add(observer);
    }

    /**
     * Reaches only the observers added before it is called; observers added later miss it and see
     * only the callbacks that follow.
     */
    public void onCreate() {
        for (ActivityObserver observer : m_Observers)
            observer.onCreate();
    }

    public void onStart() {
        for (ActivityObserver observer : m_Observers)
            observer.onStart();
    }

    public void onResume() {
        for (ActivityObserver observer : m_Observers)
            observer.onResume();
    }

    public void onPause() {
        for (ActivityObserver observer : m_Observers)
            observer.onPause();
    }

    public void onStop() {
        for (ActivityObserver observer : m_Observers)
            observer.onStop();
    }

    public void onDestroy() {
        for (ActivityObserver observer : m_Observers)
            observer.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        for (ActivityObserver observer : m_Observers)
            observer.onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityObserver observer : m_Observers)
            observer.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        for (ActivityObserver observer : m_Observers)
            observer.onBackPressed();
    }
}
