/*
 * Hands each new Firebase Cloud Messaging registration token to Adjust as this device's push
 * token.
 */
package com.quanevo.analytics;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.FirebaseMessagingService;

public class DominiFirebaseMessagingService extends FirebaseMessagingService {
        @Override
        public void onNewToken(String token) {
            super.onNewToken(token);
            Adjust.setPushToken(token, getApplicationContext());
        }
}
