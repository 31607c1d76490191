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
    public void a(com.google.firebase.messaging.a_2 remoteMessage) {

        String message = "No body!";
        String imageUrl = "";
        Bitmap myBitmap = null;
        PendingIntent pendingIntent = null;

        if(remoteMessage.o() != null && remoteMessage.o().containsKey("identifier")) {
            message = remoteMessage.o().get("message");

            try {
                imageUrl = (String) remoteMessage.o().get("image");
                myBitmap = downloadBitmap(new JSONObject(imageUrl).getString("1"));
            } catch (Exception e) {
                imageUrl = "";
            }

            // Check for the push type
            if (remoteMessage.o().get("identifier").contains("QUEST_VOTE")) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SingleQuestDetailActivity.class).putExtra("quest_id", remoteMessage.o().get("identifier").replaceAll("QUEST_VOTE_", "")).putExtra("yayNay", true).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.o().get("identifier").contains("FOLLOW_USER")) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, FollowerFollowingActivity.class).putExtra("what", "followers").putExtra("pushNotif", true).putExtra("profileID", remoteMessage.o().get("identifier").replaceAll("FOLLOW_USER_", "")), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.o().get("identifier").contains("SUBMISSION_ADDED")) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SingleQuestDetailActivity.class).putExtra("quest_id", remoteMessage.o().get("identifier").replaceAll("SUBMISSION_ADDED_", "")).putExtra("yayNay", false).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.o().get("identifier").contains("FB_FRIEND_JOINED")) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, UserProfilePageActivity.class).putExtra("profile_id", remoteMessage.o().get("identifier").substring(remoteMessage.o().get("identifier").lastIndexOf("_") + 1)).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.o().get("identifier").contains("COLLECTION_")) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SearchedActivity.class).putExtra("tag", remoteMessage.o().get("identifier").replaceAll("COLLECTION_", "")).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (remoteMessage.o().get("identifier").contains("BLOG")) {
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, WebViewActivity.class).putExtra("url", remoteMessage.o().get("identifier").replaceAll("BLOG_", "")).putExtra("pushNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (!imageUrl.equals("")) {

            android.support.v4.app.z.d_2 notificationBuilder =
                    new android.support.v4.app.z.d_2(getApplicationContext());

            notificationBuilder.a(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher_round));

            notificationBuilder.d(R.drawable.status_bar_icon);
            notificationBuilder.b(remoteMessage.p() != null ? remoteMessage.p().a() : "VelsaVio");

            notificationBuilder.c(1);

            android.support.v4.app.z.b_2 style = new android.support.v4.app.z.b_2();
            style.a(myBitmap);

            notificationBuilder.a(style);

            notificationBuilder.a(true);
            notificationBuilder.b(-1);

            notificationBuilder.a(pendingIntent);
            notificationBuilder.a(message);

            notificationManager.notify(message.hashCode()  /*ID of notification*/, notificationBuilder.a());
        }
        else {
            android.support.v4.app.z.d_2 notificationBuilder =
                    new android.support.v4.app.z.d_2(getApplicationContext());

            notificationBuilder.a(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher_round));

            notificationBuilder.d(R.drawable.status_bar_icon);
            notificationBuilder.b(remoteMessage.p() != null ? remoteMessage.p().a() : "VelsaVio");

            notificationBuilder.c(1);

            notificationBuilder.a(true);
            notificationBuilder.b(-1);

            notificationBuilder.a(pendingIntent);
            notificationBuilder.a(message);

            notificationManager.notify(message.hashCode()  /*ID of notification*/, notificationBuilder.a());
        }
    }

    public Bitmap downloadBitmap(String url) {
        try {

            URL ulrn = new URL(url);
            HttpURLConnection con = (HttpURLConnection) ulrn.openConnection();
            con.setDoInput(true);
            con.connect();
            InputStream is = con.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
