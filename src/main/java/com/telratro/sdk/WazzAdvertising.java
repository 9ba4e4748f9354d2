/*
 * Both kinds of promotion are fetched on one background thread, first the JSON answer and then the
 * image it names, and the result is handed to the main thread. A failed request, bad JSON or an
 * undecodable image is only logged, and no callback runs. Interstitial results are kept in two
 * fields that showInterstitial reads and then clears, so every showing needs a fresh load.
 * See-also results are not kept at all: they go straight to the receiver, together with a Runnable
 * that opens the link.
 */
package com.telratro.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telratro.sdk.advertising.AdCloseDelegate;
import com.telratro.sdk.advertising.SeeAlsoReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the see-also and interstitial promotions from the SDK's server: <server>/seealso and
 * <server>/interstitial each answer {"url": link of the promoted game, "image": URL of its PNG},
 * the image URL taken relative to the answer's. Answers come on the main thread.
 */
public class WazzAdvertising {

    private static final String LOG_TAG = "WazzAdvertising";

    /**
     * Result of a finished load; the only caller invokes it from a runnable posted to mainHandler,
     * so it runs on the main thread.
     */
    private interface OnLoaded {
        void onLoaded(String url, Bitmap image);
    }

    private final String server;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs loads one at a time in the order they were requested, so a see-also and
     * an interstitial requested together are fetched one after the other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by the load callback on the main thread and read by showInterstitial; it is not
     * cleared after showing, because only interstitialImage decides whether an ad is loaded.
     */
    private String interstitialUrl;
    private Bitmap interstitialImage;

    public WazzAdvertising(String server) {
        this.server = server;
    }

    public void loadSeeAlso(final SeeAlsoReceiver receiver) {
        load("seealso", new OnLoaded() {
            @Override
            public void onLoaded(final String url, Bitmap image) {
                // The action captures this load's url, so running it later opens this promotion
                // even after another load has arrived.
                receiver.onSeeAlsoReceived(url, image, new Runnable() {
                    @Override
                    public void run() {
                        // The context is asked for when the action runs, not when the load
                        // finished.
                        open(receiver.getContext(), url);
                    }
                });
            }
        });
    }

    public void loadInterstitial() {
        load("interstitial", new OnLoaded() {
            @Override
            public void onLoaded(String url, Bitmap image) {
                interstitialUrl = url;
                interstitialImage = image;
            }
        });
    }

    public boolean isInterstitialLoaded() {
        return interstitialImage != null;
    }

    /**
     * Shows the loaded interstitial full-screen, once; a tap opens its url, and closing it tells
     * the delegate. With nothing loaded, nothing is shown.
     */
    public void showInterstitial(final Context context, final AdCloseDelegate delegate) {
        if (!isInterstitialLoaded())
            return;
        // Held in a final local so that the click listener keeps this ad's link even if a later
        // load replaces the field before the tap.
        final String url = interstitialUrl;
        ImageView view = new ImageView(context);
        view.setImageBitmap(interstitialImage);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(context, url);
            }
        });
        // Clearing the image before showing makes isInterstitialLoaded false at once, so a second
        // call shows nothing until another load completes; the view has already been given the
        // bitmap.
        interstitialImage = null;

        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                delegate.onAdClosed();
            }
        });
        dialog.show();
    }

    private static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets startActivity work with a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void load(final String name, final OnLoaded onLoaded) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL address = new URL(server + "/" + name);
                    InputStream in = address.openStream();
                    // With the "\A" delimiter, next() returns the whole remaining stream as one
                    // token, which is the entire answer body.
                    JSONObject ad = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    in.close();
                    final String url = ad.getString("url");
                    URL imageAddress = new URL(address, ad.getString("image"));
                    in = imageAddress.openStream();
                    // decodeStream returns null for bytes that are not an image, and the check
                    // below turns that into the logged failure, so onLoaded never gets a null
                    // bitmap.
                    final Bitmap image = BitmapFactory.decodeStream(in);
                    in.close();
                    if (image == null)
                        throw new IOException("not an image: " + imageAddress);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded.onLoaded(url, image);
                        }
                    });
                } catch (IOException | JSONException e) {
                    // After a failure nothing is posted, so isInterstitialLoaded stays as it was
                    // and the see-also receiver hears nothing.
                    Log.e(LOG_TAG, "Failed to load " + name + ": " + e.getMessage());
                }
            }
        });
    }
}
