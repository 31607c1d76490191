package app.velsavio;

import android.app.Application;

import app.velsavio.database.DatabaseHelper;
import app.velsavio.database.DatabaseManager;

public class VelsaVioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseManager.init(new DatabaseHelper(this));
    }
}
