/*
 * Fetches a GCM registration token for the configured sender on the service's worker thread and
 * hands it on in a broadcast with a "token" extra. A failed fetch is only logged, and then no
 * broadcast goes out.
 */
package com.cysalio.raqmo;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

// GCMのトークンを取得し、MainActivityにブロードキャストで渡すサービスです。
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d("GCM", "token: " + token);
            // The action is the package name plus ".puttoken", so a receiver must register for
            // exactly that string.
            Intent broadcast = new Intent(getPackageName() + ".puttoken");
            broadcast.putExtra("token", token);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            Log.e("GCM", "getToken failed", e);
        }
    }
}
