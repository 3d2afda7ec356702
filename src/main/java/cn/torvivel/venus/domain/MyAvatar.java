/*
 * ORMLite entity for my own avatars in table my_avatar; it adds an active flag to the inherited
 * partner columns.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 我的化身
 */
@DatabaseTable(tableName = "my_avatar")
public class MyAvatar extends BasePartner {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "active")
	private boolean active;

	public MyAvatar() {
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
