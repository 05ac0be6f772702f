package com.zenbeto.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The call's audio output: voice played through a streaming {@link AudioTrack},
 * with the device in {@link AudioManager#MODE_IN_COMMUNICATION} and routed to
 * the earpiece or the speaker.
 */
final class CallAudio {
    private final Context context;
    private final AudioManager audio;
    // One writer thread: chunks reach the track in arrival order and the
    // blocking write() stays off the caller's thread.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private AudioTrack track;
    private int rate;
    private int previousMode = AudioManager.MODE_NORMAL;
    private PowerManager.WakeLock proximity;
    private boolean speaker;

    /**
     * Bumped when the audio is interrupted. Writes are dispatched later, so
     * without this a chunk queued before the flush would still be written
     * onto the cleared track.
     */
    private volatile int generation;

    CallAudio(Context context) {
        this.context = context.getApplicationContext();
        this.audio = this.context.getSystemService(AudioManager.class);
    }

    /**
     * Saves the current audio mode so stop() can put it back.
     */
    synchronized void start(boolean speakerphone) {
        previousMode = audio.getMode();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        route(speakerphone);
    }

    synchronized void route(boolean speakerphone) {
        speaker = speakerphone;
        // From API 31 the first available device of the wanted type is chosen. If none matches,
        // routing stays as it was, while the proximity lock still follows the request.
        if (Build.VERSION.SDK_INT >= 31) {
            int wanted = speakerphone
                    ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                if (device.getType() == wanted) {
                    audio.setCommunicationDevice(device);
                    break;
                }
            }
        } else {
            audio.setSpeakerphoneOn(speakerphone);
        }
        // The proximity lock only matters at the earpiece; over speakerphone
        // the screen stays on.
        holdProximity(!speakerphone);
    }

    void play(final String base64, final int sampleRate) {
        final byte[] pcm = Base64.decode(base64, Base64.DEFAULT);
        if (pcm.length == 0) return;
        // Read on the caller's thread, so a flush() or stop() after this call turns the queued
        // write into a no-op.
        final int queuedIn = generation;
        writer.execute(() -> {
            if (queuedIn != generation) return; // the audio was interrupted since
            AudioTrack out = trackFor(sampleRate);
            if (out != null) out.write(pcm, 0, pcm.length);
        });
    }

    /**
     * Drop every buffered frame now and keep the track playing for what
     * comes next.
     */
    synchronized void flush() {
        generation++;
        if (track == null) return;
        // AudioTrack only discards buffered data while paused or stopped, so the pause has to come
        // before the flush.
        track.pause();
        track.flush();
        track.play();
    }

    synchronized void stop() {
        generation++;
        if (track != null) {
            try { track.stop(); } catch (IllegalStateException ignored) { /* already stopped */ }
            track.release();
            track = null;
        }
        // Undoes route() along the same API split.
        if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
        else audio.setSpeakerphoneOn(false);
        audio.setMode(previousMode);
        holdProximity(false);
    }

    /**
     * Reuses the track while the rate is unchanged. A new rate releases the old track and starts a
     * new one; at 16000 Hz its buffer is max(minimum, 16000) bytes.
     */
    private synchronized AudioTrack trackFor(int sampleRate) {
        if (track != null && rate == sampleRate) return track;
        if (track != null) track.release();
        rate = sampleRate;
        int minimum = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At least sampleRate bytes: half a second of 16-bit mono audio.
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum, sampleRate))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        track.play();
        return track;
    }

    private void holdProximity(boolean wanted) {
        PowerManager power = context.getSystemService(PowerManager.class);
        if (wanted) {
            // At most one lock is held at a time. Devices without proximity support go without it.
            if (proximity != null || !power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
            proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zenbeto:call");
            // An upper bound, in case the call never ends cleanly.
            proximity.acquire(60 * 60 * 1000L);
        } else if (proximity != null) {
            // The one-hour timeout may already have released the lock, and releasing an unheld
            // wake lock throws.
            if (proximity.isHeld()) proximity.release();
            proximity = null;
        }
    }
}
