/*
 * The README's start command, not a test: runs MainActivity under Robolectric (Android's host
 * here) until stopped, with the controller server listening for the phone, and keeps the main
 * looper turning so the app's runOnUiThread and delayed work happen. Surefire leaves it out of the
 * test run.
 */
package id.telnevio.jwstv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TvHost {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        // The host has no audio device: every file plays as a silent track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Basmalla TV is running. Controller port " + TvControllerServer.PORT
                + ", PIN " + TvControllerServer.pin(tv) + ". Stop with Ctrl+C.");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            Thread.sleep(100);
            looper.idleFor(Duration.ofMillis(100));
        }
    }
}
