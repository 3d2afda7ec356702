/*
 * Holds an applicant's base details for a certification: phone, name, location, ID number, ID card
 * image URLs and the apply and approve times. fromJson builds the ServiceCallback base from the
 * JSON and, when isSuccess() is true, copies string fields whose JSON keys partly differ from the
 * field names. All values stay strings, times included, with no parsing or checks.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

import org.json.JSONObject;

public class ZhengshuBaseInfo extends ServiceCallback implements Serializable {

	public final static String TAG = "ApplyAvatarInfo";

	private String phoneNo;

	private String country;
	private String city;

	private String realName;
	private String idCard;
	/**
	 * fromJson does not set the two picture id fields; they stay null unless a caller sets them.
	 */
	private String idCardPicFrontId;
	private String idCardPicBackId;
	private String idCardPicFrontUrl;
	private String idCardPicBackUrl;
	
	private String applyTime;
	private String approveTime;
    

	public ZhengshuBaseInfo() {
	}

	private ZhengshuBaseInfo(JSONObject json) {
		super(json);
	}

	/**
	 * Returns null only for null input; a failed reply returns the object with every field null.
	 */
	public static ZhengshuBaseInfo fromJson(JSONObject json) {
		ZhengshuBaseInfo info = null;

		if (null == json) {
			info = null;
		} else {
			info = new ZhengshuBaseInfo(json);
			if(info.isSuccess()){
                // Key mapping: "phone" goes to phoneNo, "realname" to realName and "idcard" to
                // idCard.
                info.setPhoneNo(JsonParser.parseString(json, "phone"));
                
                info.setRealName(JsonParser.parseString(json, "realname"));
                info.setCountry(JsonParser.parseString(json, "country"));
                info.setCity(JsonParser.parseString(json, "city"));
                info.setIdCard(JsonParser.parseString(json, "idcard"));
                
                // The "idcardFront" and "idcardBack" values go into the Url fields, not the Id
                // fields.
                info.setIdCardPicFrontUrl(JsonParser.parseString(json, "idcardFront"));
                info.setIdCardPicBackUrl(JsonParser.parseString(json, "idcardBack"));

                info.setApplyTime(JsonParser.parseString(json, "applyTime"));
                info.setApproveTime(JsonParser.parseString(json, "approveTime"));
			}
		}

		return info;
	}

	public String getIdCardPicBackUrl() {
		return idCardPicBackUrl;
	}

	public void setIdCardPicBackUrl(String idCardPicBackUrl) {
		this.idCardPicBackUrl = idCardPicBackUrl;
	}

	public String getIdCardPicFrontUrl() {
		return idCardPicFrontUrl;
	}

	public void setIdCardPicFrontUrl(String idCardPicFrontUrl) {
		this.idCardPicFrontUrl = idCardPicFrontUrl;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getIdCardPicFrontId() {
		return idCardPicFrontId;
	}

	public void setIdCardPicFrontId(String idCardPicFrontId) {
		this.idCardPicFrontId = idCardPicFrontId;
	}

	public String getIdCardPicBackId() {
		return idCardPicBackId;
	}

	public void setIdCardPicBackId(String idCardPicBackId) {
		this.idCardPicBackId = idCardPicBackId;
	}

    public String getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(String applyTime) {
        this.applyTime = applyTime;
    }

    public String getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(String approveTime) {
        this.approveTime = approveTime;
    }

}
