/*
 * Parses gift purchase and giving records. Each record hands its nested objects to other parsers.
 * The gift goes through RewardItem.fromJson. The giver goes through UserInfo.fromJson in plain
 * mode, and the receiver goes through it in actor mode, so the receiver's character and gender are
 * read from its prototype object.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 礼物购买/赠送记录
 */
public class RewardHistoryItem extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "RewardHistoryItem";

	private String id;
	private RewardItem rewardItem;
	private String quantity;
	private String createTime;
	private UserInfo fromUser;   // 赠送者（玩家）
	private UserInfo toUser;     // 收礼者（化身）

	public RewardHistoryItem() {
		super();
	}

	private RewardHistoryItem(JSONObject json) {
		super(json);
	}

	/**
	 * Null gives null. A missing nested key makes optJSONObject return null, and the nested
	 * parsers return null for that, so rewardItem, fromUser or toUser can be null even on success.
	 */
	public static RewardHistoryItem fromJson(JSONObject json) {
		RewardHistoryItem obj = null;
		if (json != null) {
			obj = new RewardHistoryItem(json);
			if (obj.isSuccess()) {
				obj.setId(JsonParser.parseString(json, "id"));
				// The nested gift runs its own errcode check; a gift object with a nonzero errcode
				// yields a RewardItem holding only code and message.
				obj.setRewardItem(RewardItem.fromJson(json.optJSONObject("gift")));
				obj.setQuantity(JsonParser.parseString(json, "quantity"));
				obj.setCreateTime(JsonParser.parseString(json, "createTime"));
				obj.setFromUser(UserInfo.fromJson(json.optJSONObject("fromUser"), false));
				// Passing true selects the actor branch, which reads character and gender from the
				// nested prototype object and fills the out* profile fields.
				obj.setToUser(UserInfo.fromJson(json.optJSONObject("toUser"), true));
			}
		}
		return obj;
	}

	/**
	 * A null array gives null rather than an empty list, and non-object elements are dropped.
	 */
	public static List<RewardHistoryItem> fromJsonArray(JSONArray json) {
		ArrayList<RewardHistoryItem> list = null;
		if (json != null) {
			int len = json.length();
			list = new ArrayList<RewardHistoryItem>(len);
			for (int i = 0; i < len; i++) {
				RewardHistoryItem obj = RewardHistoryItem.fromJson(json.optJSONObject(i));
				if (obj != null) {
					list.add(obj);
				}
			}
		}
		return list;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public RewardItem getRewardItem() {
		return rewardItem;
	}

	public void setRewardItem(RewardItem rewardItem) {
		this.rewardItem = rewardItem;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public UserInfo getFromUser() {
		return fromUser;
	}

	public void setFromUser(UserInfo fromUser) {
		this.fromUser = fromUser;
	}

	public UserInfo getToUser() {
		return toUser;
	}

	public void setToUser(UserInfo toUser) {
		this.toUser = toUser;
	}
}
