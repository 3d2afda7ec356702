/*
 * ORMLite row in the account table for the signed-in user. AccountManager fills it from the
 * profile endpoint, and other tables point to it through account_id foreign columns.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 登录账号（id 为登录返回的 userid）
 */
@DatabaseTable(tableName = "account")
public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated: callers assign it from the session account number before saving.
	 */
	@DatabaseField(columnName = "id", id = true)
	private Long id;

	/**
	 * AccountManager sets this to the id written as text.
	 */
	@DatabaseField(columnName = "accountno")
	private String accountno;  // TA号

	@DatabaseField(columnName = "nickname")
	private String nickname;

	@DatabaseField(columnName = "headIcon")
	private String headIcon;

	/**
	 * A profile refresh stores 0 when the role text is not a number.
	 */
	@DatabaseField(columnName = "type")
	private Integer type;  // 7003 为咨询师（化身主人）

	public Account() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAccountno() {
		return accountno;
	}

	public void setAccountno(String accountno) {
		this.accountno = accountno;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadIcon() {
		return headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
