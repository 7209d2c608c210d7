package com.teldedex.taxinapoli.classes.network.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.teldedex.taxinapoli.MainActivity;
import com.teldedex.taxinapoli.R;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Receives the pushed messages (e.g. a ride update: section "RH", the user's session and the
 * ride id), raises the launcher badge and posts a notification that opens MainActivity with the
 * message's values as String extras.
 */
public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        QuickstartPreferences.setBadgeCount(QuickstartPreferences.getBadgeCount() + 1);
        ShortcutBadger.applyCount(getApplicationContext(), QuickstartPreferences.getBadgeCount());

        // MainActivity reads the extras only in onCreate, so it is created anew on top of a
        // cleared task.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (String key : new String[] { "message", "session", "section", "id" }) {
            intent.putExtra(key, data.getString(key));
        }
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.img_logo8888_small)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setNumber(QuickstartPreferences.getBadgeCount())
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification.build());
    }
}
