/*
 * Robolectric shadow for GoogleApiAvailability that reports Play services as available to every
 * caller. A test opts in with @Config(shadows = ShadowPlayServices.class).
 */
package com.cysalio.raqmo;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's part: Play services is there (Robolectric's device has none). */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
