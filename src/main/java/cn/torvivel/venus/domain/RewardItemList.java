/*
 * Wraps a bare JSON array of RewardItem entries, converted by RewardItem.fromJsonArray.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardItemList extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 7230095232878472434L;
	
	public static final String TAG = "RewardItemList";
	
	private List<RewardItem> rewardItemList = null;
	
	public RewardItemList() {
		super();
	}

	private RewardItemList(JSONObject json) {
		super(json);
	}
	
	/**
	 * Takes an array rather than an object and builds the instance with the no-argument
	 * constructor, so the ServiceCallback base receives no JSON; a null array returns null.
	 */
	public static RewardItemList fromJson(JSONArray json) {
		RewardItemList obj = null;
		if (json != null) {
			obj = new RewardItemList();
			obj.setRewardItemList(RewardItem.fromJsonArray(json));
		}
		return obj;
	}

	public List<RewardItem> getRewardItemList() {
		return rewardItemList;
	}

	public void setRewardItemList(List<RewardItem> rewardItemList) {
		this.rewardItemList = rewardItemList;
	}
		
}
