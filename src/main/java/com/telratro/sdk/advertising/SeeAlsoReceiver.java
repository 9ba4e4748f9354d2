package com.telratro.sdk.advertising;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Gets the loaded see-also promotion: the promoted game's url, its image, and the action that
 * opens it with this receiver's context.
 */
public interface SeeAlsoReceiver {
    /**
     * The context the action opens the url with.
     */
    Context getContext();

    /**
     * Called on the main thread. The action may run later, for example on a tap.
     */
    void onSeeAlsoReceived(String url, Bitmap bitmap, Runnable action);
}
