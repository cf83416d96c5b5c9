package com.jd.video.sdk.msginterface;

import static com.jd.video.sdk.MainLooper.idleUntil;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jd.video.sdk.standin.ChatServer;
import com.jd.video.sdk.standin.HttpsStandIn;

import de.tavendo.autobahn.WebSocket;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.framing.CloseFrame;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveMessageInterTest {
    private ChatServer chat;
    private HttpsStandIn https;
    /**
     * Every room that connect makes, so stopServers can leave them all even when a test fails
     * midway.
     */
    private final List<LiveMessageInter> rooms = new CopyOnWriteArrayList<>();

    @Before
    public void startServers() throws Exception {
        chat = ChatServer.start(0);
        https = HttpsStandIn.start(chat.getPort());
    }

    @After
    public void stopServers() throws Exception {
        // Leaving first stops heartbeats and reconnects before their server goes away.
        rooms.forEach(LiveMessageInter::leaveRoom);
        https.stop();
        chat.stop();
    }

    @Test
    public void connectsToTheAddressThatLocateGives() throws Exception {
        Recorder callback = new Recorder();
        LiveMessageInter room = connect("anchor", callback);

        assertTrue(room.isConnected());
        // The query comes from the constructor: client=android is fixed, clientVersion is the
        // fifth argument, wskey the third and loginappid the fourth, while host and port come from
        // locate.
        assertEquals(List.of("/?client=android&clientVersion=9.1&wskey=A2-anchor&loginappid=app-anchor"),
                chat.connections);
    }

    @Test
    public void authResultGivesTheAidToLaterFramesAndStartsHeartbeats() throws Exception {
        Recorder callback = new Recorder();
        LiveMessageInter room = connect("anchor", callback);
        room.setAuthId("given-aid");
        // A null aid leaves the one given before in place, as the chat_group_message assertion
        // below shows.
        room.setAuthId(null);
        // Sent before any auth, so its aid can only come from setAuthId.
        room.sendThumbCnt(1);
        room.sendAuthInfo("9.1", "wifi");
        assertTrue(idleUntil(() -> !callback.messages.isEmpty()));
        // A second auth, answered with a second aid, checks that the heartbeat loop is not
        // doubled.
        room.sendAuthInfo("9.1", "wifi");

        assertTrue(idleUntil(() -> callback.messages.size() == 2));
        // The aid of the second auth_result; the heartbeat must carry this one, not the first.
        String aid = callback.messages.get(1).getString("aid");
        assertEquals("auth_result", callback.messages.get(1).getString("type"));
        assertEquals("given-aid", frame("chat_group_message").getString("aid"));
        assertEquals("wifi", frame("auth").getJSONObject("body").getString("netType"));

        // Looper time, not wall time: 49 s is one second short of the heartbeat interval, so none
        // may be sent; the sleep lets a frame in flight reach the server.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(49));
        Thread.sleep(200);
        assertNull(frame("client_heartbeat"));
        // The 50th second makes the first heartbeat due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(idleUntil(() -> frame("client_heartbeat") != null));
        assertEquals(aid, frame("client_heartbeat").getString("aid"));
        Thread.sleep(200);
        assertEquals("a second auth_result keeps one heartbeat loop", 1,
                chat.received.stream().filter(f -> "client_heartbeat".equals(f.optString("type"))).count());
    }

    @Test
    public void roomFramesCarryTheGroupAndTheirFields() throws Exception {
        LiveMessageInter anchor = connect("anchor", new Recorder());
        Recorder viewerCallback = new Recorder();
        LiveMessageInter viewer = connect("viewer", viewerCallback);
        openRoom(anchor, viewer);
        // An empty group id is ignored: every frame below still carries g1.
        anchor.setGroupId("");
        anchor.pauseLiveStream();
        anchor.resumeLiveStream();
        anchor.stopLiveStream();
        anchor.ownerAddGoods("p9", "Tea", 3, "https://live.example/p9");
        // The viewer's frames come on another connection, so it leaves only once it has the anchor's.
        assertTrue(idleUntil(() -> viewerCallback.messages.size() == 4));
        viewer.sendThumbCnt(7);
        viewer.favoriteOwner();
        viewer.viewerAddProduct("cart 1");
        viewer.leaveLiveStream();

        // Ten frames in all: create and join from openRoom, the anchor's four and the viewer's
        // four.
        assertTrue(idleUntil(() -> chat.received.size() == 10));
        JSONObject created = frame("create_chat_group").getJSONObject("body");
        assertEquals("Room|Intro|anchor|live|g1", String.join("|", created.getString("name"),
                created.getString("intro"), created.getString("owner"), created.getString("kind"),
                created.getString("groupid")));
        for (String type : List.of("join_live_broadcast", "suspend_live_broadcast", "resume_live_broadcast",
                "stop_live_broadcast", "thumbs_up", "viewer_follow_anchor", "viewer_add_product_to_cart",
                "anchor_add_product_to_cart", "leave_live_broadcast")) {
            assertEquals(type, "g1", groupBody(type).getString("groupid"));
        }
        assertEquals("nick-viewer", groupBody("join_live_broadcast").getString("nickName"));
        assertEquals(7, groupBody("thumbs_up").getInt("number"));
        assertEquals("cart 1", groupBody("viewer_add_product_to_cart").getString("content"));
        JSONObject goods = groupBody("anchor_add_product_to_cart");
        assertEquals("p9|Tea|3|https://live.example/p9", String.join("|", goods.getString("product_id"),
                goods.getString("product_name"), goods.getString("product_number"), goods.getString("product_url")));
        // The viewer never hears its own frames, since the server relays only to other members;
        // index 2 is the stop that follows pause and resume.
        assertEquals(4, viewerCallback.messages.size());
        assertEquals("stop_live_broadcast", viewerCallback.messages.get(2).getJSONObject("body").getString("type"));
    }

    @Test
    public void chatReachesTheOtherMembersOfTheRoom() throws Exception {
        Recorder anchorCallback = new Recorder();
        Recorder viewerCallback = new Recorder();
        LiveMessageInter anchor = connect("anchor", anchorCallback);
        LiveMessageInter viewer = connect("viewer", viewerCallback);
        openRoom(anchor, viewer);
        viewer.sendMsg("hello anchor");
        // The anchor's first message is the viewer's join, so the chat is the second.
        assertTrue(idleUntil(() -> anchorCallback.messages.size() == 2));
        anchor.ownerSendMsg("welcome");

        assertTrue(idleUntil(() -> viewerCallback.messages.size() == 1));
        JSONObject toAnchor = anchorCallback.messages.get(1).getJSONObject("body");
        assertEquals("viewer_send_message hello anchor nick-viewer", toAnchor.getString("type") + " "
                + toAnchor.getString("content") + " " + toAnchor.getString("nickName"));
        JSONObject toViewer = viewerCallback.messages.get(0).getJSONObject("body");
        assertEquals("anchor_send_message welcome", toViewer.getString("type") + " " + toViewer.getString("content"));
    }

    @Test
    public void serverFramesAndClosesReachTheCallbackAndALostConnectionComesBack() throws Exception {
        Recorder callback = new Recorder();
        LiveMessageInter room = connect("viewer", callback);
        // A raw frame from the server arrives parsed, as a JSONObject, in onMessage.
        chat.getConnections().forEach(conn -> conn.send("{\"type\":\"notice\"}"));
        assertTrue(idleUntil(() -> callback.messages.size() == 1));
        assertEquals("notice", callback.messages.get(0).getString("type"));

        chat.getConnections().forEach(conn -> conn.close(CloseFrame.GOING_AWAY));
        assertTrue(idleUntil(() -> callback.closes.size() == 1));
        // The server's close code reaches the callback unchanged.
        assertEquals(CloseFrame.GOING_AWAY, (int) callback.closes.get(0));
        assertFalse(room.isConnected());
        // The client reconnects 5 s after a lost connection: at 4.9 s of Looper time the server
        // has still seen one connection, and 100 ms more brings the second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(300);
        assertEquals(1, chat.connections.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(idleUntil(() -> callback.connected == 2 && room.isConnected()));

        chat.getConnections().forEach(conn -> conn.close(CloseFrame.GOING_AWAY));
        assertTrue(idleUntil(() -> callback.closes.size() == 2));
        // reConnect connects without waiting out the 5 s timer.
        room.reConnect();
        assertTrue(idleUntil(() -> callback.connected == 3));
        assertEquals(3, chat.connections.size());
    }

    @Test
    public void leaveRoomStopsHeartbeatsClosesTheSocketAndSilencesTheCallback() throws Exception {
        Recorder callback = new Recorder();
        LiveMessageInter room = connect("viewer", callback);
        room.sendAuthInfo("9.1", "wifi");
        assertTrue(idleUntil(() -> callback.messages.size() == 1));
        room.leaveRoom();

        assertTrue(idleUntil(() -> chat.getConnections().isEmpty()));
        // Two minutes of Looper time would hold heartbeats and a reconnect if either were still
        // scheduled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120));
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertNull(frame("client_heartbeat"));
        assertFalse(room.isConnected());
        // The socket closed, yet the callback heard no close: leaveRoom silences it.
        assertEquals(List.of(), callback.closes);
        // Still the one connection: leaving triggers no reconnect.
        assertEquals(1, chat.connections.size());
    }

    @Test
    public void binaryDataReachesTheServer() throws Exception {
        Recorder callback = new Recorder();
        WebSocketInter socket = new WebSocketInter();
        // Registers on its own, without LiveMessageInter, and reaches the same chat server.
        socket.WebSockRegister("A2-anchor", "app", "9.1", callback);
        assertTrue(idleUntil(() -> callback.connected == 1));
        socket.WebSocksendBinaryMsg(new byte[] {1, 2, 3});

        assertTrue(idleUntil(() -> chat.receivedBinary.size() == 1));
        assertArrayEquals(new byte[] {1, 2, 3}, chat.receivedBinary.get(0));
        socket.WebSockUnRegister();
    }

    @Test
    public void malformedOrUnreachableLocateFallsBackToTheDefaultHost() throws Exception {
        // With locate useless, connections go to port 80, where this second server listens on the
        // loopback address.
        ChatServer defaultHost = ChatServer.start(80);
        try {
            // An empty tcp list gives no address to use.
            https.locate = "{\"tcp\":[]}";
            connect("anchor", new Recorder());
            // With the HTTPS side down, locate cannot be reached at all.
            https.stop();
            connect("viewer", new Recorder());
            // Neither room reached the port that locate names; both reached the default host.
            assertEquals(List.of(), chat.connections);
            assertEquals(2, defaultHost.connections.size());
        } finally {
            rooms.forEach(LiveMessageInter::leaveRoom);
            defaultHost.stop();
        }
    }

    /** The anchor creates room g1 and the viewer joins it, each once the server has the frame before. */
    private void openRoom(LiveMessageInter anchor, LiveMessageInter viewer) throws InterruptedException {
        anchor.sendLiveRoomInfo("Room", "Intro", "anchor", "live", "g1");
        anchor.setGroupId("g1");
        viewer.setGroupId("g1");
        assertTrue(idleUntil(() -> frame("create_chat_group") != null));
        viewer.joinLiveStream();
        // Two frames: the creation and the join.
        assertTrue(idleUntil(() -> chat.received.size() == 2));
    }

    private JSONObject frame(String type) {
        // First frame of the type in arrival order, or null, so tests can assert that a frame is
        // absent.
        return chat.received.stream().filter(f -> type.equals(f.optString("type"))).findFirst().orElse(null);
    }

    private JSONObject groupBody(String type) {
        // Group actions travel as chat_group_message frames, told apart by the type inside the
        // body; this throws when no frame has that type.
        return chat.received.stream().map(f -> f.optJSONObject("body"))
                .filter(b -> b != null && type.equals(b.optString("type"))).findFirst().orElseThrow();
    }

    private LiveMessageInter connect(String pin, Recorder callback) throws InterruptedException {
        // Names follow the pin, so the URI and nickName assertions can be predicted: pin anchor
        // gives wskey A2-anchor and loginappid app-anchor.
        LiveMessageInter room = new LiveMessageInter(pin, "nick-" + pin, "A2-" + pin, "app-" + pin, "9.1", callback);
        rooms.add(room);
        // Waits for onConnected, which the connection posts to the main Looper.
        assertTrue(idleUntil(() -> callback.connected > 0));
        return room;
    }

    /** What a caller's callback hears. */
    static class Recorder extends MsgCallback {
        /**
         * Counts onConnected calls, so reconnects can be told apart: 2 after the timer, 3 after
         * reConnect.
         */
        volatile int connected;
        final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        final List<Integer> closes = new CopyOnWriteArrayList<>();

        @Override
        public void onConnected(WebSocket connection) {
            connected++;
        }

        @Override
        public void onMessage(JSONObject msg) {
            messages.add(msg);
        }

        @Override
        public void onClose(int code, String reason) {
            closes.add(code);
        }
    }
}
