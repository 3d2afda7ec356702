/*
 * Parses a response into a list of UserInfo entries taken from the "prototypeList" key, plus a
 * status string. fromJson passes the response to ServiceCallback and reads both keys without
 * checking isSuccess(). The list comes from UserInfo.fromJsonArray, and the status stays a string
 * rather than being parsed as a number.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class RenzhengInfo extends ServiceCallback implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final String TAG = "RenzhengInfo";
	
	private List<UserInfo> characterList = null;
	private String status;
	
	public RenzhengInfo() {
		super();
	}

	private RenzhengInfo(JSONObject json) {
		super(json);
	}
	
	public static RenzhengInfo fromJson(JSONObject json) {
		RenzhengInfo obj = null;
		if (json != null) {
			obj = new RenzhengInfo(json);
			obj.setCharacterList(UserInfo.fromJsonArray(
					json.optJSONArray("prototypeList")));
			obj.setStatus(JsonParser.parseString(json, "status"));
		}
		return obj;
	}

	public List<UserInfo> getCharacterList() {
		return characterList;
	}

	public void setCharacterList(List<UserInfo> characterList) {
		this.characterList = characterList;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
