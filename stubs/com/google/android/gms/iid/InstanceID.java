// Stand-in for play-services-gcm's InstanceID, which no registry serves: makes a random token for
// the app, per sender and scope, and keeps it in its own SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

public class InstanceID {
    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = mStore.getString(key, null);
        // Unlike the library, which fetches tokens from the GCM servers and may throw IOException,
        // this makes one locally.
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            mStore.edit().putString(key, token).commit();
        }
        return token;
    }
}
