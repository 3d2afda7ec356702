/*
 * Text message between two user ids. One constructor stamps the current time and the other takes a
 * timestamp from the caller. It is marked Serializable.
 */
package cn.torvivel.venus.io;

import java.io.Serializable;
import java.util.Date;

public class IoTextMsg implements Serializable {

	private Long from_user;

	private Long to_user;

	private String text_content;

	private Date date_time;

	/**
	 * @param from_user
	 * @param to_user
	 * @param text_content
	 */
	public IoTextMsg(Long from_user, Long to_user, String text_content) {
		this.from_user = from_user;
		this.to_user = to_user;
		this.text_content = text_content;
		// The time is taken when the object is built, not when it is sent or received.
		this.date_time = new Date();
	}

	/**
	 * @param from_user
	 * @param to_user
	 * @param text_content
	 * @param date_time
	 */
	public IoTextMsg(Long from_user, Long to_user, String text_content,
			Date date_time) {
		this.from_user = from_user;
		this.to_user = to_user;
		this.text_content = text_content;
		// This overload keeps a known send time, for example when rebuilding a message that
		// arrived earlier.
		this.date_time = date_time;
	}

	public Long getFrom_user() {
		return from_user;
	}

	public void setFrom_user(Long from_user) {
		this.from_user = from_user;
	}

	public Long getTo_user() {
		return to_user;
	}

	public void setTo_user(Long to_user) {
		this.to_user = to_user;
	}

	public String getText_content() {
		return text_content;
	}

	public void setText_content(String text_content) {
		this.text_content = text_content;
	}

	public Date getDate_time() {
		return date_time;
	}

	public void setDate_time(Date date_time) {
		this.date_time = date_time;
	}

}
