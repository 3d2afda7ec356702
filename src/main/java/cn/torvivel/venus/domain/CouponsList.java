/*
 * Wraps a service response whose "content" array is turned into CouponsInfo entries through
 * CouponsInfo.fromJsonArray, after the ServiceCallback constructor has read the object.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 优惠券列表信息
 */
public class CouponsList extends ServiceCallback implements Serializable {
    public static final String TAG = CouponsList.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until fromJson or setCouponsInfoList assigns it.
     */
    private List<CouponsInfo> couponsInfoList = null;

    public CouponsList(){}

    private CouponsList(JSONObject json){
        super(json);
    }

    /**
     * A null json gives null. A missing "content" array is handed to CouponsInfo.fromJsonArray as
     * null.
     */
    public static CouponsList fromJson(JSONObject json){
        if (json == null){
            return null;
        }
        CouponsList couponsList = new CouponsList(json);
        couponsList.setCouponsInfoList(CouponsInfo.fromJsonArray(json.optJSONArray("content")));
        return couponsList;
    }

    public List<CouponsInfo> getCouponsInfoList() {
        return couponsInfoList;
    }

    public void setCouponsInfoList(List<CouponsInfo> couponsInfoList) {
        this.couponsInfoList = couponsInfoList;
    }
}
