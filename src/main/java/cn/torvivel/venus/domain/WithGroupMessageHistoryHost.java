package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 我主讲的讲座的群聊记录
 */
@DatabaseTable(tableName = "with_group_message_history_host")
public class WithGroupMessageHistoryHost extends BaseMessageHistory {

	/**
	 * The foreign column keeps only the LectureHost id, so a loaded message has a LectureHost with
	 * just that id unless it is refreshed.
	 */
	@DatabaseField(columnName = "lecture_host_id", foreign = true)
	private LectureHost lectureHost;

	@DatabaseField(columnName = "user_type")
	private int user_type;  // 1 讲师, 2 听众

	/**
	 * The sender's id and name are plain copied values, not a foreign link to any partner row.
	 */
	@DatabaseField(columnName = "user_id")
	private Long user_id;

	@DatabaseField(columnName = "user_name")
	private String user_name;

	public WithGroupMessageHistoryHost() {
	}

	public LectureHost getLectureHost() {
		return lectureHost;
	}

	public void setLectureHost(LectureHost lectureHost) {
		this.lectureHost = lectureHost;
	}

	public int getUser_type() {
		return user_type;
	}

	public void setUser_type(int user_type) {
		this.user_type = user_type;
	}

	public Long getUser_id() {
		return user_id;
	}

	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
}
