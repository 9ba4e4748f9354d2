package com.telratro.sdk.api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An event of the game's own, logged with logEvent; its strings are kept in order under "values".
 */
public class CustomEvent extends Event {

    /**
     * With no values, "values" is an empty array. ("level_done", "3") gives ["level_done","3"].
     */
    public CustomEvent(String... values) {
        super(Type.CUSTOM);
        JSONArray array = new JSONArray();
        for (String value : values)
            array.put(value);
        try {
            details.put("values", array);
        } catch (JSONException e) { e.printStackTrace(); }
    }
}
