/*
 * Tests GCM handling: delivery of the registration token to the push API, and messages that arrive
 * in the foreground or the background. Messages are built as c2dm RECEIVE intents and run through
 * MyGcmListenerService with runService, so the handler and anything it posts finish before the
 * asserts. Tests that need Play services present use ShadowPlayServices; without it MainActivity
 * shows the Play services error dialog. A message shows as a dialog after an activity has
 * launched, and as a notification in the test that launches none first.
 */
package com.cysalio.raqmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTestBase {

    /**
     * Builds a GCM receive intent with a fixed "from" extra and the given strings as key/value
     * pairs. The arguments must come in pairs, because an odd count reads past the end of the
     * array.
     */
    private static Intent message(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "sender");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void withoutPlayServicesItsErrorDialogShowsAndCancelFinishes() {
        // Robolectric's device has no Play services, so no token service starts and the error
        // dialog is the latest dialog. Cancelling it must finish the activity.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(activity).getNextStartedService());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void theTokenReachesThePushApiOnce() {
        MainActivity activity = launch().get();
        // The launch must start RegistrationIntentService. Running it here delivers the token
        // broadcast to the activity.
        Intent registration = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        runService(RegistrationIntentService.class, registration);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String uuid = pref.getString("uuid", null);
        // The token reaches the server through a background request, so the test polls until the
        // device record holds it. It then checks that this token equals the one stored in
        // preferences.
        waitFor(() -> server.device(uuid).get("token") != null);
        assertEquals(pref.getString("token", null), server.device(uuid).get("token"));

        // The same token again sends nothing.
        int requests = server.requests.size();
        // A second run yields the same token, so the request count must stay the same.
        runService(RegistrationIntentService.class, registration);
        assertEquals(requests, server.requests.size());

        // A token refresh fetches the token again.
        runService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"));
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void aMessageInTheForegroundShowsADialogAndPlaysTheSound() {
        Context context = RuntimeEnvironment.getApplication();
        // The default notification sound gets a 500 ms duration so that a shadow MediaPlayer can
        // play it. The ring stream volume is set to 5 before the message arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The launch happens before the message, so the message shows as a dialog with the app
        // name as its title.
        MainActivity activity = launch().get();

        runService(MyGcmListenerService.class, message("alert", "Sale today", "url", "https://www.example.org/sale", "sound", "default"));
        AlertDialog dialog = latestAlert();
        assertEquals("Sale today", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals("閉じる", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // In the foreground no notification is posted, and the most recently created player must
        // be playing the sound.
        assertEquals(0, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertTrue(players.get(players.size() - 1).isPlaying());
        // The positive button opens the http(s) url in a view intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.org/sale", opened.getDataString());

        // A link that is not http(s) opens nothing; a message without alert shows nothing.
        runService(MyGcmListenerService.class, message("alert", "Call us", "url", "tel:0312345678"));
        // The positive button on a tel: url starts nothing.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A message with only a url must leave the latest dialog as the same object.
        AlertDialog shown = latestAlert();
        runService(MyGcmListenerService.class, message("url", "https://www.example.org/"));
        assertSame(shown, latestAlert());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void aMessageInTheBackgroundPostsANotificationThatOpensMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // No activity has launched, so both messages post notifications. The one without alert has
        // null text.
        runService(MyGcmListenerService.class, message("alert", "Sale today"));
        runService(MyGcmListenerService.class, message("url", "https://www.example.org/"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(2, manager.getActiveNotifications().length);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        Notification alert = notifications.get(0);
        assertEquals(app.getString(R.string.app_name), alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale today", alert.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notifications.get(1).extras.getCharSequence(Notification.EXTRA_TEXT));

        // A fresh MainActivity shows the message once the splash has faded after the first page.
        Intent tapped = shadowOf(alert.contentIntent).getSavedIntent();
        // The notification's content intent is read from its PendingIntent shadow and used to
        // start a new MainActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        MainActivity activity = controller.get();
        waitFor(() -> loadedUrl(activity) != null);
        WebView webView = webView(activity);
        // Firing onPageFinished by hand is not enough. The message dialog waits until the splash
        // fade ends.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl(activity));
        assertNull(latestAlert());
        fadeSplash(activity);
        assertEquals("Sale today", shadowOf(latestAlert()).getMessage().toString());

        // An open MainActivity gets the tapped notification as a new intent.
        controller.newIntent(new Intent(tapped).putExtra("alert", "Second sale"));
        // Sent to the running activity, the new intent shows its alert right away, without another
        // fade.
        assertEquals("Second sale", shadowOf(latestAlert()).getMessage().toString());
    }
}
