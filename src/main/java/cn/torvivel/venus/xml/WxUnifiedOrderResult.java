/*
 * A serializable holder for the fields of a WeChat Pay unified-order response, filled through
 * setters named after the response fields. Only the result code, return message, error description
 * and prepay id have getters; the other fields are set but cannot be read back through this class.
 * Every field is a String and stays null until its setter is called.
 */
package cn.torvivel.venus.xml;

import java.io.Serializable;

/**
 * 微信支付统一下单结果
 */
public class WxUnifiedOrderResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String result_code;  // 业务结果（return_code 也写在这里）
	private String return_msg;
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String sign;
	private String err_code;
	private String err_code_des;
	private String prepay_id;  // 预支付交易会话标识
	private String trade_type;

	public String getResult_code() {
		return result_code;
	}

	public void setResult_code(String result_code) {
		this.result_code = result_code;
	}

	public String getReturn_msg() {
		return return_msg;
	}

	public void setReturn_msg(String return_msg) {
		this.return_msg = return_msg;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setMch_id(String mch_id) {
		this.mch_id = mch_id;
	}

	public void setNonce_str(String nonce_str) {
		this.nonce_str = nonce_str;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setErr_code(String err_code) {
		this.err_code = err_code;
	}

	public String getErr_code_des() {
		return err_code_des;
	}

	public void setErr_code_des(String err_code_des) {
		this.err_code_des = err_code_des;
	}

	public String getPrepay_id() {
		return prepay_id;
	}

	public void setPrepay_id(String prepay_id) {
		this.prepay_id = prepay_id;
	}

	public void setTrade_type(String trade_type) {
		this.trade_type = trade_type;
	}
}
