/*
 * Runs the consent dialog and then the SDK on a Robolectric activity, and prints each screen and
 * each Unity message to standard output instead of asserting anything. play walks the consent
 * windows with tap, which acts on whichever dialog Robolectric showed last. It then starts the
 * SDK, logs an event and waits for both promotions before showing the interstitial. runMainThread
 * is the only place the main looper is drained, so callbacks posted by the SDK's background loads,
 * and the messages they send, appear only after it runs.
 */
package com.telratro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telratro.consent.gdpr.ContestDialog;
import com.telratro.consent.gdpr.R;
import com.telratro.sdk.WazzApplicationInstance;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game scripts' part, with Robolectric as the Android host: not a test, and `mvn test`
 * does not run it. example/run.sh starts it beside the SDK's server stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private Activity activity;
    /**
     * The last dialog whose contents were printed; tap compares against it so that each dialog is
     * printed once, however many of its buttons are tapped.
     */
    private Dialog shown;

    @Test
    public void play() throws InterruptedException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A network country of "de" makes ContestDialog take the EU path through the age, privacy
        // and data windows, as ContestDialogTest checks; without it the taps below would find no
        // dialog.
        shadowOf(tm).setNetworkCountryIso("de");

        ContestDialog.showDialog(activity, false, false, "https://example.com/privacy", true, "GDPR", "OnConsent");
        // The digits 2 then 5 enter an age of 25 on the keypad before accept.
        tap(R.id.age_button_2);
        tap(R.id.age_button_5);
        tap(R.id.age_button_accept);
        tap(R.id.privacy_button_accept);
        tap(R.id.data_button_accept);

        WazzApplicationInstance sdk = new WazzApplicationInstance(activity);
        sdk.init("example-sdk-key", true, true);
        sdk.logEvent("level_start", "1");
        sdk.loadSeeAlso("Menu", "OnSeeAlso");
        sdk.loadInterstitial();
        // Waits up to 500 rounds of 10 ms, about five seconds, until the see-also JSON and the
        // interstitial have both arrived from the background loads.
        for (int i = 0; i < 500 && (sdk.getSeeAlsoJson() == null || !sdk.isInterstitialLoaded()); i++)
            runMainThread(10);
        sdk.showInterstitial("Game", "OnAdClosed");
        Dialog ad = ShadowDialog.getLatestDialog();
        printScreen("interstitial", ad.getWindow().getDecorView());
        // Dismissing the dialog fires the SDK's close listener; the one-second run that follows
        // lets the resulting message reach the log and be printed.
        ad.dismiss();
        runMainThread(1000);
    }

    /** Taps a button of the dialog on screen, after printing what a new dialog shows. */
    private void tap(int id) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != shown)
            printScreen("dialog", dialog.getWindow().getDecorView());
        shown = dialog;
        View button = dialog.findViewById(id);
        // The cast requires every tapped id to be a TextView or a subclass such as Button.
        System.out.println("  tap: " + ((TextView) button).getText());
        button.performClick();
        // A zero sleep only drains the work the click queued, so the next window is on screen
        // before the next tap.
        runMainThread(0);
    }

    private static void printScreen(String what, View root) {
        System.out.println("on screen, " + what + ":");
        print(root);
    }

    private static void print(View view) {
        // Returning before the recursion skips a hidden view together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out, so blank labels and empty inputs print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            System.out.println("  image " + ((ImageView) view).getDrawable().getIntrinsicWidth()
                    + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    /** Lets the main thread run, then prints what UnitySendMessage has received since. */
    private static void runMainThread(long millis) throws InterruptedException {
        // Sleeping first gives the SDK's executor threads time to finish and post to the main
        // handler; idle() then runs everything posted so far.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            System.out.println("UnitySendMessage: " + (item.msg.length() <= 300 ? item.msg
                    : item.msg.substring(0, 300) + "... (" + item.msg.length() + " characters)"));
        // Clearing the log makes the next call print only the messages sent after this one.
        ShadowLog.reset();
    }
}
