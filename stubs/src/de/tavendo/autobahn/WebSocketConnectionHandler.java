/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no registry here serves:
 * the events of one connection, each delivered on the main thread.
 */
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {

    /** Close code of a close that this side asked for; every other code is Java-WebSocket's own. */
    public static final int CLOSE_NORMAL = 1;

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
