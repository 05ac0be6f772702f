package com.zenbeto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * The one place notification channels are provisioned.
 */
final class Channels {
    static final String CALLS = "checkin_calls_soft";
    static final String CHATS = "checkin_chats";
    static final String CHAT_HEAD = "chat_head";

    // The previous calls channel. Channel settings can't change once created,
    // so the old one is deleted in favour of the new id.
    private static final String OLD_CALLS = "checkin_calls";

    /**
     * Vibration timings in ms, alternating off and on: start at once, buzz 300, pause 200, buzz
     * 300.
     */
    private static final long[] RING = {0, 300, 200, 300};

    /** The soft incoming-call tone bundled with the app. */
    static Uri softRing(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.soft_ring);
    }

    /**
     * Runs before every ring. Re-creating an existing channel keeps the user's settings, so the
     * sound and vibration set here apply only when the channel is first created.
     */
    static void ensure(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Pre-O has no channels.
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.deleteNotificationChannel(OLD_CALLS);
        NotificationChannel calls = new NotificationChannel(CALLS,
                context.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
        calls.enableVibration(true);
        calls.setVibrationPattern(RING);
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        calls.setSound(softRing(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

        NotificationChannel chats = new NotificationChannel(CHATS,
                context.getString(R.string.channel_chats), NotificationManager.IMPORTANCE_HIGH);
        chats.enableVibration(true);
        chats.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Quiet: it only says the chat head is up.
        NotificationChannel head = new NotificationChannel(CHAT_HEAD,
                context.getString(R.string.channel_chat_head), NotificationManager.IMPORTANCE_MIN);

        nm.createNotificationChannel(calls);
        nm.createNotificationChannel(chats);
        nm.createNotificationChannel(head);
    }
}
