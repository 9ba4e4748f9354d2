/*
 * Binds to port 0 so the system picks a free port, and writes that port into the activity's
 * manifest metadata for the SDK to use. The handler runs on the server's own thread, records every
 * path in requests and puts /event bodies into events. It serves 200 with a body for paths in
 * files, 200 with no body for /event and 404 otherwise. Subclasses fill files and build the SDK in
 * their own @Before methods, which JUnit runs after this one.
 */
package com.telratro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts a local HTTP server for the SDK, which the manifest's TelratroSDKServer setting is
 * pointed at: it keeps each posted event and serves the files put in {@link #files}.
 */
public abstract class SdkServerTest {

    /**
     * A blocking queue lets tests wait, with a timeout, for events posted from the SDK's
     * background thread.
     */
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Keys are request paths with a leading slash, such as "/seealso".
     */
    protected final Map<String, byte[]> files = new HashMap<>();
    protected final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    protected Activity activity;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/event"))
                events.add(new String(body, StandardCharsets.UTF_8));
            byte[] file = files.get(path);
            int status = file != null || path.equals("/event") ? 200 : 404;
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(status, file != null ? file.length : -1);
            if (file != null)
                exchange.getResponseBody().write(file);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The metadata is set before any subclass creates an SDK instance, so every request the
        // SDK makes goes to this server.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("TelratroSDKServer",
                        "http://127.0.0.1:" + server.getAddress().getPort());
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Network country "de", which the events are expected to carry as "DE".
        shadowOf(tm).setNetworkCountryIso("de");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
