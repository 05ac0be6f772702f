/*
 * Puts a full-screen accessibility overlay over everything, walks the user through three timed
 * breaths, then shows a button that takes it down. show() builds the views and adds them to the
 * WindowManager, then calls breathe(0). From there, each breath posts its own exhale step and the
 * next breath to the main-thread handler, so the whole sequence runs as a chain of delayed posts.
 * The root field doubles as the "shown" flag: remove() clears every pending post and nulls it, and
 * each posted step checks it first. close() runs for both the button and the linger timer, and
 * calls onClosed after remove(); remove() on its own does not.
 */
package com.zenbeto.app;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The full-screen interruption: three slow breaths, then a way back. If the way back is not
 * taken, the cover closes by itself thirty seconds later.
 */
final class GateCover {

    private static final int ACCENT = 0xFF3FB8A3, BACKGROUND = 0xFF0F1419;
    /**
     * One breath is INHALE_MS + EXHALE_MS = 10 s, so three breaths keep the back button hidden for
     * 30 s, and it then stays up for another 30 s at most.
     */
    private static final long INHALE_MS = 4000, EXHALE_MS = 6000, LINGER_MS = 30_000;
    private static final int BREATHS = 3;

    private final AccessibilityService service;
    private final WindowManager windows;
    private final Runnable onClosed;
    /**
     * Every view change in the breathing chain runs on the UI thread through this handler, which
     * is what lets remove() cancel the whole chain with a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private View circle;
    private TextView breath, back;

    GateCover(AccessibilityService service, Runnable onClosed) {
        this.service = service;
        this.onClosed = onClosed;
        windows = (WindowManager) service.getSystemService(AccessibilityService.WINDOW_SERVICE);
    }

    /** Put the cover up and begin the breathing. */
    void show() {
        // The window is focusable because no FLAG_NOT_FOCUSABLE is set, so key events reach this
        // override.
        root = new LinearLayout(service) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Swallow the back key so the cover can't be dismissed before its time.
                return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(BACKGROUND);
        int pad = dp(28);
        root.setPadding(pad, pad, pad, pad);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        root.addView(text(Gate.word(service, "title", R.string.gate_title), 26, 0xFFFFFFFF, true),
                blockParams(0));

        TextView body = text(Gate.word(service, "body", R.string.gate_body), 16, 0xFFB6C2CC, false);
        root.addView(body, blockParams(14));

        circle = new View(service);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // Same RGB as ACCENT but with alpha 0x33, so the fill is a faint tint of the ring's stroke
        // colour.
        dot.setColor(0x333FB8A3);
        dot.setStroke(dp(2), ACCENT);
        circle.setBackground(dot);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(150), dp(150));
        cp.topMargin = dp(44);
        root.addView(circle, cp);

        breath = text("", 20, 0xFFFFFFFF, false);
        root.addView(breath, blockParams(24));

        back = text(Gate.word(service, "back", R.string.gate_back), 17, BACKGROUND, true);
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(dp(26));
        pill.setColor(ACCENT);
        back.setBackground(pill);
        back.setPadding(dp(34), dp(13), dp(34), dp(13));
        back.setVisibility(View.INVISIBLE); // it appears at the end, where it stays
        back.setOnClickListener(v -> close());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(40);
        root.addView(back, bp);

        // TYPE_ACCESSIBILITY_OVERLAY can only be added from an accessibility service context,
        // which is why the service is taken as the Context. Being OPAQUE and MATCH_PARENT, the
        // window hides the app that was left behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.OPAQUE);
        windows.addView(root, params);

        breathe(0);
    }

    /** One slow count-in and count-out, three times, with words saying what the body is doing. */
    private void breathe(int done) {
        // Pending posts can fire after remove(), so each step bails out once root is null.
        if (root == null) return;
        if (done == BREATHS) {
            breath.setText("");
            back.setVisibility(View.VISIBLE);
            handler.postDelayed(this::close, LINGER_MS);
            return;
        }
        breath.setText(Gate.word(service, "inhale", R.string.gate_inhale));
        circle.animate().scaleX(1.5f).scaleY(1.5f).setDuration(INHALE_MS).start();
        // Exhale starts at the moment the inhale animation ends, shrinking the circle back from
        // 1.5x to 1x.
        handler.postDelayed(() -> {
            if (root == null) return;
            breath.setText(Gate.word(service, "exhale", R.string.gate_exhale));
            circle.animate().scaleX(1f).scaleY(1f).setDuration(EXHALE_MS).start();
        }, INHALE_MS);
        // The next breath is scheduled from the start of this one, so the breaths stay exactly 10
        // s apart whatever the exhale post does.
        handler.postDelayed(() -> breathe(done + 1), INHALE_MS + EXHALE_MS);
    }

    private void close() {
        remove();
        onClosed.run();
    }

    /** Take the cover down without calling onClosed. */
    void remove() {
        // This runs before the null check, so a call after the cover is gone still clears any
        // leftover posts, including the linger timer.
        handler.removeCallbacksAndMessages(null);
        if (root == null) return;
        // removeView throws IllegalArgumentException when the view is not attached; ignoring it
        // lets remove() still reset root.
        try { windows.removeView(root); } catch (IllegalArgumentException ignored) {}
        root = null;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(service);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setLineSpacing(dp(4), 1f);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private LinearLayout.LayoutParams blockParams(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0, dp(28) gives 56 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, service.getResources().getDisplayMetrics()));
    }
}
