/*
 * Describes one image returned by the service. Its media id, remote url and figure flag are parsed
 * from JSON, while name and localUrl are left for the caller to set. fromJsonArray turns an array
 * of such objects into a list by calling fromJson on each element.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当地走访   等和图像处理相关的类。
 * 
 */
public class ImgItem extends  ServiceCallback implements Serializable {
	private static final long serialVersionUID = 2788950973772946551L;
	
	private String id;
	private String url;
	private String name;
	private boolean isFigure = false;
	/**
	사진 보기에 로컬
	*/
	private String localUrl;
	
	public ImgItem(){
	}
	
	private ImgItem(JSONObject jsonEntry){
		super(jsonEntry);
	}
	
	/**
	 * Returns null for null input. The id, url and figure flag are copied only when isSuccess() is
	 * true; otherwise the item comes back with them unset (null, null, false). The id is read from
	 * the "mediaid" key.
	 */
	public static ImgItem fromJson(JSONObject jsonEntry){
		if (jsonEntry == null) {
			return null;
		}

		ImgItem entry = new ImgItem(jsonEntry);
		
		if (entry.isSuccess()) {
			entry.setId(JsonParser.parseString(jsonEntry, "mediaid"));
			entry.setUrl(JsonParser.parseString(jsonEntry, "url"));
			entry.setIsFigure(JsonParser.parseBoolean(jsonEntry, "figure"));
		}
		
		return entry;
	}
	
	/**
	 * Returns null for a null array and an empty list for an empty one. Elements that are not JSON
	 * objects give null from optJSONObject and are dropped, so an array like [obj, 5, obj] yields
	 * two items.
	 */
	public static List<ImgItem> fromJsonArray(JSONArray jsonAry) {
		if (jsonAry == null) {
			return null;
		}

		int len = jsonAry.length();
		List<ImgItem> appointmentRecordList = new ArrayList<ImgItem>(len);
		for (int i = 0; i < len; ++i) {
			ImgItem appointmentRecord = ImgItem.fromJson(jsonAry.optJSONObject(i));
			if (appointmentRecord != null) {
				appointmentRecordList.add(appointmentRecord);
			}
		}

		return appointmentRecordList;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}
	
	public boolean isFigure() {
		return isFigure;
	}


	public void setIsFigure(boolean isFigure) {
		this.isFigure = isFigure;
	}
}
