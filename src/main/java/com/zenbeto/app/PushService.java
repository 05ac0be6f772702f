/*
 * Turns each pushed Firebase data message into a Checkin built from its four string fields and
 * passes it to CallNotifier.ring. A field missing from the data map arrives as null.
 */
package com.zenbeto.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Receives the pushed check-ins and rings them. */
public class PushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        CallNotifier.ring(this, new Checkin(data.get("checkin_id"), data.get("agent"),
                data.get("title"), data.get("body")));
    }
}
