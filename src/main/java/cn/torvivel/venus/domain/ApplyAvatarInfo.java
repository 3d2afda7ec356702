/*
 * Plain Serializable holder for the form data sent when applying to become an avatar. It has
 * twelve String fields, each with a getter and setter.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

/**
 * 申请成为化身（咨询师）时填写的资料
 */
public class ApplyAvatarInfo implements Serializable {

	/**
	 * A fixed value keeps already-serialized instances readable after compatible changes to the
	 * field set.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts null and its setter stores the value as given. Nothing here checks
	 * format, length or required fields, so callers must validate before use.
	 */
	private String phoneNo;
	private String realName;
	private String idCard;
	private String idCardPicFrontId;
	private String idCardPicBackId;
	private String certId;
	private String certName;
	private String certPicId;
	private String country;
	private String city;
	private String employer;
	private String employerAddress;

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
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

	public String getCertId() {
		return certId;
	}

	public void setCertId(String certId) {
		this.certId = certId;
	}

	public String getCertName() {
		return certName;
	}

	public void setCertName(String certName) {
		this.certName = certName;
	}

	public String getCertPicId() {
		return certPicId;
	}

	public void setCertPicId(String certPicId) {
		this.certPicId = certPicId;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getEmployer() {
		return employer;
	}

	public void setEmployer(String employer) {
		this.employer = employer;
	}

	public String getEmployerAddress() {
		return employerAddress;
	}

	public void setEmployerAddress(String employerAddress) {
		this.employerAddress = employerAddress;
	}
}
