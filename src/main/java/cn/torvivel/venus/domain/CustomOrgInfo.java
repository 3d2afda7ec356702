/*
 * Parses user-defined organization records from JSON, one object at a time or a whole array. Each
 * object goes through the ServiceCallback constructor first. Its id, name, description, creation
 * time, permission type and disabled flag are read only when isSuccess() holds. The array factory
 * keeps the input order and skips elements that are not JSON objects.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义用户组织信息
 */
public class CustomOrgInfo extends ServiceCallback implements Serializable {
    public static final String TAG = CustomOrgInfo.class.getSimpleName();
    private static final long serialVersionUID = -2419428597881229611L;

    private String id;
    private String name;
    private String desc;
    private String createTime;
    private String permType;
    /**
     * Primitive boolean, so it is false until fromJson or setDisabled sets it.
     */
    private boolean disabled;

    public CustomOrgInfo(){}

    private CustomOrgInfo(JSONObject json){
        super(json);
    }

    public static CustomOrgInfo fromJson(JSONObject json){
        if (json == null){
            return null;
        }
        CustomOrgInfo customOrgInfo = new CustomOrgInfo(json);
        // A failed response returns early, leaving every string field null and disabled false.
        if (!customOrgInfo.isSuccess()){
            return customOrgInfo;
        }
        customOrgInfo.setId(JsonParser.parseString(json, "id"));
        customOrgInfo.setName(JsonParser.parseString(json, "name"));
        customOrgInfo.setDesc(JsonParser.parseString(json, "desc"));
        // The creation time uses the camel-case key "createTime".
        customOrgInfo.setCreateTime(JsonParser.parseString(json, "createTime"));
        customOrgInfo.setPermType(JsonParser.parseString(json, "permType"));
        customOrgInfo.setDisabled(JsonParser.parseBoolean(json, "disabled"));
        return customOrgInfo;
    }

    /**
     * A null array gives null. Otherwise a list presized to the array length is filled in order
     * with the non-null results of fromJson. Entries whose response failed are still added.
     */
    public static List<CustomOrgInfo> fromJsonArray(JSONArray jsonArray){
        if (jsonArray == null){
            return null;
        }
        int length = jsonArray.length();
        List<CustomOrgInfo> customOrgInfoList = new ArrayList<CustomOrgInfo>(length);
        for (int i = 0; i < length; i++){
            CustomOrgInfo unGroupInfo = fromJson(jsonArray.optJSONObject(i));
            if (unGroupInfo != null){
                customOrgInfoList.add(unGroupInfo);
            }
        }
        return customOrgInfoList;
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getPermType() {
        return permType;
    }

    public void setPermType(String permType) {
        this.permType = permType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
