/*
 * Holds mutable device registration flags, shared app-wide through the Application instance.
 */
package com.cysalio.raqmo;

import android.app.Application;

public class TheApplication extends Application {
    public boolean mRegisterDeviceWaiting = false;
    public boolean mRegisterDeviceInitial = true;
    public boolean mDeviceTokenChanged = false;
}
