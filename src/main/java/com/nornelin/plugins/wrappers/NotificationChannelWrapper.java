/*
 * Serializable holder for a notification channel's id, name, description and importance, converted
 * to and from JSON with the keys declared at the end of the class. When reading, missing string
 * keys become empty strings and a missing importance becomes IMPORTANCE_LOW.
 */
package com.nornelin.plugins.wrappers;

import android.app.NotificationManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationChannelWrapper implements Serializable {

    public String id;
    public String name;
    public String description;
    public int importance;

    public NotificationChannelWrapper() {
    }

    public NotificationChannelWrapper(JSONObject json) {
        id = json.optString(ID_JSON_KEY);
        name = json.optString(NAME_JSON_KEY);
        description = json.optString(DESCRIPTION_JSON_KEY);
        importance = json.optInt(IMPORTANCE_JSON_KEY, NotificationManager.IMPORTANCE_LOW);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(ID_JSON_KEY, id);
        // putOpt leaves out a null name or description, so it reads back as an empty string.
        result.putOpt(NAME_JSON_KEY, name);
        result.putOpt(DESCRIPTION_JSON_KEY, description);
        result.put(IMPORTANCE_JSON_KEY, importance);
        return result;
    }

    // Serialization constants
    private static final String ID_JSON_KEY = "id";
    private static final String NAME_JSON_KEY = "name";
    private static final String DESCRIPTION_JSON_KEY = "description";
    private static final String IMPORTANCE_JSON_KEY = "importance";

}
