/*
 * Parses one collection JSON object into its name, count, cover image URLs and an optional ID. A
 * missing COLLECTION_NAME, COUNT or COVER_IMAGES key makes the constructor throw JSONException.
 */
package app.velsavio.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionSummary {

    String name;
    String count;
    String[] coverImages;
    String id;

    public CollectionSummary(JSONObject collectionSummary) throws JSONException {
        this.name = collectionSummary.getString("COLLECTION_NAME");
        this.count = collectionSummary.getString("COUNT");
        // The array gets one slot per COVER_IMAGES element, and each element must be an object
        // that has an IMAGE key.
        this.coverImages = new String[collectionSummary.getJSONArray("COVER_IMAGES").length()];

        for(int i=0;i<coverImages.length;i++){
            this.coverImages[i] = collectionSummary.getJSONArray("COVER_IMAGES")
                    .getJSONObject(i).getString("IMAGE");
        }

        // ID is optional, so getId returns null when the key is absent.
        if(collectionSummary.has("ID")){
            this.id = collectionSummary.getString("ID");
        }

    }

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }

    public String[] getCoverImages() {
        return coverImages;
    }

    public String getId(){
        return id;
    }
}
