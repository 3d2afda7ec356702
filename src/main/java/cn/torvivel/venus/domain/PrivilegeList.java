/*
 * Parses a response carrying a "privilegeList" array into Privilege beans. fromJson gives the
 * response to ServiceCallback, then delegates the array to Privilege.fromJsonArray, which converts
 * each object element through Privilege.fromJson. Neither level makes a success check.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivilegeList extends ServiceCallback implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "PrivilegeList";

	/**
	 * Null when the response lacks the "privilegeList" array, since optJSONArray returns null and
	 * fromJsonArray maps null to null.
	 */
	private List<Privilege> privilegeList = null;
	
	public PrivilegeList() {
		super();
	}

	private PrivilegeList(JSONObject json) {
		super(json);
	}
	
	public static PrivilegeList fromJson(JSONObject json) {
		PrivilegeList obj = null;
		if (json != null) {
			obj = new PrivilegeList(json);
			obj.setPrivilegeList(Privilege.fromJsonArray(json.optJSONArray("privilegeList")));
		}
		return obj;
	}

	public List<Privilege> getPrivilegeList() {
		return privilegeList;
	}

	public void setPrivilegeList(List<Privilege> privilegeList) {
		this.privilegeList = privilegeList;
	}

	/**
	 * One privilege entry; every field is filled from the key of the same name.
	 */
	public static class Privilege implements Serializable{
		private static final long serialVersionUID = 1L;

		private String id;
		private String icon;
		private String name;
		private String desc;
		/**
		 * open and isNew come from JsonParser.parseBoolean on keys of the same names.
		 */
		private boolean open;
		private boolean isNew;
		
		public static Privilege fromJson(JSONObject json) {
			Privilege obj = null;
			if (json != null) {
				obj = new Privilege();
				obj.setId(JsonParser.parseString(json, "id"));
				obj.setIcon(JsonParser.parseString(json, "icon"));
				obj.setName(JsonParser.parseString(json, "name"));
				obj.setDesc(JsonParser.parseString(json, "desc"));
				obj.setOpen(JsonParser.parseBoolean(json, "open"));
				obj.setIsNew(JsonParser.parseBoolean(json, "isNew"));
			}
			return obj;
		}

		/**
		 * optJSONObject(i) turns non-object elements into null, and those are dropped, so the
		 * result can be shorter than the array; a null array returns null rather than an empty
		 * list.
		 */
		public static List<Privilege> fromJsonArray(JSONArray json) {		
			ArrayList<Privilege> list = null;
			if (json != null) {
				int len = json.length();
				list = new ArrayList<Privilege>(len);
				for (int i = 0; i < len; i++) {
					Privilege obj = Privilege.fromJson(json.optJSONObject(i));
					if (obj != null) {
						list.add(obj);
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

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isOpen() {
			return open;
		}

		public void setOpen(boolean open) {
			this.open = open;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public boolean isNew() {
			return isNew;
		}

		public void setIsNew(boolean isNew) {
			this.isNew = isNew;
		}		
	}
}
