/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no registry here serves:
 * thrown by connect when the connection can't be started.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
