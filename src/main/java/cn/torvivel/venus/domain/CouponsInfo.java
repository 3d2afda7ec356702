/*
 * Parses one coupon, or an array of them, from a server JSON reply. fromJson first lets
 * ServiceCallback read errcode and errmsg, and copies the coupon fields only when that reports
 * success. fromJsonArray runs each element through fromJson and keeps the non-null results.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠券信息
 */
public class CouponsInfo extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "CouponsInfo";

	private String id;
	private String name;
	private int type;         // 1 打折, 2 抵扣
	private String discount;
	private String quantity;
	private String serialNo;
	private String startTime;
	private String expireTime;
	private int status;       // 0 过期, 1 已使用

	public CouponsInfo() {
		super();
	}

	private CouponsInfo(JSONObject json) {
		super(json);
	}

	/**
	 * Returns null for null input. For a reply with a nonzero errcode it returns an object
	 * carrying code and message, but every coupon field stays at its default: null strings and
	 * zero ints.
	 */
	public static CouponsInfo fromJson(JSONObject json) {
		CouponsInfo obj = null;
		if (json != null) {
			obj = new CouponsInfo(json);
			if (obj.isSuccess()) {
				obj.setId(JsonParser.parseString(json, "id"));
				obj.setName(JsonParser.parseString(json, "name"));
				obj.setType(JsonParser.parseInt(json, "type"));
				obj.setDiscount(JsonParser.parseString(json, "discount"));
				obj.setQuantity(JsonParser.parseString(json, "quantity"));
				obj.setSerialNo(JsonParser.parseString(json, "serialNo"));
				obj.setStartTime(JsonParser.parseString(json, "startTime"));
				obj.setExpireTime(JsonParser.parseString(json, "expireTime"));
				obj.setStatus(JsonParser.parseInt(json, "status"));
			}
		}
		return obj;
	}

	/**
	 * Returns null, not an empty list, for a null array. optJSONObject gives null for elements
	 * that are not JSON objects, and those are dropped, so three entries with one plain string
	 * give two coupons.
	 */
	public static List<CouponsInfo> fromJsonArray(JSONArray json) {
		ArrayList<CouponsInfo> list = null;
		if (json != null) {
			int len = json.length();
			list = new ArrayList<CouponsInfo>(len);
			for (int i = 0; i < len; i++) {
				CouponsInfo obj = CouponsInfo.fromJson(json.optJSONObject(i));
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
