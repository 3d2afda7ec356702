/*
 * Models a group lecture and parses it from JSON, one object or an array at a time. fromJson reads
 * the lecture fields, including the host avatar as a nested UserInfo, only when isSuccess() holds.
 * The process string then drives several checks: which states allow joining, entering, cancelling
 * or editing, and whether a countdown applies. getIcon turns a bare icon name into a URL under the
 * configured API host.
 */
package cn.torvivel.venus.domain;

import cn.torvivel.venus.VenusApplication;
import cn.torvivel.venus.util.PropUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群组讲座信息
 */
public class GroupLecture extends ServiceCallback implements Serializable {

	public static final String TAG = GroupLecture.class.getSimpleName();
	private static final long serialVersionUID = -1022101935015210291L;

    private String id;              //群组Id
    /**
     * Boxed Long, but fromJson fills it with optLong, which gives 0 when the key is missing or is
     * not a number.
     */
    private Long hostId;            //主持人Id
    private UserInfo avatarInfo;    //群主信息
    private boolean capacityLimit;  //是否开启人数限制
    private boolean payNeed;        //是否需要付费
    private String capacity;        //群组上限人数
    private String count;           //群组人数
    private String groupRemarks;    //群组简介
    private String groupName;       //群组名
    private String icon;            //群icon图片url
    private boolean hasJoin;        //是否已加入
    private String createTime;      //群组创建时间
    private String startTime;       //群组开课时间
    private String ticketPrice;     //群组门票价格
    private String groupLength;     //群组开课时长
    private String groupType;       //群组类型
    private String process;         //群组状态
    /**
     * Filled from the "time" key; hasCountDownTime treats it as meaningful only while process is
     * "ready".
     */
    private long restTime;         //当process="ready"时的倒计时

	public GroupLecture() {
	}

	private GroupLecture(JSONObject json) {
		super(json);
	}

	public static GroupLecture fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
        GroupLecture groupLecture = new GroupLecture(json);
        if (!groupLecture.isSuccess()) {
            return groupLecture;
        }
        groupLecture.setId(JsonParser.parseString(json,"id"));
        // hostId is read with org.json optLong directly, not through JsonParser, so a missing key
        // becomes 0.
        groupLecture.setHostId(json.optLong("hostId"));
        // The host avatar comes from the nested "avatar" object.
        groupLecture.setAvatarInfo(UserInfo.fromJson(json.optJSONObject("avatar"), true));
        groupLecture.setCapacityLimit(JsonParser.parseBoolean(json, "capacityLimit"));
        groupLecture.setPayNeed(JsonParser.parseBoolean(json, "payNeed"));
        groupLecture.setCapacity(JsonParser.parseString(json,"capacity"));
        groupLecture.setCount(JsonParser.parseString(json,"count"));
        groupLecture.setGroupRemarks(JsonParser.parseString(json,"remarks"));
        // Several keys differ from field names: "topic" fills groupName, "remarks" fills
        // groupRemarks, "length" fills groupLength, "time" fills restTime and "lectureCategory"
        // fills groupType.
        groupLecture.setGroupName(JsonParser.parseString(json,"topic"));
        groupLecture.setIcon(JsonParser.parseString(json,"icon"));
        groupLecture.setCreateTime(JsonParser.parseString(json,"createTime"));
        groupLecture.setStartTime(JsonParser.parseString(json,"startTime"));
        groupLecture.setTicketPrice(JsonParser.parseString(json,"ticketPrice"));
        groupLecture.setGroupLength(JsonParser.parseString(json,"length"));
        groupLecture.setRestTime(JsonParser.parseLong(json,"time"));
        groupLecture.setGroupType(JsonParser.parseString(json,"lectureCategory"));
        groupLecture.setProcess(JsonParser.parseString(json,"process"));
        groupLecture.setHasJoin(JsonParser.parseBoolean(json,"hasJoin"));
        return groupLecture;
    }

	/**
	 * A null array gives null. Elements that are not objects are skipped, and entries whose
	 * response failed are kept with only their ServiceCallback state.
	 */
	public static List<GroupLecture> fromJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) {
			return null;
		}
		int length = jsonArray.length();
		List<GroupLecture> results = new ArrayList<GroupLecture>(length);
		for (int i = 0; i < length; i++) {
			GroupLecture groupLecture = GroupLecture.fromJson(jsonArray
					.optJSONObject(i));
			if (groupLecture != null) {
				results.add(groupLecture);
			}
		}
		return results;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public UserInfo getAvatarInfo() {
        return avatarInfo;
    }

    public void setAvatarInfo(UserInfo avatarInfo) {
        this.avatarInfo = avatarInfo;
    }

    public boolean isCapacityLimit() {
        return capacityLimit;
    }

    public void setCapacityLimit(boolean capacityLimit) {
        this.capacityLimit = capacityLimit;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getGroupRemarks() {
        return groupRemarks;
    }

    public void setGroupRemarks(String groupRemarks) {
        this.groupRemarks = groupRemarks;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getIcon() {
        if (icon == null) {
            return null;
        } else if (icon.startsWith("http://") || icon.startsWith("https://")) {
            return icon;
        }
        String apiHost = PropUtils.getApiHost(VenusApplication.getInstance());
        return apiHost + "/v2/lecture/icon/" + icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public boolean isPayNeed() {
        return payNeed;
    }

    public void setPayNeed(boolean payNeed) {
        this.payNeed = payNeed;
    }

    public String getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(String ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public String getGroupLength() {
        return groupLength;
    }

    public void setGroupLength(String groupLength) {
        this.groupLength = groupLength;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getProcess() {
        return process;
    }

    /**
     * The parameter is named state but sets process, the string that the is...Allowed checks
     * compare against.
     */
    public void setProcess(String state) {
        this.process = state;
    }

    /**
     * 根据群组状态判断当前用户是否可以加入群组
     *
     * @return  是否可以加入群组
     */
    public boolean isJoinAllowed() {
        // Only "ready" allows joining. A null process gives false because the literal is the
        // receiver of equals.
        return "ready".equals(process);
    }

    /**
     * 根据群组状态判断当前用户是否可以进入群组
     * @return  是否可以进入群组
     */
    public boolean isEnterAllowed() {
        // Entering is allowed in four states, including finished and cancelled, but not in
        // "waiting" or "rearrange", which isCancelAllowed accepts. Any other value, or null, gives
        // false.
        return ("ready".equals(process) || "running".equals(process) || "finished".equals(process) || "cancelled".equals(process));
    }

    /**
     * 根据群组状态判断是否可以取消群组
     * @return  是否可以取消群组
     */
    public boolean isCancelAllowed() {
        // Cancelling covers "ready", "waiting" and "rearrange"; a "running" lecture, for example,
        // cannot be cancelled.
        return ("ready".equals(process) || "waiting".equals(process) || "rearrange".equals(process));
    }

    public long getRestTime() {
        return restTime;
    }

    public void setRestTime(long restTime) {
        this.restTime = restTime;
    }

    public boolean isHasJoin() {
        return hasJoin;
    }

    public void setHasJoin(boolean hasJoin) {
        this.hasJoin = hasJoin;
    }

    /**
     * Editing is allowed only in "rearrange", which is also one of the cancellable states.
     */
    public boolean isEditable() {
        return "rearrange".equals(process);
    }

    /**
     * Same condition as isJoinAllowed: the restTime countdown applies only while process is
     * "ready".
     */
    public boolean hasCountDownTime() {
        return "ready".equals(process);
    }
}
