/*
 * Robolectric tests of the gate. They cover the page's calls that set the lists and words and read
 * or trim the event record, GateService sending a marked app home or a marked site back under a
 * cover window with its timings, and the address matching in Gate.gatedHost. Each test instance
 * sets up its own GateService, and the cover is found as the last view in that service's window
 * manager shadow.
 */
package com.zenbeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GateService gate = Robolectric.setupService(GateService.class);
    private final ShadowWindowManagerImpl windows = Shadow.extract(gate.getSystemService(WindowManager.class));

    @Test
    public void thePageKeepsTheGatesListsAndEvents() throws Exception {
        MainActivity app = Page.start(MainActivity.class, new Intent()).get();

        // The title is set from the owner's words, and body has no word, so Gate.word falls back
        // to R.string.gate_body.
        Page.call(app, "setGate", "{\"packages\":[\"com.example.game\"],\"hosts\":[\"example.com\"],"
                + "\"words\":{\"title\":\"Not now\"}}");
        assertEquals(Collections.singleton("com.example.game"), Gate.packages(context));
        assertEquals(Collections.singleton("example.com"), Gate.hosts(context));
        assertEquals("Not now", Gate.word(context, "title", R.string.gate_title));
        assertEquals(context.getString(R.string.gate_body), Gate.word(context, "body", R.string.gate_body));

        assertFalse(Page.call(app, "getGate", "{}").getJSONObject("data").getBoolean("on"));
        // The setting holds colon-separated flattened names. Gate.isOn splits on ":", and
        // unflattenFromString expands ".GateService" to com.zenbeto.app.GateService, which matches
        // the second entry.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:com.zenbeto.app/.GateService");
        assertTrue(Page.call(app, "getGate", "{}").getJSONObject("data").getBoolean("on"));

        // Connecting records "on" and unbinding records "off", in that order.
        gate.onServiceConnected();
        idle(1);
        gate.onUnbind(new Intent());
        JSONArray events = Page.call(app, "getGateEvents", "{}").getJSONObject("data").getJSONArray("events");
        assertEquals("on", events.getJSONObject(0).getString("type"));
        assertEquals("off", events.getJSONObject(1).getString("type"));

        // Gate.forget keeps only events whose time is strictly after until, so passing the "on"
        // event's own time drops it and keeps "off".
        Page.call(app, "forgetGateEvents", "{\"until\":" + events.getJSONObject(0).getLong("time") + "}");
        events = Page.call(app, "getGateEvents", "{}").getJSONObject("data").getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("off", events.getJSONObject(0).getString("type"));
    }

    @Test
    public void aMarkedAppIsSentHomeUnderTheCover() throws Exception {
        // The service is connected before configure writes the preferences.
        gate.onServiceConnected();
        Gate.configure(context, Collections.singleton("com.example.game"), new HashSet<>(),
                new JSONObject().put("title", "Not now"));

        // A content change inside the marked app does nothing, and only a window state change
        // catches it.
        gate.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.game"));
        assertTrue(shadowOf(gate).getGlobalActionsPerformed().isEmpty());
        gate.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.game"));

        // The app is caught with a single HOME action, and the cover's first child shows the
        // owner's title.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(gate).getGlobalActionsPerformed());
        assertEquals("Not now", text(cover(), 0).getText().toString());
        // Index 1, because index 0 is the "on" event from onServiceConnected.
        JSONObject caught = new JSONArray(Gate.events(context)).getJSONObject(1);
        assertEquals("caught", caught.getString("type"));
        assertEquals("com.example.game", caught.getString("target"));
    }

    @Test
    public void aMarkedSiteGoesBackAndTheCoverBreathesThenCloses() throws Exception {
        // Animations off, as a device may have them: Robolectric's animation frames move its clock.
        ValueAnimator.setDurationScale(0);
        gate.onServiceConnected();
        Gate.configure(context, new HashSet<>(), Collections.singleton("example.com"), new JSONObject());
        AccessibilityNodeInfo bar = new AccessibilityNodeInfo();
        bar.setText("https://www.Example.com/news");
        bar.setFocused(true);
        // The root node returns the bar only for Chrome's url_bar view id.
        shadowOf(gate).setRootInActiveWindow(new AccessibilityNodeInfo() {
            @Override
            public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
                return id.equals("com.android.chrome:id/url_bar") ? Arrays.asList(bar) : Collections.emptyList();
            }
        });

        // Still being typed.
        gate.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome"));
        assertTrue(shadowOf(gate).getGlobalActionsPerformed().isEmpty());
        // Once focus leaves the bar, the same content change triggers BACK.
        bar.setFocused(false);
        gate.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome"));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(gate).getGlobalActionsPerformed());
        assertEquals("example.com", new JSONArray(Gate.events(context)).getJSONObject(1).getString("target"));

        ViewGroup cover = cover();
        // The last child is the button that closes the cover, and the child at index 3 shows the
        // breathing prompt.
        TextView back = text(cover, cover.getChildCount() - 1);
        assertEquals("Breathe in", text(cover, 3).getText().toString());
        // The close button is still hidden at 29 s and visible by 31 s.
        idle(29);
        assertEquals(View.INVISIBLE, back.getVisibility());
        idle(2);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Tapping it removes the cover window.
        back.performClick();
        assertFalse(windows.getViews().contains(cover));

        // Six seconds of grace, then it catches again and, left alone, closes 30 s after the breaths.
        gate.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome"));
        // A catch within the grace period adds no action.
        assertEquals(1, shadowOf(gate).getGlobalActionsPerformed().size());
        idle(6);
        gate.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome"));
        // After 6 s the same address is caught again.
        assertEquals(2, shadowOf(gate).getGlobalActionsPerformed().size());
        cover = cover();
        // The cover is still up at 59 s and gone by 61 s.
        idle(59);
        assertTrue(windows.getViews().contains(cover));
        idle(2);
        assertFalse(windows.getViews().contains(cover));
    }

    @Test
    public void gatedHostFindsTheMarkedHostInAnAddress() {
        // "News.org" shows that matching ignores case but returns the marked host as it was
        // stored.
        Set<String> hosts = new HashSet<>(Arrays.asList("example.com", "News.org"));
        assertEquals("example.com", Gate.gatedHost("example.com", hosts));
        // The text is trimmed and lowercased, and the port, path and query are ignored.
        // m.example.com ends with ".example.com".
        assertEquals("example.com", Gate.gatedHost("  HTTPS://M.Example.COM:8443/a?b=c ", hosts));
        assertEquals("News.org", Gate.gatedHost("news.org/today", hosts));
        // notexample.com neither equals example.com nor ends with ".example.com".
        assertNull(Gate.gatedHost("notexample.com", hosts));
        // The host here is example.com.evil.net, and the example.com in the path is never looked
        // at.
        assertNull(Gate.gatedHost("example.com.evil.net/example.com", hosts));
        // Plain words give a host that matches no marked host, so the result is null.
        assertNull(Gate.gatedHost("search for example", hosts));
        assertNull(Gate.gatedHost(null, hosts));
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(pkg);
        return event;
    }

    private ViewGroup cover() {
        // The cover is taken as the view added last.
        return (ViewGroup) windows.getViews().get(windows.getViews().size() - 1);
    }

    private static TextView text(ViewGroup cover, int index) {
        return (TextView) cover.getChildAt(index);
    }
}
