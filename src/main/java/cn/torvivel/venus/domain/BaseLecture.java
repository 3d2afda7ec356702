/*
 * Abstract base holding the columns shared by the lecture tables. It has no @DatabaseTable, so
 * each subclass names its own table and inherits these columns. Rows link to the owning Account
 * through account_id.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * 讲座（我主讲的、我参加的，各自一张表）
 */
public abstract class BaseLecture implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated: it takes the server's lecture number. Saving with createOrUpdate and an
	 * existing number overwrites that row.
	 */
	@DatabaseField(columnName = "id", id = true)
	private Long id;  // 讲座编号

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "head")
	private String head;

	@DatabaseField(columnName = "process")
	private String process;

	/**
	 * Boxed Long, so it stays null when no host id was supplied.
	 */
	@DatabaseField(columnName = "hostId")
	private Long hostId;

	@DatabaseField(columnName = "hostName")
	private String hostName;

	@DatabaseField(columnName = "hostHead")
	private String hostHead;

	/**
	 * Only the Account's id is stored. A loaded row's account has just that id filled until
	 * refreshed.
	 */
	@DatabaseField(columnName = "account_id", foreign = true)
	private Account account;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public Long getHostId() {
		return hostId;
	}

	public void setHostId(Long hostId) {
		this.hostId = hostId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostHead() {
		return hostHead;
	}

	public void setHostHead(String hostHead) {
		this.hostHead = hostHead;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
}
