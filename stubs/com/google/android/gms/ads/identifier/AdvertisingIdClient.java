// Stand-in for Play services' advertising-ID client (Play services are not on this host): one
// random ID per install, kept in the app's preferences. Like the real client, it refuses the
// main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Declares no checked exceptions, unlike Play services, whose version throws IOException and
     * the Play-services-unavailable exceptions.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");

        SharedPreferences preferences = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            if (!preferences.contains("id"))
                preferences.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return new Info(preferences.getString("id", null));
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
