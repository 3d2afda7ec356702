/*
 * Holds a list of images built straight from a bare JSON array rather than from a response object.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 당지 방문  류之type처리사진。
 * 
 */
public class ImgItemList extends ServiceCallback implements Serializable {
	public final static String TAG = "ImgItemList";
	
	private static final long serialVersionUID = 1L;
	
	/**
	열표
	*/
	private List<ImgItem> imgItemList = null;
	
	public ImgItemList() {}
	
	private ImgItemList(JSONObject jsonEntry) {
		super(jsonEntry);
	}
	
	/**
	 * Uses the no-argument constructor, so no JSON reaches ServiceCallback here. Null input
	 * returns null, and the elements go through ImgItem.fromJsonArray.
	 */
	public static ImgItemList fromJson(JSONArray jsonEntry){
		if (jsonEntry == null) {
			return null;
		}

		ImgItemList entry = new ImgItemList();
		
		entry.setImgItemList(ImgItem.fromJsonArray(jsonEntry));

		return entry;
	}

	public List<ImgItem> getImgItemList() {
		return imgItemList;
	}

	public void setImgItemList(List<ImgItem> imgItemList) {
		this.imgItemList = imgItemList;
	}
}
