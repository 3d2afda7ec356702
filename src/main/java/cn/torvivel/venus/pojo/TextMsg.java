/*
 * Serializable chat message that adds to ChatMsg the text content, a media id for voice or video,
 * an image media id and a quick-chat request number, each with a getter and setter.
 */
package cn.torvivel.venus.pojo;

import java.io.Serializable;

/**
 * 聊天消息（文字、语音、图片、视频、马上聊、礼物）
 */
public class TextMsg extends ChatMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;

	/**
	 * 语音、视频的媒体编号
	 */
	private String media_id;

	/**
	 * 图片的媒体编号
	 */
	private String imageId;

	/**
	 * 马上聊请求编号
	 */
	private int requestId;

	/**
	 * requestId is a primitive and stays 0 until set, while the string fields start as null.
	 */
	public TextMsg() {
		super();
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

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
}
