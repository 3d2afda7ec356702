/*
 * Maps one locally stored lecture row for a user onto the ORMLite table "lecture", one field per
 * column. The class has no logic of its own: ORMLite reads and writes it through the annotated
 * fields, and Serializable lets it be passed around whole.
 */
package cn.torvivel.venus.domain.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 本地保存的讲座（按用户区分）
 */
@DatabaseTable(tableName = "lecture")
public class Lecture implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key filled in by the database on insert (generatedId), so it is null on any object
	 * that has not yet been created in the table.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Long id;

	/**
	 * Kept apart from id, which numbers the local row. Nothing here marks lectureId as unique.
	 */
	@DatabaseField(columnName = "lecture_id")
	private Long lectureId;

	@DatabaseField(columnName = "user_id")
	private Long userId;

	@DatabaseField(columnName = "topic")
	private String topic;

	@DatabaseField(columnName = "process")
	private String process;

	@DatabaseField(columnName = "type")
	private int type;  // 1 讲师, 2 听众

	@DatabaseField(columnName = "icon")
	private String icon;

	@DatabaseField(columnName = "ts")
	private Long ts;  // 更新时间

	/**
	 * No-argument constructor that ORMLite uses to create instances when it reads rows.
	 */
	public Lecture() {
	}

	/**
	 * Sets every column except id, which stays null so the database assigns it on insert.
	 */
	public Lecture(Long lectureId, Long userId, String topic, String process, int type, String icon, Long ts) {
		this.lectureId = lectureId;
		this.userId = userId;
		this.topic = topic;
		this.process = process;
		this.type = type;
		this.icon = icon;
		this.ts = ts;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getLectureId() {
		return lectureId;
	}

	public void setLectureId(Long lectureId) {
		this.lectureId = lectureId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}
}
