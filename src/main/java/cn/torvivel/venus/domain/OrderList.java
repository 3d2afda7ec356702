/*
 * Wraps one page of orders: fromJson passes the response to ServiceCallback and then parses its
 * "content" array through OrderInfo.fromJsonArray. Unlike OrderInfo, it reads the array without
 * checking isSuccess(), and a missing array leaves the list null.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class OrderList extends ServiceCallback implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "OrderList";

	private List<OrderInfo> orderInfoList = null;
	
	public OrderList() {
		super();
	}

	private OrderList(JSONObject json) {
		super(json);
	}
	
	public static OrderList fromJson(JSONObject json) {
		OrderList obj = null;
		if (json != null) {
			obj = new OrderList(json);
			obj.setOrderInfoList(
					OrderInfo.fromJsonArray(json.optJSONArray("content")));
		}
		return obj;
	}

	public List<OrderInfo> getOrderInfoList() {
		return orderInfoList;
	}

	public void setOrderInfoList(List<OrderInfo> orderInfoList) {
		this.orderInfoList = orderInfoList;
	}
}
