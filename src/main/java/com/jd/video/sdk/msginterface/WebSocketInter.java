/*
 * Keeps one WebSocket connection open to a chat server, first looking up the server's host and
 * port over HTTP and retrying on failure. WebSockRegister stores the credentials and callback,
 * then posts a retry message to a Handler. That handler either starts the address lookup on a
 * worker thread when host or port is empty, or calls startConn directly. The lookup parses the
 * JSON reply into mHost and mPort, or falls back to the default pair, and then reaches the handler
 * again through reConnect. Connection events go to the MsgCallback, and an abnormal close
 * schedules another retry five seconds later.
 */
package com.jd.video.sdk.msginterface;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketInter {
    protected static final String TAG = WebSocketInter.class.getSimpleName();
    private static final String WEBSOCKET_ADDRESS ="https://chat.example/locate?clientType=WS_LIVE";
    private String mPort = "";
    private String mHost = "";
    private String clientVersion;
    private String wskey;
    private MsgCallback mCallback = null;
    private final WebSocket mConnection = new WebSocketConnection();
    private  String resultData = "";
    /**
     * The what value that the retry handler reacts to; every retry path posts or removes messages
     * with this code.
     */
    private final int RETRY_MESSAGE_TYPE = 254;
    /**
     * Lets onClose schedule at most one delayed retry per attempt; the handler re-arms it each
     * time it calls startConn.
     */
    private boolean is_retry_status = true;
    /**
     * Counts handler-driven connect attempts; it is reset on open, on unregister, and when the cap
     * of ten is reached.
     */
    private int retry_cnt = 0;
    private String mDefaultHost = "dd2-ws.example";
    private String mDefaultPort = "80";
    /**
     * Stops startConn from issuing a second connect while one is pending; it is cleared on open,
     * text message, close and connect exception.
     */
    private boolean mConnecting = false;
    private String loginappid;
    /**
     * Stays null until WebSockRegister runs, which is why reConnect and WebSockUnRegister check
     * it.
     */
    Handler handler = null;

    public WebSocketInter(){
    }
    /**
     * 注册 WebSocket
     */
    public void WebSockRegister(String A2, String  loginid, String version, MsgCallback callback){
        wskey = A2;
        clientVersion = version;
        createRetryHandler();
        // The message is only queued, so when called on the handler's own thread the callback and
        // loginappid below are set before it is handled.
        handler.sendEmptyMessage(RETRY_MESSAGE_TYPE);
        mCallback = callback;
        loginappid = loginid;
    }

    /**
     * 解除 WebSocket
     */
    public void WebSockUnRegister(){
        // The callback is cleared first so that a close event arriving after this call is not
        // forwarded.
        mCallback = null;
        if (mConnection != null && mConnection.isConnected()) {
            mConnection.disconnect();
        }
        if(handler !=  null){
            handler.removeMessages(RETRY_MESSAGE_TYPE);
        }
        retry_cnt = 0;
        mConnecting = false;
    }
    public void WebSocksendTxtMsg(String msg){
        // While disconnected the message is dropped without notice.
        if (mConnection != null && mConnection.isConnected()) {
//发送聊天消息
                mConnection.sendTextMessage(msg);
        }
    }
    public void WebSocksendBinaryMsg(byte[] msg){
        if (mConnection != null && mConnection.isConnected()) {
//发送聊天消息
            mConnection.sendBinaryMessage(msg);
        }
    }
    private void startConn() {
        final String wsuri  = "ws://"+mHost+":"+mPort+"?client=android"+"&clientVersion="
                +clientVersion+"&wskey="+wskey+"&loginappid="+loginappid;
        // Only host and port are logged, so the query carrying wskey stays out of the log.
        Log.i(TAG, "Connecting to "+"ws://"+mHost+":"+mPort);
        // If any value is blank or a connect is already pending, nothing happens and this method
        // schedules no retry.
        if(isNotBlank(wskey)&&(isNotBlank(clientVersion))&&(isNotBlank(loginappid))&&!mConnecting){
            mConnecting = true;
            try {
                mConnection.connect(wsuri, new WebSocketConnectionHandler() {


                    @Override
                    public void onOpen() {
                        Log.i(TAG, "websocket connected");
                        // The connection is up, so any queued retry is cancelled.
                        if(handler != null)
                            handler.removeMessages(RETRY_MESSAGE_TYPE);
                        if(mCallback != null){
                            mCallback.onConnected(mConnection);
                        }
                        // 当连接接口成功时,将全局重连计数器,重置为0
                        retry_cnt = 0;
                        mConnecting = false;
                    }
                    @Override
                    public void onTextMessage(final String payload) {
                        // Blank payloads are ignored; a payload that is not a JSON object is
                        // printed as an error and not delivered.
                        if(isNotBlank(payload)){
                            if(mCallback != null) {
                                try {
                                    JSONObject obj = new JSONObject(payload);
                                    mCallback.onMessage(obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            mConnecting = false;
                            return ;
                        }

                    }
                    @Override
                    public void onClose(int code, String reason) {
                        Log.i(TAG, "Connection lost. code="+code +"reason="+reason);
                        // A normal close cancels retries; any other code schedules one retry 5000
                        // ms later, and only if is_retry_status is still armed.
                        if(code == WebSocketConnectionHandler.CLOSE_NORMAL){
                            if(handler != null){
                                handler.removeMessages(RETRY_MESSAGE_TYPE);
                            }
                        }else {//将会进行重新连接操作
                            if (is_retry_status) {
                                is_retry_status = false;
                                if (handler != null) {
                                    handler.removeMessages(RETRY_MESSAGE_TYPE);
                                    handler.sendEmptyMessageDelayed(RETRY_MESSAGE_TYPE, 5000);
                                }
                            }
                        }
                        mConnecting = false;
                        if(mCallback != null){
                            mCallback.onClose(code,reason);
                        }
                    }
                });
            } catch (WebSocketException e) {
                // The connect threw before starting, so the flag is cleared for a later attempt;
                // no retry is scheduled here.
                mConnecting = false;
                Log.d(TAG, "exception"+e.toString() );
            }
        }
    }

    private boolean isNotBlank(String str) {
        // Null, "" and the literal "null" in any case count as blank; a string of spaces counts as
        // not blank.
        return (str != null && !"".equals(str) && !"null".equalsIgnoreCase(str));
    }

    /**
     * get 请求方式
     */
    private void getURLResponse(final String urlString){
        // The lookup does network I/O, so it runs on its own thread rather than the handler's
        // looper thread.
        final  Thread thread = new Thread(){
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                Log.i(TAG, "getwebsocketAddr address="+urlString);
                try {
                    URL wsurl = new URL(urlString);
                    conn = (HttpURLConnection)wsurl.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(5000);
                    conn.connect();
                    // Only status 200 is parsed; any other status falls back to the default host
                    // and port and posts a retry.
                    if(conn.getResponseCode()==200){
                        is = conn.getInputStream();
                        InputStreamReader isr =  new InputStreamReader(is,"utf-8");
                        BufferedReader bufferReader = new BufferedReader(isr);
                        String inputLine  = "";
                        // The buffer is reset before reading, and response lines are joined with
                        // no separator.
                        resultData = "";
                        while((inputLine = bufferReader.readLine()) != null){
                            resultData += inputLine;
                        }
                        //解析获取的结果resultData
                        getwebsocketAddr(resultData);

                    }else{
                        mHost = mDefaultHost;
                        mPort = mDefaultPort;
                        reConnect();
                    }

                } catch (MalformedURLException e) {
                    // Every failure path uses the defaults, so the next handler run sees a
                    // non-empty host and port and connects directly.
                    mHost = mDefaultHost;
                    mPort = mDefaultPort;
                    reConnect();
                    e.printStackTrace();
                }catch (IOException e) {
                    mHost = mDefaultHost;
                    mPort = mDefaultPort;
                    reConnect();
                    e.printStackTrace();
                }catch (Exception e) {
                    mHost = mDefaultHost;
                    mPort = mDefaultPort;
                    reConnect();
                    e.printStackTrace();
                }finally {
                    if(is != null){
                        try {
                            is.close();
                        }catch (IOException e){
                            e.printStackTrace();
                        }

                    }
                    if(conn != null){
                        conn.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    private void getwebsocketAddr(String res) {
        JSONObject response = null;

        try {
            response = new JSONObject(res);
            JSONArray obj = response.getJSONArray("tcp");
            if(obj != null){
                mPort = obj.getJSONObject(0).getString("port");
                mHost = obj.getJSONObject(0).getJSONArray("ips").getString(0);
                // This call runs on the lookup thread and does not increment retry_cnt.
                if(!mConnection.isConnected()){
                    Log.i(TAG, "begin to connect websocket");
                    startConn();
                }
            }
        }catch (Exception e){
            Log.w(TAG, "Problem JSONException",e);
            e.printStackTrace();
            mHost = mDefaultHost;
            mPort = mDefaultPort;
            reConnect();
        }
    }


    private void createRetryHandler() {

        // The no-argument Handler binds to the calling thread's Looper, so WebSockRegister has to
        // run on a thread that has one.
        handler = new Handler(){
            public void handleMessage(Message msg) {
                if(msg.what == RETRY_MESSAGE_TYPE){
                    //先判断host 和port 是否为空，如果为空，则需要重新获取Host 和port
                    if((mPort.isEmpty())||(mHost.isEmpty())){
                        //获取动态网址
                        Log.i(TAG, "retry get url address("+retry_cnt+")"+WEBSOCKET_ADDRESS);
                        getURLResponse(WEBSOCKET_ADDRESS);
                    }else {
                        Log.i(TAG, "retry(" + retry_cnt + ")"+"host="+mHost+" port="+mPort);
                        // Once ten attempts have failed, retry_cnt is 10, so the next message
                        // clears the queue and resets the count to 0, which ends the retry cycle.
                        if ((!mConnection.isConnected())&&(retry_cnt<10)) {
                            startConn();
                            retry_cnt++;
                            is_retry_status = true;
                        }else{
                            handler.removeMessages(RETRY_MESSAGE_TYPE);
                            retry_cnt = 0;
                        }
                    }
                }
                super.handleMessage(msg);
            }
        };

    }
    /**
     * 重新连接 WebSocket
     */
    public  void reConnect(){
        if(handler != null ){
            // Removing queued retries first collapses duplicates into one immediate retry; before
            // WebSockRegister this does nothing.
            handler.removeMessages(RETRY_MESSAGE_TYPE);
            handler.sendEmptyMessage(RETRY_MESSAGE_TYPE);
        }
    }
    public boolean isConnect(){
        return   mConnection.isConnected();
    }
}
