/*
 * Holds the detailed view of one local area. It carries the same descriptive fields as LocalArea
 * plus verification and entered counts and a list of characters converted through UserInfo.
 * fromJson reads all of them from one response object, and nothing is parsed unless the response
 * reports success.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 당지 지방 
 * 
 */
public class LocalAreaDetail extends ServiceCallback implements Serializable  {
	public final static String TAG = "LocalAreaDetail";
	
	private static final long serialVersionUID = -2108800135021300051L;
	
	/**
	색인[id] 색인
	*/
	private String id;
	/**
	입장 자격[verification] 입장 자격 표, 0별 미인증,>0별 인증
	*/
	private String verificationCount;
	/**
	입장[entered] 입장
	*/
	private String enteredCount;
	/**
	name관리 사인[signature] name관리 사인
	*/
	private String signature;
	/**
	프로필[icon] 프로필
	*/
	private String icon;
	/**
	이름[name] 이름
	*/
	private String name;
	/**
	소개[introduction] 소개
	*/
	private String introduction;
	/**
	만들어지다 시간[createTime] 만들어지다 시간
	*/
	private String createTime;
	/**
	상태[status] 상태，value{1:영수,0:폐지}
	*/
	private int status;
	/**
	타후기입장 방식[enterway] 타후기입장 방식, value{1:인증,2:비인증}(:Ordinal form:단어)
	*/
	private String enterway;
	/**
	list[charList] 나타내어 보여주다 타후기의 모든 인물
	*/
	private List<UserInfo> characterList = null;
	
	public LocalAreaDetail(){
	}
	
	private LocalAreaDetail(JSONObject jsonEntry){
		super(jsonEntry);
	}
	
	/**
	 * Returns null for null input. When isSuccess() is false the entry keeps its defaults: null
	 * strings, status 0 and a null characterList.
	 */
	public static LocalAreaDetail fromJson(JSONObject jsonEntry) {
		if (jsonEntry == null) {
			return null;
		}

		LocalAreaDetail entry = new LocalAreaDetail(jsonEntry);

		if (entry.isSuccess()) {
			entry.setId(JsonParser.parseString(jsonEntry, "id"));
			entry.setSignature(JsonParser.parseString(jsonEntry, "signature"));
			entry.setIcon(JsonParser.parseString(jsonEntry, "icon"));
			entry.setName(JsonParser.parseString(jsonEntry, "name"));
			entry.setIntroduction(JsonParser.parseString(jsonEntry, "introduction"));
			entry.setCreateTime(JsonParser.parseString(jsonEntry, "createTime"));
			entry.setEnterway(JsonParser.parseString(jsonEntry, "enterway"));
			entry.setStatus(JsonParser.parseInt(jsonEntry, "status"));
			// Both counts are read with parseString and stored as text, so in opt mode a numeric
			// JSON value such as 3 comes back as "3". Callers must parse the text before comparing
			// it with zero. The keys read are "verificationCount" and "enteredCount".
			entry.setVerificationCount(JsonParser.parseString(jsonEntry,"verificationCount"));
			entry.setEnteredCount(JsonParser.parseString(jsonEntry, "enteredCount"));

			// The character list comes from the "charList" array. If that key is absent or not an
			// array, optJSONArray gives null and UserInfo.fromJsonArray receives null.
			entry.setCharacterList(UserInfo.fromJsonArray(jsonEntry.optJSONArray("charList")));
			}

		return entry;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVerificationCount() {
		return verificationCount;
	}

	public void setVerificationCount(String verificationCount) {
		this.verificationCount = verificationCount;
	}

	public String getEnteredCount() {
		return enteredCount;
	}

	public void setEnteredCount(String enteredCount) {
		this.enteredCount = enteredCount;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getEnterway() {
		return enterway;
	}

	public void setEnterway(String enterway) {
		this.enterway = enterway;
	}

	public List<UserInfo> getCharacterList() {
		return characterList;
	}

	public void setCharacterList(List<UserInfo> characterList) {
		this.characterList = characterList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
