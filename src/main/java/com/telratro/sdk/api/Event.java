package com.telratro.sdk.api;

import org.json.JSONObject;

/**
 * One analytics event: its type, the time it was made and its details, posted by Service.
 */
public class Event {

    public enum Type {
        APP_LOAD,
        APP_INSTALL,
        REFERRER_RECEIVED,
        CUSTOM
    }

    public final Type type;
    /**
     * The time is fixed when the event is made, so an event waiting for init keeps it.
     */
    public final long time = System.currentTimeMillis();
    /**
     * Filled in by subclasses; sent as the event's "details".
     */
    public final JSONObject details = new JSONObject();

    public Event(Type type) {
        this.type = type;
    }
}
