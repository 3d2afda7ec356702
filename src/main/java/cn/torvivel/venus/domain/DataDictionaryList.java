/*
 * Parses a data dictionary response. The "items" array becomes a list of CheckBoxListItem entries
 * from the user activity package, after the ServiceCallback constructor has read the object.
 */
package cn.torvivel.venus.domain;

import cn.torvivel.venus.activity.user.CheckBoxListItem;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 数据字典
 */
public class DataDictionaryList extends ServiceCallback implements Serializable {
    public static final String TAG = DataDictionaryList.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    private List<CheckBoxListItem> dicList = null;


    public DataDictionaryList(){}

    private DataDictionaryList(JSONObject json){
        super(json);
    }

    /**
     * A null json gives null. Otherwise the list is set from "items" without checking isSuccess().
     */
    public static DataDictionaryList fromJson(JSONObject json){
        if (json == null){
            return null;
        }
        json.optJSONArray("");
        DataDictionaryList dataDictionaryList = new DataDictionaryList(json);
        dataDictionaryList.setDicList(CheckBoxListItem.fromJsonArray(json.optJSONArray("items")));
        return dataDictionaryList;
    }

    public List<CheckBoxListItem> getDicList() {
        return dicList;
    }

    public void setDicList(List<CheckBoxListItem> dicList) {
        this.dicList = dicList;
    }
}
