// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message's data payload. Built from the data map,
// so a caller can hand a message to the app's FirebaseMessagingService as the device would.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }

    // Data messages carry no notification payload.
    public Notification getNotification() {
        return null;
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
