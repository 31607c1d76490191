/*
 * Shares one writable SQLiteDatabase across callers through a reference count. init must run
 * before getInstance, and each open must be matched by a close. The connection is fetched on the
 * first open and closed only when the count falls back to zero.
 */
package app.velsavio.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static SQLiteOpenHelper helper;
    private static DatabaseManager instance;

    private int openCounter;

    private SQLiteDatabase database;

    /**
     * Only the first call takes effect, so a helper passed to a later call is ignored.
     */
    public static synchronized void init(SQLiteOpenHelper helper){
        if (DatabaseManager.instance == null) {
            DatabaseManager.instance = new DatabaseManager();
            DatabaseManager.helper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (DatabaseManager.instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call init(..) method first.");
        }

        return DatabaseManager.instance;
    }

    public synchronized SQLiteDatabase open() {
        openCounter++;

        // Only the caller that raises the count from 0 to 1 obtains the database, and later
        // callers receive that same object.
        if(openCounter == 1) {
            //Opening new database
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void close() {

        openCounter--;

        // The count must stay balanced with open calls; the connection closes on the close that
        // brings it to exactly zero.
        if(openCounter == 0) {
            //Closing database
            database.close();

        }
    }
}
