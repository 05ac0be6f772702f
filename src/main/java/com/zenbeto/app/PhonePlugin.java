package com.zenbeto.app;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/** The native pieces Capacitor alone cannot reach: launch context, settings, call audio and the gate. */
@CapacitorPlugin(name = "Phone")
public class PhonePlugin extends Plugin {

    /** How the app was opened: a call, a chat, the bubble, or a plain open. */
    @PluginMethod
    public void getLaunch(PluginCall call) {
        Intent intent = getActivity().getIntent();
        JSObject result = new JSObject();
        // The bubble reports itself as a bubble, whatever the intent says.
        boolean bubble = getActivity() instanceof BubbleActivity;
        String launch = intent == null ? null : intent.getStringExtra("launch");
        result.put("mode", bubble ? "bubble"
                : ("call".equals(launch) || "chat".equals(launch) ? launch : "app"));
        // "agent" defaults to "day" when missing.
        result.put("agent", intent != null && intent.getStringExtra("agent") != null
                ? intent.getStringExtra("agent") : "day");
        // Null when absent; there is no default.
        result.put("checkinId", intent != null ? intent.getStringExtra("checkin_id") : null);
        // Consume it so a later reopen of the app doesn't replay the call.
        if (intent != null) intent.removeExtra("launch");
        call.resolve(result);
    }

