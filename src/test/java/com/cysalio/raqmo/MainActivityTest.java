/*
 * Tests MainActivity's start-up against the push API server. On a first launch the device is
 * registered, its uuid is stored in default SharedPreferences, and the start page is loaded with
 * that uuid; a later start reuses the uuid. A second test closes the server so registration fails,
 * and presses Retry once a new server runs. It then checks that another activity in the same
 * process skips registration and loads the plain start page with the splash hidden.
 */
package com.cysalio.raqmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import example.service.PushApiServer;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstLaunchRegistersTheDeviceAndLoadsItsStartPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashScreen).getVisibility());
        waitFor(() -> loadedUrl(activity) != null);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String uuid = pref.getString("uuid", null);
        // The start page is the app71 path with the stored uuid and appno as its query. The
        // server's record for that uuid must carry the same appno, the type and the build
        // fingerprint.
        assertEquals("https://app.service.example/new/app71/?uuid=" + uuid + "&appno=71", loadedUrl(activity));
        Map<String, String> device = server.device(uuid);
        assertEquals("71", device.get("appno"));
        assertEquals("2", device.get("type"));
        assertEquals(Build.FINGERPRINT, device.get("hwid"));
        // After registration, a session cookie must be set for the push path in the WebView's
        // CookieManager.
        assertTrue(CookieManager.getInstance().getCookie("https://app.service.example/push").startsWith("session="));

        // A later process start sends the stored uuid, and the server keeps it.
        ((TheApplication) activity.getApplication()).mRegisterDeviceInitial = true;
        // Setting mRegisterDeviceInitial on the application makes this launch register again, as a
        // new process would. The last request must then carry the stored uuid, and the stored uuid
        // must stay unchanged.
        MainActivity later = launch().get();
        assertEquals(uuid, server.requests.get(server.requests.size() - 1).get("uuid"));
        assertEquals(uuid, pref.getString("uuid", null));
        assertEquals("https://app.service.example/new/app71/?uuid=" + uuid + "&appno=71", loadedUrl(later));
    }

    @Test
    public void failedRegistrationOffersRetry_thenASecondActivityLoadsAtOnce() throws Exception {
        // With the server closed, registration cannot connect. The activity must then show the
        // network failure dialog with a Retry button and load no page.
        server.close();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> activity.getString("network_fail_title").equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Retry), failure.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(null, loadedUrl(activity));

        // A new server must be listening before Retry is pressed, because Retry repeats the
        // registration request.
        server = new PushApiServer(443);
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> loadedUrl(activity) != null);
        assertTrue(loadedUrl(activity).startsWith("https://app.service.example/new/app71/?uuid="));
        // This request count is the baseline that proves the second activity sends nothing.
        int requests = server.requests.size();

        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        // The second activity runs in the same process, after registration has succeeded. It must
        // load the start page without the uuid query at once and keep the splash invisible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, second.findViewById(R.id.splashScreen).getVisibility());
        assertEquals("https://app.service.example/new/app71/", loadedUrl(second));
        assertEquals(requests, server.requests.size());
    }
}
