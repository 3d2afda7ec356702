/*
 * Builds activity entries, each holding a name and an image id, from org.json data. fromJson
 * copies the "icon" key into imageId and the "name" key into name through JsonParser.parseString,
 * and fromJsonArray runs it over every array element and keeps the entries that come back
 * non-null.
 */
package cn.torvivel.venus.pojo;

import cn.torvivel.venus.domain.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动基本信息
 * 
 */
public class ActivityMsg implements Serializable {

	private String name;

	private String imageId;

	/**
	 * A null object gives a null result rather than an empty entry, which is what lets
	 * fromJsonArray drop it.
	 */
	public static ActivityMsg fromJson(JSONObject json) {
		ActivityMsg item = null;
		if (json == null) {
			item = null;
		} else {
			item = new ActivityMsg();
			item.setImageId(JsonParser.parseString(json, "icon"));
			item.setName(JsonParser.parseString(json, "name"));
		}
		return item;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	/**
	 * 解析JSONArray列表
	 */
	public static List<ActivityMsg> fromJsonArray(JSONArray jsonarray) {
		List<ActivityMsg> activityMsgs = null;
		if (jsonarray == null) {
			activityMsgs = null;
		} else {
			int len = jsonarray.length();
			activityMsgs = new ArrayList<ActivityMsg>(len);
			for (int i = 0; i < len; i++) {
				// optJSONObject returns null for an element that is not an object, so that element
				// is skipped and the list can end up shorter than len.
				ActivityMsg news = fromJson(jsonarray.optJSONObject(i));
				if (news != null)
					activityMsgs.add(news);
			}
		}
		return activityMsgs;
	}
}
