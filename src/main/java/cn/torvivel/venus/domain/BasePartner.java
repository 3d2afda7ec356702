/*
 * Holds the columns shared by partner records in a follow relation; subclasses such as Player,
 * Robot and MyAvatar inherit these ORMLite fields and each map them to its own table.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * 关注关系里的一方：化身、机器人、玩家、我的化身（各自一张表）
 */
public abstract class BasePartner implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This primary key is taken as given rather than generated, so callers must set it before a
	 * create; a repeated id addresses the existing row.
	 */
	@DatabaseField(columnName = "id", id = true)
	private Long id;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "head")
	private String head;

	@DatabaseField(columnName = "status")
	private int status;

	@DatabaseField(columnName = "character")
	private String character;

	@DatabaseField(columnName = "gender")
	private String gender;

	/**
	 * The foreign column stores only the account's id, so with ORMLite's default foreign handling
	 * a loaded partner's Account has just its id filled in.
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
}
