/*
 * Callback that receives a loaded JSONObject.
 */
package app.ui;

import org.json.JSONObject;

public interface JsonCallback {
    void onJsonLoaded(JSONObject json);
}
