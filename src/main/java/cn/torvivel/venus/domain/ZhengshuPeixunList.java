/*
 * Builds the training-record list of a certification application. Each ZhengshuPeixun holds a
 * course's id, start and end times, name, institution, certificate image and file name, plus a
 * second set of the same fields ending in 2. fromJson(JSONObject) builds the ServiceCallback base
 * and reads the "trainList" array; fromJson(JSONArray) takes the array directly and leaves the
 * base unread. Both hand the array to ZhengshuPeixun.fromJsonArray, which turns each object entry
 * into a record and drops the rest.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhengshuPeixunList extends ServiceCallback implements Serializable{

	private static final long serialVersionUID = 1L;
	public final static String TAG = "ZhengshuPeixunList";
	
	public static class ZhengshuPeixun implements Serializable{

		private static final long serialVersionUID = 1L;
		
		private String id;
	    private String beginTime; //开始时间
	    private String endTime;   //结束时间
	    private String courseName;//课程名称
	    private String institution;//受训机构
	    private String scanPic ;  //培训证书图片 
	    private String filename;
	    
	    /**
	     * fromJson fills none of the fields ending in 2; they stay null unless set through their
	     * setters.
	     */
	    private String beginTime2; //开始时间
	    private String endTime2;   //结束时间
	    private String courseName2;//课程名称
	    private String institution2;//受训机构
	    private String scanPic2 ;  //培训证书图片 
	    private String id2 ;

	    
	    /**
	     * Returns null only for null input; any other input yields a record, with the seven
	     * first-set fields read from keys of the same names.
	     */
	    public static ZhengshuPeixun fromJson(JSONObject json) {
	    	ZhengshuPeixun item = null;
	        if (null == json) {
	            item = null;
	        } else {
	            item = new ZhengshuPeixun();
	            item.setId(JsonParser.parseString(json, "id"));
	            item.setBeginTime(JsonParser.parseString(json, "beginTime"));
	            item.setEndTime(JsonParser.parseString(json, "endTime"));
	            item.setCourseName(JsonParser.parseString(json, "courseName"));
	            item.setInstitution(JsonParser.parseString(json, "institution"));
	            item.setScanPic(JsonParser.parseString(json, "scanPic"));
	            item.setFilename(JsonParser.parseString(json, "filename"));
	           
	        }
	        return item;
	    }
	    
	    /**
	     * Null for a null array. Otherwise entries are read in order; optJSONObject returns null
	     * for an entry that is not an object, so that entry is left out and the list can be
	     * shorter than the array, e.g. [{}, 7] gives one record.
	     */
	    public static List<ZhengshuPeixun> fromJsonArray(JSONArray array) {
	    	List<ZhengshuPeixun> list;
	        if (null == array) {
	            list = null;
	        } else {
	            int size = array.length();
	            list = new ArrayList<ZhengshuPeixun>(size);
	            for (int i = 0; i < size; ++i) {
	            	ZhengshuPeixun item = ZhengshuPeixun.fromJson(array.optJSONObject(i));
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

		public String getBeginTime() {
			return beginTime;
		}

		public void setBeginTime(String beginTime) {
			this.beginTime = beginTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public String getCourseName() {
			return courseName;
		}

		public void setCourseName(String courseName) {
			this.courseName = courseName;
		}

		public String getInstitution() {
			return institution;
		}

		public void setInstitution(String institution) {
			this.institution = institution;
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

		public String getBeginTime2() {
			return beginTime2;
		}

		public void setBeginTime2(String beginTime2) {
			this.beginTime2 = beginTime2;
		}

		public String getEndTime2() {
			return endTime2;
		}

		public void setEndTime2(String endTime2) {
			this.endTime2 = endTime2;
		}

		public String getCourseName2() {
			return courseName2;
		}

		public void setCourseName2(String courseName2) {
			this.courseName2 = courseName2;
		}

		public String getInstitution2() {
			return institution2;
		}

		public void setInstitution2(String institution2) {
			this.institution2 = institution2;
		}

		public String getScanPic2() {
			return scanPic2;
		}

		public void setScanPic2(String scanPic2) {
			this.scanPic2 = scanPic2;
		}

		public String getId2() {
			return id2;
		}

		public void setId2(String id2) {
			this.id2 = id2;
		}
	}
	
	/**
	 * Null until a fromJson sets it, and it may stay null after fromJson(JSONObject).
	 */
	private List<ZhengshuPeixun> peixunList = null;
	
	public ZhengshuPeixunList(){
		
	}
	
	private ZhengshuPeixunList(JSONObject json) {
    	super(json);
    }

	/**
	 * Returns the wrapper whenever the object is non-null; if "trainList" is missing or not an
	 * array, optJSONArray returns null and peixunList stays null.
	 */
	public static ZhengshuPeixunList fromJson(JSONObject json) {
		ZhengshuPeixunList item = null;
        if (null == json) {
            item = null;
        } else {
        	item = new ZhengshuPeixunList(json);
        	item.setPeixunList(ZhengshuPeixun.fromJsonArray(json.optJSONArray("trainList")));
        }
		return item;
    }
	
	/**
	 * A literal null argument matches both overloads and will not compile, so pass a typed value.
	 * This version leaves the ServiceCallback base in its no-argument state.
	 */
	public static ZhengshuPeixunList fromJson(JSONArray json) {
    	ZhengshuPeixunList item = null;
        if (null == json) {
            item = null;
        } else {
        	item = new ZhengshuPeixunList();
        	item.setPeixunList(ZhengshuPeixun.fromJsonArray(json));
        }
    	
		return item;
    }

	public List<ZhengshuPeixun> getPeixunList() {
		return peixunList;
	}

	public void setPeixunList(List<ZhengshuPeixun> peixunList) {
		this.peixunList = peixunList;
	}
	
}
