/*
 * Row of table account_info, keyed by a caller-assigned id and linked to one Account.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 账号附加信息
 */
@DatabaseTable(tableName = "account_info")
public class AccountInfo {

	@DatabaseField(columnName = "id", id = true)
	private Long id;

	/**
	 * ORMLite stores only the referenced Account's id in account_id. A loaded instance has just
	 * that id filled until refreshed.
	 */
	@DatabaseField(columnName = "account_id", foreign = true)
	private Account account;

	public AccountInfo() {
	}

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
}
