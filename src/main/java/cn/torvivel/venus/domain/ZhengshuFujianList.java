/*
 * Builds the attachment list of a certification application, each entry an id, scan picture and
 * file name. There are two ways in: fromJson(JSONArray) takes a bare array, and
 * fromJson(JSONObject) builds the ServiceCallback base from the object and reads its "otherList"
 * array. Both pass the array to ZhengshuFujian.fromJsonArray, which skips entries that are not
 * JSON objects.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhengshuFujianList extends ServiceCallback implements Serializable{

	private static final long serialVersionUID = 1L;
	public final static String TAG = "ZhengshuFujianList";
    
    public static class ZhengshuFujian implements Serializable{

		private static final long serialVersionUID = 1L;
		
		private String id;
        private String scanPic;
        private String filename;
        
        /**
         * Returns null only for null input; there is no success check, since ZhengshuFujian is not
         * a ServiceCallback.
         */
        public static ZhengshuFujian fromJson(JSONObject json) {
            ZhengshuFujian item = null;
            if (null == json) {
                item = null;
            } else {
                item = new ZhengshuFujian();
                item.setId(JsonParser.parseString(json, "id"));
                item.setScanPic(JsonParser.parseString(json, "scanPic"));
                item.setFilename(JsonParser.parseString(json, "filename"));
            }
            return item;
        }
        
        /**
         * Null for a null array; otherwise a list in array order, sized to the array, without the
         * entries for which optJSONObject returns null. Five entries of which two are numbers give
         * three items.
         */
        public static List<ZhengshuFujian> fromJsonArray(JSONArray array) {
            List<ZhengshuFujian> list;
            if (null == array) {
                list = null;
            } else {
                int size = array.length();
                list = new ArrayList<ZhengshuFujian>(size);
                for (int i = 0; i < size; ++i) {
                    ZhengshuFujian item = ZhengshuFujian.fromJson(array.optJSONObject(i));
                    if (null != item) {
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

        public String getScanPic() {
            return scanPic;
        }

        public void setScanPic(String scanPic) {
            this.scanPic = scanPic;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }
        
        
    }
    
    private List<ZhengshuFujian> fujianList = null;
    
    public ZhengshuFujianList(){
        
    }
    
    private ZhengshuFujianList(JSONObject json) {
    	super(json);
    }
    
    /**
     * A plain null argument matches both overloads and does not compile, so callers need a typed
     * variable or a cast. This path uses the no-argument constructor, so no ServiceCallback state
     * is read.
     */
    public static ZhengshuFujianList fromJson(JSONArray json) {
    	ZhengshuFujianList item = null;
        if (null == json) {
            item = null;
        } else {
        	item = new ZhengshuFujianList();
        	item.setFujianList(ZhengshuFujian.fromJsonArray(json));
        }
    	
		return item;
    }
    
    /**
     * The wrapper is returned even when "otherList" is missing; optJSONArray then returns null and
     * fujianList stays null, so callers check both.
     */
    public static ZhengshuFujianList fromJson(JSONObject json) {
    	ZhengshuFujianList item = null;
        if (null == json) {
            item = null;
        } else {
        	item = new ZhengshuFujianList(json);
        	item.setFujianList(ZhengshuFujian.fromJsonArray(json.optJSONArray("otherList")));
        }
		return item;
    }

	public List<ZhengshuFujian> getFujianList() {
		return fujianList;
	}

	public void setFujianList(List<ZhengshuFujian> fujianList) {
		this.fujianList = fujianList;
	}
    
}
