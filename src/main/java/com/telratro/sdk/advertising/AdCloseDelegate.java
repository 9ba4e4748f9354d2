package com.telratro.sdk.advertising;

/**
 * Told when a shown interstitial has been closed.
 */
public interface AdCloseDelegate {
    /**
     * Called on the main thread each time the ad's dialog is dismissed.
     */
    void onAdClosed();
}
