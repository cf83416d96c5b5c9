/*
 * Builds JSON chat-room signalling messages for a live broadcast, sends them as text over a
 * WebSocketInter connection, and passes connection events on to the caller's MsgCallback. The
 * constructor registers an internal callback with the socket; when the server answers with an
 * auth_result message, its aid is stored and a Handler starts a loop that sends a client_heartbeat
 * every 50 seconds. Each chat_group_message method builds an envelope with a fresh random id, the
 * type, the stored aid and version "1.0", adds a "from" object, and adds a body that carries
 * mGroupId and an event type. So the aid and setGroupId should be in place before group messages
 * are sent. leaveRoom drops the caller's callback, stops the heartbeat and unregisters the socket.
 */
package com.jd.video.sdk.msginterface;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.tavendo.autobahn.WebSocket;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveMessageInter {
	protected static final String TAG = LiveMessageInter.class.getSimpleName();
	
	private static final String MESSAGE_TYPE_AUTH = "auth";
    private static final String MESSAGE_TYPE_HEARTBEAT = "client_heartbeat";
	
    private static final String MESSAGE_TYPE_CREATE_CHAT_GROUP = "create_chat_group";
    private static final String MESSAGE_TYPE_CHAT_GROUP = "chat_group_message";
    
	/**
	 * Message.what code that marks heartbeat messages on the handler; auth handling and leaveRoom
	 * remove pending heartbeats by this code.
	 */
	private final int heart_beat_type = 0xff;
	/**
	 * 50 * 1000 = 50000 ms, so heartbeats go out 50 seconds apart, and the first one 50 seconds
	 * after auth.
	 */
	private final int heart_beat_timer_length = 50 * 1000;
	/**
	 * Static, so one switch controls send logging for every instance.
	 */
	public static boolean DEBUG = false;
	
	private final String mClientType = "android";
	private final String mVersion = "1.0";
	
	/**
	 * Stays empty until an auth_result arrives or setAuthId is called, and until then every
	 * message sends an empty "aid".
	 */
	private String mAuth = "";
	private String mPin ="";
	private String mNickName = ""; 
	private final String mAppId = "jd.live";

	/**
	 * Read as "groupid" by every chat_group_message sender; it stays empty until setGroupId gets a
	 * non-empty value.
	 */
	private String mGroupId = "";

	/**
	 * Null until the first auth_result, which is why leaveRoom checks it before removing messages.
	 */
	Handler handler;
	WebSocketInter mSocket;
	MsgCallback mUserCallback;

	/**
	 * A2, loginid and clientVersion are used only for socket registration; pin and nickName are
	 * kept for message fields. mCallback is a field initializer, so it is already set when the
	 * constructor body passes it to WebSockRegister.
	 */
	public LiveMessageInter(String pin, String nickName,String A2,String loginid,String clientVersion,
			MsgCallback callback) {
		mPin = pin;
		mNickName = nickName;
		mSocket = new WebSocketInter();
		mSocket.WebSockRegister(A2, loginid, clientVersion, mCallback); 			//注册回调接口
		mUserCallback = callback;
	}
	//离开房间的时候执行
	public void leaveRoom() {
		mUserCallback = null;
		if (handler != null) {
			handler.removeMessages(heart_beat_type);
		}
		if (mSocket != null) {
			mSocket.WebSockUnRegister();
		}
	}
	
	/**
	 * Reuses the same socket object; auth state and the group id are left as they were.
	 */
	public void reConnect() {
		if (mSocket != null) {
			mSocket.reConnect();
		}
	}
	
	/**
	 * mSocket is assigned in the constructor and never cleared in this class.
	 */
	public boolean isConnected() {
		return mSocket.isConnect();
	}

	/**
	 * Every event goes to the caller's callback, if one is still set, and then to the base
	 * MsgCallback behaviour.
	 */
	MsgCallback mCallback = new MsgCallback() {

		@Override
		public void onConnected(WebSocket connection) {
			if(mUserCallback != null)
				mUserCallback.onConnected(connection);
			super.onConnected(connection);
		}

		@Override
		public void onMessage(JSONObject msg) {
	        // optString gives an empty string when "type" is missing, so such messages skip the
	        // auth branch but are still forwarded.
	        String type = msg.optString("type");
			
	        // 认证成功后开始发送心跳
	        if ("auth_result".equals(type)) {
	           // Overwrites mAuth even with an empty string when "aid" is missing, unlike
	           // setAuthId, which ignores empty values.
	           mAuth = msg.optString("aid");
	           // A no-argument Handler binds to the Looper of the thread running onMessage, so
	           // heartbeats are sent on that thread, and that thread needs a Looper. A heartbeat still
	           // pending from an earlier auth_result is dropped, so only one loop runs.
	           if (handler != null) {
	               handler.removeMessages(heart_beat_type);
	           }
	           createHandler();
	           // The first heartbeat is delayed by the full interval rather than sent at once.
	           handler.sendEmptyMessageDelayed(heart_beat_type,heart_beat_timer_length);
	        }
	        
	        // auth_result itself is forwarded too, after the heartbeat loop has started.
	        if (mUserCallback != null) {
	        	mUserCallback.onMessage(msg);
	        }
			super.onMessage(msg);
		}

		@Override
		public void onClose(int code, String reason) {
			if(mUserCallback != null)
				mUserCallback.onClose(code, reason);
			super.onClose(code, reason);
		}
		
	};

	/*
	 * 聊天室信令
	 * 
	 * 1, 认证 auth 2, 创建直播间 create_chat_group 3,推流暂停消息
	 * suspend_live_broadcast 4,推流恢复消息 resume_live_broadcast 5,停止推流
	 * stop_live_broadcast 6,观众加入直播间 join_live_broadcast 7,观众离开直播间
	 * leave_live_broadcast 8,观众发送消息 viewer_send_message 9,观众将赞数 thumbs_up 10, 主播将商品加入购物车 (主播)
	 * anchor_add_product_to_cart 11, 观众关注主播 viewer_follow_anchor
	 * 12,主播将商品加入购物车 (观众) viewer_add_product_to_cart 13, 主播发送信息 anchor_send_message
	 */

	// 认证
	public void sendAuthInfo(String clientver,String nettype) {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData.put("id", msgid);
			objData.put("type", MESSAGE_TYPE_AUTH);
			objData.put("ver", 4.1);
			objData.put("from", WrapperFromJson());
			
			objBody.put("clientVersion", clientver);
			objBody.put("clientType", "websocket");
			objBody.put("clientKind", "customer");
			objBody.put("presence", "chat");
			objBody.put("os", mClientType);
			objBody.put("netType", nettype);
			objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "sendAuthInfo str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// set auth id;
	public void setAuthId(String auth) {
		if (auth != null && !auth.isEmpty()) {
			mAuth = auth;
		}
	}
	
	//set group id;
	public void setGroupId(String groupId) {
		if (groupId != null && !groupId.isEmpty()) {
			mGroupId = groupId;
		}
	}
	
	// 心跳包
	public void sendHeartBeat() {
		JSONObject objData = new JSONObject();

		String msgid = getMsgId().toString();
		try {
			objData.put("id", msgid);
			objData.put("type", MESSAGE_TYPE_HEARTBEAT);
			objData.put("aid", mAuth);
			objData.put("from", WrapperFromJson());
			if (DEBUG) {
				Log.i(TAG, "sendHeartBeat str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 创建直播间
	public void sendLiveRoomInfo(String roomname,String roomdesc,String owner,
			String kind,String groupId) {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CREATE_CHAT_GROUP, mAuth, mVersion);
			objData.put("from", WrapperFromJson());
			
			objBody.put("name", roomname);
			objBody.put("intro", roomdesc);
			objBody.put("owner", owner);
			objBody.put("kind", kind);
			objBody.put("groupid", groupId);
			objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "sendLiveRoomInfo str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	
	// pause
	public void pauseLiveStream() {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("type", "suspend_live_broadcast");
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "pauseLiveStream str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// resume
	public void resumeLiveStream() {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("type", "resume_live_broadcast");
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "resumeLiveStream str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// stop
	public void stopLiveStream() {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("type", "stop_live_broadcast");
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "stopLiveStream str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// join
	public void joinLiveStream() {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("nickName", mNickName);
		    objBody.put("type", "join_live_broadcast");
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "joinLiveStream str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// left
	public void leaveLiveStream() {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("type", "leave_live_broadcast");
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "leaveLiveStream str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	
	// 观众发送
	public void sendMsg(String content) {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("content", content);
		    objBody.put("nickName", mNickName);
		    objBody.put("type", "viewer_send_message");
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "sendMsg str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// 观众添加物品进购物车
	public void viewerAddProduct(String content) {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("content", content);
		    objBody.put("nickName", mNickName);
		    objBody.put("type", "viewer_add_product_to_cart");
		    objData.put("body", objBody);
			Log.i(TAG, "viewerAddProduct str =" + objData.toString());
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 观众点赞
	public void sendThumbCnt(int cnt) {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("type", "thumbs_up");
		    objBody.put("number", cnt);
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "sendThumbCnt str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 观众关注主播
	public void favoriteOwner() {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("nickName", mNickName);
		    objBody.put("type", "viewer_follow_anchor");
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "favoriteOwner str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 主播发送消息
	public void ownerSendMsg(String content) {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("nickName", mNickName);
		    objBody.put("type", "anchor_send_message");
		    objBody.put("content", content);
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "ownerSendMsg str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	// 主播添加物品进购物车
	public void ownerAddGoods(String productid,String productname,
			int productnum,String producturl) {
		JSONObject objData;
		JSONObject objBody = new JSONObject();
		
		String msgid = getMsgId().toString();
		try {
			objData = WrapperBasicJson(msgid, MESSAGE_TYPE_CHAT_GROUP, mAuth, mVersion);
		    objData.put("from", WrapperFromJson());
		    
		    objBody.put("groupid", mGroupId);
		    objBody.put("type", "anchor_add_product_to_cart");
		    objBody.put("product_id", productid);
		    objBody.put("product_name", productname);
		    objBody.put("product_number", productnum);
		    objBody.put("product_url", producturl);
		    objData.put("body", objBody);
			if (DEBUG) {
				Log.i(TAG, "ownerAddGoods str =" + objData.toString());
			}
			sendMessage(objData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sends nothing when there is no socket, and this method itself does not check whether the
	 * connection is open.
	 */
	private void sendMessage(String msg) {
		if (mSocket != null) {
			mSocket.WebSocksendTxtMsg(msg);
		}
	}

	/**
	 * A new random UUID per call, so resending the same event still gives it a new id.
	 */
	private UUID getMsgId() {
		return UUID.randomUUID();
	}
	 
	/**
	 * A JSONException leaves the object partly filled, and it is still returned.
	 */
	private JSONObject WrapperBasicJson(String msgid,String type,String aid,String ver) {
	   	JSONObject objBasic = new JSONObject();
	   	
    	try {
    		objBasic.put("id", msgid);
			objBasic.put("type", type);
	    	objBasic.put("aid", aid);
	    	objBasic.put("ver", ver);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return objBasic;
    }
	
	/**
	 * A new object each call, so no two messages share the same "from" instance.
	 */
	private JSONObject WrapperFromJson() {
		JSONObject objFrom = new JSONObject();
		
		try {	
            objFrom.put("app", mAppId);
            objFrom.put("pin", mPin);
            objFrom.put("clientType", mClientType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return objFrom;
	}

	/**
	 * Replaces any earlier handler; callers remove its pending heartbeat first, so only one loop
	 * stays active.
	 */
	private void createHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Each heartbeat queues the next one, so the loop runs until removeMessages is
				// called in leaveRoom or on the next auth_result.
				if (msg.what == heart_beat_type) {
					sendHeartBeat();
					handler.sendEmptyMessageDelayed(heart_beat_type,
							heart_beat_timer_length);
				}
				super.handleMessage(msg);
			}

		};
	}
}
