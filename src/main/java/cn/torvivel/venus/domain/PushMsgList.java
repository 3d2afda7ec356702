/*
 * Parses a paged list of push groups, each holding a time, type, text and a list of PushMsgInfo
 * articles. fromJson passes the response to ServiceCallback and reads its "content" array into
 * PushInsideList entries without a success check. Each entry then parses its "articles" array
 * through PushMsgInfo.fromJsonArray, where every article gets its own success check.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMsgList extends ServiceCallback implements Serializable{


	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "PushMsgList";

	/**
	 * Null when "content" is missing, otherwise one entry for each object element of that array.
	 */
	private List<PushInsideList> pushInsideList = null;
	
	public PushMsgList() {
		super();
	}

	private PushMsgList(JSONObject json) {
		super(json);
	}
	
	public static PushMsgList fromJson(JSONObject json) {
		PushMsgList obj = null;
		if (json != null) {
			obj = new PushMsgList(json);
			obj.setPushInsideList(
					PushInsideList.fromJsonArray(json.optJSONArray("content")));
		}
		return obj;
	}

	public List<PushInsideList> getPushInsideList() {
		return pushInsideList;
	}

	public void setPushInsideList(List<PushInsideList> pushInsideList) {
		this.pushInsideList = pushInsideList;
	}

	/**
	 * One group of pushes. It does not extend ServiceCallback, so it carries no response status of
	 * its own.
	 */
	public static class PushInsideList implements Serializable{

		private static final long serialVersionUID = -7841802595825270281L;
		
		private String pushTime;
		private String type;
		private String content;
		private List<PushMsgInfo> pushMsgInfoList = null;
		
		public static PushInsideList fromJson(JSONObject json) {
			PushInsideList obj = null;
			if (json != null) {
				obj = new PushInsideList();
				// The pushTime field is filled from the key "lastPushTime", not "pushTime".
				obj.setPushTime(JsonParser.parseString(json, "lastPushTime"));
				obj.setType(JsonParser.parseString(json, "type"));
				obj.setContent(JsonParser.parseString(json, "content"));
				// A missing "articles" array leaves pushMsgInfoList null rather than empty.
				obj.setPushMsgInfoList(
						PushMsgInfo.fromJsonArray(json.optJSONArray("articles")));			
			}
			return obj;
		}

		public static List<PushInsideList> fromJsonArray(JSONArray json) {		
			ArrayList<PushInsideList> list = null;
			if (json != null) {
				int len = json.length();
				list = new ArrayList<PushInsideList>(len);
				for (int i = 0; i < len; i++) {
					PushInsideList obj = PushInsideList.fromJson(json.optJSONObject(i));
					if (obj != null) {
						list.add(obj);
					}
				}
			}
			return list;
		}

		public String getPushTime() {
			return pushTime;
		}

		public void setPushTime(String pushTime) {
			this.pushTime = pushTime;
		}

		public List<PushMsgInfo> getPushMsgInfoList() {
			return pushMsgInfoList;
		}

		public void setPushMsgInfoList(List<PushMsgInfo> pushMsgInfoList) {
			this.pushMsgInfoList = pushMsgInfoList;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}	
	}
}
