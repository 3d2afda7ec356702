/*
 * Wraps a bare JSON array of reward records, each converted by RewardQuantityItem.fromJsonArray.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardQuantityList extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "RewardQuantityList";
	
	private List<RewardQuantityItem> rewardQuantityList = null;
	
	public RewardQuantityList() {
		super();
	}

	private RewardQuantityList(JSONObject json) {
		super(json);
	}
	
	/**
	 * Accepts an array, not an object, and uses the no-argument constructor, so ServiceCallback
	 * gets no JSON. Each item still runs its own success check inside RewardQuantityItem.fromJson,
	 * and a null array returns null.
	 */
	public static RewardQuantityList fromJson(JSONArray json) {
		RewardQuantityList obj = null;
		if (json != null) {
			obj = new RewardQuantityList();
			obj.setRewardQuantityList(RewardQuantityItem.fromJsonArray(json));;
		}
		return obj;
	}

	public List<RewardQuantityItem> getRewardQuantityList() {
		return rewardQuantityList;
	}

	public void setRewardQuantityList(List<RewardQuantityItem> rewardQuantityList) {
		this.rewardQuantityList = rewardQuantityList;
	}

	
}
