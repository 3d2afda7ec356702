/*
 * Serializable selectable entry of a data dictionary, holding an id, a display name and a checked
 * flag. Entries built from JSON take their id from "code" and always start unchecked.
 */
package cn.torvivel.venus.activity.user;

import cn.torvivel.venus.domain.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可勾选的列表项（数据字典的一项）
 */
public class CheckBoxListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private boolean checked;

	public CheckBoxListItem() {
	}

	public CheckBoxListItem(String id, String name, boolean checked) {
		this.id = id;
		this.name = name;
		this.checked = checked;
	}

	/**
	 * Returns null for null input. The id is read from the "code" key, not "id", and checked stays
	 * false.
	 */
	public static CheckBoxListItem fromJson(JSONObject json) {
		CheckBoxListItem item = null;
		if (json != null) {
			item = new CheckBoxListItem();
			item.setId(JsonParser.parseString(json, "code"));
			item.setName(JsonParser.parseString(json, "name"));
		}
		return item;
	}

	/**
	 * A null array gives null, not an empty list. Elements that are not objects are skipped,
	 * because optJSONObject returns null for them and fromJson passes that through; for example
	 * [{"code":"a"}, 5] yields one item.
	 */
	public static List<CheckBoxListItem> fromJsonArray(JSONArray json) {
		ArrayList<CheckBoxListItem> list = null;
		if (json != null) {
			int len = json.length();
			list = new ArrayList<CheckBoxListItem>(len);
			for (int i = 0; i < len; i++) {
				CheckBoxListItem item = CheckBoxListItem.fromJson(json.optJSONObject(i));
				if (item != null) {
					list.add(item);
				}
			}
		}
		return list;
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

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
