/*
 * Parses a post JSON object into its name, URL, category and image strings. All four keys are
 * required, and if any one is missing the constructor throws JSONException.
 */
package app.velsavio.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PostInfo {

        private String name;
        private String url;
        private String category;
        private String image;

        public PostInfo(JSONObject postInfo) throws JSONException {

            this.name = postInfo.getString("POST_NAME");
            this.url = postInfo.getString("POST_URL");
            this.category = postInfo.getString("CATEGORY");
            this.image = postInfo.getString("IMAGE");

        }

        public String getCategory() {
            return category;
        }

        public String getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
}
