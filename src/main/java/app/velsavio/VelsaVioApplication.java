package app.velsavio;

import android.app.ActivityManager;
import android.app.Application;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import app.velsavio.database.DatabaseHelper;
import app.velsavio.database.DatabaseManager;

public class VelsaVioApplication extends Application {

    public static MixpanelAPI analytics;

    // low-end device: load the small preview before the original image
    static boolean cheapPhone = false;
    static boolean useOriginalImages = true;

    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseManager.init(new DatabaseHelper(this));
        analytics = MixpanelAPI.getInstance(this, "velsavio");
        cheapPhone = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
        useOriginalImages = !cheapPhone;
    }
}
