package com.zenbeto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of Capacitor's bridge, as its JavaScript drives it. */
final class Page {
    private static int callbacks;

    private Page() {
    }

    /** Starts a bridge activity as Android does, with a WebView package to report. */
    static <A extends BridgeActivity> ActivityController<A> start(Class<A> type, Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Calls a method of plugin Phone and returns what reaches the page. */
    static JSONObject call(BridgeActivity activity, String method, String options) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + ++callbacks + "\",\"pluginId\":\"Phone\",\"methodName\":\""
                        + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return last(activity);
    }

    /** The last reply or event that reached the page, or null. */
    static JSONObject last(BridgeActivity activity) throws JSONException {
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
