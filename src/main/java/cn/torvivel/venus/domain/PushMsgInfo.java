/*
 * Parses a pushed message article with a title, description, picture URL and link. fromJson hands
 * the object to ServiceCallback and reads the four keys only when isSuccess() is true, so a failed
 * entry still comes back non-null with null fields. fromJsonArray applies fromJson to each object
 * in an array, and PushMsgList.PushInsideList uses it for its "articles".
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMsgInfo extends ServiceCallback implements Serializable{

	private static final long serialVersionUID = -3842801535025200281L;

	public static final String TAG = "PushMsgInfo";
	
	private String title;
	private String description;
	private String picUrl;
	private String url;
	
	public PushMsgInfo() {
		super();
	}

	private PushMsgInfo(JSONObject json) {
		super(json);
	}
	
	public static PushMsgInfo fromJson(JSONObject json) {
		PushMsgInfo obj = null;
		if (json != null) {
			obj = new PushMsgInfo(json);
			if (obj.isSuccess()) {
				obj.setTitle(JsonParser.parseString(json, "title"));
				obj.setDescription(JsonParser.parseString(json, "description"));
				obj.setPicUrl(JsonParser.parseString(json, "picUrl"));
				obj.setUrl(JsonParser.parseString(json, "url"));			}
		}
		return obj;
	}

	/**
	 * Returns null for a null array; non-object elements are skipped, but objects that fail the
	 * success check stay in the list.
	 */
	public static List<PushMsgInfo> fromJsonArray(JSONArray json) {		
		ArrayList<PushMsgInfo> list = null;
		if (json != null) {
			int len = json.length();
			list = new ArrayList<PushMsgInfo>(len);
			for (int i = 0; i < len; i++) {
				PushMsgInfo obj = PushMsgInfo.fromJson(json.optJSONObject(i));
				if (obj != null) {
					list.add(obj);
				}
			}
		}
		return list;
	}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}	
}
