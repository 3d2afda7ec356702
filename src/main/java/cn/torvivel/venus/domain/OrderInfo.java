/*
 * Maps one order object from a JSON response into a serializable bean, along with a nested score,
 * complaint, coupon, lecture and three UserInfo records. fromJson hands the whole object to the
 * ServiceCallback constructor first. It then reads the order keys only when isSuccess() is true,
 * so a failed response still yields a non-null OrderInfo with every field left at its default.
 * fromJsonArray runs fromJson over each array element. The nested OrderScore and OrderComplain
 * types follow the same null-in, null-out pattern but make no success check.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderInfo extends ServiceCallback implements Serializable{

	public static final String TAG = "OrderInfo";

	private String orderId;
	private UserInfo myAvatar;
	private UserInfo actor;
	private UserInfo player;
	
	private String minutes;
	private String quantity;
	private String startTime;
	private String endTime;
	private String createTime;
	private String dealTime;
	private String cancelTime;
	
	/**
	 * Read with JsonParser.parseInt from "status"; it stays 0 when fromJson skips parsing after a
	 * failed success check.
	 */
	private int status;

	private OrderScore orderScore;
	private OrderComplain orderComplain;
	private CouponsInfo couponsInfo;
	private GroupLecture  groupLecture;
	
	public OrderInfo() {
		super();
	}

	/**
	 * Private, so outside code gets populated instances only through fromJson or empty ones
	 * through the public constructor; the base class receives the complete response object.
	 */
	private OrderInfo(JSONObject json) {
		super(json);
	}
	
	/**
	 * Returns null only for a null argument.
	 */
	public static OrderInfo fromJson(JSONObject json) {
		OrderInfo obj = null;
		if (json != null) {
			obj = new OrderInfo(json);
			// Payload keys are read only after the base class reports success; otherwise the
			// object is returned holding only what ServiceCallback took from the JSON.
			if (obj.isSuccess()) {
				obj.setOrderId(JsonParser.parseString(json, "id"));
				// The JSON key is "avatar" while the field is myAvatar. optJSONObject yields null
				// when a key is absent or not an object, and that null is passed on to
				// UserInfo.fromJson.
				obj.setMyAvatar(UserInfo.fromJson(
						json.optJSONObject("avatar"), true));
				obj.setActor(UserInfo.fromJson(
						json.optJSONObject("actor"), true));
				obj.setPlayer(UserInfo.fromJson(
						json.optJSONObject("player"), false));
				obj.setMinutes(JsonParser.parseString(json, "minutes"));
				obj.setQuantity(JsonParser.parseString(json, "quantity"));

				obj.setCreateTime(JsonParser.parseString(json, "createTime"));
				obj.setStartTime(JsonParser.parseString(json, "startTime"));
				obj.setEndTime(JsonParser.parseString(json, "endTime"));
				obj.setDealTime(JsonParser.parseString(json, "dealTime"));
				obj.setCancelTime(JsonParser.parseString(json, "cancelTime"));				
				
				obj.setStatus(JsonParser.parseInt(json, "status"));
				obj.setOrderScore(OrderScore.fromJson(json.optJSONObject("orderScore")));
				obj.setOrderComplain(OrderComplain.fromJson(json.optJSONObject("orderComplain")));
				// Keys differ from field names here: "coupon" fills couponsInfo and "lecture"
				// fills groupLecture, so renaming either side alone breaks the mapping.
				obj.setCouponsInfo(CouponsInfo.fromJson(json.optJSONObject("coupon")));
				obj.setGroupLecture(GroupLecture.fromJson(json.optJSONObject("lecture")));
			}
		}
		return obj;
	}

	/**
	 * Returns null for a null array and otherwise a list presized to the array length.
	 * optJSONObject(i) gives null for elements that are not objects, and those are skipped, so an
	 * array of three entries with one string yields two orders. Entries whose isSuccess() is false
	 * are still kept, with their fields unset.
	 */
	public static List<OrderInfo> fromJsonArray(JSONArray json) {		
		ArrayList<OrderInfo> list = null;
		if (json != null) {
			int len = json.length();
			list = new ArrayList<OrderInfo>(len);
			for (int i = 0; i < len; i++) {
				OrderInfo obj = OrderInfo.fromJson(json.optJSONObject(i));
				if (obj != null) {
					list.add(obj);
				}
			}
		}
		return list;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public UserInfo getMyAvatar() {
		return myAvatar;
	}

	public void setMyAvatar(UserInfo myAvatar) {
		this.myAvatar = myAvatar;
	}

	public UserInfo getActor() {
		return actor;
	}

	public void setActor(UserInfo actor) {
		this.actor = actor;
	}

	public UserInfo getPlayer() {
		return player;
	}

	public void setPlayer(UserInfo player) {
		this.player = player;
	}

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getDealTime() {
		return dealTime;
	}

	public void setDealTime(String dealTime) {
		this.dealTime = dealTime;
	}

	public String getCancelTime() {
		return cancelTime;
	}

	public void setCancelTime(String cancelTime) {
		this.cancelTime = cancelTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public OrderScore getOrderScore() {
		return orderScore;
	}

	public void setOrderScore(OrderScore orderScore) {
		this.orderScore = orderScore;
	}

	public OrderComplain getOrderComplain() {
		return orderComplain;
	}

	public void setOrderComplain(OrderComplain orderComplain) {
		this.orderComplain = orderComplain;
	}

	public CouponsInfo getCouponsInfo() {
		return couponsInfo;
	}

	public void setCouponsInfo(CouponsInfo couponsInfo) {
		this.couponsInfo = couponsInfo;
	}

	public GroupLecture getGroupLecture() {
		return groupLecture;
	}

	public void setGroupLecture(GroupLecture groupLecture) {
		this.groupLecture = groupLecture;
	}

	/**
	 * Score attached to an order. It has no success check and fills every field whenever the
	 * object is non-null.
	 */
	public static class OrderScore implements Serializable{
		private static final long serialVersionUID = 1L;

		private String id;
		private int stars;
		private String comment;
		private String createTime;
		
		/**
		 * Returns null when the order JSON has no "orderScore" object, so callers of getOrderScore
		 * must allow for null.
		 */
		public static OrderScore fromJson(JSONObject json) {
			OrderScore obj = null;
			if (json != null) {
				obj = new OrderScore();
				obj.setId(JsonParser.parseString(json, "id"));
				obj.setStars(JsonParser.parseInt(json, "stars"));
				obj.setComment(JsonParser.parseString(json, "comment"));
				obj.setCreateTime(JsonParser.parseString(json, "createTime"));		
			}
			return obj;
		}
		
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public int getStars() {
			return stars;
		}

		public void setStars(int stars) {
			this.stars = stars;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getCreateTime() {
			return createTime;
		}

		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}
	}

	/**
	 * Complaint attached to an order, read from "orderComplain"; its status integer is separate
	 * from the order's own status.
	 */
	public static class  OrderComplain implements Serializable{
		private static final long serialVersionUID = 1L;
		
		private String id;
		private int status;
		private String comment;
		private String response;
		private String createTime;
		private String closeTime;
		
		/**
		 * Like OrderScore.fromJson, it returns null for a null object and otherwise reads all six
		 * keys with no success check.
		 */
		public static OrderComplain fromJson(JSONObject json) {
			OrderComplain obj = null;
			if (json != null) {
				obj = new OrderComplain();
				obj.setId(JsonParser.parseString(json, "id"));
				obj.setStatus(JsonParser.parseInt(json, "status"));				
				obj.setComment(JsonParser.parseString(json, "comment"));
				obj.setResponse(JsonParser.parseString(json, "response"));
				obj.setCreateTime(JsonParser.parseString(json, "createTime"));
				obj.setCloseTime(JsonParser.parseString(json, "closeTime"));
			}
			return obj;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getResponse() {
			return response;
		}

		public void setResponse(String response) {
			this.response = response;
		}

		public String getCreateTime() {
			return createTime;
		}

		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}

		public String getCloseTime() {
			return closeTime;
		}

		public void setCloseTime(String closeTime) {
			this.closeTime = closeTime;
		}
	}

}
