/*
 * Declares a single-method callback that receives one string result.
 */
package app.velsavio;

interface StringCallback {
    void onResult(String result);
}
