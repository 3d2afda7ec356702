/*
 * Turns a JSON array of banner entries into a list of BannerItem objects held by a TopBannerList.
 * fromJson hands the whole array to BannerItem.fromJsonArray, which builds each entry through
 * BannerItem.fromJson and drops entries that are not JSON objects. The wrapper is made with the
 * no-argument constructor, so none of its own ServiceCallback state comes from the JSON.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopBannerList extends ServiceCallback implements Serializable{
    
    public final static String TAG = "BalanceList";
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Each entry is its own ServiceCallback, so its type, key, url and image are filled only when
     * that entry's own isSuccess() is true.
     */
    public static class BannerItem extends ServiceCallback implements Serializable {
        public final static String TAG = "BannerItem";
        
        private String type;
        private String url;
        private String image;
        private String key;
        
        public BannerItem () {}
        
        private BannerItem (JSONObject json) {
            super(json);
        }

        public static BannerItem fromJson(JSONObject json) {
            BannerItem item = null;
            if (null == json) {
                item = null;
            } else {
                item = new BannerItem(json);
                if (item.isSuccess()) {
                	item.setType(JsonParser.parseString(json, "type"));
                    item.setKey(JsonParser.parseString(json, "key"));
                    item.setUrl(JsonParser.parseString(json, "url"));
                    item.setImage(JsonParser.parseString(json, "image"));
                }
            }
            return item;
        }
        
        /**
         * Returns null for a null array, else a list sized to the array length and kept in array
         * order. optJSONObject gives null for an entry that is not an object, fromJson maps that
         * to null, and the entry is skipped: an array of three entries with one string yields a
         * list of two.
         */
        public static List<BannerItem> fromJsonArray(JSONArray array) {
            List<BannerItem> list;
            if (null == array) {
                list = null;
            } else {
                int size = array.length();
                list = new ArrayList<BannerItem>(size);
                for (int i = 0; i < size; ++i) {
                    BannerItem item = BannerItem.fromJson(array.optJSONObject(i));
                    if (null != item) {
                        list.add(item);
                    }
                }
            }
            return list;
        }

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}
        
        
        
    }
    
    public TopBannerList() {
        
    }
    
    private TopBannerList(JSONObject json) {
        super(json);
    }
    
    /**
     * Returns null only for a null array; an empty array gives a wrapper holding an empty list.
     */
    public static TopBannerList fromJson(JSONArray json) {
        TopBannerList item = null;
        if (null == json) {
            item = null;
        } else {
            item = new TopBannerList();
            item.setBannerItemList(BannerItem.fromJsonArray(json));
        }
        return item;
    }
    
    /**
     * Stays null until set; fromJson always sets it to a non-null list.
     */
    private List<BannerItem> bannerItemList = null;

	public List<BannerItem> getBannerItemList() {
		return bannerItemList;
	}

	public void setBannerItemList(List<BannerItem> bannerItemList) {
		this.bannerItemList = bannerItemList;
	}
    
    
  
}
