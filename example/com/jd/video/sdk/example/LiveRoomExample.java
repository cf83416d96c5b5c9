/*
 * Drives one live room end to end as an app would. An anchor and a viewer each open a
 * LiveMessageInter connection, authenticate, create and join room-1, and trade chat, like, follow
 * and cart frames. They then wait out one heartbeat and leave, after which two SpeedMonitor
 * instances measure playback and publishing against raised traffic counters. Steps that depend on
 * an earlier frame first wait through idleUntil, which runs the main Looper where the connections'
 * events arrive, for a count of callback messages or server frames, because each side sends on its
 * own connection and would otherwise race. The ChatServer and HttpsStandIn started first outlive
 * everything and are stopped last.
 */
package com.jd.video.sdk.example;

import static com.jd.video.sdk.MainLooper.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jd.video.sdk.msginterface.LiveMessageInter;
import com.jd.video.sdk.msginterface.MsgCallback;
import com.jd.video.sdk.speed.SpeedMonitor;
import com.jd.video.sdk.standin.ChatServer;
import com.jd.video.sdk.standin.HttpsStandIn;

import de.tavendo.autobahn.WebSocket;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * How an app uses the SDK: an anchor and a viewer in one live room, then the speed reports of
 * playback and publishing. Robolectric is the Android host; the servers are the stand-ins of stubs/.
 * Run it with: mvn -B test -Dtest=LiveRoomExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomExample {

    /** An app's callback: it prints what arrives. */
    static class PrintingCallback extends MsgCallback {
        final String who;
        /**
         * Raised on the main Looper by onMessage and read by the idleUntil conditions, which count
         * arrivals to learn when the server has relayed a frame.
         */
        volatile int heard;

        PrintingCallback(String who) {
            this.who = who;
        }

        @Override
        public void onConnected(WebSocket connection) {
            System.out.println(who + " connected");
        }

        @Override
        public void onMessage(JSONObject msg) {
            heard++;
            System.out.println(who + " onMessage: " + msg);
        }

        @Override
        public void onClose(int code, String reason) {
            System.out.println(who + " onClose " + code + " " + reason);
        }
    }

    @Test
    public void run() throws Exception {
        ChatServer chat = ChatServer.start(0);
        // Its locate answer names the chat server's port, so the connections made below reach
        // chat.
        HttpsStandIn servers = HttpsStandIn.start(chat.getPort());

        PrintingCallback anchorHears = new PrintingCallback("anchor");
        PrintingCallback viewerHears = new PrintingCallback("viewer");
        LiveMessageInter anchor = new LiveMessageInter("anchor-pin", "Anchor", "A2-anchor", "app", "1.0", anchorHears);
        LiveMessageInter viewer = new LiveMessageInter("viewer-pin", "Viewer", "A2-viewer", "app", "1.0", viewerHears);
        idleUntil(() -> anchor.isConnected() && viewer.isConnected());

        anchor.sendAuthInfo("1.0", "wifi");
        viewer.sendAuthInfo("1.0", "wifi");
        // Each side's first message is its own auth_result.
        idleUntil(() -> anchorHears.heard == 1 && viewerHears.heard == 1);
        anchor.sendLiveRoomInfo("Tea tasting", "Green teas of spring", "anchor-pin", "live", "room-1");
        anchor.setGroupId("room-1");
        viewer.setGroupId("room-1");
        // Three frames: the two auth frames and the room creation; setGroupId sends nothing, so
        // the viewer joins only once the room exists.
        idleUntil(() -> chat.received.size() == 3);
        viewer.joinLiveStream();
        // The anchor's second message is the viewer's join, relayed by the server.
        idleUntil(() -> anchorHears.heard == 2);

        viewer.sendMsg("Hello from the viewer");
        anchor.ownerSendMsg("Welcome to the room");
        viewer.sendThumbCnt(3);
        viewer.favoriteOwner();
        anchor.ownerAddGoods("p-42", "Longjing tea", 2, "https://live.example/p-42");
        viewer.viewerAddProduct("Longjing tea x1");
        anchor.pauseLiveStream();
        anchor.resumeLiveStream();
        // Trace: the anchor had 2 and hears the viewer's four frames (message, thumbs, follow,
        // cart) for 6; the viewer had 1 and hears the anchor's four (message, goods, pause,
        // resume) for 5, since the server relays only to members other than the sender.
        idleUntil(() -> anchorHears.heard == 6 && viewerHears.heard == 5);

        System.out.println("50 s pass: one heartbeat each");
        // Heartbeats start with auth_result and fall due after 50 s of Looper time, so this gives
        // one per client, two in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        idleUntil(() -> chat.received.stream().filter(f -> "client_heartbeat".equals(f.optString("type"))).count() == 2);
        System.out.println("server received: " + chat.received.get(chat.received.size() - 1));

        anchor.stopLiveStream();
        // The viewer leaves on its own connection, so only once it has heard the stop.
        idleUntil(() -> viewerHears.heard == 6);
        viewer.leaveLiveStream();
        // Seven: the viewer's leave reaches the anchor.
        idleUntil(() -> anchorHears.heard == 7);
        anchor.leaveRoom();
        viewer.leaveRoom();

        SpeedMonitor playback = new SpeedMonitor("A2-viewer", "room-1", "app", "wifi", "120.2", "30.3", "1.0");
        // The two extra arguments make a publish monitor, whose reports carry type 0 with the
        // first of them as fixRate; the seven-argument one reports type 1.
        SpeedMonitor publish = new SpeedMonitor("A2-anchor", "room-1", "app", "wifi", "120.2", "30.3", "1.0", "1200", "1000");
        // Static, so both monitors share it; publish reports send it as curRate.
        SpeedMonitor.setCurBitrate(900);
        playback.start();
        publish.start();
        // The device's counters as traffic flows.
        ShadowTrafficStats.setTotalRxBytes(3_000_000);
        ShadowTrafficStats.setTotalTxBytes(1_500_000);
        idleUntil(() -> servers.reports.size() >= 2);
        playback.stop();
        publish.stop();
        for (Map<String, String> report : servers.reports) {
            System.out.println("monitorUp: type=" + report.get("type") + " speed=" + report.get("speed")
                    + " jdspeed=" + report.get("jdspeed") + " curRate=" + report.get("curRate"));
        }
        // The send speed last measured, the same value the publish reports carry as speed.
        System.out.println("current up speed: " + SpeedMonitor.getCurrentUpSpeed());

        servers.stop();
        chat.stop();
    }
}
