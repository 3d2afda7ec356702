package cn.torvivel.venus.io;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.torvivel.venus.activity.chatnow.AvatarPrice;
import cn.torvivel.venus.pojo.ChatMsg;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.NewMessageNotification;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.SimpleDate;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.view.MyToast;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the MINA handler of its own connector (set at the end of initializeConnector), so
 * messageReceived below gets every line the filter chain passes on. All connection state lives in
 * fields of the one shared instance.
 */
public class SocketClient extends IoHandlerAdapter {
	/**
	 * Created eagerly when the class loads, so the private constructor runs once, auto-recovery
	 * starts enabled, and getInstance always hands out this same object.
	 */
	private static SocketClient instance = new SocketClient();
	private final String tag = getClass().getName();
	/**
	 * Replaced on every recovery attempt. destory disposes it but keeps the reference, and
	 * initializeConnector disposes any previous one again before building the next.
	 */
	private NioSocketConnector connector;
	/**
	 * Set by connect and cleared by destory. It is null before the first connect and after a
	 * teardown, which is why logout checks it before writing.
	 */
	private IoSession session;
	/**
	 * Rebuilt from host and port at each recovery attempt, so new values given to setHost or
	 * setPort take effect on the next pass of the recover loop.
	 */
	private SocketAddress remoteAddress;
	private Context context;
	private String host;
	/**
	 * Kept as text and parsed only in initializeRemoteAddress. A non-numeric port such as "abc"
	 * throws NumberFormatException there; recover catches it, sleeps one second and tries again,
	 * for as long as the loop condition holds.
	 */
	private String port;
	/**
	 * Set from the new session in connect and reset by destory. Together with hasLogged and the
	 * two auto flags it decides whether the recover loop runs another pass.
	 */
	private boolean isConnected;
	/**
	 * Becomes true only when a login_result with errcode 0 arrives; destory and a rejected login
	 * reset it.
	 */
	private boolean hasLogged;
	/**
	 * Messages written as MessageReference objects and not yet acknowledged. The set is ordered
	 * and compared by msgid alone, so an entry whose msgid is already present is not added a
	 * second time. A fresh MessageReference holding only the id is enough to remove the matching
	 * entry, as the auto_acknowledge branch does.
	 */
	private TreeSet<MessageReference> messages = new TreeSet<>(new Comparator<MessageReference>() {

		@Override
		public int compare(MessageReference lhs, MessageReference rhs) {
			// Long.compare keeps the order correct even for ids far apart, where subtracting one
			// long from the other could overflow and flip the sign.
			return Long.compare(lhs.getMsgid(), rhs.getMsgid());
		}
	});
	/**
	 * Both flags are cleared by force_quit and by a rejected login, which stops the recover loop;
	 * enableAutoRecover sets them back.
	 */
	private boolean shouldAutoConnect;
	private boolean shouldAutoLogin;

	private SocketClient() {
		enableAutoRecover();
	}

	public static SocketClient getInstance() {
		return instance;
	}

	/**
	 * Re-arms both auto flags. After a force_quit or a rejected login this must be called before
	 * recover, because the loop does not run while either flag is false.
	 */
	public void enableAutoRecover() {
		shouldAutoConnect = true;
		shouldAutoLogin = true;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * The port string is parsed here on each attempt. A port outside 0 to 65535 makes
	 * InetSocketAddress throw IllegalArgumentException, which recover catches like any other
	 * failed pass.
	 */
	private void initializeRemoteAddress() {
		remoteAddress = new InetSocketAddress(host, Integer.parseInt(port));
	}

	/**
	 * Builds a fresh connector for one attempt and adds filters in this order: text codec,
	 * keep-alive, logging, the acknowledgement filter, executor. Incoming events pass them head to
	 * tail, so the acknowledgement filter sees decoded String lines and the handler runs on
	 * executor threads. Any exception is only logged, and connect() then runs on whatever state
	 * was reached.
	 */
	private void initializeConnector() {
		try {
			// Frees the previous connector's threads and selector before the field points to the
			// new one.
			if (connector != null) {
				connector.dispose();
			}

			connector = new NioSocketConnector();
			// A linger of -1 leaves SO_LINGER off, so closing the socket does not block waiting
			// for unsent data.
			connector.getSessionConfig().setSoLinger(-1);
			// Data arrives through handler callbacks, not through session.read().
			connector.getSessionConfig().setUseReadOperation(false);
			// Bounds how long connect() blocks in awaitUninterruptibly to about one second per
			// attempt.
			connector.setConnectTimeoutMillis(1000);
			// Lets connect() be called without passing an address.
			connector.setDefaultRemoteAddress(remoteAddress);

			DefaultIoFilterChainBuilder chainBuilder = connector.getFilterChain();
			if (!chainBuilder.contains("protocol")) {
				Charset charset = Charset.forName("UTF-8");
				TextLineCodecFactory factory = new TextLineCodecFactory(charset);
				// Each message is one UTF-8 line terminated by a line break. An incoming line
				// longer than 10240 makes the decoder raise an error instead of passing the line
				// on.
				factory.setDecoderMaxLineLength(10240);
				ProtocolCodecFilter protocolCodecFilter = new ProtocolCodecFilter(factory);
				chainBuilder.addLast("protocol", protocolCodecFilter);
			}

			if (!chainBuilder.contains("keepAlive")) {
				KeepAliveMessageFactory messageFactory = new ClientKeepAliveMessageFactory();
				// Keep-alive requests are triggered by read idleness, so a connection that only
				// sends data still gets probed.
				KeepAliveFilter keepAliveFilter = new KeepAliveFilter(messageFactory, IdleStatus.READER_IDLE);
				// Idle events are consumed by this filter, so the handler never receives
				// sessionIdle.
				keepAliveFilter.setForwardEvent(false);
				keepAliveFilter.setRequestInterval(10);
				keepAliveFilter.setRequestTimeout(5);
				// Worked timing: after 10 seconds with nothing read, a keep-alive request goes
				// out. If no response is recognised within 5 more seconds, the session is closed.
				// That fires sessionClosed in the acknowledgement filter below, which starts a
				// recovery when the login preference is set.
				keepAliveFilter.setRequestTimeoutHandler(KeepAliveRequestTimeoutHandler.CLOSE);
				chainBuilder.addLast("keepAlive", keepAliveFilter);
			}

			if (!chainBuilder.contains("logging")) {
				// Logs exceptions at WARN, idle events at DEBUG and session lifecycle and message
				// traffic at INFO.
				LoggingFilter loggingFilter = new LoggingFilter();
				loggingFilter.setExceptionCaughtLogLevel(LogLevel.WARN);
				loggingFilter.setMessageReceivedLogLevel(LogLevel.INFO);
				loggingFilter.setMessageSentLogLevel(LogLevel.INFO);
				loggingFilter.setSessionClosedLogLevel(LogLevel.INFO);
				loggingFilter.setSessionCreatedLogLevel(LogLevel.INFO);
				loggingFilter.setSessionIdleLogLevel(LogLevel.DEBUG);
				loggingFilter.setSessionOpenedLogLevel(LogLevel.INFO);
				chainBuilder.addLast("logging", loggingFilter);
			}

			if (!chainBuilder.contains("ioFilter")) {
				// Placed after the codec and before the executor, so its callbacks get decoded
				// strings and run on the I/O thread.
				IoFilterAdapter filter = new IoFilterAdapter() {
					/**
					 * Write auto-ack back to server
					 * 
					 * @param msgid
					 */
					private void writeAutoAcknowledge(long msgid) {
						try {
							// Writes to the session field of the outer object, not to the session
							// passed to the filter callback; both are the current session while
							// only one connection exists.
							JSONObject data = new JSONObject();
							data.put("msg_type", "auto_acknowledge");
							data.put("id", msgid);

							String message = data.toString();
							session.write(message);

						} catch (JSONException e) {
							Log.e(tag, "JSONException", e);
						}
					}

					/**
					 * 从发送失败记录中移除已确认的消息，并广播确认的消息id
					 * 
					 * @param msgid
					 */
					private void broadcastAckReceived(long msgid) {
						// The key is suffixed with the account number, so each account keeps its
						// own map of failed sends keyed by message id. The broadcast further down
						// goes out whether or not the map existed or could be saved.
						String key = "send_fail_map_"
								+ SessionContext.getInstance(context).getAccountNO();
						@SuppressWarnings("unchecked")
						HashMap<Long, ChatMsg> noSuccessMsgMap = (HashMap<Long, ChatMsg>) FileKit.getObject(
								context, key);
						// A missing or empty map has nothing to drop, so it is neither changed nor
						// written back.
						if (noSuccessMsgMap == null || noSuccessMsgMap.size() == 0) {
							// pass
						} else {
							try {
								// Long.valueOf makes the key match the map's Long keys. Any
								// exception while removing or saving is swallowed, so the
								// broadcast still happens.
								noSuccessMsgMap.remove(Long.valueOf(msgid));
								FileKit.save(context, noSuccessMsgMap, "send_fail_map_"
												+ SessionContext.getInstance(context).getAccountNO());
							} catch (Exception e) {
							}
						}
						Intent intent = new Intent("fragment.RECEIVE_SEND_FLAG_ID");
						// Receivers get the acknowledged id as a long extra named .send_flag_id.
						intent.putExtra(".send_flag_id", msgid);
						context.sendBroadcast(intent);
					}

					@Override
					public void messageReceived(NextFilter nextFilter, IoSession session, Object message)
							throws Exception {
						String source = message.toString();
						// Every line must be JSON. A non-JSON line makes this constructor throw,
						// and the message then goes no further down the chain.
						JSONObject data = new JSONObject(source);
						// Lines without msg_type are passed on untouched, with no acknowledgement.
						if (!data.has("msg_type")) {
							super.messageReceived(nextFilter, session, message);
						} else {
							String msgtype = data.getString("msg_type");

							// Server acknowledgements are consumed here and never reach the
							// handler.
							if (msgtype.equals("auto_acknowledge")) {
								long msgid = data.getLong("id");

								// A bare reference carrying only the id is enough because the set
								// compares by msgid alone. For example, an ack with id 42 removes
								// the pending entry whose msgid is 42; an id that is not pending
								// removes nothing, but the broadcast is still sent.
								MessageReference messageReference = new MessageReference();
								messageReference.setMsgid(msgid);

								synchronized (this) {
									messages.remove(messageReference);
								}
								broadcastAckReceived(msgid);

							} else if (msgtype.equals("login_result")) {
								// Login results go on to the handler without an acknowledgement
								// being sent.
								super.messageReceived(nextFilter, session, message);

							} else {
								// Any other message that carries an id is acknowledged before
								// being passed on, so the ack goes out even if the handler later
								// fails on that message.
								if (data.has("id")) {
									long msgid = data.getLong("id");
									writeAutoAcknowledge(msgid);
								}

								super.messageReceived(nextFilter, session, message);
							}
						}
					}

					@Override
					public void messageSent(NextFilter nextFilter, IoSession session,
							WriteRequest writeRequest) throws Exception {
						// The sent event is passed on first and then recorded.
						super.messageSent(nextFilter, session, writeRequest);

						Object message = writeRequest.getMessage();
						// Only writes made with a MessageReference object are tracked. Plain
						// strings such as the login, logout and ack messages, and the resends in
						// handleLoginResult, are not added by this check.
						if (message instanceof MessageReference) {
							MessageReference msg = (MessageReference) message;
							synchronized (this) {
								messages.add(msg);
							}
						}
					}

					@Override
					public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
						// super is not called, so the handler's own sessionClosed callback does
						// not run for this chain.
						broadcastOfflineStatus();
						// The preference is set true only by a successful login. logout,
						// force_quit and a rejected login clear it, so closes caused by them do
						// not start a recovery.
						boolean flag = PreferenceKit.getBoolean(context, "is_long_connect_log_in");
						if (flag) {
							recover();
						}
					}
				};

				chainBuilder.addLast("ioFilter", filter);
			}

			if (!chainBuilder.contains("executor")) {
				// Last in the chain, so handler callbacks such as handleLoginResult run on a
				// thread pool instead of the I/O thread. That is what lets a login result arrive
				// while recover holds the lock and waits.
				ExecutorFilter executorFilter = new ExecutorFilter();
				chainBuilder.addLast("executor", executorFilter);

			}

			// The singleton itself is the handler.
			connector.setHandler(this);

		} catch (Exception e) {
			Log.e(tag, "init connector failed");
		}
	}

