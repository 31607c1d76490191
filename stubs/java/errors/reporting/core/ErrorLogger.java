// Stand-in for the app's crash reporter (a hosted crash-reporting service that can't be had here):
// logs each reported throwable or message through android.util.Log and remembers the user id.
package errors.reporting.core;

import android.util.Log;

public class ErrorLogger {

    private static final String TAG = "ErrorLogger";
    private static String userId;

    public static void log(Throwable throwable) {
        Log.e(TAG, "user " + userId, throwable);
    }

    public static void log(String message) {
        Log.e(TAG, "user " + userId + ": " + message);
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
