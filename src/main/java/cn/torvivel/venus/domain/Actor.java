/*
 * Stores BasePartner fields in the actor table, filled from the friend-avatar list.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 我关注的化身
 */
@DatabaseTable(tableName = "actor")
public class Actor extends BasePartner {

	private static final long serialVersionUID = 1L;

	public Actor() {
	}
}
