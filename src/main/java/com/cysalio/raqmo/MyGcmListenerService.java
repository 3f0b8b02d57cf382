/*
 * Handles each incoming push message. When MainActivity reports it is in the foreground, the
 * message extras are rebroadcast under a package-scoped action. Otherwise a status-bar
 * notification is posted whose tap reopens MainActivity with the same extras. A static counter
 * gives each notification and its pending intent a distinct id.
 */
package com.cysalio.raqmo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

// プッシュ通知を受信したときに呼び出されるサービスです。
public class MyGcmListenerService extends GcmListenerService {

    /**
     * Used as both request code and notification id, so a later message does not replace an
     * earlier notification or its intent.
     */
    private static int notificationId = 0;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("GCM", "onMessageReceived");
        if (MainActivity.isForeground()) {
            // 自アプリを表示中の場合
            Intent intent = new Intent(getPackageName() + ".notification_broadcast");
            intent.putExtras(data);
            sendBroadcast(intent);

        } else {
            // 通知バーに通知を表示し、タッチでMainActivityを起動する
            Context context = getBaseContext();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setAutoCancel(true); // 自動クリアに
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSmallIcon(R.mipmap.ic_launcher_small);

            // 通知にタッチしたときの遷移先を設定
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new
            // one, and NEW_TASK is needed because a service starts it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(data); // GCMのエクストラをインテントに引き継がせる
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            String message = data.getString("alert"); // GCMのアラートを通知
            if (message != null) {
                builder.setTicker(message);
                builder.setContentText(message);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
            NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Post-increment gives the first notification id 0 and the next 1, matching the
            // request code used above.
            nMgr.notify(notificationId++, builder.build());
        }
    }
}
