/*
 * Static helpers that read one typed value from a JSONObject, switching between lenient optXxx
 * calls and strict getXxx calls. The mode lives in one static flag shared by every caller, so
 * setOptMode changes all later parses in the process. Each method returns its type's default
 * (null, 0, false) when the object or the key name is null.
 */
package cn.torvivel.venus.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	public final static String TAG = "JsonParser";
	
	/**
	true：안전  optXxx로，
	false빠지다 getXxx。
	*/
	private static boolean optMode = true;

	// true : 使 optXxx Method
	// false : 使 getXxx Method
	public static void setOptMode(boolean mode) {
		optMode = mode;
	}

	public static String parseString(JSONObject json, String name) {
		String value = null;
		if (json == null || name == null) {
			return null;
		}

		// In opt mode a missing key gives "" from optString. A JSON null can come back as the text
		// "null", and that text, like a literal "null" string value, is turned into "" here.
		if (optMode) {
			value = json.optString(name);
			// optString(String) 파싱null string으로，값도 표는null
			// 이 goout query의nullvalue처리
			if ("null".equals(value)) {
				value = "";
			}
		} else {
			// In strict mode, when getString throws for a missing or unconvertible key, the method
			// returns null instead of passing the exception on.
			try {
				value = json.getString(name);
			} catch (JSONException e) {
				return null;
			}
		}

		return value;
	}

	public static int parseInt(JSONObject json, String name) {
		int value = 0;
		if (json == null || name == null) {
			return value;
		}

		if (optMode) {
			value = json.optInt(name);
		} else {
			try {
				value = json.getInt(name);
			} catch (JSONException e) {
				return value;
			}
		}

		return value;
	}

	public static long parseLong(JSONObject json, String name) {
		long value = 0;
		if (json == null || name == null) {
			return value;
		}

		if (optMode) {
			value = json.optLong(name);
		} else {
			try {
				value = json.getLong(name);
			} catch (JSONException e) {
				return value;
			}
		}

		return value;
	}

	public static double parseDouble(JSONObject json, String name) {
		double value = 0;
		if (json == null || name == null) {
			return value;
		}

		if (optMode) {
			// optDouble yields NaN, not 0, for a missing or non-numeric key, unlike the
			// null-argument case above, which returns 0.
			value = json.optDouble(name);
		} else {
			try {
				value = json.getDouble(name);
			} catch (JSONException e) {
				return value;
			}
		}

		return value;
	}
	
	
	public static boolean parseBoolean(JSONObject json, String name) {
		boolean value = false;
		if (json == null || name == null) {
			return value;
		}

		if (optMode) {
			value = json.optBoolean(name);
		} else {
			try {
				value = json.getBoolean(name);
			} catch (JSONException e) {
				return value;
			}
		}

		return value;
	}
	
}
