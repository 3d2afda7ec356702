/*
 * Serializable carrier for one incoming message in a lecture's group chat, keyed by lecture id and
 * user id, with text or media, a timestamp and the sender's user type. The sender name and head,
 * and the gift fields, are not constructor arguments and must be filled through setters after
 * construction.
 */
package cn.torvivel.venus.io;

import java.io.Serializable;
import java.util.Date;

public class FromGroupChatMsg implements Serializable {

	private static final long serialVersionUID = 1050088523706802790L;

	private Long lectureId;				// 讲座id
	
	private Long userId;				// 用户id
	
	private String text_content;

	/**
	 * The constructor takes this as its last argument, even though it is declared after
	 * text_content.
	 */
	private int senderUserType;			// 发送者userType  1=玩家,2=大神

	private String media_id;

	private Date date_time;

	/**
	 * Unlike the one-to-one chat message, the constructor leaves from_name and from_head null, so
	 * display code must cope with null until the setters run.
	 */
	private String from_name;

	private String from_head;
	
	/**
	 * The gift id stays null, the gift quantity 0 and the gift amount null unless the setters are
	 * used, which marks a message with no gift.
	 */
	private Long gift_id;           // 赠送的礼物
	
	private int gift_quantity;
	
	private String gift_amount;

	/**
	 * @param lectureId
	 * @param userId
	 * @param text_content
	 * @param media_id
	 * @param date_time
	 * @param senderUserType
	 */
	public FromGroupChatMsg(Long lectureId, Long userId, String text_content,
			String media_id, Date date_time, int senderUserType) {
		this.lectureId = lectureId;
		this.userId = userId;
		this.text_content = text_content;
		this.media_id = media_id;
		this.date_time = date_time;
		// Only these six fields are set here. Every other field keeps its Java default.
		this.senderUserType = senderUserType;
	}

	public Long getLectureId() {
		return lectureId;
	}

	public void setLectureId(Long lectureId) {
		this.lectureId = lectureId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Date getDate_time() {
		return date_time;
	}

	public void setDate_time(Date date_time) {
		this.date_time = date_time;
	}

	public String getMedia_id() {
		return media_id;
	}

	public void setMedia_id(String media_id) {
		this.media_id = media_id;
	}

	public String getText_content() {
		return text_content;
	}

	public void setText_content(String text_content) {
		this.text_content = text_content;
	}

	public String getFrom_head() {
		return from_head;
	}

	public void setFrom_head(String from_head) {
		this.from_head = from_head;
	}

	public String getFrom_name() {
		return from_name;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	/**
	 * Returns the int stored at construction or by the setter. No range check is done, so any
	 * value the sender supplied comes back unchanged.
	 */
	public int getSenderUserType() {
		return senderUserType;
	}

	public void setSenderUserType(int senderUserType) {
		this.senderUserType = senderUserType;
	}

	public Long getGift_id() {
		return gift_id;
	}

	public void setGift_id(Long gift_id) {
		this.gift_id = gift_id;
	}

	public int getGift_quantity() {
		return gift_quantity;
	}

	public void setGift_quantity(int gift_quantity) {
		this.gift_quantity = gift_quantity;
	}

	public String getGift_amount() {
		return gift_amount;
	}

	/**
	 * Takes the amount as a string and stores it as is.
	 */
	public void setGift_amount(String gift_amount) {
		this.gift_amount = gift_amount;
	}
}
