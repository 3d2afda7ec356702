/*
 * Declares string identifiers for the app's events, each a public static final String constant.
 * The constants fall into two families: long identifiers under the cn.torvivel.venus package
 * prefix, and short identifiers starting with "fragment.". Many events appear in both families
 * with matching name suffixes, but not all do. Code that sends an event and code that listens for
 * it match only when they use the same string value, so each constant is the single shared key for
 * its event.
 */
package cn.torvivel.venus.receiver;

/**
 * Fields in an interface are implicitly public, static and final, so the modifiers written below
 * repeat the default. Because each is a compile-time constant, the Java compiler copies its value
 * into every class that references it. After changing a value, recompile all users, or older
 * classes will keep the old string.
 */
public interface VenusIntent {

	// 命令相关
	public static final String ACTION_COMMAND_FORCE_QUIT = "cn.torvivel.venus.action.COMMAND_FORCE_QUIT";
	/**
	 * This constant sits under the command heading but follows the ".intent.action." pattern of
	 * the message constants below it.
	 */
	public static final String ACTION_RECEIVE_LOGIN_RESULT = "cn.torvivel.venus.intent.action.RECEIVE_LOGIN_RESULT";
	// 消息相关
	public static final String ACTION_RECEIVE_TEXT_MESSAGE_FROM_ROBOT = "cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_ROBOT";
	public static final String ACTION_RECEIVE_VOICE_MESSAGE_FROM_ROBOT = "cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_ROBOT";
	public static final String ACTION_RECEIVE_VIDEO_MESSAGE_FROM_ROBOT = "cn.torvivel.venus.intent.action.RECEIVE_VIDEO_MESSAGE_FROM_ROBOT";
	public static final String ACTION_RECEIVE_TEXT_MESSAGE_FROM_ACTOR = "cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_ACTOR";
	public static final String ACTION_RECEIVE_IMAGE_MESSAGE_FROM_ACTOR = "cn.torvivel.venus.intent.action.RECEIVE_IMAGE_MESSAGE_FROM_ACTOR";
	public static final String ACTION_RECEIVE_VOICE_MESSAGE_FROM_ACTOR = "cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_ACTOR";
	public static final String ACTION_RECEIVE_VIDEO_MESSAGE_FROM_ACTOR = "cn.torvivel.venus.intent.action.RECEIVE_VIDEO_MESSAGE_FROM_ACTOR";
	public static final String ACTION_RECEIVE_TEXT_MESSAGE_FROM_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_TEXT_MESSAGE_FROM_PLAYER";
	public static final String ACTION_RECEIVE_IMAGE_MESSAGE_FROM_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_IMAGE_MESSAGE_FROM_PLAYER";
	public static final String ACTION_RECEIVE_VOICE_MESSAGE_FROM_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_VOICE_MESSAGE_FROM_PLAYER";
	public static final String ACTION_RECEIVE_VIDEO_MESSAGE_FROM_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_VIDEO_MESSAGE_FROM_PLAYER";
	/**
	 * The two status-change identifiers differ only by the PLAYER segment. Code that matches on a
	 * prefix or substring of the value would catch both, so compare whole values.
	 */
	public static final String ACTION_RECEIVE_STATUS_CHANGE_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_STATUS_CHANGE_MESSAGE";
	public static final String ACTION_RECEIVE_PLAYER_STATUS_CHANGE_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_PLAYER_STATUS_CHANGE_MESSAGE";
	// P2P聊天相关
	public static final String ACTION_RECEIVE_CHATNOW_NO_RESPOND_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_NO_RESPOND_MONEY_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MONEY_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_NO_RESPOND_MESSAGE_OTHER = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_NO_RESPOND_MESSAGE_OTHER";
	public static final String ACTION_RECEIVE_CHATNOW_CANCEL_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_CANCEL_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_QIANGDAN_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_QIANGDAN_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_REQUEST_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_REQUEST_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_RESPONSE_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RESPONSE_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_SUCCESS_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_SUCCESS_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_COMPLETE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_COMPLETE";
	public static final String ACTION_RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_P2P_CONTINUE_RESPONSE_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_CONTINUE_RESPONSE_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_P2P_SUCCESS_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_SUCCESS_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_P2P_ERROR_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_ERROR_MESSAGE";
	public static final String ACTION_RECEIVE_GIFT_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_GIFT_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_BE_CANCEL = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_BE_CANCEL";
	public static final String ACTION_RECEIVE_CHATNOW_P2P_CHAT_RESPONSE_REJECT = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_CHAT_RESPONSE_REJECT";
	public static final String ACTION_RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE";
	public static final String ACTION_RECEIVE_CHATNOW_P2P_PUT_SUCSSES_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_P2P_PUT_SUCSSES_MESSAGE";
	/**
	 * The value drops the WITH word from the constant name and ends in "_TIME_PLAYER". Listeners
	 * match on the value, not the name.
	 */
	public static final String ACTION_RECEIVE_CHATNOW_TIME_WITH_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_TIME_PLAYER";
	/**
	 * Same pattern as the player variant above: the value ends in "_TIME_ACTOR" with no WITH. The
	 * FRAGMENT_ counterparts further down keep the same shortened value text.
	 */
	public static final String ACTION_RECEIVE_CHATNOW_TIME_WITH_ACTOR = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_TIME_ACTOR";
	public static final String ACTION_RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER";
	public static final String ACTION_RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR";
	public static final String ACTION_RECEIVE_ADD_FRIEND_FROM_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_ADD_FRIEND_FROM_PLAYER";
	/**
	 * This request identifier has a fragment counterpart with the same suffix,
	 * FRAGMENT_RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE.
	 */
	public static final String ACTION_RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE = "cn.torvivel.venus.intent.action.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE";
	public static final String ACTION_RECEIVE_CUSTOM_CHANGE_MSG = "cn.torvivel.venus.intent.action.RECEIVE_CUSTOM_CHANGE_MSG";
	//P2P聊天请求取消反馈
	public static final String ACTION_RECEIVE_P2P_CHAT_REQUEST_CANCEL_FEEDBACK = "cn.torvivel.venus.intent.action.RECEIVE_P2P_CHAT_REQUEST_CANCEL_FEEDBACK";
	// 群聊相关
	public static final String ACTION_RECEIVE_GROUP_STARTED = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_STARTED";
	public static final String ACTION_RECEIVE_GROUP_START_SOON = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_START_SOON";
	public static final String ACTION_RECEIVE_GROUP_FINISHED = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_FINISHED";
	/**
	 * The group message constants come in two parallel sets of four: text, voice, video and image.
	 * The PLAYER set is here and the HOST set starts below.
	 */
	public static final String ACTION_RECEIVE_GROUP_TEXT_MESSAGE_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_TEXT_MESSAGE_PLAYER";
	public static final String ACTION_RECEIVE_GROUP_VOICE_MESSAGE_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_VOICE_MESSAGE_PLAYER";
	public static final String ACTION_RECEIVE_GROUP_VIDEO_MESSAGE_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_VIDEO_MESSAGE_PLAYER";
	public static final String ACTION_RECEIVE_GROUP_IMAGE_MESSAGE_PLAYER = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_IMAGE_MESSAGE_PLAYER";
	/**
	 * The HOST set mirrors the PLAYER set above; only the last segment of the value changes.
	 */
	public static final String ACTION_RECEIVE_GROUP_TEXT_MESSAGE_HOST = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_TEXT_MESSAGE_HOST";
	public static final String ACTION_RECEIVE_GROUP_VOICE_MESSAGE_HOST = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_VOICE_MESSAGE_HOST";
	public static final String ACTION_RECEIVE_GROUP_VIDEO_MESSAGE_HOST = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_VIDEO_MESSAGE_HOST";
	public static final String ACTION_RECEIVE_GROUP_IMAGE_MESSAGE_HOST = "cn.torvivel.venus.intent.action.RECEIVE_GROUP_IMAGE_MESSAGE_HOST";

