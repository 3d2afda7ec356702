/*
 * Parses one reward record: a record id, a gift that RewardItem.fromJson parses from the "gift"
 * key, and a quantity. fromJson passes the object to ServiceCallback and reads the keys only when
 * isSuccess() is true. fromJsonArray collects the results for RewardQuantityList.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardQuantityItem extends ServiceCallback implements Serializable{

	public static final String TAG = "RewardQuantityItem";
	
	// 记录id
	private String id;
	// 礼物
	private RewardItem rewardItem;
	// 打赏数量
	private int quantity;
	
	public RewardQuantityItem() {
		super();
	}

	private RewardQuantityItem(JSONObject json) {
		super(json);
	}
	
	/**
	 * Returns null only for null input; when the success check fails, the id and gift stay null
	 * and quantity stays 0.
	 */
	public static RewardQuantityItem fromJson(JSONObject json) {
		RewardQuantityItem obj = null;
		if (json != null) {
			obj = new RewardQuantityItem(json);
			if (obj.isSuccess()) {
				obj.setId(JsonParser.parseString(json, "id"));
				obj.setRewardItem(
						RewardItem.fromJson(json.optJSONObject("gift")));
				obj.setQuantity(JsonParser.parseInt(json, "quantity"));
			}
		}
		return obj;
	}

	/**
	 * Non-object array elements are skipped; a null array gives null.
	 */
	public static List<RewardQuantityItem> fromJsonArray(JSONArray json) {		
		ArrayList<RewardQuantityItem> list = null;
		if (json != null) {
			int len = json.length();
			list = new ArrayList<RewardQuantityItem>(len);
			for (int i = 0; i < len; i++) {
				RewardQuantityItem obj = RewardQuantityItem.fromJson(json.optJSONObject(i));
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

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
}
