// Stand-in for play-services-gcm's InstanceIDListenerService, which no registry serves: a started
// intent with the action com.google.android.gms.iid.InstanceID reaches onTokenRefresh.
package com.google.android.gms.iid;

import android.app.IntentService;
import android.content.Intent;

public abstract class InstanceIDListenerService extends IntentService {

    public InstanceIDListenerService() {
        super("InstanceIDListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            onTokenRefresh();
        }
    }

    public void onTokenRefresh() {
    }
}
