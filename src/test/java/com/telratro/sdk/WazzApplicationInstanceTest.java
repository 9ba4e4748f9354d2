/*
 * Runs init against the local server and reads the posted events from the queue in the order they
 * were sent. The first test expects a release init to be refused with "Wrong apk." logged under
 * WazzSdk, leaving no user and sending nothing. The second expects an event logged before init to
 * go out first, followed by APP_LOAD, APP_INSTALL and REFERRER_RECEIVED, all with the same common
 * fields. A second instance then keeps the same userId and sends only APP_LOAD.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WazzApplicationInstanceTest extends SdkServerTest {

    private JSONObject nextEvent() throws Exception {
        // Waits up to ten seconds for each event, since events are posted from Service's
        // background thread.
        return new JSONObject(events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void releaseInitIsRefusedBySignatureCheck() throws InterruptedException {
        WazzApplicationInstance sdk = new WazzApplicationInstance(activity);
        sdk.init("key", false, true);
        assertFalse(sdk.isInited());
        assertNull(sdk.getUser());
        assertEquals("Wrong apk.", ShadowLog.getLogsForTag("WazzSdk").get(0).msg);
        // Half a second with nothing queued shows that no event was sent.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    // Service is a process-wide singleton, and each test class runs in a JVM of its own (pom.xml):
    // this is the only test here that inits it.
    @Test
    public void debugInitSendsItsEventsAndTheOnesLoggedBefore() throws Exception {
        WazzApplicationInstance sdk = new WazzApplicationInstance(activity);
        sdk.logEvent("level_done", "3");
        sdk.init("key", true, true);
        assertTrue(sdk.isInited());
        JSONObject user = new JSONObject(sdk.getUser());

        // The custom event comes first because it waited in Service's queue, which init flushes
        // before any later addEvent can post.
        String[] types = {"CUSTOM", "APP_LOAD", "APP_INSTALL", "REFERRER_RECEIVED"};
        for (String type : types) {
            JSONObject event = nextEvent();
            assertEquals(type, event.getString("type"));
            assertEquals("key", event.getString("sdkKey"));
            assertEquals(activity.getPackageName(), event.getString("package"));
            assertEquals("en", event.getString("locale"));
            // The upper-cased form of the "de" network country set by SdkServerTest.
            assertEquals("DE", event.getString("country"));
            assertEquals(user.toString(), event.getJSONObject("user").toString());
            if (type.equals("CUSTOM"))
                assertEquals("[\"level_done\",\"3\"]", event.getJSONObject("details").getJSONArray("values").toString());
            if (type.equals("REFERRER_RECEIVED"))
                assertEquals("", event.getJSONObject("details").getString("referrer"));
        }

        // The next start keeps the user and sends APP_LOAD alone.
        WazzApplicationInstance again = new WazzApplicationInstance(activity);
        again.init("key", true, true);
        assertEquals(user.getString("userId"), new JSONObject(again.getUser()).getString("userId"));
        assertEquals("APP_LOAD", nextEvent().getString("type"));
        // After APP_LOAD, no install or referrer event follows on the second start.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
