/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no registry here serves:
 * only the members that this SDK calls. WebSocketConnection does the work through Java-WebSocket.
 */
package de.tavendo.autobahn;

public interface WebSocket {

    void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException;

    void disconnect();

    boolean isConnected();

    void sendTextMessage(String payload);

    void sendBinaryMessage(byte[] payload);
}
