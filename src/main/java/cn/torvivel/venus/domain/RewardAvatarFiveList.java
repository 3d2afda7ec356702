/*
 * Parses a response holding a count and a list of RewardHistoryItem entries. fromJson passes the
 * object to ServiceCallback, then reads "count" as a string and the "list" array through
 * RewardHistoryItem.fromJsonArray, with no success check.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class RewardAvatarFiveList extends ServiceCallback implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "RewardAvatarFiveList";

	private List<RewardHistoryItem> rewardHistoryList = null;
	/**
	 * Kept as the raw string from JsonParser.parseString; callers that need a number must parse it
	 * themselves.
	 */
	private String count;
	
	public RewardAvatarFiveList() {
		super();
	}

	private RewardAvatarFiveList(JSONObject json) {
		super(json);
	}
	
	public static RewardAvatarFiveList fromJson(JSONObject json) {
		RewardAvatarFiveList obj = null;
		if (json != null) {
			obj = new RewardAvatarFiveList(json);
			obj.setCount(JsonParser.parseString(json, "count"));
			obj.setRewardHistoryList(
					RewardHistoryItem.fromJsonArray(json.optJSONArray("list")));
		}
		return obj;
	}

	public List<RewardHistoryItem> getRewardHistoryList() {
		return rewardHistoryList;
	}

	public void setRewardHistoryList(List<RewardHistoryItem> rewardHistoryList) {
		this.rewardHistoryList = rewardHistoryList;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
