/*
 * Robolectric tests of BubbleActivity and how it hands off to ChatHeadService. Opening the bubble
 * stops the head. Back or close, with overlays allowed, finishes the bubble and starts the head,
 * and tapping the head reopens the bubble. An outside touch without the overlay permission only
 * closes the bubble, and openApp passes the check-in on to MainActivity in chat mode.
 */
package com.zenbeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    /**
     * Title and body are left off, so Checkin.from reads them as null.
     */
    private final Intent checkin = new Intent().putExtra("checkin_id", "c7").putExtra("agent", "night");

    @Test
    public void backMinimizesToTheHeadWhichReopensTheBubble() throws Exception {
        // The overlay permission is granted so that back minimizes to the head instead of only
        // closing.
        ShadowSettings.setCanDrawOverlays(true);
        BubbleActivity bubble = Page.start(BubbleActivity.class, checkin).get();
        // The stopped-service queue shows that opening the bubble stopped any head first.
        assertEquals(ChatHeadService.class.getName(),
                shadowOf(bubble).getNextStoppedService().getComponent().getClassName());
        JSONObject launch = Page.call(bubble, "getLaunch", "{}").getJSONObject("data");
        assertEquals("bubble", launch.getString("mode"));
        assertEquals("night", launch.getString("agent"));

        bubble.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(bubble.isFinishing());
        // Robolectric records started services without running them, so this intent, which carries
        // the check-in, is fed to a service built by hand.
        Intent minimized = shadowOf(bubble).getNextStartedService();
        ShadowWindowManagerImpl windows = Shadow.extract(bubble.getSystemService(WindowManager.class));
        // Views already in the window manager are counted, so the head is the view at index shown.
        int shown = windows.getViews().size();
        ServiceController<ChatHeadService> head = Robolectric.buildService(ChatHeadService.class, minimized)
                .create().startCommand(0, 1);
        assertEquals(shown + 1, windows.getViews().size());

        // The head's click listener starts BubbleActivity with checkin_id c7, as read back from
        // the service's intent.
        windows.getViews().get(shown).performClick();
        Intent reopened = shadowOf(head.get()).getNextStartedActivity();
        assertEquals(BubbleActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("c7", reopened.getStringExtra("checkin_id"));
        // Destroying the service runs removeHead, which brings the view count back to where it
        // was.
        head.destroy();
        assertEquals(shown, windows.getViews().size());
    }

    @Test
    public void aNewIntentToTheBubbleIsAlwaysABubbleLaunch() throws Exception {
        ActivityController<BubbleActivity> controller = Page.start(BubbleActivity.class, checkin);
        BubbleActivity bubble = controller.get();
        Page.call(bubble, "addListener", "{\"eventName\":\"launch\"}");

        // The new intent asks for mode "call" with agent "day". The bubble still reports "bubble"
        // as the mode but takes the new agent.
        controller.newIntent(new Intent().putExtra("launch", "call").putExtra("agent", "day"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("bubble", Page.last(bubble).getJSONObject("data").getString("mode"));
        assertEquals("day", Page.call(bubble, "getLaunch", "{}").getJSONObject("data").getString("agent"));
    }

    @Test
    public void withoutOverlayAnOutsideTouchOnlyCloses() {
        BubbleActivity bubble = Page.start(BubbleActivity.class, checkin).get();
        // Drains the stop made on opening, so the null check below sees only services started by
        // the touch.
        shadowOf(bubble).getNextStoppedService();

        // An ACTION_OUTSIDE touch without the overlay permission finishes the bubble and starts no
        // head.
        bubble.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));

        assertTrue(bubble.isFinishing());
        assertNull(shadowOf(bubble).getNextStartedService());
    }

    @Test
    public void closeMinimizesTheBubbleAndFinishesTheApp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        BubbleActivity bubble = Page.start(BubbleActivity.class, checkin).get();
        // close minimizes just as back does: the bubble finishes and ChatHeadService is started.
        assertTrue(Page.call(bubble, "close", "{}").getBoolean("success"));
        assertTrue(bubble.isFinishing());
        assertEquals(ChatHeadService.class.getName(),
                shadowOf(bubble).getNextStartedService().getComponent().getClassName());

        MainActivity app = Page.start(MainActivity.class, new Intent()).get();
        // On MainActivity, the same close call only finishes the activity.
        Page.call(app, "close", "{}");
        assertTrue(app.isFinishing());
    }

    @Test
    public void openAppLeavesTheBubbleForTheChat() throws Exception {
        BubbleActivity bubble = Page.start(BubbleActivity.class, checkin).get();

        // openApp starts MainActivity with launch "chat" and the bubble's agent, then finishes the
        // bubble.
        assertTrue(Page.call(bubble, "openApp", "{}").getBoolean("success"));

        Intent open = shadowOf(bubble).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("chat", open.getStringExtra("launch"));
        assertEquals("night", open.getStringExtra("agent"));
        assertTrue(bubble.isFinishing());
    }
}
