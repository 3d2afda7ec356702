/*
 * Wraps a list of Certificate records. It is built either from a response object holding a
 * "certification" array, or directly from a bare array.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专家认证列表
 */
public class CertificateList extends ServiceCallback implements Serializable {
    public static final String TAG = CertificateList.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    private List<Certificate> certificateList = null;


    public CertificateList(){}

    private CertificateList(JSONObject json){
        super(json);
    }

    public static CertificateList fromJson(JSONObject json){
        if (json == null){
            return null;
        }
        // Here "certification" is read as an array, while Certificate.fromJson reads the same key
        // as a nested object, so the two parse different response shapes.
        CertificateList certificateList = new CertificateList(json);
        certificateList.setCertificateList(Certificate.fromJsonArray(json.optJSONArray("certification")));
        return certificateList;
    }

    /**
     * Overload for a bare array: it uses the public constructor, so no ServiceCallback state is
     * taken from JSON.
     */
    public static CertificateList fromJson(JSONArray json){
        if (json == null){
            return null;
        }
        CertificateList certificateList = new CertificateList();
        certificateList.setCertificateList(Certificate.fromJsonArray(json));
        return certificateList;
    }

    public List<Certificate> getCertificateList() {
        return certificateList;
    }

    public void setCertificateList(List<Certificate> certificateList) {
        this.certificateList = certificateList;
    }
}
