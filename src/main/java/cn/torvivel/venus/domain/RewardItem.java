/*
 * Parses gift catalogue entries from server JSON, singly or from an array, once ServiceCallback
 * has checked errcode.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 礼物
 */
public class RewardItem extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "RewardItem";

	private String id;
	private String giftCode;
	private String name;
	private String money;   // 单价（TA币）
	private String imgUrl;
	private String note;
	private int quantity;   // 库存数量

	public RewardItem() {
		super();
	}

	private RewardItem(JSONObject json) {
		super(json);
	}

	/**
	 * Null input gives null, and an error reply leaves every gift field null. Values such as money
	 * are kept as the parsed strings, with no number check here. quantity is not read, so it stays
	 * 0 unless setQuantity is called.
	 */
	public static RewardItem fromJson(JSONObject json) {
		RewardItem obj = null;
		if (json != null) {
			obj = new RewardItem(json);
			if (obj.isSuccess()) {
				obj.setId(JsonParser.parseString(json, "id"));
				obj.setGiftCode(JsonParser.parseString(json, "giftCode"));
				obj.setName(JsonParser.parseString(json, "name"));
				obj.setMoney(JsonParser.parseString(json, "money"));
				obj.setImgUrl(JsonParser.parseString(json, "imgUrl"));
				obj.setNote(JsonParser.parseString(json, "note"));
			}
		}
		return obj;
	}

	/**
	 * A null array gives null rather than an empty list; elements that are not objects are
	 * dropped, so the result can be shorter than the input.
	 */
	public static List<RewardItem> fromJsonArray(JSONArray json) {
		ArrayList<RewardItem> list = null;
		if (json != null) {
			int len = json.length();
			list = new ArrayList<RewardItem>(len);
			for (int i = 0; i < len; i++) {
				RewardItem obj = RewardItem.fromJson(json.optJSONObject(i));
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

	public String getGiftCode() {
		return giftCode;
	}

	public void setGiftCode(String giftCode) {
		this.giftCode = giftCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
