/*
 * Plain Serializable holder for the values entered while creating a group, with no JSON parsing
 * and no ServiceCallback parent. Name, price, icon path, type, description, member limit, start
 * time and duration are stored exactly as set. The old field holds a GroupLecture alongside them.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

/**
 * 群组创建信息缓存
 */
public class GroupCreateInfoLocal implements Serializable{
    public static final String TAG = "GroupCreateInfoLocal";
    /**
     * A fixed serialVersionUID keeps instances written earlier readable after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = -294281745022300002L;
    private String myAvatarId;
    private String name;
    /**
     * Stored as an int; this class gives no meaning to particular values, so callers decide them.
     */
    private int freeOrNot;
    /**
     * Price and member limit are kept as unparsed strings, so any number checks happen where they
     * are set or read.
     */
    private String notFreePrice;
    private String headImgPath;
    private int groupType;
    private String groupContent;
    private int limitOrNot;
    private String limitPeople;
    private String startTime;// 开始时间
    private String grouplong; // 时长
    /**
     * GroupLecture is itself Serializable, so serializing this holder also writes the referenced
     * lecture.
     */
    private GroupLecture old;
    public String getMyAvatarId() {
        return myAvatarId;
    }

    public void setMyAvatarId(String myAvatarId) {
        this.myAvatarId = myAvatarId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFreeOrNot() {
        return freeOrNot;
    }

    public void setFreeOrNot(int freeOrNot) {
        this.freeOrNot = freeOrNot;
    }

    public String getNotFreePrice() {
        return notFreePrice;
    }

    public void setNotFreePrice(String notFreePrice) {
        this.notFreePrice = notFreePrice;
    }

    public String getHeadImgPath() {
        return headImgPath;
    }

    public void setHeadImgPath(String headImgPath) {
        this.headImgPath = headImgPath;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public String getGroupContent() {
        return groupContent;
    }

    public void setGroupContent(String groupContent) {
        this.groupContent = groupContent;
    }

    public int getLimitOrNot() {
        return limitOrNot;
    }

    public void setLimitOrNot(int limitOrNot) {
        this.limitOrNot = limitOrNot;
    }

    public String getLimitPeople() {
        return limitPeople;
    }

    public void setLimitPeople(String limitPeople) {
        this.limitPeople = limitPeople;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getGrouplong() {
        return grouplong;
    }

    public void setGrouplong(String grouplong) {
        this.grouplong = grouplong;
    }

    public GroupLecture getOld() {
        return old;
    }

    public void setOld(GroupLecture old) {
        this.old = old;
    }
}
