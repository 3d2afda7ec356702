/*
 * A chat message that carries a list of articles for multi-article news; its constructors only
 * forward to ChatMsg, so ChatMsg's defaults apply here too.
 */
package cn.torvivel.venus.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 多图文消息
 * 
 */
public class NewsMsg extends ChatMsg implements Serializable {

	// 多图文消息有多条图文
	private List<Article> articles;

	/**
	 * This calls ChatMsg() implicitly, which gives an outgoing text message at the current time,
	 * and articles stays null until it is set.
	 */
	public NewsMsg() {
	}

	public NewsMsg(boolean incomming, Date date) {
		super(incomming, date);
	}

	public NewsMsg(boolean incomming) {
		super(incomming);
	}

	public NewsMsg(boolean incomming, Type type) {
		super(incomming, type);
	}

	public NewsMsg(boolean incomming, Type type, Date date) {
		super(incomming, type, date);
	}

	public List<Article> getArticles() {
		return articles;
	}

	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}

}
