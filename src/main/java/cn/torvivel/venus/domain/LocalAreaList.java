/*
 * Wraps a list of LocalArea entries, built either from a response object's "content" array or from
 * a bare array.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 열표전시type열표。
 * 
 */
public class LocalAreaList extends ServiceCallback implements Serializable {
	public final static String TAG = "LocalAreaList";
	
	private static final long serialVersionUID = 1L;
	
	/**
	타후기열표
	*/
	private List<LocalArea> localAreaList = null;
	
	public LocalAreaList() {
	}
	
	private LocalAreaList(JSONObject jsonEntry) {
		super(jsonEntry);
	}
	
	/**
	 * Keeps the response object by passing it to the private constructor. The list is filled
	 * whether or not the call succeeded, and it stays null when "content" is missing or not an
	 * array, since LocalArea.fromJsonArray returns null for null.
	 */
	public static LocalAreaList fromJson(JSONObject jsonEntry) {
		if (jsonEntry == null) {
			return null;
		}

		LocalAreaList localAreaEntry = new LocalAreaList(jsonEntry);

		localAreaEntry.setLocalAreaList(LocalArea.fromJsonArray(jsonEntry.optJSONArray("content")));

		return localAreaEntry;
	}
	/**
	 * Takes the array directly and uses the no-argument constructor, so no response object reaches
	 * ServiceCallback. Null input returns null.
	 */
	public static LocalAreaList fromJsonMy(JSONArray jsonEntry){
		if (jsonEntry == null) {
			return null;
		}

		LocalAreaList localAreaEntry = new LocalAreaList();
		
		localAreaEntry.setLocalAreaList(LocalArea.fromJsonArray(jsonEntry));

		return localAreaEntry;
	}

	public List<LocalArea> getLocalAreaList() {
		return localAreaList;
	}

	public void setLocalAreaList(List<LocalArea> localAreaList) {
		this.localAreaList = localAreaList;
	}
}
