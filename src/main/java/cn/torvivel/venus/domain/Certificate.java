/*
 * Holds one expert certification record and parses it from JSON, either singly or as an array. The
 * id, name and introduction come from a nested "certification" object, while status sits on the
 * outer object. When isSuccess() is false, nothing past the ServiceCallback constructor is read.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专家认证信息
 */
public class Certificate extends ServiceCallback implements Serializable {
    public static final String TAG = "LocalArea";
    private static final long serialVersionUID = -1052011935028300181L;

    private String id; // Id
    private String name; // 名称
    private String status;
    private String introduction;

    public Certificate(){
    }

    private Certificate(JSONObject jsonObject){
        super(jsonObject);
    }

    public static Certificate fromJson(JSONObject jsonObject){
        if (jsonObject == null){
            return null;
        }
        Certificate certificate = new Certificate(jsonObject);
        if (!certificate.isSuccess()){
            return certificate;
        }
        // If "certification" is missing or is not an object, id, name and introduction stay null,
        // but status is still read from the outer object.
        JSONObject jsonCert = jsonObject.optJSONObject("certification");
        if(jsonCert != null) {
            certificate.setId(JsonParser.parseString(jsonCert, "id"));
            certificate.setName(JsonParser.parseString(jsonCert, "name"));
            // The introduction field is filled from the key "instruction", not "introduction".
            certificate.setIntroduction(JsonParser.parseString(jsonCert, "instruction"));
        }
        certificate.setStatus(JsonParser.parseString(jsonObject, "status"));
        return certificate;
    }

	/**
	 * A null array returns null. Elements that are not JSON objects are skipped, so the list can
	 * be shorter than the array. Entries whose response failed are kept.
	 */
	public static List<Certificate> fromJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) {
			return null;
		}
		int length = jsonArray.length();
		List<Certificate> certificateList = new ArrayList<Certificate>(length);
		for (int i = 0; i < length; i++) {
			Certificate group = fromJson(jsonArray.optJSONObject(i));
			if (group != null) {
				certificateList.add(group);
			}
		}
		return certificateList;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
}
