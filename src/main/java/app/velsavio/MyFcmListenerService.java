/*
 * Turns each incoming push message into a notification. When the data payload has an identifier,
 * the message text comes from it, and an image URL is read from a JSON object in the image field
 * and downloaded. The identifier's prefix chooses which activity the notification opens, and the
 * rest of the identifier becomes that activity's id, tag or URL. A big-picture layout is used
 * whenever the image field parsed. The notification is posted under the hash of the message text,
 * so messages with the same text replace each other.
 */
package app.velsavio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    public MyFcmListenerService() {
    }

    // Builds and shows a notification for an incoming push message.
    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {

        // Defaults used when there is no identifier: a fixed body, no image and no content intent.
        String message = "No body!";
        String imageUrl = "";
        Bitmap myBitmap = null;
        PendingIntent pendingIntent = null;

        if(remoteMessage.getData() != null && remoteMessage.getData().containsKey("identifier")) {
            message = remoteMessage.getData().get("message");

            // The image field holds a JSON object whose "1" entry is downloaded. A missing field
            // or bad JSON resets imageUrl to empty so the plain layout is used. If parsing
            // succeeds, imageUrl stays non-empty even when the download returns null. The download
            // runs synchronously on the thread delivering the message.
            try {
                imageUrl = remoteMessage.getData().get("image");
                myBitmap = downloadBitmap(new JSONObject(imageUrl).getString("1"));
            } catch (Exception e) {
                imageUrl = "";
            }

            // Check for the push type
            if (remoteMessage.getData().get("identifier").contains("QUEST_VOTE")) {
                // Prefixes are tested with contains in this order, and the first match wins. For
                // example, QUEST_VOTE_42 opens the quest detail with quest_id 42 and yayNay true.
                // The request code is the message hash, and FLAG_UPDATE_CURRENT replaces the
                // extras of an existing matching PendingIntent.
                pendingIntent = PendingIntent.getActivity(this, message.hashCode(), new Intent(this, SingleQuestDetailActivity.class).putExtra("quest_id", remoteMessage.getData().get("identifier").replaceAll("QUEST_VOTE_", "")).putExtra("yayNay", true).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.getData().get("identifier").contains("FOLLOW_USER")) {
                pendingIntent = PendingIntent.getActivity(this, message.hashCode(), new Intent(this, FollowerFollowingActivity.class).putExtra("what", "followers").putExtra("pushNotif", true).putExtra("profileID", remoteMessage.getData().get("identifier").replaceAll("FOLLOW_USER_", "")), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.getData().get("identifier").contains("SUBMISSION_ADDED")) {
                pendingIntent = PendingIntent.getActivity(this, message.hashCode(), new Intent(this, SingleQuestDetailActivity.class).putExtra("quest_id", remoteMessage.getData().get("identifier").replaceAll("SUBMISSION_ADDED_", "")).putExtra("yayNay", false).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.getData().get("identifier").contains("FB_FRIEND_JOINED")) {
                // Here the id is everything after the last underscore, so FB_FRIEND_JOINED_7 gives
                // 7.
                pendingIntent = PendingIntent.getActivity(this, message.hashCode(), new Intent(this, UserProfilePageActivity.class).putExtra("profile_id", remoteMessage.getData().get("identifier").substring(remoteMessage.getData().get("identifier").lastIndexOf("_") + 1)).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.getData().get("identifier").contains("COLLECTION_")) {
                // replaceAll removes every occurrence of COLLECTION_, not only the leading one.
                pendingIntent = PendingIntent.getActivity(this, message.hashCode(), new Intent(this, SearchedActivity.class).putExtra("tag", remoteMessage.getData().get("identifier").replaceAll("COLLECTION_", "")).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.getData().get("identifier").contains("BLOG")) {
                pendingIntent = PendingIntent.getActivity(this, message.hashCode(), new Intent(this, WebViewActivity.class).putExtra("url", remoteMessage.getData().get("identifier").replaceAll("BLOG_", "")).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The two branches build the same notification and differ only in the big-picture style.
        if (!imageUrl.equals("")) {

            android.support.v4.app.NotificationCompat.Builder notificationBuilder =
                    new android.support.v4.app.NotificationCompat.Builder(getApplicationContext());

            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher_round));

            notificationBuilder.setSmallIcon(R.drawable.status_bar_icon);
            notificationBuilder.setContentTitle(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : "VelsaVio");

            notificationBuilder.setPriority(android.app.Notification.PRIORITY_HIGH);

            android.support.v4.app.NotificationCompat.BigPictureStyle style = new android.support.v4.app.NotificationCompat.BigPictureStyle();
            style.bigPicture(myBitmap);

            notificationBuilder.setStyle(style);

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);

            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setContentText(message);

            // Using the message hash as the ID makes a new message with identical text replace the
            // shown one.
            notificationManager.notify(message.hashCode()  /*ID of notification*/, notificationBuilder.build());
        }
        else {
            android.support.v4.app.NotificationCompat.Builder notificationBuilder =
                    new android.support.v4.app.NotificationCompat.Builder(getApplicationContext());

            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher_round));

            notificationBuilder.setSmallIcon(R.drawable.status_bar_icon);
            notificationBuilder.setContentTitle(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : "VelsaVio");

            notificationBuilder.setPriority(android.app.Notification.PRIORITY_HIGH);

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);

            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setContentText(message);

            notificationManager.notify(message.hashCode()  /*ID of notification*/, notificationBuilder.build());
        }
    }

    /**
     * Connects to url, decodes the response stream into a Bitmap and returns null on any
     * exception; decodeStream also returns null for data it cannot decode. Blocks the calling
     * thread.
     */
    public Bitmap downloadBitmap(String url) {
        try {

            URL bitmapUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) bitmapUrl.openConnection();
            con.setDoInput(true);
            con.connect();
            InputStream is = con.getInputStream();
            return BitmapFactory.decodeStream(is);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
