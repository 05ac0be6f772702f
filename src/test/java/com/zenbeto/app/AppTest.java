package com.zenbeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startsFromTheLauncherAndAnswersGetLaunch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        BridgeActivity app = Page.start(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(BridgeActivity.class), launcher).get();

        JSONObject reply = Page.call(app, "getLaunch", "{}");
        System.out.println("getLaunch -> " + reply);

        assertTrue(reply.getBoolean("success"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("app", data.getString("mode"));
        assertEquals("day", data.getString("agent"));
        assertTrue(data.isNull("checkinId"));
    }
}
