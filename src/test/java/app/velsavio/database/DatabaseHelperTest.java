package app.velsavio.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.velsavio.AppTestBase;
import app.velsavio.model.CommonItem;

import org.junit.Test;

public class DatabaseHelperTest extends AppTestBase {

    @Test
    public void questRowJoinsItsCommonCountersAsTheFeedReadsThem() {
        // VelsaVioApplication has initialised the manager on start
        SQLiteDatabase database = DatabaseManager.getInstance().open();

        ContentValues quest = new ContentValues();
        quest.put("QUEST_ID", 42);
        quest.put("DESCRIPTION", "red boots");
        quest.put("IMAGE", "http://localhost/q42.jpg");
        quest.put("IS_QUEST", "Y");
        quest.put("ITEM_RELATION", "6");
        assertTrue(database.insert("QUESTS", null, quest) > 0);

        ContentValues common = new ContentValues();
        common.put("QUEST_ID", 42);
        common.put("NUMBER_OF_VIEWS", "7");
        common.put("USER_VOTESTATUS", 1);
        common.put("VOTEPER1", 75);
        common.put("VOTEPER2", 25);
        database.insert("COMMON", null, common);

        Cursor cursor = database.rawQuery("SELECT * FROM QUESTS q LEFT JOIN COMMON c ON q.QUEST_ID = c.QUEST_ID", null);
        CommonItem item = new CommonItem(cursor, 0);
        cursor.close();
        DatabaseManager.getInstance().close();

        assertEquals("42", item.getQuestId());
        assertEquals("7", item.getNumberOfViews());
        assertEquals("75", item.getYayPercent());
        assertEquals("25", item.getNayPercent());
        assertEquals("red boots", item.getDescription());
    }
}
