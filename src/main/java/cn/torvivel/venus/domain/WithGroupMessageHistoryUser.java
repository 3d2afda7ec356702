package cn.torvivel.venus.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 我参加的讲座的群聊记录
 */
@DatabaseTable(tableName = "with_group_message_history_user")
public class WithGroupMessageHistoryUser {

	@DatabaseField(columnName = "id", generatedId = true)
	private Long id;

	@DatabaseField(columnName = "account_id", foreign = true)
	private Account account;

	@DatabaseField(columnName = "lecture_user_id", foreign = true)
	private LectureUser lectureUser;

	@DatabaseField(columnName = "type")
	private Integer type;  // 1 收到, 2 发出

	@DatabaseField(columnName = "unread")
	private boolean unread;

	@DatabaseField(columnName = "chat_type")
	private int chat_type;

	@DatabaseField(columnName = "content")
	private String content;

	@DatabaseField(columnName = "media_id")
	private String media_id;

	@DatabaseField(columnName = "createTime")
	private Date createTime;

	@DatabaseField(columnName = "user_type")
	private int user_type;  // 1 讲师, 2 听众

	@DatabaseField(columnName = "user_id")
	private Long user_id;

	@DatabaseField(columnName = "user_name")
	private String user_name;

	public WithGroupMessageHistoryUser() {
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

	public LectureUser getLectureUser() {
		return lectureUser;
	}

	public void setLectureUser(LectureUser lectureUser) {
		this.lectureUser = lectureUser;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public int getChat_type() {
		return chat_type;
	}

	public void setChat_type(int chat_type) {
		this.chat_type = chat_type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMedia_id() {
		return media_id;
	}

	public void setMedia_id(String media_id) {
		this.media_id = media_id;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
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
