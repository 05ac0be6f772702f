/*
 * Shows a small round launcher icon in an overlay window at the top end corner of the screen, and
 * reopens BubbleActivity with the same check-in when it is tapped. minimized starts the service as
 * a foreground service with the check-in on its intent. onStartCommand reads the check-in back,
 * replaces any head already shown and adds the new one, and onDestroy takes it away. The windows
 * and head fields are shared by these calls, and head is null whenever no head has been added.
 */
package com.zenbeto.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * The minimized bubble: a floating head over other apps that reopens the bubble on a tap. Needs
 * the overlay permission.
 */
public class ChatHeadService extends Service {
    /** The foreground notification's id, beside CallNotifier's. */
    private static final int ID = 4202;

    private WindowManager windows;
    private ImageView head;

    /**
     * Because this uses startForegroundService, onStartCommand has to call startForeground on
     * every start, which it does before building the head.
     */
    static void minimized(Context context, Checkin checkin) {
        ContextCompat.startForegroundService(context,
                checkin.into(new Intent(context, ChatHeadService.class)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the notification names Channels.CHAT_HEAD as its channel.
        Channels.ensure(this);
        startForeground(ID, new NotificationCompat.Builder(this, Channels.CHAT_HEAD)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.channel_chat_head))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build());
        // A second start while a head is shown would otherwise leave the earlier view on screen
        // with nothing holding a reference to remove it.
        removeHead();
        // The click listener captures this check-in, so each head reopens the check-in it was
        // started with.
        Checkin checkin = Checkin.from(intent);
        head = new ImageView(this);
        head.setImageResource(R.mipmap.ic_launcher_round);
        // The bubble stops this service as it opens, which takes the head away.
        head.setOnClickListener(v -> startActivity(checkin.into(new Intent(this, BubbleActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        // This is 56 dp in pixels: at density 2.0 it is 112 px, and at 2.75 it is 154 px.
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        // TYPE_APPLICATION_OVERLAY is required from API 26 and TYPE_PHONE is used below it.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windows = getSystemService(WindowManager.class);
        windows.addView(head, params);
        // After the process is killed, the service is not recreated, so a head only returns with a
        // fresh start that carries a check-in.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeHead();
        super.onDestroy();
    }

    private void removeHead() {
        if (head != null) windows.removeView(head);
        // Nulling head turns a later call, such as the one from onDestroy, into a no-op.
        head = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }
}
