package com.zenbeto.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches for the apps and sites you marked and, when one comes up, leaves it and covers the
 * screen for a few breaths.
 */
public class GateService extends AccessibilityService {

    /** How long to ignore events after the cover closes. */
    private static final long GRACE_MS = 6000;

    /** Browsers and where they keep the address you're looking at. Anywhere else, there is no URL. */
    private static final String[][] BROWSERS = {
            {"com.android.chrome", "url_bar"},
            {"com.chrome.beta", "url_bar"},
            {"com.brave.browser", "url_bar"},
            {"com.microsoft.emmx", "url_bar"},
            {"com.hihonor.browser", "url_bar"},
            {"com.huawei.browser", "url_bar"},
            {"com.opera.browser", "url_field"},
            {"com.sec.android.app.sbrowser", "location_bar_edit_text"},
            {"org.mozilla.firefox", "mozac_browser_toolbar_url_view"}
    };

    private GateCover cover;
    private Set<String> packages = new HashSet<>();
    private Set<String> hosts = new HashSet<>();
    /**
     * elapsedRealtime, so a wall-clock change can't shorten or stretch the grace.
     */
    private long quietUntil;

    private final SharedPreferences.OnSharedPreferenceChangeListener onConfig =
            (prefs, key) -> { if (!"events".equals(key)) load(); };

    @Override
    protected void onServiceConnected() {
        Gate.prefs(this).registerOnSharedPreferenceChangeListener(onConfig);
        load();
        Gate.record(this, "on", "");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Gate.prefs(this).unregisterOnSharedPreferenceChangeListener(onConfig);
        // Being switched off is recorded too.
        Gate.record(this, "off", "");
        if (cover != null) cover.remove();
        return super.onUnbind(intent);
    }

    /** Mirror the list into what the system will tell us about, and keep browsers to read. */
    private void load() {
        packages = Gate.packages(this);
        hosts = Gate.hosts(this);
        Set<String> what = new HashSet<>(packages);
        // Browsers are listened to only when there are sites to match.
        if (!hosts.isEmpty()) for (String[] browser : BROWSERS) what.add(browser[0]);
        // The filter is never set empty; with nothing marked, this placeholder name keeps it
        // narrow.
        if (what.isEmpty()) what.add(getPackageName() + ".none");
        AccessibilityServiceInfo info = getServiceInfo();
        // Before connection there may be no info; the lists are still updated, only the filter
        // waits.
        if (info == null) return;
        info.packageNames = what.toArray(new String[0]);
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Nothing is judged while a cover is up or during the grace after it.
        if (cover != null || SystemClock.elapsedRealtime() < quietUntil) return;
        if (event.getPackageName() == null) return;
        String pkg = event.getPackageName().toString();

        if (packages.contains(pkg)) {
            // A marked app is caught only when its window changes; its other events are dropped
            // here and never reach the URL check.
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) close(pkg, false);
            return;
        }

        String where = Gate.gatedHost(address(pkg), hosts);
        if (where != null) close(where, true);
    }

    /** What the address bar reads. Only browsers answer, and only their address bar. */
    private String address(String pkg) {
        String bar = null;
        // The last matching entry wins; each package is listed once.
        for (String[] browser : BROWSERS) if (browser[0].equals(pkg)) bar = browser[1];
        AccessibilityNodeInfo root = bar == null ? null : getRootInActiveWindow();
        if (root == null) return null;
        // View ids are looked up as "package:id/name".
        List<AccessibilityNodeInfo> found = root.findAccessibilityNodeInfosByViewId(pkg + ":id/" + bar);
        if (found == null || found.isEmpty() || found.get(0).getText() == null) return null;
        // While the bar has focus the address is still being typed, so don't judge it yet.
        if (found.get(0).isFocused()) return null;
        return found.get(0).getText().toString();
    }

    private void close(String target, boolean inBrowser) {
        Gate.record(this, "caught", target);
        // Browsers keep the tab, so go back; apps are left for the home screen.
        performGlobalAction(inBrowser ? GLOBAL_ACTION_BACK : GLOBAL_ACTION_HOME);
        // The grace starts only when the cover closes, and lasts GRACE_MS (6 s).
        cover = new GateCover(this, () -> {
            cover = null;
            quietUntil = SystemClock.elapsedRealtime() + GRACE_MS;
        });
        cover.show();
    }

    @Override
    public void onInterrupt() {}
}
