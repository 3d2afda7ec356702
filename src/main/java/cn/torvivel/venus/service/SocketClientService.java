/*
 * Bound Android service that holds the SocketClient connection and turns chat actions into JSON
 * messages written to its MINA IoSession. onCreate sets the client's context, host and port from
 * PropUtils; the first start command runs recover() on a new thread, and later starts only
 * broadcast a login result of 0. Bound callers reach the service through ClientSocketServiceBinder
 * and call the send methods; each builds a JSONObject, wraps it in a MessageReference and passes
 * it to sendSocketMsg, which writes it on a fresh thread. A JSONException is logged and that
 * message is not sent.
 */
package cn.torvivel.venus.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.torvivel.venus.io.MessageReference;
import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.io.SocketClientParam;
import cn.torvivel.venus.util.PropUtils;

import com.weldefen.framework.kit.StringKit;

import java.util.List;

import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketClientService extends Service {
	/**
	 * Taken from SocketClient.getInstance() when the service object is built; configured in
	 * onCreate and torn down with destory() in onDestroy.
	 */
	private SocketClient socketClient = SocketClient.getInstance();
	private String tag = this.getClass().getName();
	/**
	 * getService on this binder returns the enclosing service, so code bound through onBind calls
	 * the send methods directly on it.
	 */
	private ClientSocketServiceBinder binder = new ClientSocketServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class ClientSocketServiceBinder extends Binder {
		public SocketClientService getService() {
			return SocketClientService.this;
		}
	}

	/**
	 * Set to true by the first start command and never set back to false in this class, so every
	 * later start on this instance takes the broadcast branch.
	 */
	private boolean isRunning;

	@Override
	public void onCreate() {
		super.onCreate();
		// Android calls onCreate before any onStartCommand, so context, host and port are set
		// before recover() can run.
		Context context = this.getApplicationContext();
		String host = PropUtils.getValue(context, "socket.host");
		String port = PropUtils.getValue(context, "socket.port");
		socketClient.setContext(context);
		socketClient.setHost(host);
		socketClient.setPort(port);
	}

	@Override
	public void onDestroy() {
		if (socketClient != null) {
			socketClient.destory();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The lock makes the test and set of isRunning one step, so only one recover thread is
		// started per instance.
		synchronized (this) {
			if (!isRunning) {
				isRunning = true;

				// recover() runs on its own thread because onStartCommand is called on the main
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						socketClient.recover();
					}
				}).start();
			} else {
				// A repeat start does not reconnect; it only reports result 0 on the login-result
				// action.
				Intent intent2 = new Intent("cn.torvivel.venus.intent.action.RECEIVE_LOGIN_RESULT");
				intent2.putExtra("result", 0);
				sendBroadcast(intent2);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 发送聊天信息
	 * 
	 * @param msg2robot
	 */
	public void sendChatMsg2Robot(Msg2Robot msg2robot) {
		// Example: type image with media id m gives {id, msg_type:chat, channel_type:to_robot,
		// robot_id, chat_type:image, image:{media_id:m}}; text puts text_content under text
		// instead. getType() must be non-null because equals is called on it, and any other type
		// is still sent, with no body object.
		try {
			JSONObject msg = new JSONObject();
			msg.put("id", msg2robot.getSend_flag_id());
			msg.put("msg_type", "chat");
			msg.put("channel_type", "to_robot");
			msg.put("robot_id", msg2robot.getRobotId());

			String chateType = msg2robot.getType();
			msg.put("chat_type", chateType);

			if (chateType.equals("text")) {
				JSONObject text = new JSONObject();
				text.put("text_content", msg2robot.getContent());
				msg.put("text", text);
			} else if (chateType.equals("voice")) {
				JSONObject voice = new JSONObject();
				voice.put("media_id", msg2robot.getMedia_id());
				msg.put("voice", voice);
				Log.i("test", "发送给robot" + voice);
			} else if (chateType.equals("image")) {

				JSONObject image = new JSONObject();
				image.put("media_id", msg2robot.getMedia_id());

				msg.put("image", image);
			} else if (chateType.equals("video")) {

				JSONObject video = new JSONObject();
				video.put("media_id", msg2robot.getMedia_id());
				msg.put("video", video);
			}

			// Passing a null listener means the caller is never told whether the write succeeded.
			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	public void sendChatMsg2Actor(Msg2Actor msg2Actor) {
		// Same layout as the robot message, but on channel to_actor and addressed by avatar_id.
		try {
			JSONObject msg = new JSONObject();
			msg.put("id", msg2Actor.getSend_flag_id());
			msg.put("msg_type", "chat");
			msg.put("channel_type", "to_actor");
			msg.put("avatar_id", msg2Actor.getAvatarId());

			String chateType = msg2Actor.getType();
			msg.put("chat_type", chateType);
			if (chateType.equals("text")) {
				JSONObject text = new JSONObject();
				text.put("text_content", msg2Actor.getContent());
				msg.put("text", text);
			} else if (chateType.equals("voice")) {
				JSONObject voice = new JSONObject();
				voice.put("media_id", msg2Actor.getMedia_id());
				msg.put("voice", voice);
			} else if (chateType.equals("image")) {
				JSONObject image = new JSONObject();
				image.put("media_id", msg2Actor.getMedia_id());
				msg.put("image", image);
			} else if (chateType.equals("video")) {

				JSONObject video = new JSONObject();
				video.put("media_id", msg2Actor.getMedia_id());
				msg.put("video", video);
			}

			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	public void sendChatMsg2Player(Msg2Player msg2player) {
		// Addressed by both avatar_id and player_id on channel to_player; body keys follow the
		// other chat senders.
		try {
			JSONObject msg = new JSONObject();
			msg.put("id", msg2player.getSend_flag_id());
			msg.put("msg_type", "chat");
			msg.put("channel_type", "to_player");
			msg.put("avatar_id", msg2player.getAvatarId());
			msg.put("player_id", msg2player.getPlayerId());

			String chateType = msg2player.getType();
			msg.put("chat_type", chateType);

			if (chateType.equals("text")) {
				JSONObject text = new JSONObject();
				text.put("text_content", msg2player.getContent());
				msg.put("text", text);
			} else if (chateType.equals("voice")) {
				JSONObject voice = new JSONObject();
				voice.put("media_id", msg2player.getMedia_id());
				msg.put("voice", voice);
			} else if (chateType.equals("image")) {
				JSONObject image = new JSONObject();
				image.put("media_id", msg2player.getMedia_id());
				msg.put("image", image);
			} else if (chateType.equals("video")) {

				JSONObject video = new JSONObject();
				video.put("media_id", msg2player.getMedia_id());
				msg.put("video", video);
				Log.i(tag, "发送视频给player");
			}

			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	public void sendChatMsgToGroup(Msg2Group msg) {
		// Group messages use msg_type lecture_chat with no channel_type; the group id is sent as
		// lecture_id and sender_type is passed along.
		try {
			JSONObject msg2group = new JSONObject();
			msg2group.put("id", msg.getSend_flag_id());
			msg2group.put("msg_type", "lecture_chat");

			String chateType = msg.getType();
			msg2group.put("chat_type", chateType);
			msg2group.put("sender_type", msg.getSender_type());
			msg2group.put("lecture_id", msg.getGroupId());

			if (chateType.equals("text")) {
				JSONObject text = new JSONObject();
				text.put("text_content", msg.getContent());
				msg2group.put("text", text);
			} else if (chateType.equals("voice")) {
				JSONObject voice = new JSONObject();
				voice.put("media_id", msg.getMedia_id());
				msg2group.put("voice", voice);
			} else if (chateType.equals("image")) {
				JSONObject image = new JSONObject();
				image.put("media_id", msg.getMedia_id());
				msg2group.put("image", image);
			} else if (chateType.equals("video")) {

				JSONObject video = new JSONObject();
				video.put("media_id", msg.getMedia_id());
				msg2group.put("video", video);
				Log.i(tag, "发送视频给群组");
			}

			MessageReference messageReference = new MessageReference(msg2group);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * 发送p2p聊天请求
	 */
	public void sendP2pChatRequest(long id, String minutes, String note, String sid, String couponid) {
		// Unlike the chat messages, the avatar key here is avatarid, with no underscore.
		try {
			JSONObject msg = new JSONObject();
			msg.put("msg_type", "p2p_chat_request");
			msg.put("sid", sid);
			msg.put("avatarid", id);
			msg.put("minutes", minutes);
			// putOpt adds nothing when note is null, so a null note leaves the key out.
			msg.putOpt("note", note);
			// org.json's put with a null value removes the key, so for a null or empty couponid
			// the message has no couponid field, while C1 gives couponid:C1.
			if (StringKit.isEmpty(couponid)) {
				msg.put("couponid", null);
			} else {
				msg.put("couponid", couponid);
			}
			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * 发送聊天请求
	 */
	public void sendChatRequest(List<String> codeList, String minutes, String note, String sid, float min, float max,
			String couponid) {
		try {
			JSONObject msg = new JSONObject();
			msg.put("msg_type", "chat_request");
			msg.put("sid", sid);
			JSONArray scope = new JSONArray();
			// A null or empty codeList still sends scope as an empty array; codes a and b give
			// [{code:a},{code:b}].
			if (codeList != null && codeList.size() != 0)
				for (String code : codeList) {
					JSONObject json = new JSONObject();
					json.put("code", code);
					scope.put(json);
				}
			msg.put("scope", scope);
			msg.put("minutes", minutes);
			msg.putOpt("note", note);
			// The floats widen to put(String, double), which throws JSONException on NaN or
			// infinity, so such a request is logged and not sent.
			msg.put("min", min);
			msg.put("max", max);
			if (StringKit.isEmpty(couponid)) {
				msg.put("couponid", null);
			} else {
				msg.put("couponid", couponid);
			}
			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * 取消p2p聊天请求
	 */
	public void sendCancelP2pChatRequest(String sid) {
		try {
			JSONObject msg = new JSONObject();
			// The message type comes from a SocketClientParam constant, while the other senders
			// use string literals.
			msg.put("msg_type", SocketClientParam.MSG_TYPE_P2P_CHAT_REQUEST_CANCEL);
			msg.put("sid", sid);
			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * 发送取消聊天请求
	 * 
	 * @param sid
	 */
	public void sendCancelChatRequest(String sid) {
		try {
			JSONObject msg = new JSONObject();
			msg.put("msg_type", "chat_request_cancel");
			msg.put("sid", sid);
			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * 响应聊天请求
	 * 
	 * @param requestid
	 */
	public void sendResponseChatRequest(long requestid, long avatarid) {
		try {
			// Sends only requestid and avatarid; no sid is included.
			JSONObject msg = new JSONObject();

			msg.put("msg_type", "chat_response");

			msg.put("requestid", requestid);

			msg.put("avatarid", avatarid);

			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * 响应p2p聊天请求
	 * 
	 * @param requestid
	 */
	public void sendResponseP2pChatRequest(long requestid, int act) {
		try {
			// act is sent as given; this method does not check its value.
			JSONObject msg = new JSONObject();

			msg.put("msg_type", "p2p_chat_response");

			msg.put("requestid", requestid);

			msg.put("act", act);

			MessageReference messageReference = new MessageReference(msg);
			sendSocketMsg(messageReference, null);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * 发送socket消息
	 * 
	 * @param messageReference
	 */
	private synchronized void sendSocketMsg(final MessageReference messageReference, final IoFutureListener<IoFuture> future) {

		// Each call starts a new thread, so synchronized only serializes starting threads; the
		// writes can run in any order relative to each other.
		new Thread(new Runnable() {
			@Override
			public void run() {
				IoSession session = socketClient.getSession();
				// When getSession() returns null the message is dropped and no listener is added,
				// so nothing reports the loss.
				if (session != null) {
					String message = messageReference.toString();
					// The MessageReference itself is written, not its string form, so the
					// session's filter chain decides how it is encoded.
					WriteFuture writeFuture = session.write(messageReference);

					if (future != null) {
						writeFuture.addListener(future);
					}
				}
			}
		}).start();
	}

}
