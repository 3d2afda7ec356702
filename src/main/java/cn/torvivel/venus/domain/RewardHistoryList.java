/*
 * Parses a page of reward history. fromJson passes the response to ServiceCallback and reads the
 * "content" array through RewardHistoryItem.fromJsonArray, the same item parser that
 * RewardAvatarFiveList uses with its "list" key.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class RewardHistoryList extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "RewardHistoryList";

	/**
	 * Stays null when the response has no "content" array.
	 */
	private List<RewardHistoryItem> rewardHistoryList = null;
	
	public RewardHistoryList() {
		super();
	}

	private RewardHistoryList(JSONObject json) {
		super(json);
	}
	
	public static RewardHistoryList fromJson(JSONObject json) {
		RewardHistoryList obj = null;
		if (json != null) {
			obj = new RewardHistoryList(json);
			obj.setRewardHistoryList(
					RewardHistoryItem.fromJsonArray(json.optJSONArray("content")));
		}
		return obj;
	}

	public List<RewardHistoryItem> getRewardHistoryList() {
		return rewardHistoryList;
	}

	public void setRewardHistoryList(List<RewardHistoryItem> rewardHistoryList) {
		this.rewardHistoryList = rewardHistoryList;
	}
	
}
