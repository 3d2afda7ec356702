/*
 * Abstract base holding the columns shared by the chat-history tables, one subclass and table per
 * kind of chat. Each row belongs to an Account and records direction, read state, chat type,
 * content, an optional media id and a timestamp.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * 聊天记录（与机器人、化身、玩家、讲座的聊天，各自一张表）共有的列
 */
public abstract class BaseMessageHistory {

	/**
	 * The database assigns it on insert, so it is null until the row is created.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Long id;

	@DatabaseField(columnName = "account_id", foreign = true)
	private Account account;

	@DatabaseField(columnName = "type")
	private Integer type;  // 1 收到, 2 发出

	/**
	 * Primitive, so a new row counts as read (false) unless set.
	 */
	@DatabaseField(columnName = "unread")
	private boolean unread;

	/**
	 * Primitive int, so it defaults to 0 when never set.
	 */
	@DatabaseField(columnName = "chat_type")
	private int chat_type;

	@DatabaseField(columnName = "content")
	private String content;

	@DatabaseField(columnName = "media_id")
	private String media_id;

	/**
	 * Set by the caller; nothing here fills it automatically on insert.
	 */
	@DatabaseField(columnName = "createTime")
	private Date createTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public int getChat_type() {
		return chat_type;
	}

	public void setChat_type(int chat_type) {
		this.chat_type = chat_type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMedia_id() {
		return media_id;
	}

	public void setMedia_id(String media_id) {
		this.media_id = media_id;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
