package com.jd.video.sdk.msginterface;

import de.tavendo.autobahn.WebSocket;

import org.json.JSONObject;

/**
 * Events of the chat room connection. The caller of the library subclasses it and overrides the
 * events it wants; each one does nothing here.
 */
public class MsgCallback {

    public void onConnected(WebSocket connection) {
    }

    public void onMessage(JSONObject msg) {
    }

    public void onClose(int code, String reason) {
    }
}
