/*
 * Holds the status of a server reply: a success flag, errcode as text, and errmsg. Subclasses pass
 * their JSON to this constructor and parse their own fields only when isSuccess is true.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 服务端返回结果：没有 errcode 或 errcode == 0 表示成功，errmsg 为提示信息
 */
public class ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "ServiceCallback";

	/**
	 * Starts as true, so objects built with the no-argument constructor also count as successful.
	 */
	private boolean success = true;
	private String code;
	private String message;

	public ServiceCallback() {
		super();
	}

	public ServiceCallback(JSONObject json) {
		if (json != null && json.has("errcode")) {
			code = JsonParser.parseString(json, "errcode");
			// Success comes from the integer reading of errcode, while setCode compares the string
			// form against "0".
			success = JsonParser.parseInt(json, "errcode") == 0;
			message = JsonParser.parseString(json, "errmsg");
		}
	}

	public static ServiceCallback fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		return new ServiceCallback(json);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getCode() {
		return code;
	}

	/** 非 0 的代码表示失败（如 GiftStockActivity 本地的余额不足 "1000"） */
	public void setCode(String code) {
		this.code = code;
		// A null code also counts as success. The check is an exact string match, so "00" or " 0"
		// mark failure.
		this.success = code == null || "0".equals(code);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
