/*
 * Keeps the WeChat app id and optional universal link in a private SharedPreferences file so they
 * outlive the process; WechatHub.ensureApi reads the app id back when nothing has registered yet.
 */
package ee.talteza.plugin.capacitor_wechat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the WeChat app id and universal link in shared preferences.
 */
abstract class WechatConfig {

    private static final String PREF_NAME = "CapacitorWechatConfig";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_UNIVERSAL_LINK = "universalLink";

    /**
     * Returns null when no app id has been saved.
     */
    static String getAppId(Context context) {
        return prefs(context).getString(KEY_APP_ID, null);
    }

    static String getUniversalLink(Context context) {
        return prefs(context).getString(KEY_UNIVERSAL_LINK, null);
    }

    /** Saves the app id; a null universal link removes the stored one. */
    static void saveConfig(Context context, String appId, String universalLink) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(KEY_APP_ID, appId);
        if (universalLink != null) {
            editor.putString(KEY_UNIVERSAL_LINK, universalLink);
        } else {
            editor.remove(KEY_UNIVERSAL_LINK);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getAppId already sees the new id.
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
