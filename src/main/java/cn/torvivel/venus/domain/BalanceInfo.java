/*
 * Turns one balance-detail JSON object into a BalanceInfo, and a JSON array into a list of them.
 * Each object first goes through the ServiceCallback constructor. Its own fields, the nested order
 * and the two gift histories are read only when isSuccess() holds. fromJsonArray calls fromJson
 * for each element and keeps the non-null results, which is how BalanceList gets its entries.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 余额明细
 */
public class BalanceInfo extends ServiceCallback implements Serializable {
    public static final String TAG = BalanceInfo.class.getSimpleName();
    private static final long serialVersionUID = -1419427497880229211L;

    private String balanceId;
    private String quantity;
    private String createTime;
    private String comment;
    private Boolean income;
    private int billingType;
    private int status;
    /**
     * Nested records, filled from the "order", "giftBuyHistory" and "giftPresentHistory" objects
     * of the same JSON entry.
     */
    private OrderInfo orderInfo;
    private RewardHistoryItem buyRewardHistory;
    private RewardHistoryItem getRewardHistory;

    public BalanceInfo(){}

    private BalanceInfo(JSONObject json){
        super(json);
    }

    public static BalanceInfo fromJson(JSONObject json){
        if (json == null){
            return null;
        }
        BalanceInfo balanceInfo = new BalanceInfo(json);
        // On a failed response the object is returned early with none of the detail fields set, so
        // readers should check isSuccess() before using them.
        if (!balanceInfo.isSuccess()){
            return balanceInfo;
        }
        // Keys differ from field names here: "id" feeds balanceId, and the creation time comes
        // from the all-lower-case "createtime".
        balanceInfo.setBalanceId(JsonParser.parseString(json, "id"));
        balanceInfo.setComment(JsonParser.parseString(json, "comment"));
        balanceInfo.setQuantity(JsonParser.parseString(json, "quantity"));
        balanceInfo.setCreateTime(JsonParser.parseString(json, "createtime"));
        balanceInfo.setIncome(JsonParser.parseBoolean(json, "income"));
        balanceInfo.setStatus(JsonParser.parseInt(json, "status"));
        balanceInfo.setBillingType(JsonParser.parseInt(json, "billingType"));
        // optJSONObject yields null when the key is missing or is not an object; what the nested
        // factories do with that null is decided in their own classes.
        balanceInfo.setOrderInfo(OrderInfo.fromJson(json.optJSONObject("order")));
        balanceInfo.setBuyRewardHistory(RewardHistoryItem.fromJson(json.optJSONObject("giftBuyHistory")));
        balanceInfo.setGetRewardHistory(RewardHistoryItem.fromJson(json.optJSONObject("giftPresentHistory")));
        return balanceInfo;
    }

    /**
     * A null array gives null, not an empty list. Elements that are not JSON objects make
     * optJSONObject return null, so fromJson returns null and they are dropped. For example,
     * [{...}, 5, {...}] yields two entries. Failed entries are still kept.
     */
    public static List<BalanceInfo> fromJsonArray(JSONArray jsonArray){
        if (jsonArray == null){
            return null;
        }
        int length = jsonArray.length();
        List<BalanceInfo> balanceInfoList = new ArrayList<BalanceInfo>(length);
        for (int i = 0; i < length; i++){
            BalanceInfo balanceInfo = fromJson(jsonArray.optJSONObject(i));
            if (balanceInfo != null){
                balanceInfoList.add(balanceInfo);
            }
        }
        return balanceInfoList;
    }

    public String getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(String balanceId) {
        this.balanceId = balanceId;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getIncome() {
        return income;
    }

    public void setIncome(Boolean income) {
        this.income = income;
    }

    public int getBillingType() {
        return billingType;
    }

    public void setBillingType(int billingType) {
        this.billingType = billingType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    public RewardHistoryItem getBuyRewardHistory() {
        return buyRewardHistory;
    }

    public void setBuyRewardHistory(RewardHistoryItem buyRewardHistory) {
        this.buyRewardHistory = buyRewardHistory;
    }

    public RewardHistoryItem getGetRewardHistory() {
        return getRewardHistory;
    }

    public void setGetRewardHistory(RewardHistoryItem getRewardHistory) {
        this.getRewardHistory = getRewardHistory;
    }
}
