package com.zenbeto.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gate's state: the marked apps and sites, the cover's words and the record of what happened,
 * all in one SharedPreferences that {@link GateService} listens to.
 */
final class Gate {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gate", Context.MODE_PRIVATE);
    }

    static void configure(Context context, Set<String> packages, Set<String> hosts, JSONObject words) {
        prefs(context).edit()
                .putStringSet("packages", packages)
                .putStringSet("hosts", hosts)
                .putString("words", words.toString())
                .apply();
    }

    static Set<String> packages(Context context) {
        return new HashSet<>(prefs(context).getStringSet("packages", new HashSet<>()));
    }

    static Set<String> hosts(Context context) {
        return new HashSet<>(prefs(context).getStringSet("hosts", new HashSet<>()));
    }

    /** The owner's word for key, else the app's own. */
    static String word(Context context, String key, int res) {
        try {
            String word = new JSONObject(prefs(context).getString("words", "{}")).optString(key);
            if (!word.isEmpty()) return word;
        } catch (JSONException ignored) { /* the app's own word then */ }
        return context.getString(res);
    }

    /** Whether GateService is switched on in Android's accessibility settings. */
    static boolean isOn(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName gate = new ComponentName(context, GateService.class);
        for (String service : enabled.split(":")) {
            if (gate.equals(ComponentName.unflattenFromString(service))) return true;
        }
        return false;
    }

    static synchronized void record(Context context, String type, String target) {
        try {
            JSONArray events = new JSONArray(events(context));
            events.put(new JSONObject().put("type", type).put("target", target)
                    .put("time", System.currentTimeMillis()));
            prefs(context).edit().putString("events", events.toString()).apply();
        } catch (JSONException ignored) { /* an unreadable record takes no more */ }
    }

    /** The record, as JSON array text. */
    static String events(Context context) {
        return prefs(context).getString("events", "[]");
    }

    /** Drops the events at or before until (ms since the epoch). */
    static synchronized void forget(Context context, long until) {
        try {
            JSONArray events = new JSONArray(events(context)), kept = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getLong("time") > until) kept.put(events.get(i));
            }
            prefs(context).edit().putString("events", kept.toString()).apply();
        } catch (JSONException ignored) { /* nothing readable to drop */ }
    }

    /**
     * The marked host that an address-bar text falls under, or null. The text may have a scheme or
     * not, a path or a port, in any case; a subdomain of a marked host counts.
     */
    static String gatedHost(String address, Set<String> hosts) {
        if (address == null) return null;
        String text = address.trim().toLowerCase(Locale.ROOT);
        // Without a scheme the host would be read as a path.
        String host = Uri.parse(text.contains("://") ? text : "http://" + text).getHost();
        if (host == null) return null;
        for (String marked : hosts) {
            String h = marked.toLowerCase(Locale.ROOT);
            if (host.equals(h) || host.endsWith("." + h)) return marked;
        }
        return null;
    }
}
