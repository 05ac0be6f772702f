/*
 * Robolectric tests of the page bridge on the main activity. Each test starts an activity through
 * Page, calls plugin methods by name with JSON arguments and checks the JSON reply's success flag
 * and data. Together they cover the launch info, launch events for new intents, the install's
 * token, status flags and the settings shortcuts with their fallback.
 */
package com.zenbeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void startsFromTheLauncherAndAnswersGetLaunch() throws Exception {
        // Starting from the manifest's launcher intent, rather than from MainActivity.class, also
        // checks which class the launcher opens and that it is a BridgeActivity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        BridgeActivity app = Page.start(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(BridgeActivity.class), launcher).get();

        JSONObject reply = Page.call(app, "getLaunch", "{}");
        System.out.println("getLaunch -> " + reply);

        // A plain launch with no extras reads as mode "app" and agent "day", with a JSON null
        // checkinId.
        assertTrue(reply.getBoolean("success"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("app", data.getString("mode"));
        assertEquals("day", data.getString("agent"));
        assertTrue(data.isNull("checkinId"));
    }

    @Test
    public void aCheckinArrivingWhileOpenTellsThePage() throws Exception {
        ActivityController<MainActivity> controller = Page.start(MainActivity.class, new Intent());
        MainActivity app = controller.get();
        // The listener is added before the new intent arrives so that its "launch" event is what
        // Page.last returns.
        Page.call(app, "addListener", "{\"eventName\":\"launch\"}");

        controller.newIntent(new Intent().putExtra("launch", "chat").putExtra("agent", "night"));
        // Idling the main looper delivers the event posted from the new intent before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject event = Page.last(app);
        assertEquals("addListener", event.getString("methodName"));
        assertEquals("chat", event.getJSONObject("data").getString("mode"));

        // Any other new intent tells the page nothing and keeps the stored one.
        controller.newIntent(new Intent().putExtra("agent", "day"));
        shadowOf(Looper.getMainLooper()).idle();
        // The last event's text is unchanged, so the agent-only intent sent no event, and
        // getLaunch still reports the stored agent "night".
        assertEquals(event.toString(), Page.last(app).toString());
        assertEquals("night", Page.call(app, "getLaunch", "{}").getJSONObject("data").getString("agent"));
    }

    @Test
    public void getTokenGivesThisInstallsToken() throws Exception {
        MainActivity app = Page.start(MainActivity.class, new Intent()).get();

        String token = Page.call(app, "getToken", "{}").getJSONObject("data").getString("token");

        assertFalse(token.isEmpty());
        // A second call must give the same token.
        assertEquals(token, Page.call(app, "getToken", "{}").getJSONObject("data").getString("token"));
    }

    @Test
    public void getStatusReadsAndroid() throws Exception {
        MainActivity app = Page.start(MainActivity.class, new Intent()).get();

        JSONObject status = Page.call(app, "getStatus", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("overlay"));
        assertTrue(status.getBoolean("push"));
        for (String key : new String[] {"notifications", "fullScreen", "battery", "manufacturer"}) {
            assertTrue(key, status.has(key));
        }

        // The next getStatus must read the flag afresh, because the earlier call reported false.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(Page.call(app, "getStatus", "{}").getJSONObject("data").getBoolean("overlay"));
    }

    @Test
    public void openSettingsStartsTheScreenOrFallsBackOrRejects() throws Exception {
        MainActivity app = Page.start(MainActivity.class, new Intent()).get();

        // getNextStartedActivity takes the oldest started intent off the shadow's queue, so each
        // check sees the intent started by the call just before it.
        assertTrue(Page.call(app, "openSettings", "{\"which\":\"overlay\"}").getBoolean("success"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(app).getNextStartedActivity().getAction());

        // An unknown "which" falls back to this app's details screen, addressed by a package: URI.
        Page.call(app, "openSettings", "{\"which\":\"nothing\"}");
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.zenbeto.app", details.getDataString());

        // No settings screen on this device at all.
        shadowOf(context).checkActivities(true);
        // With activity checks on, neither the overlay screen nor the details fallback resolves,
        // and the reply reports success false instead of throwing.
        assertFalse(Page.call(app, "openSettings", "{\"which\":\"overlay\"}").getBoolean("success"));
    }
}
