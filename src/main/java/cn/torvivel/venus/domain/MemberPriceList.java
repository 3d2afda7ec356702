/*
 * Wraps a JSON array of member price entries. fromJson builds the list through the nested
 * MemberPrice.fromJsonArray, which turns each object element into a MemberPrice.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会员价格列表
 */
public class MemberPriceList extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "MemberPriceList";

	private List<MemberPrice> memberPriceList = null;

	public MemberPriceList() {
		super();
	}

	/**
	 * Takes a bare array, so no errcode is read and a non-null result always reports success. A
	 * null array gives null; an empty array gives an object holding an empty list.
	 */
	public static MemberPriceList fromJson(JSONArray json) {
		MemberPriceList obj = null;
		if (json != null) {
			obj = new MemberPriceList();
			obj.setMemberPriceList(MemberPrice.fromJsonArray(json));
		}
		return obj;
	}

	public List<MemberPrice> getMemberPriceList() {
		return memberPriceList;
	}

	public void setMemberPriceList(List<MemberPrice> memberPriceList) {
		this.memberPriceList = memberPriceList;
	}

	/**
	 * A plain price entry. Unlike the outer types it has no ServiceCallback state, and fromJson
	 * fills it without any success check.
	 */
	public static class MemberPrice implements Serializable {
		private static final long serialVersionUID = 1L;

		private String id;
		private String originalPrice;
		private String desc;

		public static MemberPrice fromJson(JSONObject json) {
			MemberPrice obj = null;
			if (json != null) {
				obj = new MemberPrice();
				obj.setId(JsonParser.parseString(json, "id"));
				obj.setOriginalPrice(JsonParser.parseString(json, "originalPrice"));
				obj.setDesc(JsonParser.parseString(json, "desc"));
			}
			return obj;
		}

		/**
		 * A null array gives null; non-object elements are skipped, so the list may be shorter
		 * than the array.
		 */
		public static List<MemberPrice> fromJsonArray(JSONArray json) {
			ArrayList<MemberPrice> list = null;
			if (json != null) {
				int len = json.length();
				list = new ArrayList<MemberPrice>(len);
				for (int i = 0; i < len; i++) {
					MemberPrice obj = MemberPrice.fromJson(json.optJSONObject(i));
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

		public String getOriginalPrice() {
			return originalPrice;
		}

		public void setOriginalPrice(String originalPrice) {
			this.originalPrice = originalPrice;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}
	}
}
