/*
 * Turns a JSON reply into a list of work entries, each holding an id, begin and end times, an
 * organization and a job as strings. Callers use one of the two static fromJson methods. The
 * object form hands the whole object to the ServiceCallback constructor and then reads the
 * "workList" array. The array form builds an empty callback and parses the array directly. Both
 * pass each element through fromJsonArray to ZhengshuWork.fromJson.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhengshuWorkList extends ServiceCallback implements Serializable {
	public static final String TAG = "ZhengshuWorkList";
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setWorkList runs, and fromJson leaves it null when the JSON has no array
	 * under the key.
	 */
	private List<ZhengshuWork> workList = null;

	public ZhengshuWorkList() {
	}

	private ZhengshuWorkList(JSONObject json) {
		super(json);
	}

	/**
	 * Returns null for null input. Otherwise optJSONArray gives null when "workList" is missing or
	 * is not an array, so the result then carries a null list rather than an empty one.
	 */
	public static ZhengshuWorkList fromJson(JSONObject json) {
		ZhengshuWorkList item = null;
		if (json == null) {
			item = null;
		} else {
			item = new ZhengshuWorkList(json);

			item.setWorkList(ZhengshuWork.fromJsonArray(json.optJSONArray("workList")));
		}
		return item;
	}
	
	/**
	 * Uses the no-argument constructor, so no ServiceCallback state is read from JSON and only the
	 * array's elements become the list.
	 */
	public static ZhengshuWorkList fromJson(JSONArray json) {
		ZhengshuWorkList item = null;
		if (json == null) {
			item = null;
		} else {
			item = new ZhengshuWorkList();

			item.setWorkList(ZhengshuWork.fromJsonArray(json));
		}
		return item;
	}
	
	public static class ZhengshuWork implements Serializable{
		private static final long serialVersionUID = 1L;
		private String id;
		private String beginTime;
		private String endTime;
		private String organization;
		private String job;
		
		/**
		 * Null input gives null, which fromJsonArray uses to skip elements. Each field is read
		 * with JsonParser.parseString under its own key.
		 */
		public static ZhengshuWork fromJson(JSONObject json){
			ZhengshuWork item = null;
			if(json==null){
				item = null;
			}else{
				item = new ZhengshuWork();
				item.setId(JsonParser.parseString(json, "id"));
				item.setBeginTime(JsonParser.parseString(json, "beginTime"));
				item.setEndTime(JsonParser.parseString(json, "endTime"));
				item.setOrganization(JsonParser.parseString(json, "organization"));
				item.setJob(JsonParser.parseString(json, "job"));
			}
			return item;
		}
		
		/**
		 * A null array gives a null list, and an empty array gives an empty list. optJSONObject
		 * returns null for elements that are not objects, so those are dropped. For [obj, "x",
		 * obj] the list holds 2 entries, and later indices shift down.
		 */
		public static List<ZhengshuWork> fromJsonArray(JSONArray items){
			List<ZhengshuWork> result = null;
			if(items==null){
				result = null;
			}else{
				int len = items.length();
				// Capacity is the array length, which is the most entries the loop can add.
				result = new ArrayList<ZhengshuWork>(len);
				for (int i = 0; i < len; i++) {
					ZhengshuWork item = fromJson(items.optJSONObject(i));
					if (item != null) {
						result.add(item);
					}
				}

			}
			return result;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getBeginTime() {
			return beginTime;
		}

		public void setBeginTime(String beginTime) {
			this.beginTime = beginTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public String getOrganization() {
			return organization;
		}

		public void setOrganization(String organization) {
			this.organization = organization;
		}

		public String getJob() {
			return job;
		}

		public void setJob(String job) {
			this.job = job;
		}
		
		private String endTime2;
		private String organization2;
		private String job2;
		private String beginTime2;
		private String id2;
		public String getEndTime2() {
			return endTime2;
		}

		public void setEndTime2(String endTime2) {
			this.endTime2 = endTime2;
		}

		public String getOrganization2() {
			return organization2;
		}

		public void setOrganization2(String organization2) {
			this.organization2 = organization2;
		}

		public String getJob2() {
			return job2;
		}

		public void setJob2(String job2) {
			this.job2 = job2;
		}

		public String getBeginTime2() {
			return beginTime2;
		}

		public void setBeginTime2(String beginTime2) {
			this.beginTime2 = beginTime2;
		}

		public String getId2() {
			return id2;
		}

		public void setId2(String id2) {
			this.id2 = id2;
		}
	}

	public List<ZhengshuWork> getWorkList() {
		return workList;
	}

	public void setWorkList(List<ZhengshuWork> workList) {
		this.workList = workList;
	}
}