	private void broadcastOnlineStatus() {
		Intent intent = new Intent("fragment.RECEIVE_CLIENT_ONLINE");
		// The preference is written before the broadcast, so a receiver that reads it on receipt
		// sees the new state.
		PreferenceKit.putBoolean(context, "preference_receive_client_offline", false);
		context.sendBroadcast(intent);
	}

	private void broadcastOfflineStatus() {
		Intent intent = new Intent("fragment.RECEIVE_CLIENT_OFFLINE");
		// Same ordering as broadcastOnlineStatus: the offline flag is stored before receivers are
		// told.
		PreferenceKit.putBoolean(context, "preference_receive_client_offline", true);
		context.sendBroadcast(intent);
	}

	/**
	 * Blocks until the attempt ends, which the one-second connect timeout bounds. If the attempt
	 * failed, getSession throws the connection error and recover's catch block handles it.
	 * Otherwise isConnected becomes true, which ends the recover loop after its wait.
	 */
	private void connect() {
		ConnectFuture connectFuture = connector.connect();
		connectFuture.awaitUninterruptibly();
		session = connectFuture.getSession();
		isConnected = session.isConnected();
	}

	/**
	 * Sends a login message with the stored token, a fixed platform name and the TelephonyManager
	 * device id. It waits for the write to finish, so the login has been handed to the socket
	 * before recover starts waiting for login_result.
	 */
	private void login() {
		TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = TelephonyMgr.getDeviceId();
		try {
			JSONObject msg = new JSONObject();
			msg.put("msg_type", "login");
			msg.put("credential_type", 0);
			msg.put("token", SessionContext.getInstance(context).getToken());
			msg.put("pt", "android");
			msg.put("imei", imei);
			String data = msg.toString();
			session.write(data).awaitUninterruptibly();

		} catch (JSONException e) {
			Log.e(tag, "构造验证消息时异常");
		}
	}

	/**
	 * Clears the login preference first, so the sessionClosed filter callback does not start a
	 * recovery. It then drops all unacknowledged messages and writes a logout request. The finally
	 * block makes destory run even if building or writing the message throws.
	 */
	public void logout() {
		PreferenceKit.putBoolean(context, "is_long_connect_log_in", false);
		messages.clear();
		try {
			JSONObject msg = new JSONObject();
			msg.put("msg_type", "logout");
			String data = msg.toString();
			if (session != null) {
				// The CLOSE listener closes the session once this write completes.
				session.write(data).addListener(IoFutureListener.CLOSE);
			}
		} catch (Exception e) {
			Log.e(tag, "注销时异常", e);
		} finally {
			destory();
		}
	}

	/**
	 * Resets both state flags, closes the session at once without flushing queued writes
	 * (close(true)) and disposes the connector. Each step checks for null, so a second call finds
	 * no session left to close.
	 */
	public void destory() {
		isConnected = false;
		hasLogged = false;
		if (session != null) {
			session.close(true);
			session = null;
		}
		if (connector != null) {
			connector.dispose();
		}
	}

