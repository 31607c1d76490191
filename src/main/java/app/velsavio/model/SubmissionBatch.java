/*
 * Parses a JSON string with a "submissions" array into parallel arrays, where index i in every
 * array describes the same submission. As a side effect, it stores each submission's follow state
 * in the COMMON table. DatabaseManager.init must already have run, because getInstance throws
 * otherwise.
 */
package app.velsavio.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.velsavio.database.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmissionBatch {


    /**
     * The constructor replaces -1 with the array length before the loop, and on bad input it
     * throws, so any object it returns has a count of zero or more.
     */
    int count = -1;
    String[] ids;
    String[] images;
    String[] hearts;
    String[] heights;
    String[] widths;
    String[] urls;
    String[] titles;
    String[] storeNames;
    Boolean[] internationals;
    Boolean[] followStatuses;
    String[] offerQuotes;

    public SubmissionBatch(String submissionBatch) throws JSONException {


        JSONObject submissionBatchJSON = new JSONObject(submissionBatch);

        JSONArray submissionsJSON = submissionBatchJSON.getJSONArray("submissions");



        images = new String[submissionsJSON.length()];
        titles = new String[submissionsJSON.length()];
        storeNames = new String[submissionsJSON.length()];
        internationals = new Boolean[submissionsJSON.length()];
        followStatuses = new Boolean[submissionsJSON.length()];

        hearts = new String[submissionsJSON.length()];
        urls = new String[submissionsJSON.length()];
        ids = new String[submissionsJSON.length()];



        count = submissionsJSON.length();
        offerQuotes = new String[submissionsJSON.length()];
        heights = new String[submissionsJSON.length()];
        widths = new String[submissionsJSON.length()];



        for(int i=0;i<submissionsJSON.length();i++){

            JSONObject submissionJSON = submissionsJSON.getJSONObject(i);

            ids[i] = submissionJSON.getString("ID");
            images[i] = submissionJSON.getString("IMAGE");
            titles[i] = submissionJSON.getString("TITLE");
            storeNames[i] = submissionJSON.getJSONObject("store_details").getString("NAME");
            // INTERNATIONAL maps to true only for the exact value "Y".
            internationals[i] = submissionJSON.getJSONObject("store_details").getString("INTERNATIONAL").equals("Y");

            hearts[i] = submissionJSON.getString("HEARTS");
            urls[i] = submissionJSON.getString("URL");
            // USER_FOLLOWSTATUS maps to true only for the exact value "1".
            followStatuses[i] = submissionJSON.getString("USER_FOLLOWSTATUS").equals("1");

            heights[i] = submissionJSON.getString("HEIGHT");
            widths[i] = submissionJSON.getString("WIDTH");
            offerQuotes[i] = submissionJSON.getJSONObject("store_details").getString("OFFER_QUOTE");


            // The shared connection is requested again for each submission.
            SQLiteDatabase db = DatabaseManager.getInstance().open();
            ContentValues contentValuesCommon = new ContentValues();
            contentValuesCommon.put("FIND_ID",ids[i]);

            // The Boolean is stored back as the text "1" or "0", the same form the JSON used.
            contentValuesCommon.put("USER_FOLLOWSTATUS", followStatuses[i] ? "1":"0");
            try{
                db.beginTransaction();
                // Because FIND_ID is unique, CONFLICT_IGNORE returns -1 when a row for that ID
                // already exists, and the update then runs instead. For example, ID 42 followed
                // first inserts (42, "1"). A later batch where it is unfollowed gets -1 from the
                // insert, and the update sets the status to "0" while leaving the row's other
                // columns as they were.
                int commonInsertResult = (int) db.insertWithOnConflict("COMMON",null,contentValuesCommon, SQLiteDatabase.CONFLICT_IGNORE);
                if(commonInsertResult==-1){
                    db.update("COMMON",contentValuesCommon,"FIND_ID = ?",new String[]{contentValuesCommon.getAsString("FIND_ID")});
                }
                // Each submission gets its own transaction. If the insert or update throws, the
                // empty catch skips setTransactionSuccessful, endTransaction rolls back only that
                // write, and the loop moves on to the next submission.
                db.setTransactionSuccessful();
            }
            catch(Exception e){
            }
            finally{
                db.endTransaction();
            }

        }

    }

    public String[] getHearts() {
        return hearts;
    }

    public String[] getHeights() {
        return heights;
    }

    public String[] getWidths() {
        return widths;
    }

    public String[] getImages() {
        return images;
    }

    public int getCount() {
        return count;
    }

    public String[] getOfferQuotes() {
        return offerQuotes;
    }

    public Boolean[] getFollowStatuses() {
        return followStatuses;
    }

    public String[] getStoreNames() {
        return storeNames;
    }

    public String[] getIds() {
        return ids;
    }

    public String[] getTitles() {
        return titles;
    }

    public String[] getUrls() {
        return urls;
    }
}
