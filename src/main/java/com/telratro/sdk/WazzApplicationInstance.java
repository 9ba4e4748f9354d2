/*
 * Connects a Unity game to the SDK's advertising and event services. `init` reads the SDK key and
 * manifest meta-data, builds the advertising helper and starts the shared event `Service`; on the
 * first run it also queues install and referrer events. Ad loads before a successful init are
 * logged and dropped, and every ad call does nothing while the helper is null. Ad results come
 * back through the two callback interfaces this class implements. Each result goes to an optional
 * Java listener and, through `UnitySendMessage`, to the game object and method name stored by the
 * matching load or show call.
 */
package com.telratro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.telratro.sdk.advertising.AdCloseDelegate;
import com.telratro.sdk.advertising.SeeAlsoReceiver;
import com.telratro.sdk.api.CustomEvent;
import com.telratro.sdk.api.Event;
import com.telratro.sdk.api.Service;
import com.telratro.sdk.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WazzApplicationInstance
        implements AdCloseDelegate, SeeAlsoReceiver {

    private static final String LOG_TAG = "WazzSdk";

    /**
     * Set only by `init`. It gates the two load paths but not `showInterstitial`.
     */
    private boolean isInited = false;
    private Context context;
    private boolean isDebug = false;
    private String sdkKey = null;

    /**
     * Unity target for the ad-closed message; both this and the method name must be non-null
     * before a message is sent.
     */
    private String interstitialClosedGameObject;
    private String interstitialClosedCallbackMethod;

    private WazzAdvertising wazzAdvertising;
    private AdCloseDelegate onInterstitialClosed;
    private SeeAlsoReceiver seeAlsoReceiver;
    private WazzUserInfo userInfo = null;

    private String seeAlsoGameObject;
    private String seeAlsoCallbackMethod;
    /**
     * Compact JSON of the latest see-also item, or null before the first one arrives or if
     * serialisation fails.
     */
    private String seeAlsoData;
    private Runnable seeAlsoAction;

    private void loadSeeAlso() {
        if (!isInited) {
            Log.d(LOG_TAG, "Please init SDK before loading Ad.");
            return;
        }

        if (wazzAdvertising != null)
            wazzAdvertising.loadSeeAlso(this);
    }

    public void loadInterstitial() {
        if (!isInited) {
            Log.d(LOG_TAG, "Please init SDK before loading Ad.");
            return;
        }

        if (wazzAdvertising != null)
            wazzAdvertising.loadInterstitial();
    }

    /**
     * Does not check `isInited`. The Unity target is stored before showing so that `onAdClosed`
     * can reach it even if the ad closes at once.
     */
    public void showInterstitial(String gameObject, String callbackMethod) {
        interstitialClosedGameObject = gameObject;
        interstitialClosedCallbackMethod = callbackMethod;
        if (wazzAdvertising != null)
            wazzAdvertising.showInterstitial(context, this);
    }

    public boolean isInterstitialLoaded() {
        if (wazzAdvertising == null)
            return false;

        return wazzAdvertising.isInterstitialLoaded();
    }

    @Override
    public Context getContext() {
        return context;
    }

    public boolean isInited() {
        return isInited;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String getUser() {
        return userInfo != null ? userInfo.getInfo() : null;
    }
    public static final String USER_PREFS = "sdK_wazz_preferences";
    public static final String INSTALL_KEY = "install_event_sent";
    public static final String USER_KEY = "uniqueUserId";

    public WazzApplicationInstance(Context context) {
        this.context = context;
    }

    public void init(String sdkKey,
                     Boolean isDebug,
                     boolean isPersonalizedEnabled) {
        this.sdkKey = sdkKey;
        this.isDebug = isDebug;

        // Debug mode skips the signature check; otherwise init succeeds only when `WazzChecker`
        // does not report a wrong signature.
        isInited = isDebug || !WazzChecker.isWrongAppSignature(context);
        if (!isInited) {
            Log.e(LOG_TAG, "Wrong apk.");
        } else {
            Log.d(LOG_TAG, "isDebug: " + isDebug
                + ", isPersonalizedEnabled: " + isPersonalizedEnabled);

            userInfo = new WazzUserInfo(context, isPersonalizedEnabled);

            Context app = context.getApplicationContext();
            try {
                ApplicationInfo ai = app.getPackageManager()
                        .getApplicationInfo(
                                app.getPackageName(),
                                PackageManager.GET_META_DATA);

                final String LOCALE_KEY = "TelratroSDKLocale";
                // If the manifest has no meta-data block, `metaData` is null and this throws the
                // `NullPointerException` caught below. The advertising helper then stays null and
                // `Service` is not initialised.
                String locale = ai.metaData.getString(LOCALE_KEY);
                final String SERVER_KEY = "TelratroSDKServer";
                String server = ai.metaData.getString(SERVER_KEY);
                wazzAdvertising = new WazzAdvertising(server);

                // Prefers the network country; an empty or null result falls back to the country
                // of the app's configured locale.
                String deviceCountry = Tools.getCountryFromNetwork(context);
                if (TextUtils.isEmpty(deviceCountry)) {
                    deviceCountry = app.getResources()
                            .getConfiguration().locale.getCountry();
                }
                // A missing manifest locale falls back to the device's default language code, e.g.
                // "en".
                if (locale == null) {
                    locale = Locale.getDefault().getLanguage();
                }

                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // `Service` is set up here, before any event below is added.
                Service.getInstance().init(
                        sdkKey,
                        context.getPackageName(),
                        locale,
                        deviceCountry,
                        pi.versionCode,
                        userInfo,
                        server
                );

                Service.getInstance().addEvent(new Event(Event.Type.APP_LOAD));

                Log.d(LOG_TAG, "TelratroSDK inited");
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }

            // Runs even when meta-data loading failed above, so install events may be queued on a
            // `Service` that was never initialised.
            SharedPreferences sp
                    = context.getSharedPreferences(
                    USER_PREFS, Context.MODE_PRIVATE);
            // The flag is written before the events are queued. The block therefore runs only
            // while the preference is unset, normally once per install until app data is cleared.
            if (!sp.getBoolean(INSTALL_KEY, false)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(INSTALL_KEY, true);
                editor.apply();

                Service.getInstance().addEvent(new Event(Event.Type.APP_INSTALL));

                Event referrerEvent = new Event(Event.Type.REFERRER_RECEIVED);
                try {
                    // Read under the key spelled "refferer" from the same preferences file; an
                    // empty string is sent when nothing is stored.
                    String referrer = sp.getString("refferer", "");
                    referrerEvent.details.put("referrer", referrer);
                    Log.d(LOG_TAG, "WA Send referrer: " + referrer);
                } catch (JSONException e) {}

                Service.getInstance().addEvent(referrerEvent);
            }
        }
    }

    /**
     * Notifies the Java listener first, then Unity with the fixed message "ad_closed".
     */
    @Override
    public void onAdClosed() {
        if (onInterstitialClosed != null)
            onInterstitialClosed.onAdClosed();

        if (interstitialClosedGameObject != null
                && interstitialClosedCallbackMethod != null) {
            UnityPlayer.UnitySendMessage(
                    interstitialClosedGameObject,
                    interstitialClosedCallbackMethod, "ad_closed");
        }
    }

    /**
     * Both overloads keep their targets. After a Java receiver and a Unity target have each been
     * registered, one result reaches both.
     */
    public void loadSeeAlso(SeeAlsoReceiver seeAlsoReceiver) {
        this.seeAlsoReceiver = seeAlsoReceiver;
        loadSeeAlso();
    }

    public void loadSeeAlso(String gameObject,
                            String callbackMethod) {
        seeAlsoGameObject = gameObject;
        seeAlsoCallbackMethod = callbackMethod;
        loadSeeAlso();
    }

    public String getSeeAlsoJson() {
        return seeAlsoData;
    }

    /**
     * The Java receiver gets the raw bitmap. For Unity the bitmap is PNG-encoded, turned into
     * Base64 and wrapped in JSON with keys "text" (the url) and "image".
     */
    @Override
    public void onSeeAlsoReceived(String url,
                                  Bitmap bitmap,
                                  Runnable action) {
        seeAlsoAction = action;

        if (seeAlsoReceiver != null)
            seeAlsoReceiver.onSeeAlsoReceived(url, bitmap, action);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        String imageBase64 =
                Base64.encodeToString(byteArray, Base64.DEFAULT);

        JSONObject json = new JSONObject();
        try {
            json.put("text", url);
        } catch (JSONException e) { e.printStackTrace(); }
        try {
            json.put("image", imageBase64);
        } catch (JSONException e) { e.printStackTrace(); }
        // Cleared first so that a serialisation failure leaves null rather than the previous
        // item's JSON.
        seeAlsoData = null;
        try {
            seeAlsoData = json.toString(0);
        } catch (JSONException e) { e.printStackTrace(); }

        if (seeAlsoGameObject != null
                && seeAlsoCallbackMethod != null) {
            UnityPlayer.UnitySendMessage(
                    seeAlsoGameObject,
                    seeAlsoCallbackMethod, seeAlsoData);
        }
    }

    /**
     * Does nothing until a see-also item has been received.
     */
    public void onSeeAlsoClick() {
        if (seeAlsoAction != null)
            seeAlsoAction.run();
    }

    /**
     * Queued without checking `isInited`; the strings are passed unchanged to `CustomEvent`.
     */
    public void logEvent(String... eventSet) {

        Service.getInstance().addEvent(new CustomEvent(eventSet));

    }
}
