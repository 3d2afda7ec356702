/*
 * ORMLite entity for players who follow my avatars, table player; it adds nothing to the partner
 * columns.
 */
package cn.torvivel.venus.domain;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 关注我的化身的玩家
 */
@DatabaseTable(tableName = "player")
public class Player extends BasePartner {

	private static final long serialVersionUID = 1L;

	public Player() {
	}
}
