/*
 * Parses a balance statement: the revenue and expenditure totals, kept as strings, plus the
 * "details" array turned into BalanceInfo entries. Unlike BalanceInfo, it reads these fields
 * without first checking isSuccess().
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 余额信息列表
 */
public class BalanceList extends ServiceCallback implements Serializable {
    public static final String TAG = BalanceList.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until fromJson or setBalanceInfoList assigns it.
     */
    private List<BalanceInfo> balanceInfoList = null;
    private String revenue;
    private String expenditure;


    public BalanceList(){}

    private BalanceList(JSONObject json){
        super(json);
    }

    /**
     * A null json gives null. A missing "details" array leaves balanceInfoList null, because
     * optJSONArray returns null and BalanceInfo.fromJsonArray passes null straight back.
     */
    public static BalanceList fromJson(JSONObject json){
        if (json == null){
            return null;
        }
        BalanceList balanceList = new BalanceList(json);
        balanceList.setRevenue(JsonParser.parseString(json, "revenue"));
        balanceList.setExpenditure(JsonParser.parseString(json, "expenditure"));
        balanceList.setBalanceInfoList(BalanceInfo.fromJsonArray(json.optJSONArray("details")));
        return balanceList;
    }

    public String getRevenue() {
        return revenue;
    }

    public void setRevenue(String revenue) {
        this.revenue = revenue;
    }

    public String getExpenditure() {
        return expenditure;
    }

    public void setExpenditure(String expenditure) {
        this.expenditure = expenditure;
    }

    public List<BalanceInfo> getBalanceInfoList() {
        return balanceInfoList;
    }

    public void setBalanceInfoList(List<BalanceInfo> balanceInfoList) {
        this.balanceInfoList = balanceInfoList;
    }
}
