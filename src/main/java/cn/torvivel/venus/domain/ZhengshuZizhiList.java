/*
 * Turns a JSON reply into a list of zizhi entries, each holding an id, name, number, scan picture
 * and filename as strings. The object form of fromJson passes the whole object to the
 * ServiceCallback constructor and reads the array under "proList". The array form builds an empty
 * callback and parses the given array as is. Both go through fromJsonArray, which calls
 * ZhengshuZizhi.fromJson once per element.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhengshuZizhiList extends ServiceCallback implements Serializable {
	public static final String TAG = "ZhengshuZizhiList";
	private static final long serialVersionUID = 8110015212870002434L;
	/**
	 * Null until set, and fromJson leaves it null when "proList" is absent.
	 */
	private List<ZhengshuZizhi> zizhiList = null;

	public ZhengshuZizhiList() {
	}

	private ZhengshuZizhiList(JSONObject json) {
		super(json);
	}

	/**
	 * Null input returns null. The list is read from "proList", not from a key named after the
	 * field, and it is null when that key is missing or not an array.
	 */
	public static ZhengshuZizhiList fromJson(JSONObject json) {
		ZhengshuZizhiList item = null;
		if (json == null) {
			item = null;
		} else {
			item = new ZhengshuZizhiList(json);

			item.setZizhiList(ZhengshuZizhi.fromJsonArray(json.optJSONArray("proList")));
		}
		return item;
	}
	
	/**
	 * No ServiceCallback state comes from JSON here, because the no-argument constructor is used.
	 */
	public static ZhengshuZizhiList fromJson(JSONArray json) {
		ZhengshuZizhiList item = null;
		if (json == null) {
			item = null;
		} else {
			item = new ZhengshuZizhiList();

			item.setZizhiList(ZhengshuZizhi.fromJsonArray(json));
		}
		return item;
	}

	public List<ZhengshuZizhi> getZizhiList() {
		return zizhiList;
	}

	public void setZizhiList(List<ZhengshuZizhi> zizhiList) {
		this.zizhiList = zizhiList;
	}
	
	public static class ZhengshuZizhi implements Serializable{
		private static final long serialVersionUID = 1L;
		private String id;
		private String name;
		private String scanPic;
		private String number;
		private String filename;
		
		/**
		 * Returns null for null input, so callers can filter. Each field comes from
		 * JsonParser.parseString with the matching key.
		 */
		public static ZhengshuZizhi fromJson(JSONObject json){
			ZhengshuZizhi item = null;
			if(json==null){
				item = null;
			}else{
				item = new ZhengshuZizhi();
				item.setId(JsonParser.parseString(json, "id"));
				item.setName(JsonParser.parseString(json, "name"));
				item.setNumber(JsonParser.parseString(json, "number"));
				item.setScanPic(JsonParser.parseString(json, "scanPic"));
				item.setFilename(JsonParser.parseString(json, "filename"));
			}
			return item;
		}
		
		/**
		 * A null array gives null, and an empty array gives an empty list. Elements that are not
		 * JSON objects come back null from optJSONObject and are skipped, so [obj, 5] yields a
		 * one-entry list.
		 */
		public static List<ZhengshuZizhi> fromJsonArray(JSONArray items){
			List<ZhengshuZizhi> result = null;
			if(items==null){
				result = null;
			}else{
				int len = items.length();
				result = new ArrayList<ZhengshuZizhi>(len);
				for (int i = 0; i < len; i++) {
					ZhengshuZizhi item = fromJson(items.optJSONObject(i));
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

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getScanPic() {
			return scanPic;
		}

		public void setScanPic(String scanPic) {
			this.scanPic = scanPic;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getFilename() {
			return filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}
		private String name2;
		private String number2;
		private String scanPic2;
		private String id2;
		public String getName2() {
			return name2;
		}

		public void setName2(String name2) {
			this.name2 = name2;
		}

		public String getNumber2() {
			return number2;
		}

		public void setNumber2(String number2) {
			this.number2 = number2;
		}

		public String getScanPic2() {
			return scanPic2;
		}

		public void setScanPic2(String scanPic2) {
			this.scanPic2 = scanPic2;
		}

		public String getId2() {
			return id2;
		}

		public void setId2(String id2) {
			this.id2 = id2;
		}
	}
}
