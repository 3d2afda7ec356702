/*
 * Models one local area entry from the service: id, name, signature, icon, introduction, creation
 * time, entry way and status. fromJson fills these from a single JSON object through JsonParser.
 * fromJsonArray builds a list by applying fromJson to each element, and LocalAreaList relies on
 * that list form.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 타임머신 > 당지 타후기 
 * 
 */
public class LocalArea extends ServiceCallback implements Serializable  {
	public final static String TAG = "LocalArea";
	
	private static final long serialVersionUID = -1052011935028300181L;
	
	/**
	색인[id] 색인
	*/
	private String id;
	/**
	이름[name] 이름
	*/
	private String name;
	/**
	사인[signature] 사인
	*/
	private String signature;
	/**
	프로필[icon] 프로필
	*/
	private String icon;
	/**
	소개[introduction] 소개
	*/
	private String introduction;
	/**
	만들어지다 시간[createTime] 만들어지다 시간
	*/
	private String createTime;
	/**
	타후기입장 방식[enterway] 타후기입장 방식, value{1:인증,2:비인증}(:Ordinal form:단어)
	*/
	private String enterway;
	/**
	상태(:Ordinal form:단어)[status] 상태(:Ordinal form:단어)，value{0:폐지,1:영수}
	*/
	private int status;
	
	public LocalArea(){
	}
	
	private LocalArea(JSONObject jsonEntry){
		super(jsonEntry);
	}
	
	/**
	 * Returns null for null input. Fields are copied only when isSuccess() is true, so a failed
	 * response yields an entry with null strings and status 0. createTime and enterway are kept as
	 * raw strings, not parsed into dates or numbers.
	 */
	public static LocalArea fromJson(JSONObject jsonEntry){
		if (jsonEntry == null) {
			return null;
		}

		LocalArea entry = new LocalArea(jsonEntry);

		if (entry.isSuccess()) {

			entry.setId(JsonParser.parseString(jsonEntry, "id"));
			entry.setName(JsonParser.parseString(jsonEntry, "name"));
			entry.setSignature(JsonParser.parseString(jsonEntry, "signature"));
			entry.setIcon(JsonParser.parseString(jsonEntry, "icon"));
			entry.setIntroduction(JsonParser.parseString(jsonEntry,
					"introduction"));
			entry.setCreateTime(JsonParser.parseString(jsonEntry,
					"createTime"));
			entry.setEnterway(JsonParser.parseString(jsonEntry, "enterway"));
			// In opt mode a missing or non-numeric "status" becomes 0. In strict mode parseInt
			// also falls back to 0 on error, so callers cannot tell a missing status from an
			// explicit 0.
			entry.setStatus(JsonParser.parseInt(jsonEntry, "status"));
		}
		return entry;
	}

	/**
	 * Null input gives null and an empty array gives an empty list. Elements that are not objects
	 * are skipped, so the list can be shorter than the array, for example two entries from a
	 * three-element array holding one number.
	 */
	public static List<LocalArea> fromJsonArray(JSONArray jsonAry) {
		if (jsonAry == null) {
			return null;
		}

		int len = jsonAry.length();
		List<LocalArea> localAreaList = new ArrayList<LocalArea>(len);
		for (int i = 0; i < len; ++i) {
			LocalArea localMuseum = LocalArea.fromJson(jsonAry.optJSONObject(i));
			if (localMuseum != null) {
				localAreaList.add(localMuseum);
			}
		}

		return localAreaList;
	}

	/**
	 * Static accessor for the serialization id; it reads the constant and does not depend on any
	 * instance.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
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

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getEnterway() {
		return enterway;
	}

	public void setEnterway(String enterway) {
		this.enterway = enterway;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
