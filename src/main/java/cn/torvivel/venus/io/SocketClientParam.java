package cn.torvivel.venus.io;

/**
 * 长连接消息类型
 */
public class SocketClientParam {

	/**
	 * 取消一对一马上聊请求
	 */
	public static final String MSG_TYPE_P2P_CHAT_REQUEST_CANCEL = "p2p_chat_request_cancel";
}
