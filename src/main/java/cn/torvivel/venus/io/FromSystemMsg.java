/*
 * Serializable carrier for a system hint shown in a conversation between a player and an avatar.
 * It holds both ids, the hint text, a timestamp, and the display name and head of its source. The
 * constructor sets every field. The timestamp is taken from the caller and is not stamped at
 * creation.
 */
package cn.torvivel.venus.io;

import java.io.Serializable;
import java.util.Date;

public class FromSystemMsg implements Serializable {

	private static final long serialVersionUID = 813924623892406983L;

	/**
	 * Both ids are boxed Longs, so either can be null.
	 */
	private Long player_id;
	
	private Long avatar_id;
	
	private String hint_content;
	
	private Date date_time;
	
	private String from_name;
	
	private String from_head;

	/**
	 * @param player_id
	 * @param avatar_id
	 * @param hint_content
	 * @param date_time
	 * @param from_name
	 * @param from_head
	 */
	public FromSystemMsg(Long player_id, Long avatar_id, String hint_content,
			Date date_time, String from_name, String from_head) {
		this.player_id = player_id;
		this.avatar_id = avatar_id;
		this.hint_content = hint_content;
		// The caller's Date object is kept as the same reference and is not copied.
		this.date_time = date_time;
		this.from_name = from_name;
		this.from_head = from_head;
	}

	public Long getAvatar_id() {
		return avatar_id;
	}

	public void setAvatar_id(Long avatar_id) {
		this.avatar_id = avatar_id;
	}

	public Date getDate_time() {
		return date_time;
	}

	public void setDate_time(Date date_time) {
		this.date_time = date_time;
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
	 * Returns the hint text exactly as stored, which may be null.
	 */
	public String getHint_content() {
		return hint_content;
	}

	public void setHint_content(String hint_content) {
		this.hint_content = hint_content;
	}

	public Long getPlayer_id() {
		return player_id;
	}

	public void setPlayer_id(Long player_id) {
		this.player_id = player_id;
	}
	
	
	
	
}
