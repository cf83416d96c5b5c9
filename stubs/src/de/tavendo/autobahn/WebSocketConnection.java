/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no registry here serves:
 * a client connection handed on to Java-WebSocket, whose events reach the handler on the main
 * thread's Looper.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile Client mClient;

    @Override
    public void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException {
        Client client = mClient;
        if (client != null && !client.closeRequested && !client.isClosed()) {
            throw new WebSocketException("already connected");
        }
        try {
            mClient = new Client(new URI(wsUri), handler);
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid WebSocket URI: " + wsUri);
        }
        mClient.connect();
    }

    @Override
    public void disconnect() {
        Client client = mClient;
        if (client != null) {
            client.closeRequested = true;
            client.close();
        }
    }

    @Override
    public boolean isConnected() {
        Client client = mClient;
        return client != null && client.isOpen();
    }

    @Override
    public void sendTextMessage(String payload) {
        mClient.send(payload);
    }

    @Override
    public void sendBinaryMessage(byte[] payload) {
        mClient.send(payload);
    }

    private class Client extends WebSocketClient {
        private final WebSocketConnectionHandler mHandler;
        volatile boolean closeRequested;

        Client(URI uri, WebSocketConnectionHandler handler) {
            super(uri);
            mHandler = handler;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            mMainHandler.post(mHandler::onOpen);
        }

        @Override
        public void onMessage(String message) {
            mMainHandler.post(() -> mHandler.onTextMessage(message));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Apart from a close asked for through disconnect, this stub passes on
            // Java-WebSocket's own close code, such as 1001 for going away, where autobahn reports
            // its own small codes such as CLOSE_CONNECTION_LOST.
            int reported = closeRequested ? WebSocketConnectionHandler.CLOSE_NORMAL : code;
            mMainHandler.post(() -> mHandler.onClose(reported, reason));
        }

        @Override
        public void onError(Exception ex) {
            // onClose follows with the code of the failure.
        }
    }
}
