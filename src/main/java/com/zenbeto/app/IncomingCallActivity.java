/*
 * Shows a ringing check-in screen over the lock screen, filled from a Checkin read from the
 * launching intent, and loops a ringtone for at most 45 seconds. silence() is the single teardown
 * for the player and its stop timer. It runs on timeout, on a volume key, when answering or
 * declining, in onDestroy, and whenever player setup fails, and it can be called again at no cost
 * because it nulls ring. Answering hands the check-in to MainActivity with launch=call; declining
 * only cancels the call notification and finishes.
 */
package com.zenbeto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A ringing check-in screen that shows over the lock screen; answering opens the call in the app.
 */
public class IncomingCallActivity extends Activity {

    /** How long the bell rings before it stops by itself. */
    private static final long RING_FOR_MS = 45_000;

    private MediaPlayer ring;
    private final Handler quiet = new Handler(Looper.getMainLooper());

    private static final int PAPER = 0xFFFAF7F2, INK = 0xFF1D1B19, ACCENT = 0xFFCF7756;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the lock screen, and put the screen on.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Checkin c = Checkin.from(getIntent());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(PAPER);
        int pad = dp(32);
        root.setPadding(pad, pad, pad, pad);

        root.addView(text(c.title, 30, true));
        TextView body = text(c.body, 18, false);
        body.setPadding(0, dp(12), 0, dp(48));
        root.addView(body);

        root.addView(button(getString(R.string.call_answer), ACCENT, 0xFFFFFFFF, v -> answer(c)));
        // A colour of 0 is transparent, so button() gives this one an outline instead of a fill.
        root.addView(button(getString(R.string.call_later), 0, INK, v -> decline()));

        setContentView(root);
        startRinging();
    }

    private void startRinging() {
        try {
            ring = new MediaPlayer();
            ring.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ring.setDataSource(this, Channels.softRing(this));
            ring.setLooping(true);
            // Any exception from setDataSource, prepare or start lands in silence(), which frees
            // the half-built player; the screen then stays up with no sound.
            ring.prepare();
            ring.start();
            // The timer stops only the sound; the screen stays until the user answers or declines.
            quiet.postDelayed(this::silence, RING_FOR_MS);
        } catch (Exception e) { silence(); }
    }

    private void silence() {
        quiet.removeCallbacksAndMessages(null);
        if (ring != null) {
            // stop() throws IllegalStateException on a player that never started, for example
            // after a failed prepare; catching it lets release() still run.
            try { ring.stop(); } catch (IllegalStateException ignored) {}
            ring.release();
            ring = null;
        }
    }

    /** Any volume key quiets the bell and clears the call notification. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            silence();
            CallNotifier.cancel(this);
            // Consuming the key means the volume keys act only as a mute here and do not change
            // the volume.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() { silence(); super.onDestroy(); }

    private void answer(Checkin c) {
        silence();
        CallNotifier.cancel(this);
        // With CLEAR_TOP, an already running MainActivity receives this intent through
        // onNewIntent, where PhonePlugin reads the launch extra.
        Intent open = c.into(new Intent(this, MainActivity.class))
                .putExtra("launch", "call")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(open);
        finish();
    }

    private void decline() {
        silence();
        CallNotifier.cancel(this);
        finish();
    }

    private TextView text(String s, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(INK);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setGravity(Gravity.CENTER);
        // Keeps the current typeface and applies bold to it.
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    private Button button(String label, int color, int ink, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(ink);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(14));
        if (color == 0) bg.setStroke(dp(1), INK);
        b.setBackground(bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        p.topMargin = dp(12);
        b.setLayoutParams(p);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Same dp conversion via density; at density 2.75, the 56 dp button height becomes 154 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
