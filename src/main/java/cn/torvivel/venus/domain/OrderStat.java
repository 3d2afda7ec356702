/*
 * Reads the counts of unpaid and uncommented orders from a server reply once ServiceCallback has
 * parsed errcode.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 订单统计（待付款、待评价数量）
 */
public class OrderStat extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "OrderStat";

	private int count_not_payed;
	private int count_not_commented;

	public OrderStat() {
		super();
	}

	private OrderStat(JSONObject json) {
		super(json);
	}

	/**
	 * Null input gives null. On an error reply both counts stay 0, so a 0 count means nothing
	 * unless isSuccess is true.
	 */
	public static OrderStat fromJson(JSONObject json) {
		OrderStat obj = null;
		if (json != null) {
			obj = new OrderStat(json);
			if (obj.isSuccess()) {
				obj.setCount_not_payed(JsonParser.parseInt(json, "count_not_payed"));
				obj.setCount_not_commented(JsonParser.parseInt(json, "count_not_commented"));
			}
		}
		return obj;
	}

	public int getCount_not_payed() {
		return count_not_payed;
	}

	public void setCount_not_payed(int count_not_payed) {
		this.count_not_payed = count_not_payed;
	}

	public int getCount_not_commented() {
		return count_not_commented;
	}

	public void setCount_not_commented(int count_not_commented) {
		this.count_not_commented = count_not_commented;
	}
}
