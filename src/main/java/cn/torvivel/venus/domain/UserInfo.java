/*
 * Parses a user profile from server JSON for several kinds of account. fromJson(json) is the plain
 * entry point. fromJson(json, true) reads an actor record: it takes character and gender from the
 * nested prototype object and copies the actor's own city, education and job keys into the out*
 * fields. Nested prefecture and baseUserInfo objects are handed to LocalArea and to the static
 * BaseUserInfo parser. fromJsonArray always uses the plain mode.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户信息（本人、玩家、化身、机器人）
 */
public class UserInfo extends ServiceCallback implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "UserInfo";

	/**
	 * Filled from the JSON key id.
	 */
	private String userId;
	private String name;
	private String headIcon;
	private String gender;
	private String character;
	/**
	 * Holds the JSON onlineStatus value.
	 */
	private int status;
	private String roleType;
	private String selfDesc;
	private String organization;
	private String price;
	private String figure;
	/**
	 * Fed from the JSON key joinChatTrial, not a key of the same name.
	 */
	private boolean joinFreeChat;
	private boolean isMember;

	private String regTime;
	private String phoneNo;
	private String email;

	// 化身自己的资料（为空时显示主人的基本资料）
	private String outCity;
	private String outEducation;
	private String outJobSpecialty;
	private String outJobDetail;

	/**
	 * Parsed from the prefecture object.
	 */
	private LocalArea localArea;
	private BaseUserInfo baseUserInfo;

	public UserInfo() {
		super();
	}

	private UserInfo(JSONObject json) {
		super(json);
	}

	/**
	 * Uses non-actor mode, so character and gender are read from the top level of the JSON.
	 */
	public static UserInfo fromJson(JSONObject json) {
		return fromJson(json, false);
	}

	/**
	 * @param isActor 化身：角色和性别在 prototype 里
	 */
	public static UserInfo fromJson(JSONObject json, boolean isActor) {
		UserInfo obj = null;
		if (json != null) {
			// The superclass constructor parses errcode first; only a successful reply has its
			// profile fields copied.
			obj = new UserInfo(json);
			if (obj.isSuccess()) {
				obj.setUserId(JsonParser.parseString(json, "id"));
				obj.setName(JsonParser.parseString(json, "name"));
				obj.setHeadIcon(JsonParser.parseString(json, "headIcon"));
				if (isActor) {
					// When prototype is absent this is null, and it is passed as null to
					// JsonParser.parseString.
					JSONObject prototype = json.optJSONObject("prototype");
					obj.setCharacter(JsonParser.parseString(prototype, "character"));
					obj.setGender(JsonParser.parseString(prototype, "gender"));
					// Only the actor branch fills the out* fields; for other users they stay null.
					obj.setOutCity(JsonParser.parseString(json, "city"));
					obj.setOutEducation(JsonParser.parseString(json, "education"));
					obj.setOutJobSpecialty(JsonParser.parseString(json, "jobSpecialty"));
					obj.setOutJobDetail(JsonParser.parseString(json, "jobDetail"));
				} else {
					obj.setCharacter(JsonParser.parseString(json, "character"));
					obj.setGender(JsonParser.parseString(json, "gender"));
				}
				// The remaining keys are read the same way in both modes.
				obj.setStatus(JsonParser.parseInt(json, "onlineStatus"));
				obj.setRoleType(JsonParser.parseString(json, "roleType"));
				obj.setSelfDesc(JsonParser.parseString(json, "selfDesc"));
				obj.setOrganization(JsonParser.parseString(json, "organization"));
				obj.setPrice(JsonParser.parseString(json, "price"));
				obj.setFigure(JsonParser.parseString(json, "figure"));
				obj.setJoinFreeChat(JsonParser.parseBoolean(json, "joinChatTrial"));
				obj.setIsMember(JsonParser.parseBoolean(json, "isMember"));
				obj.setRegTime(JsonParser.parseString(json, "regTime"));
				obj.setPhoneNo(JsonParser.parseString(json, "phoneNo"));
				obj.setEmail(JsonParser.parseString(json, "email"));
				obj.setLocalArea(LocalArea.fromJson(json.optJSONObject("prefecture")));
				// optJSONObject yields null for a missing key, and BaseUserInfo.fromJson returns
				// null for that, so baseUserInfo can be null on a successful reply.
				obj.setBaseUserInfo(BaseUserInfo.fromJson(json.optJSONObject("baseUserInfo")));
			}
		}
		return obj;
	}

	/**
	 * Each element is parsed in plain mode, so character and gender come from the top level even
	 * for actors. A null array gives null and non-object elements are skipped.
	 */
	public static List<UserInfo> fromJsonArray(JSONArray json) {
		ArrayList<UserInfo> list = null;
		if (json != null) {
			int len = json.length();
			list = new ArrayList<UserInfo>(len);
			for (int i = 0; i < len; i++) {
				UserInfo obj = UserInfo.fromJson(json.optJSONObject(i));
				if (obj != null) {
					list.add(obj);
				}
			}
		}
		return list;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadIcon() {
		return headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getRoleType() {
		return roleType;
	}

	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}

	public String getSelfDesc() {
		return selfDesc;
	}

	public void setSelfDesc(String selfDesc) {
		this.selfDesc = selfDesc;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getFigure() {
		return figure;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

	public boolean isJoinFreeChat() {
		return joinFreeChat;
	}

	public void setJoinFreeChat(boolean joinFreeChat) {
		this.joinFreeChat = joinFreeChat;
	}

	/**
	 * Paired with setIsMember rather than a setMember setter.
	 */
	public boolean isMember() {
		return isMember;
	}

	public void setIsMember(boolean isMember) {
		this.isMember = isMember;
	}

	public String getRegTime() {
		return regTime;
	}

	public void setRegTime(String regTime) {
		this.regTime = regTime;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Returns null after a plain-mode parse; no fallback to baseUserInfo happens here.
	 */
	public String getOutCity() {
		return outCity;
	}

	public void setOutCity(String outCity) {
		this.outCity = outCity;
	}

	public String getOutEducation() {
		return outEducation;
	}

	public void setOutEducation(String outEducation) {
		this.outEducation = outEducation;
	}

	public String getOutJobSpecialty() {
		return outJobSpecialty;
	}

	public void setOutJobSpecialty(String outJobSpecialty) {
		this.outJobSpecialty = outJobSpecialty;
	}

	public String getOutJobDetail() {
		return outJobDetail;
	}

	public void setOutJobDetail(String outJobDetail) {
		this.outJobDetail = outJobDetail;
	}

	public LocalArea getLocalArea() {
		return localArea;
	}

	public void setLocalArea(LocalArea localArea) {
		this.localArea = localArea;
	}

	public BaseUserInfo getBaseUserInfo() {
		return baseUserInfo;
	}

	public void setBaseUserInfo(BaseUserInfo baseUserInfo) {
		this.baseUserInfo = baseUserInfo;
	}

	/**
	 * 用户基本资料
	 */
	public static class BaseUserInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		private String birthday;
		private String bloodType;
		private String zodiac;
		private String marriage;
		private String education;
		private String jobspecialty;
		private String jobdetail;
		private String city;
		private String qqno;
		private String selfdescription;

		/**
		 * Null gives null; otherwise every field is read without a success check. Its keys are
		 * lower-case (jobspecialty, jobdetail, selfdescription), unlike the jobSpecialty and
		 * jobDetail keys that UserInfo reads for actors.
		 */
		public static BaseUserInfo fromJson(JSONObject json) {
			BaseUserInfo obj = null;
			if (json != null) {
				obj = new BaseUserInfo();
				obj.setBirthday(JsonParser.parseString(json, "birthday"));
				obj.setBloodType(JsonParser.parseString(json, "bloodType"));
				obj.setZodiac(JsonParser.parseString(json, "zodiac"));
				obj.setMarriage(JsonParser.parseString(json, "marriage"));
				obj.setEducation(JsonParser.parseString(json, "education"));
				obj.setJobspecialty(JsonParser.parseString(json, "jobspecialty"));
				obj.setJobdetail(JsonParser.parseString(json, "jobdetail"));
				obj.setCity(JsonParser.parseString(json, "city"));
				obj.setQqno(JsonParser.parseString(json, "qqno"));
				obj.setSelfdescription(JsonParser.parseString(json, "selfdescription"));
			}
			return obj;
		}

		public String getBirthday() {
			return birthday;
		}

		public void setBirthday(String birthday) {
			this.birthday = birthday;
		}

		public String getBloodType() {
			return bloodType;
		}

		public void setBloodType(String bloodType) {
			this.bloodType = bloodType;
		}

		public String getZodiac() {
			return zodiac;
		}

		public void setZodiac(String zodiac) {
			this.zodiac = zodiac;
		}

		public String getMarriage() {
			return marriage;
		}

		public void setMarriage(String marriage) {
			this.marriage = marriage;
		}

		public String getEducation() {
			return education;
		}

		public void setEducation(String education) {
			this.education = education;
		}

		public String getJobspecialty() {
			return jobspecialty;
		}

		public void setJobspecialty(String jobspecialty) {
			this.jobspecialty = jobspecialty;
		}

		public String getJobdetail() {
			return jobdetail;
		}

		public void setJobdetail(String jobdetail) {
			this.jobdetail = jobdetail;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getQqno() {
			return qqno;
		}

		public void setQqno(String qqno) {
			this.qqno = qqno;
		}

		public String getSelfdescription() {
			return selfdescription;
		}

		public void setSelfdescription(String selfdescription) {
			this.selfdescription = selfdescription;
		}
	}
}
