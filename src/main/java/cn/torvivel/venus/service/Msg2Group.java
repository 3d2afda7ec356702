/*
 * Plain bean for a message to a lecture group chat: the group id, whether the sender is host or
 * guest, a sequence id matched against the server acknowledgement, the message type, and text
 * content or a media id, each with a getter and setter.
 */
package cn.torvivel.venus.service;

/**
 * 发到讲座群聊的消息
 */
public class Msg2Group {

	/**
	 * 讲座编号
	 */
	private Long groupId;

	/**
	 * host / guest
	 */
	private String sender_type;

	/**
	 * 消息编号（收到服务器确认时用于匹配）
	 */
	private Long send_flag_id;

	/**
	 * text / voice / image / video
	 */
	private String type;

	/**
	 * 文字内容
	 */
	private String content;

	/**
	 * 语音、图片、视频的媒体编号
	 */
	private String media_id;

	/**
	 * Getters and setters only pass references through; no value is checked here.
	 */
	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getSender_type() {
		return sender_type;
	}

	public void setSender_type(String sender_type) {
		this.sender_type = sender_type;
	}

	public Long getSend_flag_id() {
		return send_flag_id;
	}

	public void setSend_flag_id(Long send_flag_id) {
		this.send_flag_id = send_flag_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
}
