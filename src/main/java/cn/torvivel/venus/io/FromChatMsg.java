/*
 * Serializable carrier for one incoming chat message: sender ids, text or media reference,
 * timestamp, the sender's display name and head, a chat-now flag and optional gift details. The
 * constructor fills the message fields, and the flag and gift fields are filled later through
 * setters.
 */
package cn.torvivel.venus.io;

import java.io.Serializable;
import java.util.Date;

public class FromChatMsg implements Serializable {

	private static final long serialVersionUID = 2975569499706802784L;

	/**
	 * id and id2 are both boxed Longs, so either may be null.
	 */
	private Long id;

	private Long id2;

	private String text_content;

	private String media_id;

	private Date date_time;

	private String from_name;

	private String from_head;
	
	/**
	 * Not set by the constructor, so it reads 0 until setChatNowFlag is called.
	 */
	private int chatNowFlag;
	
	/**
	 * Like gift_quantity and gift_amount, this is left unset by the constructor: it stays null,
	 * with the quantity at 0 and the amount null, for a message that carries no gift.
	 */
	private Long gift_id;           // 赠送的礼物
	
	private int gift_quantity;
	
	/**
	 * The amount is held as text, while the quantity is an int.
	 */
	private String gift_amount;

	/**
	 * @param id
	 * @param id2
	 * @param text_content
	 * @param media_id
	 * @param date_time
	 * @param from_name
	 * @param from_head
	 */
	public FromChatMsg(Long id, Long id2, String text_content,
			String media_id, Date date_time, String from_name,
			String from_head) {
		this.id = id;
		this.id2 = id2;
		this.text_content = text_content;
		this.media_id = media_id;
		// The Date reference passed in is stored as given, so later changes to that object show
		// through getDate_time.
		this.date_time = date_time;
		this.from_name = from_name;
		this.from_head = from_head;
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

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Long getId2() {
		return id2;
	}

	public void setId2(Long id2) {
		this.id2 = id2;
	}

	/**
	 * A message built through the constructor reports 0 here unless a caller has set the flag.
	 */
	public int getChatNowFlag() {
		return chatNowFlag;
	}

	public void setChatNowFlag(int chatNowFlag) {
		this.chatNowFlag = chatNowFlag;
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

	public void setGift_amount(String gift_amount) {
		this.gift_amount = gift_amount;
	}

}
