/*
 * Package-private callback interface that hands a single result string to its implementer.
 */
package app.velsavio;

import org.json.JSONException;

interface PageCallback {
    /**
     * Callers must catch or rethrow the checked JSONException implementations may throw.
     */
    public void onResult(String result) throws JSONException;
}
