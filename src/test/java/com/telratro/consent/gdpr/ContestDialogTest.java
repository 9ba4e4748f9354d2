/*
 * Checks ContestDialog's consent flow through the dialogs it shows and the UnitySendMessage calls
 * logged under UnityPlayer.TAG. click acts on the latest dialog and then drains the main looper,
 * so each step sees the window opened by the step before. The first test walks the EU path through
 * the age keypad, privacy and data windows, and then shows that the choice is remembered. The
 * others cover the non-EU answer, how the country is detected and forced test mode.
 */
package com.telratro.consent.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContestDialogTest {

    private static final String POLICY = "https://example.com/privacy";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // userAge is static and would carry over between tests; -1 is the value the expected
        // results report when no age was entered.
        ContestDialog.userAge = -1;
    }

    private void setNetworkCountry(String iso) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso(iso);
    }

    private static Dialog click(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        // Draining the looper runs whatever the click posted, such as showing the next window.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Returns null when nothing has been sent yet, so a test can assert that no result has
        // gone out.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void euUserGoesThroughKeypadPrivacyAndDataWindows() {
        setNetworkCountry("de");
        ContestDialog.showDialog(activity, false, false, POLICY, true, "Consent", "onResult");

        Dialog age = click(R.id.age_button_accept);
        assertTrue("Accept with no digits does nothing", age.isShowing());
        // Ten nines make 9999999999, which is above Integer.MAX_VALUE (2147483647), so accept
        // clears the input instead of taking it.
        for (int i = 0; i < 10; i++) click(R.id.age_button_9);
        click(R.id.age_button_accept);
        assertTrue("A number too large for int is cleared", age.isShowing());
        click(R.id.age_button_2);
        click(R.id.age_button_5);
        // Typing 2 and 5, then backspace, then 1 gives "21", which shows that backspace removes
        // only the last digit.
        click(R.id.age_button_backspace);
        click(R.id.age_button_1);
        assertEquals("21", ((TextView) age.findViewById(R.id.age_input)).getText().toString());
        click(R.id.age_button_accept);
        assertFalse(age.isShowing());

        // Opening the policy starts a VIEW intent for the policy URL but sends no result and
        // leaves the window open.
        Dialog privacy = click(R.id.privacy_button_policy_url);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(POLICY, browser.getDataString());
        assertNull(lastUnityMessage());
        click(R.id.privacy_button_accept);
        assertFalse(privacy.isShowing());

        click(R.id.data_button_no);
        // Messages have the form "<object>.<method> <json>", and every value in the JSON is a
        // string; declining data gives showPersonalized "0".
        String result = "Consent.onResult {\"showPersonalized\":\"0\",\"isEuUser\":\"1\",\"userAge\":\"21\"}";
        assertEquals(result, lastUnityMessage());
        // A single message shows that the flow reports once, at the end, and not after each
        // window.
        assertEquals(1, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());

        // The choice is kept: the next start answers at once, with no dialog.
        ShadowDialog.reset();
        ContestDialog.showDialog(activity, false, false, POLICY, true, "Consent", "onResult");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        assertEquals(result, lastUnityMessage());
    }

    @Test
    public void nonEuUserIsAnsweredAtOnce() {
        setNetworkCountry("us");
        ContestDialog.showDialog(activity, false, false, POLICY, true, "Consent", "onResult");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Consent.onResult {\"showPersonalized\":\"1\",\"isEuUser\":\"0\",\"userAge\":\"-1\"}",
                lastUnityMessage());

        // With test mode off, as the call above left it, the network country decides, else the
        // locale's (en-rUS here).
        setNetworkCountry("fr");
        assertTrue(ContestDialog.isEuUser(activity));
        // An empty network country falls back to the locale's country, US, which is not in the EU.
        setNetworkCountry("");
        assertFalse(ContestDialog.isEuUser(activity));
    }

    @Test
    public void forcedModeSkipsAgeAndShowsInfoAfterResult() {
        setNetworkCountry("us");
        // Test mode counts as EU.
        ContestDialog.showDialog(activity, true, true, POLICY, true, "Consent", "onResult");
        // In forced mode the first window is the privacy one, because the age keypad is skipped,
        // which is why userAge stays -1 in the result.
        click(R.id.privacy_button_accept);
        click(R.id.data_button_accept);
        assertEquals("Consent.onResult {\"showPersonalized\":\"1\",\"isEuUser\":\"1\",\"userAge\":\"-1\"}",
                lastUnityMessage());
        // Once the result is sent, an info AlertDialog showing the label3 string appears.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(activity.getString(R.string.label3), shadowOf(info).getMessage().toString());
    }
}
