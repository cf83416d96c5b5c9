/*
 * Stand-in for the chat server's WebSocket side, for the tests and the example. It answers "auth"
 * with a new aid for that connection, keeps the chat groups, passes a group's messages on to the
 * group's other members, and keeps every frame it receives for a reader.
 */
package com.jd.video.sdk.standin;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer extends WebSocketServer {
    /** The request URI of each connection, in order. */
    public final List<String> connections = new CopyOnWriteArrayList<>();
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final List<byte[]> receivedBinary = new CopyOnWriteArrayList<>();
    private final Map<String, Set<WebSocket>> groups = new ConcurrentHashMap<>();
    private final AtomicInteger lastAid = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);

    private ChatServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts the server on the port, or on a free one for 0, and returns once it listens. */
    public static ChatServer start(int port) throws InterruptedException {
        ChatServer server = new ChatServer(port);
        server.start();
        server.started.await();
        return server;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        connections.add(handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        groups.values().forEach(members -> members.remove(conn));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject frame = new JSONObject(message);
            JSONObject body = frame.optJSONObject("body");
            switch (frame.optString("type")) {
                case "auth":
                    conn.send(new JSONObject().put("type", "auth_result")
                            .put("aid", "aid-" + lastAid.incrementAndGet()).toString());
                    break;
                case "create_chat_group":
                    members(body.optString("groupid")).add(conn);
                    break;
                case "chat_group_message":
                    Set<WebSocket> members = members(body.optString("groupid"));
                    if ("join_live_broadcast".equals(body.optString("type"))) {
                        members.add(conn);
                    } else if ("leave_live_broadcast".equals(body.optString("type"))) {
                        members.remove(conn);
                    }
                    for (WebSocket member : members) {
                        if (member != conn) {
                            member.send(message);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Kept once handled, so a reader that sees a join sees its member in the group.
            received.add(frame);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        receivedBinary.add(bytes);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    private Set<WebSocket> members(String groupId) {
        return groups.computeIfAbsent(groupId, id -> ConcurrentHashMap.newKeySet());
    }
}
