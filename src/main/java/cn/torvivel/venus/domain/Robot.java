package cn.torvivel.venus.domain;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 我关注的机器人
 */
@DatabaseTable(tableName = "robot")
public class Robot extends BasePartner {

	private static final long serialVersionUID = 1L;

	/**
	 * ORMLite builds rows through this no-argument constructor when it reads the table.
	 */
	public Robot() {
	}
}