    /** A check-in arrived while the app is open: tell the page how it was launched. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Only a call or chat launch replaces the stored intent and tells the page; other new
        // intents change nothing here.
        String launch = intent.getStringExtra("launch");
        // The bubble always reports itself as a bubble.
        if (getActivity() instanceof BubbleActivity) {
            // Stored so a later getLaunch reads this intent's extras.
            getActivity().setIntent(intent);
            notifyListeners("launch", new JSObject().put("mode", "bubble"));
            return;
        }
        if ("call".equals(launch) || "chat".equals(launch)) {
            getActivity().setIntent(intent);
            notifyListeners("launch", new JSObject().put("mode", launch));
        }
    }

    /** The FCM token, or a reason we don't have one. */
    @PluginMethod
    public void getToken(PluginCall call) {
        // FirebaseMessaging.getInstance fails without a default app, so that case is rejected up
        // front.
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            call.reject("Push is not configured in this build.", "NO_FIREBASE");
            return;
        }
        // The listener resolves or rejects exactly once, whichever way the task ends.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                call.resolve(new JSObject().put("token", task.getResult()));
            } else {
                call.reject("Could not get a push token.", "NO_TOKEN");
            }
        });
    }

    /** The permissions and settings the app depends on, read from Android itself. */
    @PluginMethod
    public void getStatus(PluginCall call) {
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        PowerManager pm = getContext().getSystemService(PowerManager.class);
        JSObject status = new JSObject();
        status.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        // Below API 34 full-screen intents need no separate grant, so they count as allowed.
        status.put("fullScreen", Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent());
        status.put("overlay", Settings.canDrawOverlays(getContext()));
        status.put("battery", pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        // ROOT locale so lower-casing doesn't depend on the device language.
        status.put("manufacturer", Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        status.put("push", !FirebaseApp.getApps(getContext()).isEmpty());
        call.resolve(status);
    }

    /**
     * Take the owner to the screen for one switch, so the permission is granted by their own hand,
     * falling back to the app's details screen.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        // An unknown name falls through to the app's details screen.
        String which = call.getString("which", "app");
        Uri appUri = Uri.parse("package:" + getContext().getPackageName());
        Intent intent;
        switch (which) {
            case "notifications":
                if (Build.VERSION.SDK_INT >= 26) {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri);
                }
                break;
            case "fullScreen":
                if (Build.VERSION.SDK_INT >= 34) {
                    intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, appUri);
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri);
                }
                break;
            case "overlay":
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, appUri);
                break;
            case "battery":
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, appUri);
                break;
            case "gate":
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                break;
            case "callSound":
            case "chatSound": {
                // The sound is owned by the channel; the switch is the channel's.
                Channels.ensure(getContext());
                if (Build.VERSION.SDK_INT >= 26) {
                    intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "callSound".equals(which)
                                    ? Channels.CALLS : Channels.CHATS);
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri);
                }
                break;
            }
            // Candidates are tried in order; the first that starts resolves the call, and if none
            // does, the details screen is opened.
            case "autostart": {
                // Vendor screens to try in order; none are a public API and any can move.
                ComponentName[] candidates = {
                        new ComponentName("com.hihonor.systemmanager",
                                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize.process.ProtectActivity") };
                for (ComponentName c : candidates) {
                    if (tryStart(new Intent().setComponent(c))) {
                        call.resolve();
                        return;
                    }
                }
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri);
                break;
            }
            default:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri);
        }
        // If the chosen screen can't open, the details screen is tried; the call is rejected only
        // when both fail.
        if (!tryStart(intent) && !tryStart(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri))) {
            call.reject("Settings screen not available.");
        } else {
            call.resolve();
        }
    }

    /** Shared call audio: one per process, it outlives the screens that use it. */
    private static CallAudio callAudio;

    private CallAudio callAudio() {
        if (callAudio == null) callAudio = new CallAudio(getContext());
        return callAudio;
    }

    @PluginMethod
    public void callAudioStart(PluginCall call) {
        // Boolean.TRUE.equals treats a missing or null value as earpiece.
        callAudio().start(Boolean.TRUE.equals(call.getBoolean("speaker", false)));
        call.resolve();
    }

    /** Play a chunk of call audio at the given sample rate. */
    @PluginMethod
    public void callAudioPlay(PluginCall call) {
        String data = call.getString("data");
        // Missing data is skipped and still resolves; the rate defaults to 24000 Hz.
        if (data != null) callAudio().play(data, call.getInt("rate", 24000));
        call.resolve();
    }

    @PluginMethod
    public void callAudioFlush(PluginCall call) {
        callAudio().flush();
        call.resolve();
    }

    /** Switch the call between the earpiece and the speaker. */
    @PluginMethod
    public void callAudioRoute(PluginCall call) {
        callAudio().route(Boolean.TRUE.equals(call.getBoolean("speaker", false)));
        call.resolve();
    }

    @PluginMethod
    public void callAudioStop(PluginCall call) {
        callAudio().stop();
        call.resolve();
    }

    /** Open the main app on the chat screen for the current agent. */
    @PluginMethod
    public void openApp(PluginCall call) {
        Intent intent = getActivity().getIntent();
        // "agent" may be null here; getLaunch then falls back to "day".
        Intent open = new Intent(getContext(), MainActivity.class)
                .putExtra("launch", "chat")
                .putExtra("agent", intent == null ? "day" : intent.getStringExtra("agent"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(open);
        // Resolved before finish so the reply goes out while the activity is still alive.
        call.resolve();
        getActivity().finish();
    }

    /** Minimize the bubble, or finish any other screen. */
    @PluginMethod
    public void close(PluginCall call) {
        // Resolved first, for the same reason as openApp.
        call.resolve();
        if (getActivity() instanceof BubbleActivity) ((BubbleActivity) getActivity()).minimize();
        else getActivity().finish();
    }

    /** Save the gate's apps, sites and words. */
    @PluginMethod
    public void setGate(PluginCall call) {
        try {
            // Missing arrays become empty sets; missing words become an empty object.
            Gate.configure(getContext(),
                    strings(call.getArray("packages")), strings(call.getArray("hosts")),
                    call.getObject("words", new JSObject()));
            call.resolve();
        } catch (JSONException e) {
            call.reject("The gate's list could not be read.");
        }
    }

    @PluginMethod
    public void getGate(PluginCall call) {
        call.resolve(new JSObject().put("on", Gate.isOn(getContext())));
    }

    /** What the gate has recorded. */
    @PluginMethod
    public void getGateEvents(PluginCall call) {
        try {
            call.resolve(new JSObject().put("events", new JSONArray(Gate.events(getContext()))));
        } catch (JSONException e) {
            // An unreadable record is reported as no events, not as an error.
            call.resolve(new JSObject().put("events", new JSONArray()));
        }
    }

    /** Drop the recorded events up to the given time. */
    @PluginMethod
    public void forgetGateEvents(PluginCall call) {
        // A whole JS number such as a time in ms arrives as a Long, which getDouble skips;
        // longValue drops any fraction, e.g. 1500.9 becomes 1500.
        Object until = call.getData().opt("until");
        if (until instanceof Number) Gate.forget(getContext(), ((Number) until).longValue());
        call.resolve();
    }

    /** A JS array as a set of strings; a missing array is an empty set. */
    private static Set<String> strings(JSArray array) throws JSONException {
        Set<String> out = new HashSet<>();
        if (array != null) for (Object o : array.toList()) out.add(String.valueOf(o));
        return out;
    }

    private boolean tryStart(Intent intent) {
        try {
            // NEW_TASK is added to the caller's intent itself; a missing screen or a refused
            // launch returns false.
            getActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
