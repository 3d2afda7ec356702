package cn.torvivel.venus.io;

import cn.torvivel.venus.activity.chatnow.AvatarPrice;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Holds one chat request and its running state. Two instances count as equal when their requestId
 * matches, whatever the other fields hold.
 */
public class ChatNowMsg implements Serializable {

	private static final long serialVersionUID = -6031460031791236367L;

	private Long player_id;

	private Long avatar_id;

	private String name;

	private String head;

	private String character;

	private int statusCode;

	private String statusText;

	private int requestId;

	private String hint;

	/**
	 * quantity, minutes and timeLeft stay 0 until set, because neither constructor assigns them.
	 */
	private double quantity;

	private long minutes;

	private long timeLeft;

	private String timeHint;

	private String avatarsStr;

	private String note;

	private Long oneOnOneAvatarsId;

	private int progress;

	private String couponId;
	
	/**
	 * These flags start false and chatOrContinue starts at 0, so a fresh message describes a new
	 * chat request.
	 */
	private boolean hasNoMoney = false;
	
	private boolean isFreeChat = false; // 是否允许免费聊天(首选是否存在)
	
	private boolean isAgreeContinue = false; // 是否同意续继聊天(限时是否选中)
	
	private int chatOrContinue = 0;  // 0:发起聊天请求,1:续继聊天请求
	
	private Date date;  // 界面上的时间显示
	
	/**
	 * Starts null. The getter hands back this same list, so changes made through it show up here.
	 */
	private List<AvatarPrice> avatarPriceList;
	
	/**
	 * Leaves every object field null and every number 0. Callers fill the message through the
	 * setters.
	 */
	public ChatNowMsg() {
	
	}

	/**
	 * @param player_id
	 * @param avatar_id
	 * @param name
	 * @param head
	 * @param character
	 * @param statusCode
	 * @param statusText
	 * @param requestId
	 * @param hint
	 */
	public ChatNowMsg(Long player_id, Long avatar_id, String name, String head,
			String character, int statusCode, String statusText, int requestId,
			String hint) {
		// Only these nine fields are set. The price, time, coupon, flag, date and list fields keep
		// their defaults.
		this.player_id = player_id;
		this.avatar_id = avatar_id;
		this.name = name;
		this.head = head;
		this.character = character;
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.requestId = requestId;
		this.hint = hint;
	}

	/**
	 * @return the avatar_id
	 */
	public Long getAvatar_id() {
		return avatar_id;
	}

	/**
	 * @param avatar_id
	 *            the avatar_id to set
	 */
	public void setAvatar_id(Long avatar_id) {
		this.avatar_id = avatar_id;
	}

	/**
	 * @return the head
	 */
	public String getHead() {
		return head;
	}

	/**
	 * @param head
	 *            the head to set
	 */
	public void setHead(String head) {
		this.head = head;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the player_id
	 */
	public Long getPlayer_id() {
		return player_id;
	}

	/**
	 * @param player_id
	 *            the player_id to set
	 */
	public void setPlayer_id(Long player_id) {
		this.player_id = player_id;
	}

	/**
	 * @return the requestId
	 */
	public int getRequestId() {
		return requestId;
	}

	/**
	 * @param requestId
	 *            the requestId to set
	 */
	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	/**
	 * 0 - 等待回复
	 * 1 - 接受聊天 
	 * 2 - 离开
	 * 3 - 忙碌 
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode
	 *            the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusText
	 */
	public String getStatusText() {
		return statusText;
	}

	/**
	 * @param statusText
	 *            the statusText to set
	 */
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	/**
	 * @return the hint
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * @param hint
	 *            the hint to set
	 */
	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * @return the character
	 */
	public String getCharacter() {
		return character;
	}

	/**
	 * @param character
	 *            the character to set
	 */
	public void setCharacter(String character) {
		this.character = character;
	}

	/**
	 * @return the quantity
	 */
	public double getQuantity() {
		return quantity;
	}

	/**
	 * @param quantity
	 *            the quantity to set
	 */
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	/**
	 * @return the minutes
	 */
	public long getMinutes() {
		return minutes;
	}

	/**
	 * @param minutes
	 *            the minutes to set
	 */
	public void setMinutes(long minutes) {
		this.minutes = minutes;
	}

	/**
	 * @return the timeLeft
	 */
	public long getTimeLeft() {
		return timeLeft;
	}

	/**
	 * @param timeLeft
	 *            the timeLeft to set
	 */
	public void setTimeLeft(long timeLeft) {
		this.timeLeft = timeLeft;
	}

	/**
	 * @return the timeHint
	 */
	public String getTimeHint() {
		return timeHint;
	}

	/**
	 * @param timeHint
	 *            the timeHint to set
	 */
	public void setTimeHint(String timeHint) {
		this.timeHint = timeHint;
	}

	/**
	 * @return the avatarsStr
	 */
	public String getAvatarsStr() {
		return avatarsStr;
	}

	/**
	 * @param avatarsStr
	 *            the avatarsStr to set
	 */
	public void setAvatarsStr(String avatarsStr) {
		this.avatarsStr = avatarsStr;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note
	 *            the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the oneOnOneAvatarsId
	 */
	public Long getOneOnOneAvatarsId() {
		return oneOnOneAvatarsId;
	}

	/**
	 * @param oneOnOneAvatarsId
	 *            the oneOnOneAvatarsId to set
	 */
	public void setOneOnOneAvatarsId(Long oneOnOneAvatarsId) {
		this.oneOnOneAvatarsId = oneOnOneAvatarsId;
	}

	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * Returns the stored Date itself, so changing it changes the time this message shows.
	 */
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @param progress
	 *            the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * @return the couponId
	 */
	public String getCouponId() {
		return couponId;
	}

	/**
	 * @param couponId
	 *            the couponId to set
	 */
	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	
	public boolean isHasNoMoney() {
		return hasNoMoney;
	}

	public void setHasNoMoney(boolean hasNoMoney) {
		this.hasNoMoney = hasNoMoney;
	}
	
	public int getChatOrContinue() {
		return chatOrContinue;
	}

	public void setChatOrContinue(int chatOrContinue) {
		this.chatOrContinue = chatOrContinue;
	}

	/**
	 * The setter for this flag is setIsFreeChat, not setFreeChat. isAgreeContinue follows the same
	 * pattern.
	 */
	public boolean isFreeChat() {
		return isFreeChat;
	}

	public void setIsFreeChat(boolean isFreeChat) {
		this.isFreeChat = isFreeChat;
	}

	public boolean isAgreeContinue() {
		return isAgreeContinue;
	}

	public void setIsAgreeContinue(boolean isAgreeContinue) {
		this.isAgreeContinue = isAgreeContinue;
	}
	
	public List<AvatarPrice> getAvatarPriceList() {
		return avatarPriceList;
	}

	public void setAvatarPriceList(List<AvatarPrice> avatarPriceList) {
		this.avatarPriceList = avatarPriceList;
	}

	/**
	 * Matches on requestId alone. A null or non-ChatNowMsg argument fails instanceof and returns
	 * false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ChatNowMsg) {
			ChatNowMsg emp = (ChatNowMsg) obj;
			// requestId is a primitive int, so == compares values.
			if (this.getRequestId() == emp.getRequestId()) {
				return true;
			}
		}
		return false;
	}
}
