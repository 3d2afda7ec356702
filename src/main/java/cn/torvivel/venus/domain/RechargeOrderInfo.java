/*
 * Reads a top-up order reply (order number, goods description and total price) once
 * ServiceCallback has checked errcode.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * TA币充值订单
 */
public class RechargeOrderInfo extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "RechargeOrderInfo";

	private String orderNo;
	private String goodsNmae;  // 商品描述
	private String price;      // 总金额

	public RechargeOrderInfo() {
		super();
	}

	private RechargeOrderInfo(JSONObject json) {
		super(json);
	}

	/**
	 * Null input gives null, and on an error reply all three fields stay null. The JSON key
	 * goodsName is stored in the field goodsNmae.
	 */
	public static RechargeOrderInfo fromJson(JSONObject json) {
		RechargeOrderInfo obj = null;
		if (json != null) {
			obj = new RechargeOrderInfo(json);
			if (obj.isSuccess()) {
				obj.setOrderNo(JsonParser.parseString(json, "orderNo"));
				obj.setGoodsNmae(JsonParser.parseString(json, "goodsName"));
				obj.setPrice(JsonParser.parseString(json, "price"));
			}
		}
		return obj;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getGoodsNmae() {
		return goodsNmae;
	}

	public void setGoodsNmae(String goodsNmae) {
		this.goodsNmae = goodsNmae;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
