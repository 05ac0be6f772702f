/*
 * Posts and removes the single incoming-call notification: ring builds an ongoing, call-category
 * notification whose tap or full-screen launch opens IncomingCallActivity with the check-in filled
 * in by checkin.into, and cancel removes it. Both use the same fixed ID, so a new ring replaces
 * the previous notification instead of adding another.
 */
package com.zenbeto.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Owns the one incoming-call notification, which opens
 * {@link IncomingCallActivity}.
 */
final class CallNotifier {
    /**
     * Serves as both the notification ID and the PendingIntent request code, and cancel depends on
     * the same value.
     */
    static final int ID = 4201;

    static void ring(Context context, Checkin checkin) {
        // The CALLS channel must exist before posting on Android O and later.
        Channels.ensure(context);
        Intent screen = checkin.into(new Intent(context, IncomingCallActivity.class))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Because the request code is fixed, FLAG_UPDATE_CURRENT replaces the extras of any
        // existing PendingIntent, so the screen opens with the newest check-in.
        PendingIntent open = PendingIntent.getActivity(context, ID, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context, Channels.CALLS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(checkin.title).setContentText(checkin.body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                // The ring stops on its own after a minute.
                .setTimeoutAfter(60_000L)
                .setFullScreenIntent(open, true)
                .setContentIntent(open);

        // If notifications are disabled, nothing is posted and the call does not ring.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            NotificationManagerCompat.from(context).notify(ID, n.build());
        }
    }

    static void cancel(Context context) {
        NotificationManagerCompat.from(context).cancel(ID);
    }

}
