package com.jd.video.sdk.speed;

import static com.jd.video.sdk.MainLooper.idleUntil;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jd.video.sdk.standin.HttpsStandIn;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SpeedMonitorTest {
    private HttpsStandIn live;

    @Before
    public void startServer() throws Exception {
        live = HttpsStandIn.start(0);
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        ShadowTrafficStats.setTotalTxBytes(1_000_000);
    }

    @After
    public void stopServer() {
        live.stop();
    }

    @Test
    public void playbackReportsCarryTheReceiveSpeedAndTheDownloadSpeedUntilStop() throws Exception {
        // Seven arguments make a playback monitor, which reports type 1.
        SpeedMonitor monitor = new SpeedMonitor("A2", "live-1", "app-1", "wifi", "116.4", "39.9", "9.1");
        monitor.start();
        // 500,000 more bytes received after start give a nonzero speed.
        ShadowTrafficStats.setTotalRxBytes(1_500_000);

        assertTrue(idleUntil(() -> !live.reports.isEmpty()));
        Map<String, String> report = live.reports.get(0);
        assertEquals("1", report.get("type"));
        assertEquals("live-1", report.get("liveId"));
        assertEquals("A2", report.get("param"));
        assertTrue(Long.parseLong(report.get("jdspeed")) > 0);
        assertTrue(Long.parseLong(report.get("speed")) > 0);

        assertTrue(idleUntil(() -> live.reports.size() == 2));
        monitor.stop();
        // With one second between reports, 2.5 s would bring more if stop had not ended them.
        Thread.sleep(2500);
        assertEquals(2, live.reports.size());
    }

    @Test
    public void publishReportsCarryTheSendSpeedAndTheCurrentBitrate() throws Exception {
        // Five seconds between reports, so only the first arrives before stop.
        live.time = 5;
        SpeedMonitor monitor = new SpeedMonitor("A2", "live-2", "app-1", "4g", "116.4", "39.9", "9.1", "800", "600");
        // Set before start; the report's curRate and getCurBitrate both give it back as text.
        SpeedMonitor.setCurBitrate(700);
        monitor.start();
        ShadowTrafficStats.setTotalTxBytes(1_200_000);

        assertTrue(idleUntil(() -> !live.reports.isEmpty()));
        monitor.stop();
        Map<String, String> report = live.reports.get(0);
        assertEquals("0|800|700", report.get("type") + "|" + report.get("fixRate") + "|" + report.get("curRate"));
        assertEquals("700", SpeedMonitor.getCurBitrate());
        assertTrue(SpeedMonitor.getCurrentUpSpeed() > 0);
        assertEquals(String.valueOf(SpeedMonitor.getCurrentUpSpeed()), report.get("speed"));
    }

    @Test
    public void androidOpenZeroDownloadsAndReportsNothing() throws Exception {
        // getParam says not to open, so the monitor asks once and neither downloads nor reports.
        live.androidOpen = 0;
        SpeedMonitor monitor = new SpeedMonitor("A2", "live-3", "app-1", "wifi", "116.4", "39.9", "9.1");
        monitor.start();

        assertTrue(idleUntil(() -> live.paramRequests.get() == 1));
        // The sleeps and the Looper idle give any queued download or report time to happen.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        Thread.sleep(1500);
        assertEquals(0, live.downloads.get());
        assertEquals(0, live.reports.size());
        monitor.stop();
    }

    @Test
    public void trafficSpeedIsTheBytesPerSecondSinceTheLastReading() throws Exception {
        TranfficSpeedDetector detector = new TranfficSpeedDetector();
        long begin = System.currentTimeMillis();
        detector.start();
        ShadowTrafficStats.setTotalRxBytes(1_100_000);
        ShadowTrafficStats.setTotalTxBytes(1_050_000);
        Thread.sleep(200);
        long rx = detector.getRxSpeedBPS();
        long tx = detector.getSndSpeedBPS();
        long elapsed = System.currentTimeMillis() - begin;
        // Bounds from 100,000 bytes: since at least 200 ms passed, the speed is at most 500,000
        // B/s, and over the measured time, say 250 ms, it is at least 400,000 B/s.
        assertTrue(rx + " B/s after " + elapsed + " ms", rx >= 100_000 * 1000L / elapsed && rx <= 100_000 * 1000L / 200);
        assertTrue(tx + " B/s after " + elapsed + " ms", tx >= 50_000 * 1000L / elapsed && tx <= 50_000 * 1000L / 200);
        // A second reading with no new bytes gives 0, as each reading measures from the one
        // before.
        assertEquals(0, detector.getRxSpeedBPS());
    }
}
