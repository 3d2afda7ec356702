/*
 * Serializable holder pairing an avatar id with its price, kept as text. It has no logic beyond
 * getters and setters.
 */
package cn.torvivel.venus.activity.chatnow;

import java.io.Serializable;

/**
 * 虚拟形象服务定价
 */
public class AvatarPrice implements Serializable {

	public static final String TAG = "AvatarPrice";
	private static final long serialVersionUID = -203201005022310001L;


	private Long myAvatarId;
	
	/**
	 * Kept as a String; any numeric parsing is left to the caller.
	 */
	private String price;

	
	public Long getMyAvatarId() {
		return myAvatarId;
	}

	public void setMyAvatarId(Long myAvatarId) {
		this.myAvatarId = myAvatarId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	

	
}
