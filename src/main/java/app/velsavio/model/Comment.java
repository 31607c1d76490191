/*
 * Holds one comment parsed from a JSON object and makes it Parcelable so it can be passed between
 * Android components. writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package app.velsavio.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {

    private  String profilePhoto;
    private  String id;
    private  String userId;
    private  String text;
    /**
     * The field starts as an empty string so that it stays non-null when the JSON has no usable
     * TAGUSERID.
     */
    private  String tagUserId = "";


    private  String time;
    private  String handle;

    public Comment(JSONObject comment) throws JSONException {
        // PROFILE_PHOTO must be an object with a "small" entry. If any required key here is
        // missing, the constructor throws JSONException.
        this.profilePhoto = comment.getJSONObject("PROFILE_PHOTO").getString("small");
        this.id = comment.getString("ID");
        this.userId = comment.getString("USERID");
        this.text = comment.getString("COMMENT");
        this.time = comment.getString("TIME");
        this.handle = comment.getString("HANDLE");
        // TAGUSERID is optional. If it is absent or not an object, the exception is swallowed and
        // the empty default remains; when present, the whole object is stored as JSON text rather
        // than a single ID.
        try{
            this.tagUserId = comment.getJSONObject("TAGUSERID").toString();
        }catch(Exception e){

        }
    }

    public String getText() {
        return text;
    }

    public String getId() { return id; }

    public String getHandle() { return handle; }

    public String getTagUserId(){ return tagUserId;}

    public String getTime() { return time; }

    public String getUserId() { return userId; }

    public String getProfilePhoto() { return profilePhoto; }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is profilePhoto, id, userId, text, time, handle, tagUserId, and the Parcel
        // constructor reads the fields back in that order.
        dest.writeString(profilePhoto);
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(text);
        dest.writeString(time);
        dest.writeString(handle);
        dest.writeString(tagUserId);
    }

    protected Comment(Parcel in) {
        profilePhoto = in.readString();
        id = in.readString();
        userId = in.readString();
        text = in.readString();
        time = in.readString();
        handle = in.readString();
        tagUserId = in.readString();
    }
}