	// fragment相关
	public static final String FRAGMENT_RECEIVE_TEXT_MESSAGE_FROM_ROBOT = "fragment.RECEIVE_TEXT_MESSAGE_FROM_ROBOT";
	public static final String FRAGMENT_RECEIVE_VOICE_MESSAGE_FROM_ROBOT = "fragment.RECEIVE_VOICE_MESSAGE_FROM_ROBOT";
	public static final String FRAGMENT_RECEIVE_VIDEO_MESSAGE_FROM_ROBOT = "fragment.RECEIVE_VIDEO_MESSAGE_FROM_ROBOT";
	public static final String FRAGMENT_RECEIVE_TEXT_MESSAGE_FROM_ACTOR = "fragment.RECEIVE_TEXT_MESSAGE_FROM_ACTOR";
	public static final String FRAGMENT_RECEIVE_IMAGE_MESSAGE_FROM_ACTOR = "fragment.RECEIVE_IMAGE_MESSAGE_FROM_ACTOR";
	public static final String FRAGMENT_RECEIVE_VOICE_MESSAGE_FROM_ACTOR = "fragment.RECEIVE_VOICE_MESSAGE_FROM_ACTOR";
	public static final String FRAGMENT_RECEIVE_VIDEO_MESSAGE_FROM_ACTOR = "fragment.RECEIVE_VIDEO_MESSAGE_FROM_ACTOR";
	public static final String FRAGMENT_RECEIVE_TEXT_MESSAGE_FROM_PLAYER = "fragment.RECEIVE_TEXT_MESSAGE_FROM_PLAYER";
	public static final String FRAGMENT_RECEIVE_IMAGE_MESSAGE_FROM_PLAYER = "fragment.RECEIVE_IMAGE_MESSAGE_FROM_PLAYER";
	public static final String FRAGMENT_RECEIVE_VOICE_MESSAGE_FROM_PLAYER = "fragment.RECEIVE_VOICE_MESSAGE_FROM_PLAYER";
	public static final String FRAGMENT_RECEIVE_VIDEO_MESSAGE_FROM_PLAYER = "fragment.RECEIVE_VIDEO_MESSAGE_FROM_PLAYER";
	/**
	 * From here down, several fragment identifiers have no ACTION_ counterpart in this interface.
	 * Examples are this list-change event and the push, maintain, network and client online and
	 * offline events.
	 */
	public static final String FRAGMENT_RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE = "fragment.RECEIVE_CHATNOW_LIST_CHANGE_MESSAGE";
	public static final String FRAGMENT_RECEIVE_NO_CANCEL_CHATNOW_MESSAGE = "fragment.RECEIVE_NO_CANCEL_CHATNOW_MESSAGE";
	public static final String FRAGMENT_RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE = "fragment.RECEIVE_CHATNOW_ONE_REQUEST_MESSAGE";
	public static final String FRAGMENT_RECEIVE_CHATNOW_TIME_WITH_PLAYER = "fragment.RECEIVE_CHATNOW_TIME_PLAYER";
	public static final String FRAGMENT_RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER = "fragment.RECEIVE_CHATNOW_RENEW_START_WITH_PLAYER";
	public static final String FRAGMENT_RECEIVE_CHATNOW_TIME_WITH_ACTOR = "fragment.RECEIVE_CHATNOW_TIME_ACTOR";
	public static final String FRAGMENT_RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR = "fragment.RECEIVE_CHATNOW_RENEW_START_WITH_ACTOR";
	public static final String FRAGMENT_RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE = "fragment.RECEIVE_CHATNOW_P2P_RESPONSE_MESSAGE";
	public static final String FRAGMENT_RECEIVE_CHATNOW_COMPLETE = "fragment.RECEIVE_CHATNOW_COMPLETE";
	public static final String FRAGMENT_RECEIVE_CHATNOW_BE_CANCEL = "fragment.RECEIVE_CHATNOW_BE_CANCEL";
	public static final String FRAGMENT_RECEIVE_GIFT_MESSAGE = "fragment.RECEIVE_GIFT_MESSAGE";
	public static final String FRAGMENT_RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE = "fragment.RECEIVE_CHATNOW_P2P_PUT_FAIL_MESSAGE";
	public static final String FRAGMENT_RECEIVE_CHATNOW_P2P_CHAT_RESPONSE_REJECT = "fragment.RECEIVE_CHATNOW_P2P_CHAT_RESPONSE_REJECT";
	public static final String FRAGMENT_RECEIVE_CHATNOW_P2P_CONTINUE_RESPONSE_MESSAGE = "fragment.RECEIVE_CHATNOW_P2P_CONTINUE_RESPONSE_MESSAGE";
	public static final String FRAGMENT_RECEIVE_CHATNOW_P2P_ERROR_MESSAGE = "fragment.RECEIVE_CHATNOW_P2P_ERROR_MESSAGE";
	/**
	 * The value repeats the word FRAGMENT_ after the "fragment." prefix, so it does not follow the
	 * pattern of its neighbours. Use the constant rather than building the text by hand.
	 */
	public static final String FRAGMENT_RECEIVE_ADD_FRIEND_MSG = "fragment.FRAGMENT_RECEIVE_ADD_FRIEND_MSG";
	public static final String FRAGMENT_RECEIVE_APPLY_RESULT_MESSAGE ="fragment.RECEIVE_APPLY_RESULT_MESSAGE";
	public static final String FRAGMENT_RECEIVE_CUSTOM_CHANGE_MSG ="fragment.RECEIVE_CUSTOM_CHANGE_MSG";
	/**
	 * Like the add-friend value above, this value contains "FRAGMENT_" after the "fragment."
	 * prefix.
	 */
	public static final String FRAGMENT_RECEIVE_PUSH_MESSAGE = "fragment.FRAGMENT_RECEIVE_PUSH_MESSAGE";
	public static final String FRAGMENT_RECEIVE_MAINTAIN_MSG = "fragment.RECEIVE_MAINTAIN_MSG";
	/**
	 * Network and client presence events are defined only in the fragment family.
	 */
	public static final String FRAGMENT_RECEIVE_NONET_TO_HASNET = "fragment.RECEIVE_NONET_TO_HASNET";
	public static final String FRAGMENT_RECEIVE_SEND_FLAG_ID = "fragment.RECEIVE_SEND_FLAG_ID";
	public static final String FRAGMENT_RECEIVE_CLIENT_ONLINE = "fragment.RECEIVE_CLIENT_ONLINE";
	public static final String FRAGMENT_RECEIVE_CLIENT_OFFLINE = "fragment.RECEIVE_CLIENT_OFFLINE";
	
