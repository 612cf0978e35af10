/*
 * Reads and writes app settings in the private shared-preferences file "PrefManager". It also
 * holds a process-wide default host URL in a static field, which
 * WebViewActivity.SeedDefaultConfiguration fills from a string resource.
 */
package com.aran.common.config;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    /**
     * Stays null until seeded; every request and index URL is built from it.
     */
    public static String DefaultHostUrl;

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences("PrefManager", Context.MODE_PRIVATE);
    }

    public static String GetDefHostUrl() {
        return DefaultHostUrl;
    }

    public String UserToken() {
        // Null when no token is stored; WebViewActivity then skips push-token registration.
        return pref.getString("UserToken", null);
    }

    public String RoleType() {
        return pref.getString("RoleType", null);
    }

    public String GetGcmToken() {
        return pref.getString("GcmToken", null);
    }

    public boolean ApnTokenRegistred() {
        // False until the server answers "1" to a token registration.
        return pref.getBoolean("ApnTokenRegistred", false);
    }

    public void SetApnTokenRegistred(boolean registred) {
        pref.edit().putBoolean("ApnTokenRegistred", registred).apply();
    }
}
