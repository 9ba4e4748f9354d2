/*
 * Runs a consent flow for a Unity game and reports the user's choices back. The constructor loads
 * the saved step from the activity's preferences and checks the device country against a fixed
 * list. If the flow is already finished it reports at once; otherwise it builds up to three
 * non-cancelable dialogs: age, privacy and data collection. show() and the button handlers move
 * the state forward and open the next dialog, saving each step through setState so a later launch
 * resumes there. InvokeOnClose reports once to the listener, and showDialog turns that report into
 * a JSON string for a Unity object. The static flags are shared by every instance and are set by
 * showDialog and the constructor before any dialog is shown.
 */
package com.telratro.consent.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener for the buttons of all three dialogs; the current state
 * decides which dialog a click belongs to.
 */
public class ContestDialog implements View.OnClickListener {

    public interface ContestDialogListener {
        /**
         * personalized is true for the PersonalizedAds or NonEu state; age is -1 when no age was
         * entered in this process.
         */
        public void onClose(boolean personalized, boolean eu_user, int age);
    }

    /**
     * forceShowDialog is used twice: it sets the forced flag and it is passed as sureAdult, so a
     * forced run skips the age step.
     */
    public static void showDialog(final Activity activity, final boolean forceShowDialog, final boolean isTestMode, String policyUrl, boolean isForceAskAge, final String gameObjectName, final String methodName) {
        // These statics must be set before the constructor runs, because the constructor may
        // finish and report right away.
        ContestDialog.isForced = forceShowDialog;
        ContestDialog.isForceAskAge = isForceAskAge;
        new ContestDialog(activity, new ContestDialog.ContestDialogListener() {
            @Override
            public void onClose(boolean personalized, boolean eu_user, int age) {
                JSONObject result = new JSONObject();
                try
                {
                    // Every value is sent as a string, e.g. a personalized choice by a user
                    // outside the list with no age gives "1", "0" and "-1".
                    result.put("showPersonalized", personalized ? "1" : "0")
                            .put("isEuUser", eu_user ? "1" : "0")
                            .put("userAge", Integer.toString(age));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // The message is sent even if a put failed, with whatever keys were added before
                // the exception.
                UnityPlayer.UnitySendMessage(gameObjectName,  methodName, result.toString());
            }
        }, policyUrl, forceShowDialog, isTestMode).show();
    }

    public static final String TAG = "ContestDialog";

    private static boolean launchSent = false;

    /**
     * When true, InvokeOnClose shows one extra message dialog after reporting.
     */
    private static boolean isForced = false;
    private static boolean isForceAskAge = false;
    /**
     * Kept only in memory, not in preferences, so it reads -1 on a later launch that resumes from
     * a saved state.
     */
    public static int userAge = -1;
    /**
     * Cleared after the first report, which stops later InvokeOnClose calls from reporting again.
     */
    private ContestDialogListener listener;
    private SharedPreferences preferences;
    private AlertDialog dialogAge;
    private AlertDialog dialogPrivacy;
    private AlertDialog dialogPersonalized;
    private String privacyUrl;
    private Activity activity;
    private TextView ageInputView;
    /**
     * Set by each constructor before isEuUser is called; when true, every country check matches
     * the TEST entry.
     */
    private static boolean testMode = false;

    /**
     * The saved int is used as an index into values(), so each value must equal its declaration
     * position.
     */
    private enum ConsentState {
        Undefined(0),
        NonEu(1),
        AgeGived(2),
        PrivacyAccepted(3),
        PersonalizedAds(4),
        NonPersonalizedAds(5);

        private final int value;

        private ConsentState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Selects which dialog show() opens and how onClick routes a button id.
     */
    private ConsentState state;

    /**
     * Matched against the upper-cased country code; the TEST entry is what test mode matches.
     */
    private static final String[] countries = {
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "TEST"
    };

    /**
     * Prefers the mobile network's country and falls back to the locale's country when the network
     * gives an empty code, e.g. on a device without a SIM.
     */
    private static String getCountryCode(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        if (countryCode.isEmpty()) {
            countryCode = activity.getResources().getConfiguration().locale.getCountry();
        }
        return countryCode;
    }

    /**
     * Recomputed on each call, so the value passed to the listener reflects the country at report
     * time.
     */
    public static boolean isEuUser(Activity activity) {
        boolean result = false;
        String countryCode = getCountryCode(activity);
        // Test mode replaces whatever code the device reported.
        if (testMode)
            countryCode = "TEST";
        Log.d(TAG, "country: " + countryCode);
        if (countryCode != null) {
            for (int i = 0; i < countries.length; i ++) {
                // The code is upper-cased before comparing, so a code such as "fr" matches "FR".
                if (countries[i].equals(countryCode.toUpperCase())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * sureAdult moves an Undefined or saved state to AgeGived, skipping the age dialog.
     */
    public ContestDialog(final Activity activity, ContestDialogListener listener, final String privacyUrl, boolean sureAdult, boolean testMode) {
        this.listener = listener;
        this.activity = activity;
        this.privacyUrl = privacyUrl;
        // Must run before isEuUser, which reads this static.
        ContestDialog.testMode = testMode;
        preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Restores the saved step; 0, the default when nothing is stored, maps to Undefined.
        setState(ConsentState.values()[preferences.getInt("ConsentState", 0)]);
        boolean EU_user = isEuUser(activity);
        // A user outside the list always becomes NonEu. A listed user whose saved state is NonEu
        // starts over at Undefined, e.g. after the device moves from a non-listed country to a
        // listed one.
        if (EU_user == false)
            setState(ConsentState.NonEu);
        else if (EU_user && state == ConsentState.NonEu)
            setState(ConsentState.Undefined);
        if (sureAdult) setState(ConsentState.AgeGived);
        // Dialogs are built only while the age or privacy step is still open. Any other state,
        // including a saved PrivacyAccepted, reports at once, and the later show() then finds no
        // dialogs and a cleared listener.
        if (state == ConsentState.Undefined || state == ConsentState.AgeGived) {
            InitDialogs(this.activity, this.privacyUrl);
        } else {
            InvokeOnClose();
        }
    }

    /**
     * Each dialog's dismiss listener opens the next one, so dismissing the age dialog leads to
     * privacy, and dismissing privacy leads to data collection.
     */
    private void InitDialogs(Activity activity, final String privacyUrl) {

        //init age dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Setting a layout resource id as the view needs API 21. Older devices get a plain
        // EditText and builder buttons instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(R.layout.dialog_age);
        } else
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setMessage(R.string.ageinputinvitation);
            final EditText ageInput = new EditText(activity);
            ageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setView(ageInput);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An empty entry, or a number too large for int, keeps the state Undefined;
                    // only a readable number is stored and moves on.
                    if (ageInput.getText().toString().length() == 0) {
                        setState(ConsentState.Undefined);
                    } else {
                        try {
                            userAge = Integer.valueOf(ageInput.getText().toString());
                        } catch (NumberFormatException e) {
                            setState(ConsentState.Undefined);
                            return;
                        }
                        setState(ConsentState.AgeGived);
                        dialogAge.cancel();
                    }
                }
            });
        }
        dialogAge = builder.create();
        // The back key and outside touches cannot close these dialogs, so the flow moves on only
        // through their buttons.
        dialogAge.setCancelable(false);
        dialogAge.setCanceledOnTouchOutside(false);
        // Also runs when the age dialog is cancelled after an age is accepted, so AgeGived is
        // saved again and the privacy dialog is shown.
        dialogAge.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setState(ConsentState.AgeGived);
                        if (dialogPrivacy != null)
                            dialogPrivacy.show();
                    }
                }
        );

        //init privacy dialog

        builder = new AlertDialog.Builder(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(R.layout.privacy_window);
        } else
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setMessage(R.string.label1);
            builder.setNeutralButton(R.string.privacy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialogPrivacy.cancel();
                }
            });
        }

        dialogPrivacy = builder.create();
        dialogPrivacy.setCancelable(false);
        dialogPrivacy.setCanceledOnTouchOutside(false);
        dialogPrivacy.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button =
                                dialogPrivacy.getButton(DialogInterface.BUTTON_NEUTRAL);
                        // Replacing the button's own click listener keeps the dialog open while
                        // the policy page opens. A builder button click would dismiss it and move
                        // the flow on.
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                                activity.startActivity(browserIntent);
                            }
                        });
                    }
                }
        );
        dialogPrivacy.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setState(ConsentState.PrivacyAccepted);
                        if (dialogPersonalized != null)
                            dialogPersonalized.show();
                    }
                }
        );

        //init data collecting dialog

        builder = new AlertDialog.Builder(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(R.layout.data_collect_window);
        } else
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setMessage(R.string.label2);

            builder.setNeutralButton(R.string.privacy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setState(ConsentState.NonPersonalizedAds);
                }
            });
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setState(ConsentState.PersonalizedAds);
                }
            });
        }

        dialogPersonalized = builder.create();
        dialogPersonalized.setCancelable(false);
        dialogPersonalized.setCanceledOnTouchOutside(false);
        dialogPersonalized.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = dialogPersonalized.getButton(DialogInterface.BUTTON_NEGATIVE);
                        // setTextSize(float) uses scaled pixels, so decline is drawn smaller than
                        // accept.
                        button.setTextSize(12);
                        button = dialogPersonalized.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setTextSize(18);

                        button =
                                dialogPersonalized.getButton(DialogInterface.BUTTON_NEUTRAL);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                                activity.startActivity(browserIntent);
                            }
                        });
                    }
                }
        );
        // This is where the flow ends on older devices, where the builder's accept and decline
        // buttons dismiss the dialog.
        dialogPersonalized.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        InvokeOnClose();
                    }
                }
        );
    }

    /**
     * Saves every change at once with commit, so a crash or restart resumes from the last
     * completed step.
     */
    private void setState(ConsentState state) {
        this.state = state;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ConsentState", state.getValue());
        editor.commit();
        if (state == ConsentState.NonEu)
            Log.d(TAG, "state: " + state);
    }

    /**
     * Opens the dialog for the current state; any final state reports instead.
     */
    public void show() {
        if (state == ConsentState.Undefined) {
            // Without the forced-age flag, the age step is recorded as done and show() runs again,
            // so the privacy dialog opens instead.
            if (!isForceAskAge) {
                setState(ConsentState.AgeGived);
                show();
            } else {
                if (dialogAge != null) {
                    dialogAge.show();
                    launchSent = true;
                    // The layout's buttons can be looked up only after show() has built the
                    // dialog's content, so binding follows show().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        InitAgeRequestWindow();
                }
            }
        } else
        if (state == ConsentState.AgeGived) {
            if (dialogPrivacy != null) {
                dialogPrivacy.show();
                if (!launchSent) {
                    launchSent = true;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    InitPrivacyWindow();
            }
        } else if (state == ConsentState.PrivacyAccepted) {
            if (dialogPersonalized != null) {
                dialogPersonalized.show();
                if (!launchSent) {
                    launchSent = true;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    InitDataCollectWindow();
            }
        } else {
            InvokeOnClose();
        }
    }

    /**
     * Binds the data-collection layout's buttons to onClick, which routes them through
     * CheckClickDataCollectingWindow while the state is PrivacyAccepted.
     */
    private void InitDataCollectWindow() {
        Button button = dialogPersonalized.findViewById(R.id.data_button_accept);
        button.setOnClickListener(this);
        button = dialogPersonalized.findViewById(R.id.data_button_no);
        button.setOnClickListener(this);
        button = dialogPersonalized.findViewById(R.id.data_button_privacy);
        button.setOnClickListener(this);
    }

    private void InitPrivacyWindow() {
        Button button = dialogPrivacy.findViewById(R.id.privacy_button_accept);
        button.setOnClickListener(this);
        button = dialogPrivacy.findViewById(R.id.privacy_button_policy_url);
        button.setOnClickListener(this);
    }
    /**
     * Clears any digits left in the input, then binds the keypad buttons to onClick.
     */
    private void InitAgeRequestWindow() {
        ageInputView = dialogAge.findViewById(R.id.age_input);
        ageInputView.setText("");
        Button button = dialogAge.findViewById(R.id.age_button_0);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_1);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_2);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_3);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_4);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_5);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_6);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_7);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_8);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_9);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_backspace);
        button.setOnClickListener(this);
        button = dialogAge.findViewById(R.id.age_button_accept);
        button.setOnClickListener(this);
    }

    /**
     * Edits the typed digits one button at a time, e.g. 2 then 5 gives "25", and accept then saves
     * 25. Leading zeros parse away, so "07" saves 7.
     */
    private void CheckClickAgeWindow(int id) {
        String currAge = ageInputView.getText().toString();
        if (id == R.id.age_button_0) {
            currAge += "0";
        }else
        if (id == R.id.age_button_1) {
            currAge += "1";
        }else
        if (id == R.id.age_button_2) {
            currAge += "2";
        }else
        if (id == R.id.age_button_3) {
            currAge += "3";
        }else
        if (id == R.id.age_button_4) {
            currAge += "4";
        }else
        if (id == R.id.age_button_5) {
            currAge += "5";
        }else
        if (id == R.id.age_button_6) {
            currAge += "6";
        }else
        if (id == R.id.age_button_7) {
            currAge += "7";
        }else
        if (id == R.id.age_button_8) {
            currAge += "8";
        }else
        if (id == R.id.age_button_9) {
            currAge += "9";
        }else
        if (id == R.id.age_button_backspace) {
            // Backspace on an empty entry leaves it empty.
            if (currAge.length() > 0) {
                currAge = currAge.substring(0, currAge.length() - 1);
            }
        }else
            if (id == R.id.age_button_accept) {
            // Accept with no digits does nothing and keeps the dialog open. A number too large
            // for int is cleared, so it reads as no digits.
            if (currAge.length() > 0) {
                try {
                    SaveAge(Integer.parseInt(currAge));
                } catch (NumberFormatException e) {
                    currAge = "";
                }
            }
        }
        // Runs for every button, accept included, so the field always shows the edited string.
        ageInputView.setText(currAge);
    }

    /**
     * Accept and decline save the final choice before reporting, so InvokeOnClose sees
     * PersonalizedAds or NonPersonalizedAds.
     */
    private void  CheckClickDataCollectingWindow(int id) {
        if (id == R.id.data_button_accept) {
            setState(ConsentState.PersonalizedAds);
        } else
            if (id == R.id.data_button_no) {
            setState(ConsentState.NonPersonalizedAds);
        } else
            if (id == R.id.data_button_privacy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
            activity.startActivity(browserIntent);
            // Returning here keeps the dialog open and skips the report.
            return;
        }
        // Both the accept and no buttons end the flow here; on API 21+ no buttons are set on the
        // builder, so InvokeOnClose runs both here and from the dismiss listener, and only the
        // first call reports.
        dialogPersonalized.cancel();
        InvokeOnClose();
    }

    /**
     * Reached only while the state is AgeGived, which is the state while the privacy dialog is up.
     */
    private void CheckClickPrivacyWindow(int id) {
        if (id == R.id.privacy_button_accept) {
            setState(ConsentState.PrivacyAccepted);
            dialogPrivacy.cancel();
            // show() now opens the data dialog and binds its buttons; the dismiss listener alone
            // would open it without binding them.
            show();
        } else
        if (id == R.id.privacy_button_policy_url) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
            activity.startActivity(browserIntent);
        }
    }

    /**
     * A digit click is handled as an age key only while the state is Undefined; in the privacy
     * step the same id would match no privacy button.
     */
    @Override
    public void onClick(View v) {
       int id = v.getId();
        if (state == ConsentState.Undefined) {
            CheckClickAgeWindow(id);
        } else if (state == ConsentState.AgeGived) {
            CheckClickPrivacyWindow(id);
        } else if (state == ConsentState.PrivacyAccepted) {
            CheckClickDataCollectingWindow(id);
        }
    }

    /**
     * Saves the state before cancelling, so the dismiss listener and the following show() both see
     * AgeGived.
     */
    private void SaveAge(int age) {
        userAge = age;
        setState(ConsentState.AgeGived);
        dialogAge.cancel();
        // Binds the privacy layout's buttons on API 21+, which the age dialog's dismiss listener
        // does not do.
        show();
    }

    private void InvokeOnClose() {
        // With no listener, e.g. after an earlier report, nothing is sent and no extra dialog
        // appears.
        if (listener != null)
            listener.onClose(state == ConsentState.PersonalizedAds || state ==ConsentState.NonEu, isEuUser(activity), userAge);
        // In forced mode an extra information dialog appears after the result has been reported,
        // once: the listener is cleared below.
        if (isForced && listener != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.label3);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // nothing
                }
            });
            builder.create().show();
        }
        // Makes every later call a no-op, so the result is reported at most once per instance.
        listener = null;
    }
}
