package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 与机器人的聊天记录
 */
@DatabaseTable(tableName = "with_robot_message_history")
public class WithRobotMessageHistory extends BaseMessageHistory {

	/**
	 * Only the robot's id is stored in robot_id. The loaded Robot holds just that id until it is
	 * refreshed.
	 */
	@DatabaseField(columnName = "robot_id", foreign = true)
	private Robot robot;

	public WithRobotMessageHistory() {
	}

	public Robot getRobot() {
		return robot;
	}

	public void setRobot(Robot robot) {
		this.robot = robot;
	}
}
