/*
 * Parses a quest detail JSON string into tags, the latest find images, the follow state, the
 * owner's profile and the comments, and builds each comment with Comment's JSON constructor. Every
 * read uses a required-key getter, so any missing key throws JSONException and no partly built
 * object is returned. Only the follow state can change after construction, through setFollowing.
 */
package app.velsavio.model;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestDetail {

    private String id;

    private String[] tagNames;

    private String[] tagValues;

    private String[] latestFindImages;

    private Comment[] comments;

    private Boolean following;

    private String handle;

    private String profilePhotoUrl;

    private String userId;



    public QuestDetail(String json) throws JSONException {
        JSONObject questInfoJSON = new JSONObject(json);

        this.id = questInfoJSON.getString("ID");

        // Tag names and tag values are parallel arrays, so tagValues[i] is the value of the key
        // tagNames[i].
        tagNames = new String[questInfoJSON.getJSONObject("TAGS").length()];
        tagValues = new String[questInfoJSON.getJSONObject("TAGS").length()];

        for(int i=0;i<tagNames.length;i++){
            // names() returns null for an empty TAGS object, but the array length is then zero and
            // the loop body never runs.
            tagNames[i] = questInfoJSON.getJSONObject("TAGS").names().getString(i);
            tagValues[i] = questInfoJSON.getJSONObject("TAGS")
                    .getString(tagNames[i]);
        }

        // value unused, but a missing field still fails parsing
        questInfoJSON.getString("NUMBER_OF_FINDS");

        latestFindImages = new String[questInfoJSON.getJSONArray("LATEST_FIND_IMAGES").length()];
        for(int i=0;i<latestFindImages.length;i++){
            latestFindImages[i] = questInfoJSON.getJSONArray("LATEST_FIND_IMAGES").getString(i);
        }

        // Only the exact string "1" means the user follows the quest; "0", an empty string or any
        // other text gives false.
        this.following = questInfoJSON.getString("USER_FOLLOWSTATUS").equals("1");

        this.handle = questInfoJSON.getJSONObject("USER_PROFILE").getString("HANDLE");
        // The photo URL comes from the nested path USER_PROFILE, then PROFILE_PHOTO, then "small".
        this.profilePhotoUrl = questInfoJSON.getJSONObject("USER_PROFILE").getJSONObject("PROFILE_PHOTO").getString("small");
        this.userId = questInfoJSON.getJSONObject("USER_PROFILE").getString("ID");
        comments = new Comment[questInfoJSON.getJSONArray("COMMENTS").length()];

        for(int i=0;i<comments.length;i++){
            // If any single comment fails to parse, the whole QuestDetail constructor fails with
            // it.
            comments[i] = new Comment(questInfoJSON.getJSONArray("COMMENTS").getJSONObject(i));
        }
    }

    public Comment[] getComments() {
        return comments;
    }

    public String[] getLatestFindImages() {
        return latestFindImages;
    }

    public String getId() {
        return id;
    }

    public String[] getTagNames() {
        return tagNames;
    }

    public String[] getTagValues() {
        return tagValues;
    }

    public Boolean getFollowing() {
        return following;
    }

    public String getHandle() {
        return handle;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }
}
