/*
 * Builds a display item from one row of a database cursor, which may come from tables with
 * different columns. When IS_QUEST is "Y" the item takes the quest columns, and otherwise it takes
 * CLICK. Column reads sit inside catch blocks, so a cursor missing some columns still gives a
 * partly filled item instead of an exception. The item also moves between components as a
 * Parcelable, and writeToParcel and the Parcel constructor share one field order.
 */
package app.velsavio.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CommonItem implements Parcelable {
    private String image;
    private String findId;
    private String title;
    private String click;

    private String description;
    private String numberOfViews;

    private String numberOfFinds;
    private String id;

    private String questId;

    private String userVoteStatus;

    private String userFollowStatus;

    private String yayPercent;

    private String nayPercent;

    private String itemRelation;

    private String imageWidth;
    private String imageHeight;
    /**
     * This is a boxed Boolean, so it stays null after the no-arg constructor or when the cursor
     * read fails before it is set.
     */
    private Boolean quest;

    private String numberOfFollowers;

    /**
     * Leaves every field null, including quest, and callers fill it in through the setters.
     */
    public CommonItem(){}

    public CommonItem(Cursor cursor,int position){
        // The cursor is left positioned on this row, so anyone else iterating the same cursor sees
        // its position changed.
        cursor.moveToPosition(position);
        try {
            this.image = cursor.getString(cursor.getColumnIndex("IMAGE"));
            // TITLE is read in its own try so that a cursor without that column still carries on
            // to the remaining columns. getColumnIndex returns -1 for an absent column, and the
            // read at that index fails into the catch.
            try {
                this.title = cursor.getString(cursor.getColumnIndex("TITLE"));
            } catch(Exception e){}
            description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
            id = cursor.getString(cursor.getColumnIndex("_id"));
            imageHeight = cursor.getString(cursor.getColumnIndex("IMAGE_HEIGHT"));
            imageWidth = cursor.getString(cursor.getColumnIndex("IMAGE_WIDTH"));
            // quest is set before the status columns are read. For example, a QUESTS row has no
            // USER_FOLLOWSTATUS or FIND_ID, so the failure leaves userFollowStatus and findId null
            // while quest is already false.
            this.quest = false;
            this.userFollowStatus = cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS"));
            this.findId = cursor.getString(cursor.getColumnIndex("FIND_ID"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            // A null IS_QUEST makes the equals call below throw, and the outer catch then falls
            // back to reading CLICK.
            String isQuest = cursor.getString(cursor.getColumnIndex("IS_QUEST"));

            // Only the exact value "Y" selects the quest branch; "N", an empty string or any other
            // text reads CLICK instead.
            if(isQuest.equals("Y") ) {
                numberOfViews = cursor.getString(cursor.getColumnIndex("NUMBER_OF_VIEWS"));
                questId = cursor.getString(cursor.getColumnIndex("QUEST_ID"));
                userVoteStatus = cursor.getString(cursor.getColumnIndex("USER_VOTESTATUS"));
                // This reads USER_FOLLOWSTATUS again and overwrites the value taken in the first
                // block from the same column.
                userFollowStatus = cursor.getString(cursor.getColumnIndex("USER_FOLLOWSTATUS"));
                yayPercent = cursor.getString(cursor.getColumnIndex("VOTEPER1"));
                nayPercent = cursor.getString(cursor.getColumnIndex("VOTEPER2"));
                itemRelation = cursor.getString(cursor.getColumnIndex("ITEM_RELATION"));

                numberOfFollowers = cursor.getString(cursor.getColumnIndex("NUMBER_OF_FOLLOWERS"));
                // quest becomes true only after every column above has been read. A cursor without
                // one of them, such as NUMBER_OF_VIEWS, which among these tables only COMMON has,
                // jumps to the catch with quest still false.
                quest = true;
                try {
                    // NUMBER_OF_FINDS is optional, so a failure here leaves the item marked as a
                    // quest.
                    numberOfFinds = cursor.getString(cursor.getColumnIndex("NUMBER_OF_FINDS"));
                }catch (Exception e){

                }
            }
            else{
                click = cursor.getString(cursor.getColumnIndex("CLICK"));
            }


        }
        catch(Exception e){
            e.printStackTrace();
            // After any failure in the quest branch, the item still tries to pick up CLICK.
            try {
                click = cursor.getString(cursor.getColumnIndex("CLICK"));
            }catch (Exception err){
                e.printStackTrace();
            }
        }
    }






    public String getClick() {
        return click;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFindId() {
        return findId;
    }

    public void setUserFollowStatus(String userFollowStatus) {
        this.userFollowStatus = userFollowStatus;
    }

    public String getImageWidth() {
        return imageWidth;
    }

    public Boolean getQuest() {
        return quest;
    }

    public String getImage() {
        return image;
    }

    public String getItemRelation() {
        return itemRelation;
    }

    public String getNumberOfFinds() {
        return numberOfFinds;
    }

    public String getQuestId() {
        return questId;
    }

    public String getTitle() {
        return title;
    }

    public String getUserFollowStatus() {
        return userFollowStatus;
    }

    public String getUserVoteStatus() {
        return userVoteStatus;
    }

    public String getNumberOfViews() {
        return numberOfViews;
    }

    public String getYayPercent() {
        return yayPercent;
    }

    public String getNayPercent() {
        return nayPercent;
    }

    public static final Creator<CommonItem> CREATOR = new Creator<CommonItem>() {
        @Override
        public CommonItem createFromParcel(Parcel in) {
            return new CommonItem(in);
        }

        @Override
        public CommonItem[] newArray(int size) {
            return new CommonItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields must be written here in the same order the Parcel constructor reads them, so
        // a new field has to go into the same position in both methods.
        dest.writeString(image);
        dest.writeString(description);
        dest.writeString(numberOfViews);
        dest.writeString(id);
        dest.writeString(questId);
        dest.writeString(userVoteStatus);
        dest.writeString(yayPercent);
        dest.writeString(nayPercent);
        dest.writeString(itemRelation);
        // the quest flag, which the parcel constructor reads back
        dest.writeInt(Boolean.TRUE.equals(quest) ? 1 : 0);
        dest.writeString(imageWidth);
        dest.writeString(imageHeight);
        dest.writeString(userFollowStatus);
        dest.writeString(numberOfFollowers);
        dest.writeString(click);
        dest.writeString(title);
        dest.writeString(findId);
        dest.writeString(numberOfFinds);
    }

    /**
     * Fields are read back in write order, and a quest flag that was null when written comes back
     * as false.
     */
    protected CommonItem(Parcel in) {
        image = in.readString();
        description = in.readString();
        numberOfViews = in.readString();
        id = in.readString();
        questId = in.readString();
        userVoteStatus = in.readString();
        yayPercent = in.readString();
        nayPercent = in.readString();
        itemRelation = in.readString();
        quest = in.readInt() == 1;
        imageWidth = in.readString();
        imageHeight = in.readString();
        userFollowStatus = in.readString();
        numberOfFollowers = in.readString();
        click = in.readString();
        title = in.readString();
        findId = in.readString();
        numberOfFinds = in.readString();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setQuestId(String questId) {
        this.questId = questId;
    }

    public String getImageHeight() {
        return imageHeight;
    }
}
