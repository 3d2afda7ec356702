/*
 * Gathers one certification application into a single object: an id, identity card data, and the
 * base info, qualification, work, training and attachment sections. fromJson builds the
 * ServiceCallback base from the JSON and, only when isSuccess() is true, reads applyCertifiId and
 * hands each nested object to the matching type's fromJson. The sections are parsed independently,
 * so a missing section leaves only its own field null.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

import org.json.JSONObject;

public class ZhengshuAllInfo extends ServiceCallback implements Serializable{

	public final static String TAG = "ZhengshuAllInfo";

	/**
	 * Not a ServiceCallback, so its fromJson fills all three fields with no success check.
	 */
	public static class ZhengshuIdCard implements Serializable{

		private static final long serialVersionUID = 1L;
		
		private String identity;
	    private String idcardFront;
	    private String idcardBack;
	    
		/**
		 * Returns null only for null input; identity and both card sides are read from keys of the
		 * same names.
		 */
		public static ZhengshuIdCard fromJson(JSONObject json) {
			ZhengshuIdCard item = null;

			if (null == json) {
				item = null;
			} else {
				item = new ZhengshuIdCard();
				item.setIdentity(JsonParser.parseString(json, "identity"));
				item.setIdcardFront(JsonParser.parseString(json, "idcardFront"));
				item.setIdcardBack(JsonParser.parseString(json, "idcardBack"));
			}
			
			return item;
		}

		public String getIdentity() {
			return identity;
		}

		public void setIdentity(String identity) {
			this.identity = identity;
		}

		public String getIdcardFront() {
			return idcardFront;
		}

		public void setIdcardFront(String idcardFront) {
			this.idcardFront = idcardFront;
		}

		public String getIdcardBack() {
			return idcardBack;
		}

		public void setIdcardBack(String idcardBack) {
			this.idcardBack = idcardBack;
		}    
	    
	}
	
	private ZhengshuIdCard zhengshuIdCard;

	private ZhengshuBaseInfo zhengshuBaseInfo;
	private ZhengshuZizhiList zhengshuZizhiList;
	private ZhengshuWorkList zhengshuWorkList;
	private ZhengshuPeixunList zhengshuPeixunList;
	private ZhengshuFujianList zhengshuFujianList;
    private String applyCertifiId;
	
	public ZhengshuAllInfo() {
		super();
	}
	
	private ZhengshuAllInfo(JSONObject json) {
		super(json);
	}
	
	/**
	 * Returns null only for null input; a failed reply still returns the object, with the id and
	 * every section field left null.
	 */
	public static ZhengshuAllInfo fromJson(JSONObject json) {
		ZhengshuAllInfo all = null;
		if (null == json) {
			all = null;
		} else {
			all = new ZhengshuAllInfo(json);
			if (all.isSuccess()) {
				all.setApplyCertifiId(JsonParser.parseString(json, "applyCertifiId"));
				// optJSONObject returns null when the key is absent or not an object, and each
				// fromJson then returns null, so the matching field stays null instead of an
				// exception being thrown.
				all.setZhengshuIdCard(ZhengshuIdCard.fromJson(json.optJSONObject("identifiInfo")));

				all.setZhengshuBaseInfo(ZhengshuBaseInfo.fromJson(json.optJSONObject("mainInfo")));
				all.setZhengshuZizhiList(ZhengshuZizhiList.fromJson(json.optJSONObject("proInfo")));
				all.setZhengshuWorkList(ZhengshuWorkList.fromJson(json.optJSONObject("workInfo")));
				// These two calls pass a JSONObject, which selects the fromJson overloads that
				// read the "trainList" and "otherList" arrays from inside "trainInfo" and
				// "otherFileInfo".
				all.setZhengshuPeixunList(ZhengshuPeixunList.fromJson(json.optJSONObject("trainInfo")));
				all.setZhengshuFujianList(ZhengshuFujianList.fromJson(json.optJSONObject("otherFileInfo")));
			}
		}
		return all;
	}

    public String getApplyCertifiId() {
        return applyCertifiId;
    }

    public void setApplyCertifiId(String applyCertifiId) {
        this.applyCertifiId = applyCertifiId;
    }

	public ZhengshuBaseInfo getZhengshuBaseInfo() {
		return zhengshuBaseInfo;
	}

	public void setZhengshuBaseInfo(ZhengshuBaseInfo zhengshuBaseInfo) {
		this.zhengshuBaseInfo = zhengshuBaseInfo;
	}

	public ZhengshuIdCard getZhengshuIdCard() {
		return zhengshuIdCard;
	}

	public void setZhengshuIdCard(ZhengshuIdCard zhengshuIdCard) {
		this.zhengshuIdCard = zhengshuIdCard;
	}

	public ZhengshuZizhiList getZhengshuZizhiList() {
		return zhengshuZizhiList;
	}

	public void setZhengshuZizhiList(ZhengshuZizhiList zhengshuZizhiList) {
		this.zhengshuZizhiList = zhengshuZizhiList;
	}

	public ZhengshuWorkList getZhengshuWorkList() {
		return zhengshuWorkList;
	}

	public void setZhengshuWorkList(ZhengshuWorkList zhengshuWorkList) {
		this.zhengshuWorkList = zhengshuWorkList;
	}

	public ZhengshuPeixunList getZhengshuPeixunList() {
		return zhengshuPeixunList;
	}

	public void setZhengshuPeixunList(ZhengshuPeixunList zhengshuPeixunList) {
		this.zhengshuPeixunList = zhengshuPeixunList;
	}

	public ZhengshuFujianList getZhengshuFujianList() {
		return zhengshuFujianList;
	}

	public void setZhengshuFujianList(ZhengshuFujianList zhengshuFujianList) {
		this.zhengshuFujianList = zhengshuFujianList;
	}
	
}
