/*
 * Describes a user's membership as returned by the service: registration details nested under
 * "memberRegistration" and a top-level isMember flag. fromJson reads both parts from one response,
 * and fromJsonArray applies it to each element of an array.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberInfo extends ServiceCallback implements Serializable{
	public final static String TAG = "MemberInfo";
	
	private String id;
	private UserInfo userInfo = null;
	private String registTime;
	private String fromDate;
	private String dateLine;
	private boolean isMember;
	
	public MemberInfo() {}
	
	private MemberInfo(JSONObject jsonEntry) {
		super(jsonEntry);
	}
	
	/**
	 * Nothing is read unless isSuccess() is true. isMember is taken from the outer object even
	 * when "memberRegistration" is absent. A successful response with only {"isMember":false}
	 * still sets the flag, while id, userInfo and the three dates stay null.
	 */
	public static MemberInfo fromJson(JSONObject jsonEntry) {
		if(jsonEntry == null){
			return null;
		}
		MemberInfo microMessageEntry = new MemberInfo(jsonEntry);
		JSONObject jsonContent = null; 
				
		jsonContent = jsonEntry.optJSONObject("memberRegistration");
		if(microMessageEntry.isSuccess()){
			if(jsonContent != null){
				microMessageEntry.setId(JsonParser.parseString(jsonContent, "id"));
				// The user profile is the "user" object nested inside the registration, converted
				// by UserInfo.fromJson; a missing "user" gives it null.
				microMessageEntry.setUserInfo(UserInfo.fromJson(jsonContent.optJSONObject("user"),true));
				microMessageEntry.setRegistTime(JsonParser.parseString(jsonContent,
						"registTime"));
				microMessageEntry.setFromDate(JsonParser.parseString(jsonContent,
						"fromDate"));
				microMessageEntry.setDateLine(JsonParser.parseString(jsonContent,
						"dateLine"));
			}
			microMessageEntry.setIsMember(JsonParser.parseBoolean(jsonEntry,
					"isMember"));
		}

		return microMessageEntry;
	}
	
	/**
	 * Null gives null and an empty array gives an empty list. Non-object elements are dropped, so
	 * the result may be shorter than the array.
	 */
	public static List<MemberInfo> fromJsonArray(JSONArray jsonAry){
		if (jsonAry == null) {
			return null;
		}

		int len = jsonAry.length();
		List<MemberInfo> memberInfoList = new ArrayList<MemberInfo>(
				len);
		for (int i = 0; i < len; ++i) {
			MemberInfo memberInfo = MemberInfo.fromJson(jsonAry
					.optJSONObject(i));
			if (memberInfo != null) {
				memberInfoList.add(memberInfo);
			}
		}
		return memberInfoList;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public UserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	public String getRegistTime() {
		return registTime;
	}
	public void setRegistTime(String registTime) {
		this.registTime = registTime;
	}
	public String getFromDate() {
		return fromDate;
	}
	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}
	public String getDateLine() {
		return dateLine;
	}
	public void setDateLine(String dateLine) {
		this.dateLine = dateLine;
	}
	public boolean isMember() {
		return isMember;
	}
	public void setIsMember(boolean isMember) {
		this.isMember = isMember;
	}
}
