/*
 * Result of a version check: version code, download address and a forced-upgrade flag. It is
 * parsed from a JSON response whose success status comes from ServiceCallback.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 版本更新信息
 */
public class AppVersionInfo extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Tag string for callers that log this class.
	 */
	public static final String TAG = "AppVersionInfo";

	private int versionCode;
	private String downloadUrl;
	private boolean forceUpgrade;

	public AppVersionInfo() {
		super();
	}

	/**
	 * Private, so callers get parsed instances only through fromJson.
	 */
	private AppVersionInfo(JSONObject json) {
		super(json);
	}

	/**
	 * Null JSON gives null. A response that is not a success returns an object with versionCode 0,
	 * downloadUrl null and forceUpgrade false, since the fields are read only on success.
	 */
	public static AppVersionInfo fromJson(JSONObject json) {
		AppVersionInfo obj = null;
		if (json != null) {
			obj = new AppVersionInfo(json);
			if (obj.isSuccess()) {
				obj.setVersionCode(JsonParser.parseInt(json, "versionCode"));
				obj.setDownloadUrl(JsonParser.parseString(json, "downloadUrl"));
				obj.setForceUpgrade(JsonParser.parseBoolean(json, "forceUpgrade"));
			}
		}
		return obj;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public boolean isForceUpgrade() {
		return forceUpgrade;
	}

	public void setForceUpgrade(boolean forceUpgrade) {
		this.forceUpgrade = forceUpgrade;
	}
}
