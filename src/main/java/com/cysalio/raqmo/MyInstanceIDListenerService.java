package com.cysalio.raqmo;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

// なにかの拍子にGCM登録IDが変更された時に呼び出されるサービスです。
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        Log.d("GCM", "onTokenRefresh");
        // Runs on every refresh, including the first token generation, so registration always goes
        // through RegistrationIntentService.
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
