/*
 * Walks the page's call-audio methods on Robolectric shadows. Start switches to communication mode
 * on the earpiece and holds a proximity wake lock. Routing to the speaker moves the device there
 * and releases the lock. Play writes base64 PCM at the given rate, flush drops chunks that are
 * queued but not yet written, and stop restores normal mode with no communication device.
 */
package com.zenbeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void thePageDrivesTheCallAudio() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // Both devices must be listed as available for the start and route calls to select them.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        // The proximity level is reported as supported so that start has a proximity wake lock to
        // hold.
        shadowOf(context.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        MainActivity app = Page.start(MainActivity.class, new Intent()).get();

        Page.call(app, "callAudioStart", "{}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(earpiece, audio.getCommunicationDevice());
        // The latest wake lock created is the proximity one taken by the start call.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());

        Page.call(app, "callAudioRoute", "{\"speaker\":true}");
        assertEquals(speaker, audio.getCommunicationDevice());
        assertFalse(proximity.isHeld());

        // The first chunk is held inside write() while the next is queued and then flushed.
        List<String> written = new CopyOnWriteArrayList<>();
        // writing marks that the first write has begun, go releases that write, and done counts
        // the two writes expected, for aa and cc.
        CountDownLatch writing = new CountDownLatch(1), go = new CountDownLatch(1), done = new CountDownLatch(2);
        // The listener runs inside AudioTrack.write on the writer's thread and blocks there until
        // go, or for 5 s.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            written.add(new String(data) + "@" + format.getSampleRate());
            writing.countDown();
            try { go.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            done.countDown();
        });
        Page.call(app, "callAudioPlay", play("aa"));
        // Waiting until aa is inside write means bb is queued behind it rather than being written.
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        Page.call(app, "callAudioPlay", play("bb"));
        // The flush comes while aa is still held, so bb is dropped.
        Page.call(app, "callAudioFlush", "{}");
        go.countDown();
        // cc is queued after the flush, so it is written and the record reads aa then cc, both at
        // 16000 Hz.
        Page.call(app, "callAudioPlay", play("cc"));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("aa@16000", "cc@16000"), written);

        Page.call(app, "callAudioStop", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(null, audio.getCommunicationDevice());
    }

    /**
     * Builds the play arguments, for example "aa" gives {"data":"YWE=","rate":16000}.
     */
    private static String play(String pcm) {
        return "{\"data\":\"" + Base64.getEncoder().encodeToString(pcm.getBytes()) + "\",\"rate\":16000}";
    }
}
