// Stand-in for play-services-gcm's GoogleCloudMessaging, which no registry serves: the token scope only.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
