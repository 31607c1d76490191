// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service that is handed each incoming
// message through onMessageReceived (here by whoever builds the service, in place of the device).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