	/**
	 * Blocks the calling thread until a connect or login succeeds or auto-recovery is switched
	 * off. Each pass either sleeps one second when there is no Wi-Fi or mobile network, or
	 * rebuilds the address and connector, connects, logs in and waits up to 10 seconds. The method
	 * is synchronized so only one recovery runs at a time, and so wait can release the monitor to
	 * handleLoginResult.
	 */
	public synchronized void recover() {
		Log.i(tag, "开始重新建立链路");
		// Starts from a torn-down state, so on the first check isConnected and hasLogged are both
		// false.
		destory();
		Log.i(tag, "isConnected=" + isConnected + " and shouldAutoConnect=" + shouldAutoConnect);
		Log.i(tag, "hasLogged=" + hasLogged + " and shouldAutoLogin=" + shouldAutoLogin);
		// The loop ends when connect succeeds, a login succeeds, or either auto flag has been
		// cleared. For example, if the connect succeeds but no login_result arrives within 10
		// seconds, the next check sees isConnected true and exits with hasLogged still false.
		while (!isConnected && shouldAutoConnect && !hasLogged && shouldAutoLogin) {
			try {
				if (!isNetworkActive()) {
					Log.w(tag, "当前无可用网络，放弃这次恢复");
					TimeUnit.SECONDS.sleep(1);
				} else {
					Log.i(tag, "initializeRemoteAddress");
					initializeRemoteAddress();
					Log.i(tag, "initializeConnector");
					initializeConnector();
					Log.i(tag, "connect");
					connect();
					Log.i(tag, "login");
					login();
					// Releases the monitor while waiting. handleLoginResult is also synchronized
					// and calls notify in its finally block, so a login answer ends this wait
					// early.
					this.wait(10000);
				}
			} catch (Exception e) {
				try {
					Log.e(tag, "recover failed");
					TimeUnit.SECONDS.sleep(1);
					// The offline broadcast for a failed recovery is sent only while this
					// preference is false. This class sets it true and never clears it, so later
					// failures rely on whatever else resets it.
					boolean hasSendLoginRecoverFailed = PreferenceKit.getBoolean(context, "has_send_long_connect_log_recover_fail", false);
					if (!hasSendLoginRecoverFailed) {
						broadcastOfflineStatus();
						PreferenceKit.putBoolean(context, "has_send_long_connect_log_recover_fail", true);
					}
				} catch (InterruptedException e1) {
					// pass
				}
			}
		}
	}

