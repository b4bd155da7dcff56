/*
 * Tests AdsMonitor's rule that redrawing without a break for longer than CUT_OFF_TIME posts one
 * MESSAGE_ADSMONITOR_KILL_AD to the handler given to InitAdsMonitor. The helper drawFor alternates
 * onDraw with advancing Robolectric's main-looper clock, and the handler records every message it
 * receives.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsMonitorTest {
    private final List<Integer> messages = new ArrayList<>();
    /**
     * Built with no attribute set; it has no handler until InitAdsMonitor is called.
     */
    private final AdsMonitor monitor = new AdsMonitor(RuntimeEnvironment.getApplication(), null);
    private final Canvas canvas = new Canvas();

    /**
     * Example: drawFor(2000, 20) draws 100 frames 20 ms apart, and the final idle delivers any
     * messages still queued.
     */
    private void drawFor(long millis, long every) {
        for (long t = 0; t < millis; t += every) {
            monitor.onDraw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(every));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int kills() {
        int n = 0;
        for (int what : messages) if (what == AdsMonitor.MESSAGE_ADSMONITOR_KILL_AD) n++;
        return n;
    }

    @Test
    public void unbrokenRedrawsPastTheCutOffKillTheAdOnceAndInitReArmsIt() {
        monitor.InitAdsMonitor(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        drawFor(AdsMonitor.CUT_OFF_TIME - 100, 20);
        assertEquals(0, kills());
        drawFor(2000, 20);
        // Crossing the cut-off kills the ad once even though frames continue.
        assertEquals(1, kills());

        monitor.InitAdsMonitor(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        drawFor(200, 20);
        // After re-arming, only 200 ms more of drawing kills again, so InitAdsMonitor does not
        // restart the unbroken stretch.
        assertEquals(2, kills());
    }

    @Test
    public void aGapOf100msStartsTheSessionAgain() {
        monitor.InitAdsMonitor(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        drawFor(2500, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drawFor(2500, 20);
        // The 100 ms pause restarts the stretch, so 2500 ms on each side of it stays below the
        // cut-off, while 1000 ms more crosses it.
        assertEquals(0, kills());
        drawFor(1000, 20);
        assertEquals(1, kills());
        // mLastRenderTime is the clock at the last onDraw, 20 ms before now because drawFor
        // advances the clock after each draw.
        assertEquals(SystemClock.elapsedRealtime(), monitor.mLastRenderTime + 20);
    }
}
