/*
 * Wraps a service response whose "content" array holds group lectures. It turns that array into a
 * list of GroupLecture objects, kept alongside whatever ServiceCallback takes from the same JSON.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 熟人圈课堂 
 * 
 */
public class GroupLectureList  extends ServiceCallback implements Serializable{
	public final static String TAG = "GroupLectureList";
	
	private static final long serialVersionUID = 1L;
	
	/**
	List[content] 열표
	*/
	private List<GroupLecture> groupList = null;
	
	public GroupLectureList() {}
	
	private GroupLectureList(JSONObject jsonEntry) {
		super(jsonEntry);
	}
	
	/**
	 * Returns null for null input. Otherwise the list is filled whether or not the response
	 * succeeded, and a missing or non-array "content" hands null to GroupLecture.fromJsonArray.
	 */
	public static GroupLectureList fromJson(JSONObject jsonEntry){
		if (jsonEntry == null) {
			return null;
		}

		GroupLectureList entry = new GroupLectureList(jsonEntry);
		
		entry.setGroupList(GroupLecture.fromJsonArray(jsonEntry.optJSONArray("content")));
		
		return entry;
	}

	public List<GroupLecture> getGroupList() {
		return groupList;
	}

	public void setGroupList(List<GroupLecture> groupList) {
		this.groupList = groupList;
	}
}
