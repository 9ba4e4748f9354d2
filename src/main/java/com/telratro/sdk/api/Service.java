/*
 * Keeps one instance for the process; init and addEvent are synchronized on it. Until init sets
 * values, addEvent queues events in waiting; init then builds the shared fields and posts the
 * queue in arrival order, and from then on each event is posted at once. post builds the body on
 * the caller's thread and sends it from a single background thread, so requests leave in the order
 * their events were added. Failures and response codes are only logged.
 */
package com.telratro.sdk.api;

import android.util.Log;

import com.telratro.sdk.WazzUserInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts each event to the SDK's server as one JSON object: the values given to init with the
 * event's type, time and details. Events added before init wait for it.
 */
public class Service {

    private static final String LOG_TAG = "WazzService";
    private static final Service instance = new Service();

    /**
     * One thread keeps the HTTP requests in the order post was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Event> waiting = new ArrayList<>();
    /**
     * Stays null until init; addEvent uses this to decide between queueing and posting.
     */
    private JSONObject values;
    private String server;

    public static Service getInstance() {
        return instance;
    }

    public synchronized void init(String sdkKey,
                                  String packageName,
                                  String locale,
                                  String country,
                                  int versionCode,
                                  WazzUserInfo userInfo,
                                  String server) {
        // init may run again, as WazzApplicationInstanceTest does; the later call replaces server
        // and values for every event posted afterwards.
        this.server = server;
        values = new JSONObject();
        try {
            values.put("sdkKey", sdkKey)
                    .put("package", packageName)
                    .put("locale", locale)
                    .put("country", country)
                    .put("versionCode", versionCode)
                    .put("user", new JSONObject(userInfo.getInfo()));
        } catch (JSONException e) { e.printStackTrace(); }
        // Flushing while holding the lock means no addEvent from another thread can post between
        // init and the queued events, so those go out first.
        for (Event event : waiting)
            post(event);
        waiting.clear();
    }

    public synchronized void addEvent(Event event) {
        if (values == null)
            waiting.add(event);
        else
            post(event);
    }

    private void post(Event event) {
        final String url = server + "/event";
        final String body;
        try {
            // The shared values are copied through a string round trip, so adding type, time and
            // details here leaves values unchanged for later events.
            body = new JSONObject(values.toString())
                    .put("type", event.type.name())
                    .put("time", event.time)
                    .put("details", event.details)
                    .toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to make event: " + e.getMessage());
            return;
        }
        // The network work runs on the service's own thread, never on the caller's.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // getResponseCode waits for the server's answer; the response body is never
                    // read.
                    Log.d(LOG_TAG, "Event sent, response " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    // A failed send is not retried, and that event is lost.
                    Log.e(LOG_TAG, "Failed to send event: " + e.getMessage());
                }
            }
        });
    }
}
