/*
 * Serializable list entry for a companion: public fields for kind, id, status and profile text,
 * plus private fields for figure size, price, a sort key and activity messages, with getters and
 * setters for most. Identity is the pair of type and id, so equals and hashCode let a copy read
 * back from a cache match the live object in lists and hash sets.
 */
package cn.torvivel.venus.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 伴侣（机器人、化身或玩家）列表项
 */
public class Lover implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 1 机器人, 2 化身, 3 玩家
	 */
	public int type;

	/**
	 * Boxed, so it can be null; equals treats two null ids of the same type as the same companion.
	 */
	public Long id;

	public int status;

	public String head;

	public String name;

	public String gender;

	public String character;

	public String selfDesc;

	/**
	 * 形象照
	 */
	public String figure;

	private int figureWidth;

	private int figureHeight;

	private String price;

	private String sortLetters;

	private List<ActivityMsg> activityMsgList;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public String getSelfDesc() {
		return selfDesc;
	}

	public void setSelfDesc(String selfDesc) {
		this.selfDesc = selfDesc;
	}

	public int getFigureWidth() {
		return figureWidth;
	}

	public void setFigureWidth(int figureWidth) {
		this.figureWidth = figureWidth;
	}

	public int getFigureHeight() {
		return figureHeight;
	}

	public void setFigureHeight(int figureHeight) {
		this.figureHeight = figureHeight;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public List<ActivityMsg> getActivityMsgList() {
		return activityMsgList;
	}

	public void setActivityMsgList(List<ActivityMsg> activityMsgList) {
		this.activityMsgList = activityMsgList;
	}

	/**
	 * 同一类型、同一编号即为同一个伴侣（缓存文件里读出的副本也能从列表中删除）
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Lover)) {
			return false;
		}
		Lover other = (Lover) obj;
		if (type != other.type) {
			return false;
		}
		// Example: type 2 with id 5 equals another type 2 with id 5, but not type 3 with id 5.
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields equals compares, so equal objects hash alike; type 1 with id 7
		// gives 31 + 7 = 38.
		return 31 * type + (id == null ? 0 : id.hashCode());
	}
}
