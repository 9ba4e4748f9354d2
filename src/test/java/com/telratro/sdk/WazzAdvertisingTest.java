/*
 * Serves one ad JSON under both /seealso and /interstitial that points at a 4x3 PNG, and checks
 * that every path through a promotion ends in a VIEW intent for GAME_URL. waitFor keeps draining
 * the main looper because loads finish on a background thread and are delivered through the main
 * handler. The tests cover the see-also JSON sent to Unity, a Java SeeAlsoReceiver, the
 * interstitial from load to close, and that no request goes out before init.
 */
package com.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.telratro.sdk.advertising.SeeAlsoReceiver;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WazzAdvertisingTest extends SdkServerTest {

    private static final String GAME_URL = "https://example.com/games/space-runner";

    private WazzApplicationInstance sdk;

    @Before
    public void serveAds() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4x3 image, whose unequal sides let the tests tell width from height.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        files.put("/images/ad.png", png.toByteArray());
        // The relative image path resolves against /seealso or /interstitial to /images/ad.png,
        // the key served above.
        byte[] ad = ("{\"url\": \"" + GAME_URL + "\", \"image\": \"images/ad.png\"}").getBytes();
        files.put("/seealso", ad);
        files.put("/interstitial", ad);
        sdk = new WazzApplicationInstance(activity);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, then fails through the assertion if
        // the condition never became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        return logs.get(logs.size() - 1).msg;
    }

    private void assertGameOpened() {
        // getNextStartedActivity takes the intent off the queue, so each call checks a newly
        // started activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(GAME_URL, intent.getDataString());
    }

    @Test
    public void seeAlsoReachesUnityAndItsClickOpensTheGame() throws Exception {
        sdk.init("key", true, false);
        sdk.loadSeeAlso("Menu", "onSeeAlso");
        waitFor(() -> sdk.getSeeAlsoJson() != null);

        JSONObject json = new JSONObject(sdk.getSeeAlsoJson());
        // The see-also JSON carries the promoted url under "text" and the PNG as base64 under
        // "image".
        assertEquals(GAME_URL, json.getString("text"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getMimeDecoder().decode(json.getString("image"))));
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        // The message is the target object and method, a space, then the same JSON that
        // getSeeAlsoJson returns.
        assertEquals("Menu.onSeeAlso " + sdk.getSeeAlsoJson(), lastUnityMessage());

        sdk.onSeeAlsoClick();
        assertGameOpened();
    }

    @Test
    public void seeAlsoReceiverGetsThePromotion() throws Exception {
        final Bitmap[] received = new Bitmap[1];
        sdk.init("key", true, false);
        sdk.loadSeeAlso(new SeeAlsoReceiver() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void onSeeAlsoReceived(String url, Bitmap bitmap, Runnable action) {
                assertEquals(GAME_URL, url);
                received[0] = bitmap;
                // Running the action inside the callback shows that it opens the game using the
                // receiver's context.
                action.run();
            }
        });
        waitFor(() -> received[0] != null);
        assertEquals(4, received[0].getWidth());
        assertGameOpened();
    }

    @Test
    public void interstitialIsLoadedShownAndClosed() throws Exception {
        sdk.init("key", true, false);
        sdk.showInterstitial("Game", "onAdClosed");
        // Showing before any load does nothing, because isInterstitialLoaded is false.
        assertNull("nothing loaded, nothing shown", ShadowDialog.getLatestDialog());

        sdk.loadInterstitial();
        waitFor(sdk::isInterstitialLoaded);
        sdk.showInterstitial("Game", "onAdClosed");
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Showing consumes the loaded interstitial, so a second showing would need another load.
        assertFalse(sdk.isInterstitialLoaded());

        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertGameOpened();
        ad.dismiss();
        // The dismiss listener is reached through the main looper, so it is drained before the
        // message is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Game.onAdClosed ad_closed", lastUnityMessage());
    }

    @Test
    public void loadingBeforeInitDoesNothing() throws Exception {
        sdk.loadInterstitial();
        sdk.loadSeeAlso("Menu", "onSeeAlso");
        // The pause gives any request that was wrongly started time to reach the server; an empty
        // requests list shows that none was made.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sdk.isInterstitialLoaded());
        assertNull(sdk.getSeeAlsoJson());
        assertTrue(requests.isEmpty());
    }
}
