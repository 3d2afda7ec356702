/*
 * Builds the member view of a group lecture from one service response: a paged member list, a full
 * listener list and the lecturer's profile, each converted through UserInfo. fromJson fills all
 * three from JSON, and the setters let callers replace them afterwards.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 熟人圈课堂 
 * 
 */
public class GroupLectureMemberInfo extends ServiceCallback implements Serializable {
	public final static String TAG = "GroupLectureMemberInfo";
	
	private static final long serialVersionUID = 1L;
	
	/**
	List[content] 열표
	*/
	private List<UserInfo> memberList = null;
	
	/**
	대상[lecturer] 대상
	*/
	private UserInfo lecturerInfo = null;
	/**
	List[listenerList] 전체 열표 
	*/
	private List<UserInfo> allMemberList = null;
	
	public GroupLectureMemberInfo() {
	}
	
	private GroupLectureMemberInfo(JSONObject jsonEntry) {
		super(jsonEntry);
	}
	
	/**
	 * None of the three fields is gated on isSuccess(), so they are read from any non-null
	 * response, failed or not.
	 */
	public static GroupLectureMemberInfo fromJson(JSONObject jsonEntry){
		if (jsonEntry == null) {
			return null;
		}

		GroupLectureMemberInfo entry = new GroupLectureMemberInfo(jsonEntry);
		
		// The paged list sits one level down, under "listenerPage" then "content". When
		// "listenerPage" is absent or not an object, memberList is left null rather than set to an
		// empty list.
		JSONObject jsonMemberPage = jsonEntry.optJSONObject("listenerPage");
		if(jsonMemberPage != null){
			entry.setMemberList(UserInfo.fromJsonArray(jsonMemberPage.optJSONArray("content")));
		}		
		entry.setAllMemberList(UserInfo.fromJsonArray(jsonEntry.optJSONArray("listenerList")));
		entry.setLecturerInfo(UserInfo.fromJson(jsonEntry.optJSONObject("lecturer"), true));
		
		return entry;
	}

	public List<UserInfo> getMemberList() {
		return memberList;
	}

	public void setMemberList(List<UserInfo> memberList) {
		this.memberList = memberList;
	}

	public UserInfo getLecturerInfo() {
		return lecturerInfo;
	}

	public void setLecturerInfo(UserInfo lecturerInfo) {
		this.lecturerInfo = lecturerInfo;
	}

	public List<UserInfo> getAllMemberList() {
		return allMemberList;
	}

	public void setAllMemberList(List<UserInfo> allMemberList) {
		this.allMemberList = allMemberList;
	}
}
