/*
 * Holds the extra values a successful service reply carries: call price, quantity and minutes, a
 * redial threshold and rest time, room entry and cover flags, room existence state and chat
 * limits. fromJson builds the ServiceCallback base from the JSON first, and fills these fields
 * only when isSuccess() reports success; otherwise they keep their field defaults.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;

import org.json.JSONObject;

public class StringServiceCallback extends ServiceCallback implements Serializable {

    private final static long serialVersionUID = -5234459239878479435L;
    /**
     * Price, quantity and minutes are kept as the raw strings from the JSON, with no numeric
     * parsing.
     */
    private String price;    //费用
    private String quantity; //期数
    private String minutes;  //通话时长

    private int    limitPrice;    //连拨门限
    private int    restTime;      //休息时间

    private int identity = 0;
    private boolean isEnter = false; //是否能进入房间
    private boolean canCreate = false;//用来控制客户端是否显示直播封面

    private int    completion;    //房间存在状态，用来判断房间是否还存在

    /**
     * Starts true, but a successful fromJson overwrites it with the parsed value, so true holds
     * only for objects that were never parsed.
     */
    private boolean canFreeChat = true;
    private boolean controlInfo = true; //用来判断是否限制敏感词

    public StringServiceCallback() {
        super();
    }

    public StringServiceCallback(JSONObject json) {
        super(json);
    }

    /**
     * Returns null only for null input. A failed reply still returns the object with its fields at
     * their defaults, so callers must check isSuccess() before trusting them.
     */
    public static StringServiceCallback fromJson(JSONObject json) {
        StringServiceCallback callback = null;
        if (null == json) {
            callback = null;
        } else {
            callback = new StringServiceCallback(json);
            if (callback.isSuccess()) {
                callback.setPrice(JsonParser.parseString(json, "price"));
                callback.setQuantity(JsonParser.parseString(json, "quantity"));
                callback.setMinutes(JsonParser.parseString(json, "minutes"));
                callback.setLimitPrice(JsonParser.parseInt(json, "limitPrice"));//连拨门限
                // The JSON key is "rest", not "restTime".
                callback.setRestTime(JsonParser.parseInt(json, "rest"));
                // canFreeChat is read from the "result" key, not from a key of its own name.
                callback.setCanFreeChat(JsonParser.parseBoolean(json, "result"));
                callback.setControlInfo(JsonParser.parseBoolean(json, "controlInfo"));

                callback.setIdentity(JsonParser.parseInt(json, "identity"));
                callback.setIsEnter(JsonParser.parseBoolean(json, "isEnter"));
                callback.setCanCreate(JsonParser.parseBoolean(json, "canCreate"));

                callback.setCompletion(JsonParser.parseInt(json, "completion"));
            }
        }
        return callback;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public int getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(int limitPrice) {
        this.limitPrice = limitPrice;
    }

    public int getRestTime() {
        return restTime;
    }

    public void setRestTime(int restTime) {
        this.restTime = restTime;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public boolean isCanFreeChat() {
        return canFreeChat;
    }

    public void setCanFreeChat(boolean canFreeChat) {
        this.canFreeChat = canFreeChat;
    }

    public boolean isControlInfo() {
        return controlInfo;
    }

    public void setControlInfo(boolean controlInfo) {
        this.controlInfo = controlInfo;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public boolean isEnter() {
        return isEnter;
    }

    public void setIsEnter(boolean isEnter) {
        this.isEnter = isEnter;
    }

    public boolean isCanCreate() {
        return canCreate;
    }

    public void setCanCreate(boolean canCreate) {
        this.canCreate = canCreate;
    }

    public int getCompletion() {
        return completion;
    }

    public void setCompletion(int completion) {
        this.completion = completion;
    }
}
