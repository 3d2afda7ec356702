/*
 * Serializable bean for one article in a picture-and-text message: a title, a link URL and a
 * picture URL, each with a getter and setter.
 */
package cn.torvivel.venus.pojo;

import java.io.Serializable;

/**
 * 图文消息中的一篇文章
 */
public class Article implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;

	private String url;

	private String picUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
}
