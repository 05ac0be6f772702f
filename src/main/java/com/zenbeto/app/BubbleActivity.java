package com.zenbeto.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor activity shown as a dimmed overlay pinned to the top; back and outside touches
 * minimize it to the chat head instead of plainly closing.
 */
public class BubbleActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be registered before super.onCreate(), which sets up the bridge
        // with the registered plugins.
        registerPlugin(PhonePlugin.class);
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        params.dimAmount = 0.45f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Outside touches must not finish the activity directly: they reach onTouchEvent as
        // ACTION_OUTSIDE and go through minimize().
        setFinishOnTouchOutside(false);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { minimize(); }
        });
        // Deliver ACTION_OUTSIDE so a touch outside the window minimizes it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // The floating chat head is not shown while this activity is open.
        stopService(new Intent(this, ChatHeadService.class));
        if (getBridge() != null) getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) { minimize(); return true; }
        return super.onTouchEvent(event);
    }

    void minimize() {
        // Without overlay permission no chat head is brought back, but the activity still closes.
        if (Settings.canDrawOverlays(this)) {
            try { ChatHeadService.minimized(this, Checkin.from(getIntent())); }
            catch (RuntimeException ignored) { /* the bubble is a comfort, not a need */ }
        }
        // Fade out instead of the default exit animation.
        finish();
        // Must follow finish(); 0 gives the screen underneath no enter animation.
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
