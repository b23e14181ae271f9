// Stand-in for Google Play services' advertising id client (play-services-ads-identifier).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

/**
 * Keeps one advertising id per installation in shared preferences, made on first request, and
 * answers it with the user's limit-ad-tracking choice stored beside it.
 */
public class AdvertisingIdClient {
    static final String PREFERENCES = "com.google.android.gms.ads.identifier";
    static final String KEY_ID = "advertising_id";
    static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        SharedPreferences preferences =
            context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return new Info(id, preferences.getBoolean(KEY_LIMIT_AD_TRACKING, false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
