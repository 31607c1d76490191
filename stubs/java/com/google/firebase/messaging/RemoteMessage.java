// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message's data payload and notification title. Built
// from the Bundle the device delivers, so a caller can hand a message to the app's FirebaseMessagingService as the device would.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    // data keys as sent; the notification's title under "gcm.notification.title", none for a data-only message
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (!key.startsWith("gcm.") && !key.startsWith("google.")) data.put(key, bundle.getString(key));
        }
        notification = bundle.containsKey("gcm.notification.title") ? new Notification(bundle.getString("gcm.notification.title")) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;

        Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
