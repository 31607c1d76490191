/*
 * Defines the on-device SQLite schema of seven tables. All seven are built in onCreate, and any
 * version change, up or down, drops every table and builds it again, so cached rows never survive
 * a schema change. SQLiteOpenHelper calls onCreate when the database file is first created, and
 * calls onUpgrade or onDowngrade when the version stored in the file differs from the one passed
 * in the constructor.
 */
package app.velsavio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // The file name and version 7 decide which callback the framework runs, so any change to a
        // CREATE statement below reaches existing installs only if this number changes.
        super(context, "VelsaVio.db", null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // QUESTS uses an explicit _id and allows each QUEST_ID only once, so a second plain insert
        // with the same QUEST_ID fails with a constraint conflict. Counts and image sizes here are
        // declared TEXT rather than INTEGER.
        db.execSQL("CREATE TABLE QUESTS (_id INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                "QUEST_ID INTEGER UNIQUE," +
                "TITLE TEXT," +
                "DESCRIPTION TEXT NOT NULL," +
                "IMAGE TEXT NOT NULL," +
                "IMAGE_WIDTH TEXT," +
                "IMAGE_HEIGHT TEXT," +
                "USER_HANDLE TEXT," +
                "USER_ID TEXT," +
                "ITEM_RELATION TEXT," +
                "IS_QUEST TEXT," +
                "NUMBER_OF_FINDS TEXT," +
                "EXTRA TEXT," +
                "CLICK TEXT)");


        // BOARDS generates its own _id and puts no uniqueness on QUEST_ID or FIND_ID, so the same
        // item can be stored in several rows.
        db.execSQL("CREATE TABLE BOARDS (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "QUEST_ID INTEGER," +
                "FIND_ID INTEGER," +
                "TITLE TEXT," +
                "DESCRIPTION TEXT NOT NULL," +
                "IMAGE TEXT NOT NULL," +
                "IMAGE_WIDTH TEXT," +
                "IMAGE_HEIGHT TEXT," +
                "USER_HANDLE TEXT," +
                "USER_ID TEXT," +
                "ITEM_RELATION TEXT," +
                "ACTIVE TEXT," +
                "IS_QUEST TEXT," +
                "CLICK TEXT," +
                "NUMBER_OF_FINDS TEXT," +
                "WHOS_COLL TEXT," +
                "COLL_ID TEXT," +
                "STORE_NAME TEXT," +
                "OFFER_QUOTE TEXT)");


        // SEARCHED keeps a separate ID column next to its generated _id, and nothing here makes
        // either ID or QUEST_ID unique.
        db.execSQL("CREATE TABLE SEARCHED (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ID INTEGER," +
                "QUEST_ID INTEGER," +
                "TITLE TEXT," +
                "DESCRIPTION TEXT NOT NULL," +
                "IMAGE TEXT NOT NULL," +
                "IMAGE_WIDTH TEXT," +
                "IMAGE_HEIGHT TEXT," +
                "USER_HANDLE TEXT," +
                "USER_ID TEXT," +
                "SEARCHED TEXT," +
                "ITEM_RELATION TEXT," +
                "NUMBER_OF_FINDS TEXT," +
                "IS_QUEST TEXT," +
                "CLICK TEXT," +
                "EXTRA TEXT)");


        // TRENDING has the same columns and uniqueness rules as QUESTS, including the unique
        // QUEST_ID.
        db.execSQL("CREATE TABLE TRENDING (_id INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                "QUEST_ID INTEGER UNIQUE," +
                "TITLE TEXT," +
                "DESCRIPTION TEXT NOT NULL," +
                "IMAGE TEXT NOT NULL," +
                "IMAGE_WIDTH TEXT," +
                "IMAGE_HEIGHT TEXT," +
                "USER_HANDLE TEXT," +
                "USER_ID TEXT," +
                "ITEM_RELATION TEXT," +
                "IS_QUEST TEXT," +
                "NUMBER_OF_FINDS TEXT," +
                "CLICK TEXT," +
                "EXTRA TEXT)");


        // SUPER_COLLECTION also follows the QUESTS layout, with a unique QUEST_ID.
        db.execSQL("CREATE TABLE SUPER_COLLECTION (_id INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                "QUEST_ID INTEGER UNIQUE," +
                "TITLE TEXT," +
                "DESCRIPTION TEXT NOT NULL," +
                "IMAGE TEXT NOT NULL," +
                "IMAGE_WIDTH TEXT," +
                "IMAGE_HEIGHT TEXT," +
                "USER_HANDLE TEXT," +
                "USER_ID TEXT," +
                "ITEM_RELATION TEXT," +
                "IS_QUEST TEXT," +
                "CLICK TEXT," +
                "EXTRA TEXT," +
                "NUMBER_OF_FINDS TEXT)");

        // COMMON holds per-item counters and the user's vote and follow state. QUEST_ID and
        // FIND_ID are each unique, and SubmissionBatch relies on the FIND_ID constraint to detect
        // an existing row. SQLite lets a UNIQUE column hold many NULLs, so rows that fill only
        // FIND_ID can coexist even though their QUEST_ID is null.
        db.execSQL("CREATE TABLE COMMON (_id INTEGER NOT NULL PRIMARY KEY UNIQUE,"+
                "QUEST_ID INTEGER UNIQUE,"+
                "FIND_ID INTEGER UNIQUE,"+
                "NUMBER_OF_VIEWS TEXT,"+
                "NUMBER_OF_FOLLOWERS TEXT,"+
                "USER_VOTESTATUS INTEGER,"+
                "USER_FOLLOWSTATUS TEXT,"+
                "VOTEPER1 INTEGER,"+
                "VOTEPER2 INTEGER,"+
                "type1_count TEXT,"+
                "type2_count TEXT" +
                ")") ;


        // The pair (QUEST_ID, WHICH_QUEST) is unique with ON CONFLICT IGNORE. Inserting the same
        // pair again keeps the first row and reports no error. The same QUEST_ID can still appear
        // under different WHICH_QUEST values.
        db.execSQL("CREATE TABLE SIMILAR (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "QUEST_ID INTEGER," +
                "TITLE TEXT," +
                "DESCRIPTION TEXT NOT NULL," +
                "IMAGE TEXT NOT NULL," +
                "IMAGE_WIDTH TEXT," +
                "IMAGE_HEIGHT TEXT," +
                "USER_HANDLE TEXT," +
                "USER_ID TEXT," +
                "ITEM_RELATION TEXT," +
                "IS_QUEST TEXT," +
                "NUMBER_OF_FINDS TEXT," +
                "EXTRA TEXT," +
                "WHICH_QUEST INTEGER," +
                "CLICK TEXT, UNIQUE ( QUEST_ID, WHICH_QUEST ) ON CONFLICT IGNORE)");

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the drop-and-recreate path, because SQLiteOpenHelper's default
        // onDowngrade throws instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table from onCreate is dropped before onCreate runs again. IF EXISTS keeps this
        // from failing on a table the older schema did not have.
        db.execSQL("DROP TABLE IF EXISTS BOARDS");
        db.execSQL("DROP TABLE IF EXISTS SEARCHED");
        db.execSQL("DROP TABLE IF EXISTS QUESTS");
        db.execSQL("DROP TABLE IF EXISTS SUPER_COLLECTION");
        db.execSQL("DROP TABLE IF EXISTS TRENDING");
        db.execSQL("DROP TABLE IF EXISTS COMMON");
        db.execSQL("DROP TABLE IF EXISTS SIMILAR");
        onCreate(db);
    }

}