	// 群聊相关
	public static final String FRAGMENT_RECEIVE_GROUP_STARTED = "fragment.RECEIVE_GROUP_STARTED";
	/**
	 * The value ends in "START_SONN", not in the constant's own "START_SOON". Anything that
	 * compares against a literal must use the text exactly as written here. The long-family value
	 * for the same event does end in "START_SOON".
	 */
	public static final String FRAGMENT_RECEIVE_GROUP_START_SOON = "fragment.RECEIVE_GROUP_START_SONN";
	public static final String FRAGMENT_RECEIVE_GROUP_FINISHED = "fragment.RECEIVE_GROUP_FINISHED";
	/**
	 * The PLAYER group messages come first, with the same four media kinds in the same order as
	 * the long family: text, voice, video, image.
	 */
	public static final String FRAGMENT_RECEIVE_TEXT_MESSAGE_GROUP_PLAYER = "fragment.RECEIVE_TEXT_MESSAGE_GROUP_PLAYER";
	public static final String FRAGMENT_RECEIVE_VOICE_MESSAGE_GROUP_PLAYER = "fragment.RECEIVE_VOICE_MESSAGE_GROUP_PLAYER";
	public static final String FRAGMENT_RECEIVE_VIDEO_MESSAGE_GROUP_PLAYER = "fragment.RECEIVE_VIDEO_MESSAGE_GROUP_PLAYER";
	public static final String FRAGMENT_RECEIVE_IMAGE_MESSAGE_GROUP_PLAYER = "fragment.RECEIVE_IMAGE_MESSAGE_GROUP_PLAYER";
	/**
	 * This is the fragment HOST set, the counterpart of the long-family HOST set above.
	 */
	public static final String FRAGMENT_RECEIVE_TEXT_MESSAGE_GROUP_HOST = "fragment.RECEIVE_TEXT_MESSAGE_GROUP_HOST";
	public static final String FRAGMENT_RECEIVE_VOICE_MESSAGE_GROUP_HOST = "fragment.RECEIVE_VOICE_MESSAGE_GROUP_HOST";
	public static final String FRAGMENT_RECEIVE_VIDEO_MESSAGE_GROUP_HOST = "fragment.RECEIVE_VIDEO_MESSAGE_GROUP_HOST";
	public static final String FRAGMENT_RECEIVE_IMAGE_MESSAGE_GROUP_HOST = "fragment.RECEIVE_IMAGE_MESSAGE_GROUP_HOST";
	/**
	 * The group control-change event has no ACTION_ counterpart in this interface.
	 */
	public static final String FRAGMENT_RECEIVE_GROUP_CONTROL_CHANGE = "fragment.RECEIVE_GROUP_CONTROL_CHANGE";
	/**
	 * The value omits the MEMBER word from the constant name and also contains "FRAGMENT_" after
	 * the prefix, ending in "GROUP_LIST_UPDATE". Listeners must match this exact value.
	 */
	public static final String FRAGMENT_RECEIVE_GROUP_MEMBER_LIST_UPDATE = "fragment.FRAGMENT_RECEIVE_GROUP_LIST_UPDATE";
}
