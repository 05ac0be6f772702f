/*
 * Robolectric tests of the incoming check-in call. A Firebase push posts a full-screen
 * notification whose channel rings with the soft ring. The ringing screen shows the title and body
 * and plays the ring. Answering opens MainActivity in call mode for one getLaunch only, and the
 * ring stops on a volume key, on dismiss, or after about 45 seconds.
 */
package com.zenbeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final Intent checkin = new Intent().putExtra("checkin_id", "c7").putExtra("agent", "night")
            .putExtra("title", "Evening check-in").putExtra("body", "How was today?");
    private ShadowMediaPlayer ring;

    @Before
    public void softRingPlays() {
        // ShadowMediaPlayer needs info registered for a data source before it can be prepared,
        // here 60 s of audio for the soft ring.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Channels.softRing(context)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Keeps the shadow of the most recently created player, which is the ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ring = shadow);
    }

    @Test
    public void aPushRingsTheCheckinFullScreen() throws Exception {
        // The push service is found through the manifest's MESSAGING_EVENT filter, so the manifest
        // wiring is tested as well.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        String service = context.getPackageManager().queryIntentServices(push, 0).get(0).serviceInfo.name;

        Robolectric.buildService(Class.forName(service).asSubclass(PushService.class),
                push.putExtras(checkin)).create().startCommand(0, 1);

        Notification call = shadowOf(notifications).getNotification(CallNotifier.ID);
        assertEquals("checkin_calls_soft", call.getChannelId());
        assertEquals(Channels.softRing(context), notifications.getNotificationChannel(Channels.CALLS).getSound());
        // The full-screen intent opens IncomingCallActivity and carries the check-in's extras.
        Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("c7", screen.getStringExtra("checkin_id"));
        assertEquals("Evening check-in", screen.getStringExtra("title"));
    }

    @Test
    public void answerOpensTheCallInTheApp() throws Exception {
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, checkin).setup().get();
        // In the screen's layout, children 0 and 1 are the title and body, 2 answers, and 3 closes
        // the screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Evening check-in", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("How was today?", ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, ring.getState());

        // Answering ends the ring, finishes the screen and starts an intent, which is handed to a
        // new MainActivity.
        root.getChildAt(2).performClick();

        assertEquals(ShadowMediaPlayer.State.END, ring.getState());
        assertTrue(screen.isFinishing());
        Intent open = shadowOf(screen).getNextStartedActivity();
        MainActivity app = Page.start(MainActivity.class, open).get();
        JSONObject launch = Page.call(app, "getLaunch", "{}").getJSONObject("data");
        assertEquals("call", launch.getString("mode"));
        assertEquals("night", launch.getString("agent"));
        assertEquals("c7", launch.getString("checkinId"));
        // A second getLaunch reads "app", so the call launch is given only once.
        assertEquals("app", Page.call(app, "getLaunch", "{}").getJSONObject("data").getString("mode"));
    }

    @Test
    public void theRingStopsByVolumeKeyLaterOrTime() {
        // Ringing first posts the notification, so the test can check that the volume key clears
        // it.
        CallNotifier.ring(context, Checkin.from(checkin));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, checkin).setup().get();

        // The volume key is consumed, ends the ring and cancels the notification with
        // CallNotifier.ID.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(ShadowMediaPlayer.State.END, ring.getState());
        assertNull(shadowOf(notifications).getNotification(CallNotifier.ID));
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(3).performClick();
        assertTrue(screen.isFinishing());

        // A fresh screen rings on its own. It is still playing at 44 s and ended by 45 s.
        Robolectric.buildActivity(IncomingCallActivity.class, checkin).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertEquals(ShadowMediaPlayer.State.STARTED, ring.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, ring.getState());
    }
}
