/*
 * Holds one chat message: its type, timestamp, direction, id and sender details, and serves as the
 * base class for richer messages such as NewsMsg. Every constructor chains down to the
 * three-argument one, so by default a message is outgoing, of type text and stamped with the
 * current time. Equality and hashing both rest on the id plus the date, so two messages with the
 * same id and the same timestamp count as the same message.
 */
package cn.torvivel.venus.pojo;

import cn.torvivel.venus.toolkit.CommonUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 聊天消息实体
 * 
 */
public class ChatMsg implements Serializable {

	private static final long serialVersionUID = 3551741844465266303L;

	protected int chatNowFlag;

	protected Date date;

	protected boolean incomming;

	protected Long id;

	protected int sendFlag = 0;

	/**
	 * 发送者头像路径
	 */
	protected String senderHeadPic;

	/**
	 * 发送者用户类型
	 */
	protected int sendUserType;

	protected Type type;

	private String senderName;

	public ChatMsg() {
		this(false);
	}

	public ChatMsg(boolean incomming, Date date) {
		this(incomming, Type.text, date);
	}

	public ChatMsg(boolean incomming) {
		this(incomming, Type.text);
	}

	public ChatMsg(boolean incomming, Type type) {
		this(incomming, type, new Date());
	}

	public ChatMsg(boolean incomming, Type type, Date date) {
		this.type = type;
		this.date = date;
		this.incomming = incomming;
	}

	public Date getDate() {
		return date;
	}

	public String getDateAsString() {
		return CommonUtils.format(date);
	}

	public Type getType() {
		return type;
	}

	public boolean isIncomming() {
		return incomming;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setIncomming(boolean incomming) {
		this.incomming = incomming;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getChatNowFlag() {
		return chatNowFlag;
	}

	public void setChatNowFlag(int chatNowFlag) {
		this.chatNowFlag = chatNowFlag;
	}

	public int getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(int sendFlag) {
		this.sendFlag = sendFlag;
	}

	public String getSenderHeadPic() {
		return senderHeadPic;
	}

	public void setSenderHeadPic(String senderHeadPic) {
		this.senderHeadPic = senderHeadPic;
	}

	public int getSendUserType() {
		return sendUserType;
	}

	public void setSendUserType(int sendUserType) {
		this.sendUserType = sendUserType;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof ChatMsg) {
			ChatMsg emp = (ChatMsg) obj;
			// A null id matches only a null id. The date part calls equals on this message's own
			// date, so that date must not be null or a NullPointerException is thrown.
			if ((this.getId() == null ? emp.getId() == null : this.getId().equals(emp.getId()))
					&& this.getDate().equals(emp.getDate())) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Mixes id and date with the usual multiplier of 31 and treats either null as 0, so
		// messages that are equal also hash alike; for example, id 5 with a null date gives 31 * 5
		// + 0 = 155.
		int h = (id == null) ? 0 : id.hashCode();
		h = 31 * h + ((date == null) ? 0 : date.hashCode());
		return h;
	}

	/**
	 * These are the kinds a message can have; the constructors fall back to text when no kind is
	 * given.
	 */
	public enum Type {
		event, image, link, location, music, news, text, video, voice, system, chatnow_my, chatnow_your, gift_my, gift_your
	}
}
