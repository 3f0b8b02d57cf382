/*
 * Runs MainActivity once under Robolectric with Play services present and the push API server
 * running. It runs the registration service if the activity started one, then waits until the
 * server holds a token or an alert dialog appears. It prints the loaded URL, the stored uuid, the
 * server's token and any dialog still showing.
 */
package com.cysalio.raqmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * The README's start: Robolectric hosts the app on a device with Play services, beside the push
 * API stand-in, and this prints what the app shows. Not part of the default test run.
 */
@Config(shadows = ShadowPlayServices.class)
public class StartExample extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The host runs the token service that the app starts.
        Intent service = shadowOf(activity).getNextStartedService();
        // The started service may be null, so it runs only when present.
        if (service != null) {
            runService(RegistrationIntentService.class, service);
        }
        String uuid;
        try {
            waitFor(() -> deviceToken(activity) != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            uuid = PreferenceManager.getDefaultSharedPreferences(activity).getString("uuid", null);
            System.out.println("WebView loads: " + loadedUrl(activity));
            System.out.println("Device uuid: " + uuid + ", token held by the push API: " + deviceToken(activity));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
        }
    }

    /**
     * Returns null while no uuid is stored, while the server has no record for it, or while the
     * record has no token.
     */
    private static String deviceToken(MainActivity activity) {
        String uuid = PreferenceManager.getDefaultSharedPreferences(activity).getString("uuid", null);
        Map<String, String> device = uuid == null ? null : server.device(uuid);
        return device == null ? null : device.get("token");
    }
}
