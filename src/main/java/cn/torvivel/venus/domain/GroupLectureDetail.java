/*
 * Parses a lecture detail response into a GroupLecture from the "lecture" object and a UserInfo
 * list from "threeListenerlist". The wrapper itself does not check isSuccess();
 * GroupLecture.fromJson makes its own check on the nested object.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 群组详情
 */
public class GroupLectureDetail extends ServiceCallback implements Serializable{
    public static final String TAG = GroupLectureDetail.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    private GroupLecture groupLecture = null;
    private List<UserInfo> listenerList; // 三个听众

    public GroupLectureDetail(){}

    private GroupLectureDetail(JSONObject json){super(json);}

    /**
     * A null json gives null. A missing "lecture" object leaves groupLecture null, since
     * optJSONObject returns null and GroupLecture.fromJson returns null for null input.
     */
    public static GroupLectureDetail fromJson(JSONObject json){
        if (json == null){
            return null;
        }
        GroupLectureDetail groupLectureDetail = new GroupLectureDetail(json);
        groupLectureDetail.setListenerList(UserInfo.fromJsonArray(json.optJSONArray("threeListenerlist")));
        groupLectureDetail.setGroupLecture(GroupLecture.fromJson(json.optJSONObject("lecture")));
        return groupLectureDetail;
    }

    public List<UserInfo> getListenerList() {
        return listenerList;
    }

    public void setListenerList(List<UserInfo> listenerList) {
        this.listenerList = listenerList;
    }

    public GroupLecture getGroupLecture() {
        return groupLecture;
    }

    public void setGroupLecture(GroupLecture groupLecture) {
        this.groupLecture = groupLecture;
    }
}