	/**
	 * True only when the active network is Wi-Fi or mobile and reports itself available. No active
	 * network, or any other network type, counts as no network, and recover just sleeps.
	 */
	private boolean isNetworkActive() {
		boolean result = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			int type = networkInfo.getType();
			if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE) {
				result = networkInfo.isAvailable();
			}
		}

		return result;
	}

	public IoSession getSession() {
		// Returns null before the first connect and after destory.
		return session;
	}



	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		String source = message.toString();
		Log.i(tag, source);
		JSONObject srcmsg = new JSONObject(source);
		String msg_type = srcmsg.getString("msg_type");

		if (msg_type.equals("chat")) {
			handleChatMsg(srcmsg);

		} else if (msg_type.equals("command")) {
			handleCommand(srcmsg);
			
		} else if (msg_type.equals("subscription")) {
			handleSubscription(srcmsg);
			
		} else if (msg_type.equals("notify")) {
			handleNotify(srcmsg);
			
		} else if (msg_type.equals("error")) {
			
		} else if (msg_type.equals("login_result")) {
			handleLoginResult(srcmsg);
			
		} else if (msg_type.equals("push")) {
			handlePushedData(srcmsg);
			
		} else if (msg_type.equals("lecture_event")) {
			handleLectureEvent(srcmsg);
		
		} else if (msg_type.equals("lecture_chat")) {
			handleLectureChatMsg(srcmsg);
		}
	}

	/**
	 * 处理推送消息
	 * 
	 * @param srcmsg
	 */
	private void handlePushedData(JSONObject srcmsg) {
		// A missing from object leaves the id at 0 and the name and head empty.
		long fromid = 0;
		String name = "";
		String head = "";
		JSONObject from = srcmsg.optJSONObject("from");
		if (from != null) {
			fromid = from.optLong("id");
			name = from.optString("name");
			head = from.optString("head");
		}

		String hint = srcmsg.optString("hint");
		String ts = srcmsg.optString("ts");
		// ts is parsed into a Date and also kept as the raw string in the PushMsg.
		Date date_time = SimpleDate.fromLocaleString(ts);
		String type = srcmsg.optString("type");
		PushMsg pushMsg = new PushMsg(fromid, hint, date_time, ts, name, head, type);

		// Keys are suffixed with the account number, so each account keeps its own latest push and
		// unread counter.
		String accountNo = String.valueOf(SessionContext.getInstance(context).getAccountNO());
		FileKit.save(context, pushMsg, "latest_push_msg" + accountNo);

		// Read, increment, write: the counter starts from 0 when absent, so a stored 4 becomes 5
		// and a first push stores 1.
		int unReadCount = PreferenceKit.getInt(context, "un_read_count" + accountNo, 0);
		PreferenceKit.putInt(context, "un_read_count" + accountNo, unReadCount + 1);
		NewMessageNotification.notifyPush(context, hint, name);
		Intent intent = new Intent("fragment.FRAGMENT_RECEIVE_PUSH_MESSAGE");
		context.sendBroadcast(intent);
	}

	/**
	 * Sends one action per recognised lecture_event_id and ignores other ids; lecture_event_id
	 * itself is required. lecture_id is read with optLong and boxed, so a missing id goes out as
	 * 0, and left defaults to 0.
	 */
	private void handleLectureEvent(JSONObject srcmsg) throws JSONException {
		String event_id = srcmsg.getString("lecture_event_id");
		if ("lecture_start_soon".equals(event_id)) {


			Long lectureId = srcmsg.optLong("lecture_id");
			int left = srcmsg.optInt("left", 0);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_START_SOON");
			intent.putExtra("lectureId", lectureId);
			intent.putExtra("left", left);
			context.sendBroadcast(intent);



		} else if ("lecture_started".equals(event_id)) {

			Long lectureId = srcmsg.optLong("lecture_id");
			int left = srcmsg.optInt("left", 0);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_STARTED");
			intent.putExtra("lectureId", lectureId);
			intent.putExtra("left", left);
			context.sendBroadcast(intent);



		} else if ("lecture_finished".equals(event_id)) {

			Long lectureId = srcmsg.optLong("lecture_id");

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_FINISHED");
			intent.putExtra("lectureId", lectureId);
			context.sendBroadcast(intent);



		} else if ("lecture_speak_controll".equals(event_id)) {
			Long lectureId = srcmsg.optLong("lecture_id");
			// controlled defaults to false when the field is absent.
			boolean control = srcmsg.optBoolean("controlled");
			Intent intent = new Intent("fragment.RECEIVE_GROUP_CONTROL_CHANGE");
			intent.putExtra("lectureId", lectureId);
			intent.putExtra("controlled", control);
			context.sendBroadcast(intent);
		}

	}

	/**
	 * 处理群聊消息
	 * @param srcmsg
	 * @throws JSONException
	 */
	private void handleLectureChatMsg(JSONObject srcmsg) throws JSONException {
		// Routes first by chat_type and then by receiver_type (host or guest), each pair to its
		// own action; any other chat_type or receiver_type is dropped. chat_type, receiver_type,
		// sender_type and date_time are required. Text messages fill the text argument and leave
		// the media id null; image, voice and video do the reverse.
		String chat_type = srcmsg.getString("chat_type");
		
		String receiver_type = srcmsg.getString("receiver_type");
		
		Long lectureId = srcmsg.optLong("lecture_id");

		String sender_type = srcmsg.getString("sender_type");
		int senderTypeInt ;
		Long senderUserId = null;
		// A host sender is coded 1 with a null user id. Any other sender_type is coded 2 with
		// user_id, which is 0 when missing.
		if ("host".equals(sender_type)) {
			senderTypeInt = 1;
		} else {
			senderTypeInt = 2;
			senderUserId = srcmsg.optLong("user_id");
		}
		
		
		Date date_time_server = SimpleDate.fromLocaleString(srcmsg.getString("date_time"));
		Date date_time_now = new Date();
		Date date_time = null;
		if (date_time_server != null) {
			// diff counts whole hours, truncated. Server time is kept only when it is more than 3
			// whole hours in the past. For example, 5 h ago gives diff 5 and keeps the server
			// time, while 3 h 59 min ago gives 3 and uses the local clock. A future server time
			// gives a negative diff and also uses the local clock.
			long diff = (date_time_now.getTime() - date_time_server.getTime() )  / (1000L * 60L * 60L);
			if (diff > 3L ) {
				date_time = date_time_server;
			} else {
				date_time = date_time_now;
			}
		}else {
			// A null result from fromLocaleString also falls back to the local receive time.
			date_time = date_time_now;
		}
		if ("text".equals(chat_type)) {
			JSONObject text = srcmsg.getJSONObject("text");
			String text_content = text.getString("text_content");
			if ("host".equals(receiver_type)) {
				FromGroupChatMsg groupTextMsg = new FromGroupChatMsg(lectureId, senderUserId, text_content, null, date_time, senderTypeInt);
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_TEXT_MESSAGE_HOST");
				intent.putExtra("obj", groupTextMsg);
				context.sendBroadcast(intent);
			} else if ("guest".equals(receiver_type)) {
				FromGroupChatMsg groupTextMsg = new FromGroupChatMsg(lectureId, senderUserId, text_content, null, date_time, senderTypeInt);
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_TEXT_MESSAGE_PLAYER");
				intent.putExtra("obj", groupTextMsg);
				context.sendBroadcast(intent);
			}
			 
		} else if ("image".equals(chat_type)) {
			JSONObject image = srcmsg.getJSONObject("image");
			String media_id = image.getString("media_id");
			if ("host".equals(receiver_type)) {
				FromGroupChatMsg fromPlayerImageMsg = new FromGroupChatMsg(lectureId, senderUserId, null, media_id, date_time, senderTypeInt);
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_IMAGE_MESSAGE_HOST");
				intent.putExtra("obj", fromPlayerImageMsg);
				context.sendBroadcast(intent);
			} else if ("guest".equals(receiver_type)) {
				FromGroupChatMsg fromPlayerImageMsg = new FromGroupChatMsg(lectureId, senderUserId, null, media_id, date_time, senderTypeInt);
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_IMAGE_MESSAGE_PLAYER");
				intent.putExtra("obj", fromPlayerImageMsg);
				context.sendBroadcast(intent);
			}
			
			
		} else if ("voice".equals(chat_type)) {
			JSONObject voice = srcmsg.getJSONObject("voice");
			String media_id = voice.getString("media_id");
			if ("host".equals(receiver_type)) {
				FromGroupChatMsg fromPlayerVoiceMsg = new FromGroupChatMsg(lectureId, senderUserId, null, media_id, date_time, senderTypeInt );
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_VOICE_MESSAGE_HOST");
				intent.putExtra("obj", fromPlayerVoiceMsg);
				context.sendBroadcast(intent);
			} else if ("guest".equals(receiver_type)) {
				FromGroupChatMsg fromPlayerVoiceMsg = new FromGroupChatMsg(lectureId, senderUserId, null, media_id, date_time, senderTypeInt );
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_VOICE_MESSAGE_PLAYER");
				intent.putExtra("obj", fromPlayerVoiceMsg);
				context.sendBroadcast(intent);
			}
		
		} else if ("video".equals(chat_type)) {
			JSONObject video = srcmsg.getJSONObject("video");
			String media_id = video.getString("media_id");
			if ("host".equals(receiver_type)) {
				FromGroupChatMsg fromPlayerVideoMsg = new FromGroupChatMsg(lectureId, senderUserId, null, media_id, date_time ,senderTypeInt );
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_VIDEO_MESSAGE_HOST");
				intent.putExtra("obj", fromPlayerVideoMsg);
				context.sendBroadcast(intent);
			} else if ("guest".equals(receiver_type)) {
				FromGroupChatMsg fromPlayerVideoMsg = new FromGroupChatMsg(lectureId, senderUserId, null, media_id, date_time, senderTypeInt );
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GROUP_VIDEO_MESSAGE_PLAYER");
				intent.putExtra("obj", fromPlayerVideoMsg);
				context.sendBroadcast(intent);
			}
			
		}
	}

	/**
	 * 处理通知消息，按notify_type分发广播
	 * 
	 * @param srcmsg
	 * @throws JSONException
	 */
	private void handleNotify(JSONObject srcmsg) throws JSONException {
		// Dispatches on the numeric notify_type, which is required; types not listed are ignored.
		// Fields read with get* must be present, or a JSONException escapes to messageReceived.
		// Fields read with opt* fall back to 0, false or an empty string. Most branches broadcast
		// a ChatNowMsg, FromChatMsg or FromStatusMsg under an "obj" extra.
		int notify_type = srcmsg.getInt("notify_type");
		// 604002:平台-alter取消
		if (notify_type == 604002) {
			int requestid = srcmsg.getInt("requestid");
			String sid = srcmsg.getString("sid");
			long avatarid = srcmsg.getLong("avatarid");
			long orderid = srcmsg.getLong("orderid");
			long playerid = srcmsg.getLong("playerid");
			String hint = srcmsg.getString("hint");

			// The request id argument is 0 here; the real requestid is set just below through
			// setRequestId, and the hint through setHint.
			ChatNowMsg chatNowMsg = new ChatNowMsg(playerid, avatarid, null, null, null, 0,
					null, 0, null);
			chatNowMsg.setHint(hint);
			chatNowMsg.setRequestId(requestid);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_BE_CANCEL");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);


			// 604001:需求未被取消通知
		} else if (notify_type == 604001) {
			int requestid = srcmsg.getInt("requestid");
			String sid = srcmsg.getString("sid");

			Intent intent = new Intent("fragment.RECEIVE_NO_CANCEL_CHATNOW_MESSAGE");
			// Only the request id is broadcast, as an int extra.
			intent.putExtra("requestid", requestid);
			context.sendBroadcast(intent);


			// 607001:平台-申请成为演员结果 - apply
		} else if (notify_type == 607001) {
			int result = srcmsg.getInt("result");
			String reason = srcmsg.optString("reason");

			Intent intent = new Intent("fragment.RECEIVE_APPLY_RESULT_MESSAGE");
			context.sendBroadcast(intent);


			// 605001:玩家送礼通知alter
		} else if (notify_type == 605001) {
			long fromId = srcmsg.optLong("fromId");
			long toId = srcmsg.optLong("toId");
			long giftId = srcmsg.optLong("giftId");
			int quantity = srcmsg.optInt("quantity");
			String amount = srcmsg.optString("amount");

			// The gift time is the local receive time; no server time is read.
			Date date_time = new Date();

			// The ids take the same positions as avatar_id and player_id in handleChatMsg's
			// to_actor branches: toId first, fromId second.
			FromChatMsg fromPlayerGiftMsg = new FromChatMsg(toId, fromId, null, null, date_time,
					null, null);
			fromPlayerGiftMsg.setGift_id(giftId);
			fromPlayerGiftMsg.setGift_quantity(quantity);
			fromPlayerGiftMsg.setGift_amount(amount);
			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_GIFT_MESSAGE");
			intent.putExtra("obj", fromPlayerGiftMsg );
			context.sendBroadcast(intent);

			// 900001:维护
		} else if (notify_type == 900001) {
			String hint = srcmsg.optString("hint");
			Intent intent = new Intent("fragment.RECEIVE_MAINTAIN_MSG");
			intent.putExtra("hint", hint);
			context.sendBroadcast(intent);

			// 100001:演员状态变化
		} else if (notify_type == 100001) {

			JSONObject avatar = srcmsg.optJSONObject("avatar");
			long avatar_id = avatar.getLong("id");
			String name = avatar.getString("name");
			String head = avatar.getString("head");

			// status and its code and text are required here, while the avatar fields are read
			// from an optional lookup.
			JSONObject status = srcmsg.getJSONObject("status");
			int code = status.getInt("code");
			String text = status.getString("text");


			FromStatusMsg statusMsg = new FromStatusMsg(avatar_id, name, head, code, text);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_STATUS_CHANGE_MESSAGE");
			intent.putExtra("obj", statusMsg);
			context.sendBroadcast(intent);

			// 100002:玩家状态变化
		} else if (notify_type == 100002) {

			JSONObject player = srcmsg.optJSONObject("player");
			long player_id = player.getLong("id");
			String name = player.getString("name");
			String head = player.getString("head");

			JSONObject status = srcmsg.getJSONObject("status");
			int code = status.getInt("code");
			String text = status.getString("text");

			FromStatusMsg statusMsg = new FromStatusMsg(player_id, name, head, code, text);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_PLAYER_STATUS_CHANGE_MESSAGE");
			intent.putExtra("obj", statusMsg);
			context.sendBroadcast(intent);


			// 601001:平台-response需求确认 - apply
		} else if (notify_type == 601001) {
			// The player fields default to 0 and empty strings when the player object is missing.
			long player_id = 0;
			String name = "";
			String head = "";
			JSONObject player = srcmsg.optJSONObject("player");
			if (player != null) {
				player_id = player.optLong("id");
				name = player.optString("name");
				head = player.optString("head");
			}

			int requestid = srcmsg.optInt("requestid");
			String couponid = srcmsg.optString("couponid");
			String hint = srcmsg.optString("hint");
			long minutes = srcmsg.optLong("minutes");
			String note = srcmsg.optString("note");

			List<AvatarPrice> avatarPriceList = new ArrayList<AvatarPrice>();

			// Each array element becomes an AvatarPrice holding its id and income string. A
			// missing array leaves the list empty rather than null.
			JSONArray avatars = srcmsg.optJSONArray("avatars");
			if (avatars != null) {
				int length = avatars.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = avatars.getJSONObject(i);
					AvatarPrice item = new AvatarPrice();
					long avatarid = o.optLong("id");
					String income = o.optString("income");
					item.setMyAvatarId(avatarid);
					item.setPrice(income);
					avatarPriceList.add(item);
				}
			}

			// Passes 1 as the code argument, as the 602001 and 603003 branches do, whereas most
			// other branches pass 0.
			ChatNowMsg chatNowMsg = new ChatNowMsg(player_id, null, name, head, null, 1,
					null, requestid, hint);
			chatNowMsg.setMinutes(minutes);
			chatNowMsg.setAvatarPriceList(avatarPriceList);
			chatNowMsg.setNote(note);
			chatNowMsg.setCouponId(couponid);
			// trial defaults to false.
			boolean isFreeChat = srcmsg.optBoolean("trial", false);
			chatNowMsg.setIsFreeChat(isFreeChat);
			Date date_time = new Date();
			chatNowMsg.setDate(date_time);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_REQUEST_MESSAGE");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 平台-response应答 - apply
		} else if (notify_type == 601003) {
			int requestid = srcmsg.optInt("requestid");
			long avatar_id = 0;
			String name = "";
			String head = "";
			JSONObject avatar = srcmsg.optJSONObject("avatar");
			if (avatar != null) {
				avatar_id = avatar.optLong("id");
				name = avatar.optString("name");
				head = avatar.optString("head");
			}
			// The code stays 1 when status is missing or has no code.
			int code = 1;
			JSONObject status = srcmsg.optJSONObject("status");
			if (status != null) {
				code = status.optInt("code", 1);
			}
			String text = "";
			String hint = srcmsg.optString("hint");


			// character is empty when the avatar object is missing.
			String character = avatar != null ? avatar.optString("character") : "";
			ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatar_id, name, head,
					character, code, text, requestid, hint);
			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RESPONSE_MESSAGE");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 平台-response应答结果 - apply
		} else if (notify_type == 601005) {
			int requestid = srcmsg.optInt("requestid");
			String hint = srcmsg.optString("hint");
			JSONObject callback = srcmsg.optJSONObject("callback");
			int errno = callback.optInt("errno");
			String errmsg = callback.optString("errmsg");
			// The errmsg from callback is replaced by hint, so the ChatNowMsg built next carries
			// the hint text.
			errmsg = hint;

			ChatNowMsg chatNowMsg = new ChatNowMsg(null, null, null,
					null, null, 1, null, requestid, errmsg);

			String accountNo = String.valueOf(SessionContext.getInstance(context).getAccountNO());

			// Loads the account's stored list, removes the element equal to the ChatNowMsg built
			// above, and writes the list back whether it was null, empty or changed. List.remove
			// matches by equals, so which fields decide the match is up to ChatNowMsg.
			@SuppressWarnings("unchecked")
			List<ChatNowMsg> currentChatNowList = (List<ChatNowMsg>) FileKit.getObject(context, "preference_current_chatnow_list" + accountNo);

			if (currentChatNowList == null || currentChatNowList.size() == 0) {
				// pass
			} else {
				currentChatNowList.remove(chatNowMsg);
			}

			FileKit.save(context, currentChatNowList, "preference_current_chatnow_list" + accountNo);



			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_SUCCESS_MESSAGE");
			intent.putExtra(".chat_now_hint", hint);
			// The callback errno, 0 when absent, is sent along with the hint.
			intent.putExtra(".chat_now_response_callback", errno);
			context.sendBroadcast(intent);

			Intent newIntent = new Intent("fragment.RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE");
			context.sendBroadcast(newIntent);

			// 601006:通知前端取消actor需求（平台-response取消需求）- reject
		} else if (notify_type == 601006) {
			int requestid = srcmsg.optInt("requestid");
			String hint = srcmsg.optString("hint");

			// Clears any notification posted under this request id before the stored lists are
			// updated.
			NewMessageNotification.cancel(context, requestid);

			ChatNowMsg chatNowMsg = new ChatNowMsg(null, null, null, null,
					null, 0, null, requestid, hint);


			String accountNo = String.valueOf(SessionContext.getInstance(context).getAccountNO());
			@SuppressWarnings("unchecked")
			List<ChatNowMsg> currentChatNowList = (List<ChatNowMsg>) FileKit.getObject(context,
					"preference_current_chatnow_list" + accountNo);

			if (currentChatNowList == null || currentChatNowList.size() == 0) {
				// pass
			} else {
				currentChatNowList.remove(chatNowMsg);
			}

			FileKit.save(context, currentChatNowList, "preference_current_chatnow_list" + accountNo);

			@SuppressWarnings("unchecked")
			List<Integer> currentChatNowUnreadList = (List<Integer>) FileKit.getObject(context,
					"preference_current_chatnow_unread" + accountNo);

			if (currentChatNowUnreadList == null || currentChatNowUnreadList.size() == 0) {
				// pass
			} else {
				// Integer.valueOf makes remove match the stored value instead of treating
				// requestid as a list index. For example, with the list [7, 3] and requestid 3,
				// remove(3) by index would throw, while remove(Integer 3) leaves [7].
				currentChatNowUnreadList.remove(Integer.valueOf(requestid));
			}

			FileKit.save(context, currentChatNowUnreadList, "preference_current_chatnow_unread" + accountNo);

			Intent newIntent = new Intent("fragment.RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE");
			context.sendBroadcast(newIntent);


			// 601004:平台-alter取消 - cancel
		} else if (notify_type == 601004) {
			// Same list clean-up as 601006, but requestid is required and the ChatNowMsg has no
			// hint.
			int requestid = srcmsg.getInt("requestid");
			NewMessageNotification.cancel(context, requestid);

			ChatNowMsg chatNowMsg = new ChatNowMsg(null, null, null, null, null, 0,
					null, requestid, null);

			String accountNo = String.valueOf(SessionContext.getInstance(context).getAccountNO());

			@SuppressWarnings("unchecked")
			List<ChatNowMsg> currentChatNowList = (List<ChatNowMsg>) FileKit.getObject(context,
					"preference_current_chatnow_list" + accountNo);

			if (currentChatNowList == null || currentChatNowList.size() == 0) {
				// pass
			} else {
				currentChatNowList.remove(chatNowMsg);
			}

			FileKit.save(context, currentChatNowList, "preference_current_chatnow_list" + accountNo);

			@SuppressWarnings("unchecked")
			List<Integer> currentChatNowUnreadList = (List<Integer>) FileKit.getObject(context,
					"preference_current_chatnow_unread" + accountNo);

			if (currentChatNowUnreadList == null || currentChatNowUnreadList.size() == 0) {
				// pass
			} else {
				currentChatNowUnreadList.remove(Integer.valueOf(requestid));
			}

			FileKit.save(context, currentChatNowUnreadList, "preference_current_chatnow_unread" + accountNo);

			Intent newIntent = new Intent("fragment.RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE");
			context.sendBroadcast(newIntent);


			// 601008:失败时提示hint
		} else if (notify_type == 601008) {
			String sid = srcmsg.getString("sid");
			String hint = srcmsg.getString("hint");
			int result = srcmsg.getInt("result");
			// The hint is shown as a toast only when result is non-zero; sid, hint and result are
			// all required.
			if (result != 0) {
				MyToast.show(hint);
			}

			// 603001:time<1m EXX玩家
		} else if (notify_type == 603001) {
			int requestid = srcmsg.optInt("requestid");
			long avatarid = srcmsg.optLong("avatarid");
			long playerid = srcmsg.optLong("playerid");
			long timeLeft = srcmsg.optLong("timeLeft");
			String hint = srcmsg.optString("hint");

			ChatNowMsg chatNowMsg = new ChatNowMsg(playerid, avatarid, null, null, null, 0,
					null, 0, null);
			// The hint goes to setTimeHint rather than setHint, and timeLeft defaults to 0.
			chatNowMsg.setTimeHint(hint);
			chatNowMsg.setTimeLeft(timeLeft);
			chatNowMsg.setRequestId(requestid);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_TIME_PLAYER");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 603002:time<1m EXX演员
		} else if (notify_type == 603002) {
			int requestid = srcmsg.optInt("requestid");
			long avatarid = srcmsg.optLong("avatarid");
			long timeLeft = srcmsg.optLong("timeLeft");
			String hint = srcmsg.optString("hint");


			ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatarid, null, null, null, 0,
					null, 0, null);
			chatNowMsg.setTimeHint(hint);
			chatNowMsg.setTimeLeft(timeLeft);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_TIME_ACTOR");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 604003:1v1结束
		} else if (notify_type == 604003) {
			int requestid = srcmsg.optInt("requestid");
			long orderid = srcmsg.optLong("orderid");
			long avatarid = srcmsg.optLong("avatarid");
			String hint = srcmsg.getString("hint");

			// Posts a notification keyed by orderid before the broadcast.
			NewMessageNotification.notify(context, hint, orderid);

			ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatarid, null, null, null, 0,
					null, requestid, hint);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_COMPLETE");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 601007:平台-response应答结果 - apply_response
		} else if (notify_type == 601007) {
			String hint = srcmsg.optString("hint");
			long requestid = srcmsg.optLong("requestid");
			String result = srcmsg.optString("result");
			// optString returns an empty string, never null, when result is absent, so the switch
			// cannot fail on null and an empty result takes the default case. "success" sends
			// nothing, the three no-match reasons share one action, and anything else goes to the
			// _OTHER action.
			switch (result) {
			case "success":
				break;

			case "fail_balance_not_enough":
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MONEY_MESSAGE");
				intent.putExtra("hint", hint);
				context.sendBroadcast(intent);
				break;

			case "fail_no_match_for_condition":
				Intent intent1 = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE");
				intent1.putExtra("hint", hint);
				context.sendBroadcast(intent1);
				break;

			case "fail_no_match_for_range":
				Intent intent2 = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE");
				intent2.putExtra("hint", hint);
				context.sendBroadcast(intent2);
				break;

			case "fail_no_match_for_coupon":
				Intent intent3 = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE");
				intent3.putExtra("hint", hint);
				context.sendBroadcast(intent3);
				break;

			default:
				Intent intent4 = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE_OTHER");
				intent4.putExtra("hint", hint);
				context.sendBroadcast(intent4);
				break;
			}

			// 602001:平台-1v1需求 - p2p_request
		} else if (notify_type == 602001) {
			int requestid = srcmsg.getInt("requestid");
			long playerid = srcmsg.getLong("playerid");
			long avatarid = srcmsg.getLong("avatarid");
			String hint = srcmsg.optString("hint");
			String note = srcmsg.optString("note");

			ChatNowMsg chatNowMsg = new ChatNowMsg(playerid, avatarid, null, null, null, 1,
					null, requestid, hint);
			chatNowMsg.setNote(note);
			// The value 0 here and 1 in the 603003 branch tell the two apart on the same broadcast
			// action.
			chatNowMsg.setChatOrContinue(0);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);


			// 603003:1v1续聊请求
		} else if (notify_type == 603003) {
			int requestid = srcmsg.getInt("requestid");
			long playerid = srcmsg.getLong("playerid");
			long avatarid = srcmsg.getLong("avatarid");
			String hint = srcmsg.optString("hint");
			String note = srcmsg.optString("note");

			ChatNowMsg chatNowMsg = new ChatNowMsg(playerid, avatarid, null, null, null, 1,
					null, requestid, hint);
			chatNowMsg.setNote(note);
			chatNowMsg.setChatOrContinue(1);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 601002:平台-response取消需求 - cancel
		} else if (notify_type == 601002) {
			int requestid = srcmsg.optInt("requestid");
			String hint = srcmsg.optString("hint");
			String sid = srcmsg.optString("sid");
			JSONObject callback = srcmsg.optJSONObject("callback");
			int errno = callback.optInt("errno");
			String errmsg = callback.optString("errmsg");

			// 602005:平台-response取消需求 - cancel
		} else if (notify_type == 602005) {
			int requestid = srcmsg.getInt("requestid");
			// Only the notification for this request is cancelled; nothing is broadcast.
			NewMessageNotification.cancel(context, requestid);

			// 602008:response反馈 - p2p_request_cancel
		} else if (notify_type == 602008) {
			String sid = srcmsg.getString("sid");
			String hint = srcmsg.getString("hint");
			int result = srcmsg.getInt("result");

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_P2P_CHAT_REQUEST_CANCEL_FEEDBACK");
			intent.putExtra("hint", hint);
			// hint and result are both required and sent as extras.
			intent.putExtra("result", result);
			context.sendBroadcast(intent);

			// 602002:平台-1v1响应结果 - p2p_response_begin
		} else if (notify_type == 602002) {
			int requestid = srcmsg.getInt("requestid");
			long avatarid = srcmsg.getLong("avatarid");
			String hint = srcmsg.optString("hint");


			ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatarid, null, null, null, 0,
					null, requestid, hint);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 603004:平台-1v1续聊应答 - p2p_request_continue_ack
		} else if (notify_type == 603004) {
			int requestid = srcmsg.getInt("requestid");
			String hint = srcmsg.optString("hint");
			String result = srcmsg.getString("result");
			long avatarid = srcmsg.getLong("avatarid");

			ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatarid, null, null, null, 0,
					null, requestid, hint);

			// isAgreeContinue is set only for AGREE or DISAGREE; any other result leaves it unset.
			if ("AGREE".equals(result)) {
				chatNowMsg.setIsAgreeContinue(true);
			} else if ("DISAGREE".equals(result)) {
				chatNowMsg.setIsAgreeContinue(false);
			}

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_CONTINUE_RESPONSE_MESSAGE");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 603005:平台-1v1续聊进入并开始 - p2p_request_continue_begin
		} else if (notify_type == 603005) {
			int requestid = srcmsg.optInt("requestid");
			long orderId = srcmsg.optLong("orderid");
			String hint = srcmsg.optString("hint");
			long avatarid = srcmsg.optLong("avatarid");
			long playerid = srcmsg.optLong("playerid");

			ChatNowMsg chatNowMsg = new ChatNowMsg(playerid, avatarid, null, null, null, 0,
					null, requestid, hint);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 603006:平台-1v1续聊进入并开始 - p2p_request_continue_begin
		} else if (notify_type == 603006) {
			int requestid = srcmsg.optInt("requestid");
			long orderId = srcmsg.optLong("orderid");
			String hint = srcmsg.optString("hint");
			long avatarid = srcmsg.optLong("avatarid");


			ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatarid, null, null, null, 0,
					null, requestid, hint);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 602003:平台-1v1演员拒绝接单通知 - p2p_response_reject
		} else if (notify_type == 602003) {
			int requestid = srcmsg.optInt("requestid");
			long avatarid = srcmsg.getLong("avatarid");
			String hint = srcmsg.optString("hint");


			ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatarid, null, null, null, 0,
					null, requestid, hint);

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_CHAT_RESPONSE_REJECT");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);

			// 602006:平台-1v1响应成功通知 - response_notify
		} else if (notify_type == 602006) {
			int requestid = srcmsg.optInt("requestid");
			long playerid = srcmsg.getLong("playerid");
			long avatarid = srcmsg.getLong("avatarid");
			String hint = srcmsg.optString("hint");
			JSONObject callback = srcmsg.optJSONObject("callback");
			int errno = callback.optInt("errno");
			String errmsg = callback.optString("errmsg");

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_SUCCESS_MESSAGE");
			intent.putExtra(".chat_now_hint", hint);
			intent.putExtra(".chat_now_response_callback", errno);
			context.sendBroadcast(intent);

			// 602004:平台-1v1响应结果 - p2p_response_put
		} else if (notify_type == 602004) {
			int requestid = srcmsg.optInt("requestid");
			String hint = srcmsg.optString("hint");
			String sid = srcmsg.optString("sid");

			long avatarid = srcmsg.getLong("avatarid");
			JSONObject callback = srcmsg.optJSONObject("callback");
			int errno = callback.optInt("errno");
			String errmsg = callback.optString("errmsg");

			// A non-zero errno broadcasts a failure whose hint is errmsg. Zero broadcasts success
			// with just the request id.
			if (errno != 0) {

				ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatarid, null, null, null, 0,
						null, requestid, errmsg);

				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE");
				intent.putExtra("obj", chatNowMsg);
				context.sendBroadcast(intent);
			} else {
				Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_PUT_SUCSSES_MESSAGE");
				intent.putExtra("requestid", requestid);
				context.sendBroadcast(intent);
			}

			// 602007:平台-1v1错误通知
		} else if (notify_type == 602007) {
			int requestid = srcmsg.optInt("requestid");
			String hint = srcmsg.optString("hint");
			String sid = srcmsg.optString("sid");

			long avatarid = srcmsg.optLong("avatarid");
			String cause = srcmsg.optString("cause");


			ChatNowMsg chatNowMsg = new ChatNowMsg(null, avatarid, null, null, null, 0,
					null, requestid, hint);
			// Only the cause balance_not_enough sets the flag; any other cause is broadcast
			// without it.
			if ("balance_not_enough".equals(cause)) {
				chatNowMsg.setHasNoMoney(true);
			}

			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_ERROR_MESSAGE");
			intent.putExtra("obj", chatNowMsg);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 处理命令行消息
	 * 
	 * @param srcmsg
	 * @throws JSONException
	 */
	private void handleCommand(JSONObject srcmsg) throws JSONException {
		// cmdcode is required; unrecognised codes are ignored.
		String cmdcode = srcmsg.getString("cmdcode");
		if (cmdcode.equals("force_quit")) {
			// Clearing both flags stops the recover loop, and clearing the login preference keeps
			// the sessionClosed filter from reconnecting. The socket stays down until
			// enableAutoRecover and recover are called again.
			shouldAutoConnect = false;
			shouldAutoLogin = false;

			Intent service = new Intent(context, SocketClientService.class);
			context.stopService(service);

			PreferenceKit.putBoolean(context, "is_long_connect_log_in", false);
			Intent intent = new Intent("cn.torvivel.venus.action.COMMAND_FORCE_QUIT");
			String hint = srcmsg.optString("hint");
			intent.putExtra(".force_quit_msg", hint);
			context.sendBroadcast(intent);

		} else if (cmdcode.equals("reload_new_filters")) {
			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_CUSTOM_CHANGE_MSG");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 登录成功时，发送未确认的消息
	 * 
	 * @param response
	 */
	private synchronized void handleLoginResult(JSONObject response) {
		// Synchronized on the singleton, so it can only enter while recover is waiting or not
		// running. The notify in finally runs even after a JSON error, which wakes recover early.
		try {
			
			int errcode = response.getInt("errcode");
			String errmsg = response.optString("errmsg");
			Intent intent = new Intent("cn.torvivel.venus.intent.action.RECEIVE_LOGIN_RESULT");
			// The raw errcode is broadcast first, for success and failure alike.
			intent.putExtra("result", errcode);
			context.sendBroadcast(intent);
			
			if (errcode == 0) {
				// hasLogged set to true ends the recover loop on its next check.
				hasLogged = true;
				PreferenceKit.putBoolean(context, "is_long_connect_log_in", true);
				broadcastOnlineStatus();
				// Resends every pending message as its toString text. These writes are Strings, so
				// the filter's messageSent does not track them again; the entries stay in the set
				// until the server acknowledges their ids.
				Iterator<MessageReference> it = messages.iterator();
				while (it.hasNext()) {
					MessageReference ref = it.next();
					String message = ref.toString();
					session.write(message);
				}

			} else {
				// A rejected login turns off auto-recovery, stops the service and reuses the
				// force-quit action, carrying the server's errmsg.
				hasLogged = false;
				PreferenceKit.putBoolean(context, "is_long_connect_log_in", false);
				shouldAutoConnect = false;
				shouldAutoLogin = false;

				Intent service = new Intent(context, SocketClientService.class);
				context.stopService(service);

				Intent intent2 = new Intent("cn.torvivel.venus.action.COMMAND_FORCE_QUIT");
				intent2.putExtra(".force_quit_msg", errmsg);
				context.sendBroadcast(intent2);

			}

		} catch (JSONException e) {
			Log.e(tag, "JSONException");
		} finally {
			notify();
		}
	}

	/**
	 * 处理聊天消息
	 * 
	 * @param srcmsg
	 * @throws JSONException
	 */
	private void handleChatMsg(JSONObject srcmsg) throws JSONException {
		// Handles chat_type text, image, video and voice. Each computes the display time with the
		// same three-hour rule as handleLectureChatMsg and then routes by channel_type. to_robot
		// is ignored everywhere, and from_robot is handled only for text and voice. chat_type,
		// date_time and channel_type are required.
		String chat_type = srcmsg.getString("chat_type");

		// flag defaults to 0 and is copied onto every message built below.
		int flag = srcmsg.optInt("flag", 0); // 1:用于标记chatnow聊天
		// 0:个人聊天
		Date date_time = null;
		if ("text".equals(chat_type)) {
			JSONObject text = srcmsg.getJSONObject("text");
			String text_content = text.getString("text_content");
			Date date_time_server = SimpleDate
					.fromLocaleString(srcmsg.getString("date_time"));
			Date date_time_now = new Date();

			if (date_time_server != null) {
				long diff = (date_time_now.getTime() - date_time_server
						.getTime()) / (1000L * 60L * 60L);
				if (diff > 3L) {
					date_time = date_time_server;
				} else {
					date_time = date_time_now;
				}
			} else {
				date_time = date_time_now;
			}

			String channel_type = srcmsg.getString("channel_type");
			if (channel_type.equals("to_robot")) {
				// 发往robot的消息不处理

			} else if (channel_type.equals("from_robot")) {
				long robot_id = 0;
				String name = "";
				String head = "";
				JSONObject robot = srcmsg.optJSONObject("robot");
				if (robot != null) {
					robot_id = robot.optLong("id");
					name = robot.optString("name");
					head = robot.optString("head");
				}

				FromChatMsg robotTextMsg = new FromChatMsg(robot_id, null,
						text_content, null, date_time, name, head);
				robotTextMsg.setChatNowFlag(flag);
				String content = robotTextMsg.getText_content();
				Log.i(tag, "收到robot发过来的文本" + content);
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_ROBOT");
				intent.putExtra("obj", robotTextMsg);
				context.sendBroadcast(intent);

			} else if (channel_type.equals("to_player")) {
				// to_player messages carry an avatar object as sender and leave the player id
				// null; a missing avatar leaves the id 0 and the name and head empty.
				long avatar_id = 0;
				String name = "";
				String head = "";
				JSONObject avatar = srcmsg.optJSONObject("avatar");
				if (avatar != null) {
					avatar_id = avatar.optLong("id");
					name = avatar.optString("name");
					head = avatar.optString("head");
				}

				FromChatMsg fromActorTextMsg = new FromChatMsg(avatar_id,
						null, text_content, null, date_time, name, head);
				fromActorTextMsg.setChatNowFlag(flag);
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_ACTOR");
				intent.putExtra("obj", fromActorTextMsg);
				context.sendBroadcast(intent);

			} else if (channel_type.equals("to_actor")) {
				// 处理文本消息
				long avatar_id = srcmsg.optLong("avatar_id");
				long player_id = 0;
				String name = "";
				String head = "";
				JSONObject player = srcmsg.optJSONObject("player");
				if (player != null) {
					player_id = player.optLong("id");
					name = player.optString("name");
					head = player.optString("head");
				}

				FromChatMsg fromPlayerTextMsg = new FromChatMsg(avatar_id,
						player_id, text_content, null, date_time, name, head);
				// 设置chatnow标记
				fromPlayerTextMsg.setChatNowFlag(flag);

				Log.i(tag, "收到player发过来的文本");
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_PLAYER");
				intent.putExtra("obj", fromPlayerTextMsg);
				context.sendBroadcast(intent);

			}

		} else if ("image".equals(chat_type)) {
			JSONObject image = srcmsg.getJSONObject("image");
			String media_id = image.getString("media_id");
			Date date_time_server = SimpleDate
					.fromLocaleString(srcmsg.getString("date_time"));
			Date date_time_now = new Date();

			if (date_time_server != null) {
				long diff = (date_time_now.getTime() - date_time_server
						.getTime()) / (1000L * 60L * 60L);
				if (diff > 3L) {
					date_time = date_time_server;
				} else {
					date_time = date_time_now;
				}
			} else {
				date_time = date_time_now;
			}

			String channel_type = srcmsg.getString("channel_type");
			if (channel_type.equals("to_robot")) {

			} else if (channel_type.equals("from_robot")) {
				// 暂不处理

			} else if (channel_type.equals("to_player")) {
				long avatar_id = 0;
				String name = "";
				String head = "";
				JSONObject avatar = srcmsg.optJSONObject("avatar");
				if (avatar != null) {
					avatar_id = avatar.optLong("id");
					name = avatar.optString("name");
					head = avatar.optString("head");
				}

				FromChatMsg fromActorImageMsg = new FromChatMsg(avatar_id,
						null, null, media_id, date_time, name, head);
				fromActorImageMsg.setChatNowFlag(flag);
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_IMAGE_MESSAGE_FROM_ACTOR");
				intent.putExtra("obj", fromActorImageMsg);
				context.sendBroadcast(intent);

			} else if (channel_type.equals("to_actor")) {
				// Required here, unlike the text branch, so a missing avatar_id throws and the
				// image is not broadcast.
				long avatar_id = srcmsg.getLong("avatar_id");
				long player_id = 0;
				String name = "";
				String head = "";
				JSONObject player = srcmsg.optJSONObject("player");
				if (player != null) {
					player_id = player.optLong("id");
					name = player.optString("name");
					head = player.optString("head");
				}

				FromChatMsg fromPlayerImageMsg = new FromChatMsg(avatar_id,
						player_id, null, media_id, date_time, name, head);
				fromPlayerImageMsg.setChatNowFlag(flag);
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_IMAGE_MESSAGE_FROM_PLAYER");
				intent.putExtra("obj", fromPlayerImageMsg);
				context.sendBroadcast(intent);
			}

		} else if ("video".equals(chat_type)) {
			JSONObject video = srcmsg.getJSONObject("video");
			String media_id = video.getString("media_id");
			Date date_time_server = SimpleDate
					.fromLocaleString(srcmsg.getString("date_time"));
			Date date_time_now = new Date();
			if (date_time_server != null) {
				long diff = (date_time_now.getTime() - date_time_server
						.getTime()) / (1000L * 60L * 60L);
				if (diff > 3L) {
					date_time = date_time_server;
				} else {
					date_time = date_time_now;
				}
			} else {
				date_time = date_time_now;
			}
			String channel_type = srcmsg.getString("channel_type");
			if (channel_type.equals("to_robot")) {

			} else if (channel_type.equals("from_robot")) {
				// 暂不处理

			} else if (channel_type.equals("to_player")) {
				long avatar_id = 0;
				String name = "";
				String head = "";
				JSONObject avatar = srcmsg.optJSONObject("avatar");
				if (avatar != null) {
					avatar_id = avatar.optLong("id");
					name = avatar.optString("name");
					head = avatar.optString("head");
				}

				FromChatMsg fromActorVideoMsg = new FromChatMsg(avatar_id,
						null, null, media_id, date_time, name, head);
				fromActorVideoMsg.setChatNowFlag(flag);
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_VIDEO_MESSAGE_FROM_ACTOR");
				intent.putExtra("obj", fromActorVideoMsg);
				context.sendBroadcast(intent);

			} else if (channel_type.equals("to_actor")) {
				long avatar_id = srcmsg.getLong("avatar_id");
				long player_id = 0;
				String name = "";
				String head = "";
				JSONObject player = srcmsg.optJSONObject("player");
				if (player != null) {
					player_id = player.optLong("id");
					name = player.optString("name");
					head = player.optString("head");
				}

				FromChatMsg fromPlayerVideoMsg = new FromChatMsg(avatar_id,
						player_id, null, media_id, date_time, name, head);
				fromPlayerVideoMsg.setChatNowFlag(flag);
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_VIDEO_MESSAGE_FROM_PLAYER");
				intent.putExtra("obj", fromPlayerVideoMsg);
				context.sendBroadcast(intent);
			}

		} else if ("voice".equals(chat_type)) {
			JSONObject voice = srcmsg.getJSONObject("voice");
			String media_id = voice.getString("media_id");
			Date date_time_server = SimpleDate
					.fromLocaleString(srcmsg.getString("date_time"));
			Date date_time_now = new Date();
			if (date_time_server != null) {
				long diff = (date_time_now.getTime() - date_time_server
						.getTime()) / (1000L * 60L * 60L);
				if (diff > 3L) {
					date_time = date_time_server;
				} else {
					date_time = date_time_now;
				}
			} else {
				date_time = date_time_now;
			}

			String channel_type = srcmsg.getString("channel_type");
			if (channel_type.equals("to_robot")) {
				// 发往robot的消息不处理

			} else if (channel_type.equals("from_robot")) {
				long robot_id = 0;
				String name = "";
				String head = "";
				JSONObject robot = srcmsg.optJSONObject("robot");
				if (robot != null) {
					robot_id = robot.optLong("id");
					name = robot.optString("name");
					head = robot.optString("head");
				}

				FromChatMsg fromRobotVoiceMsg = new FromChatMsg(robot_id, null,
						null, media_id, date_time, name, head);
				fromRobotVoiceMsg.setChatNowFlag(flag);
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_ROBOT");
				intent.putExtra("obj", fromRobotVoiceMsg);
				context.sendBroadcast(intent);

			} else if (channel_type.equals("to_player")) {
				long avatar_id = 0;
				String name = "";
				String head = "";
				JSONObject avatar = srcmsg.optJSONObject("avatar");
				if (avatar != null) {
					avatar_id = avatar.optLong("id");
					name = avatar.optString("name");
					head = avatar.optString("head");
				}

				FromChatMsg fromActorVoiceMsg = new FromChatMsg(avatar_id,
						null, null, media_id, date_time, name, head);
				fromActorVoiceMsg.setChatNowFlag(flag);
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_ACTOR");
				intent.putExtra("obj", fromActorVoiceMsg);
				context.sendBroadcast(intent);

			} else if (channel_type.equals("to_actor")) {
				// 处理语音消息
				long avatar_id = srcmsg.getLong("avatar_id");
				long player_id = 0;
				String name = "";
				String head = "";
				JSONObject player = srcmsg.optJSONObject("player");
				if (player != null) {
					player_id = player.optLong("id");
					name = player.optString("name");
					head = player.optString("head");
				}

				FromChatMsg fromPlayerVoiceMsg = new FromChatMsg(avatar_id,
						player_id, null, media_id, date_time, name, head);
				fromPlayerVoiceMsg.setChatNowFlag(flag);
				Log.i(tag, "接收到来自player的语音消息");
				Intent intent = new Intent(
						"cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_PLAYER");
				intent.putExtra("obj", fromPlayerVoiceMsg);
				context.sendBroadcast(intent);
			}

		}
	}

	/**
	 * 处理: 1:加好友
	 * 
	 * @param srcmsg
	 * @throws JSONException
	 */
	private void handleSubscription(JSONObject srcmsg) throws JSONException {
		// The subscriber id, name and head come from the subscriber object, and csid is read into
		// avatar_id (0 when absent). date_time is required, and its parsed value is used as it is,
		// without the three-hour rule applied to chat messages.
		JSONObject subscriber = srcmsg.optJSONObject("subscriber");
		long subscriber_id = subscriber.optLong("id");
		String name = subscriber.optString("name");
		String head = subscriber.optString("head");

		String hint = srcmsg.optString("hint");
		long avatar_id = srcmsg.optLong("csid");
		Date date_time = SimpleDate
				.fromLocaleString(srcmsg.getString("date_time"));

		FromSystemMsg fromSystemMsg = new FromSystemMsg(subscriber_id,
				avatar_id, hint, date_time, name, head);

		Intent intent = new Intent(
				"cn.torvivel.venus.intent.action.RECEIVE_ADD_FRIEND_FROM_PLAYER");
		intent.putExtra("obj", fromSystemMsg);
		context.sendBroadcast(intent);

	}

}
