/*
 * Online states, each with a numeric code and a Chinese label. fromCode(2) gives BUSY, and
 * fromCode(0) gives null.
 */
package cn.torvivel.venus.io;

public enum OnlineStatus {

	ONLINE(1, "在线"), BUSY(2, "忙碌"), GONE(3, "离开"), INVISIBLE(4, "隐身"), OFFLINE(5,
			"离线");

	private int code;
	private String local;

	private OnlineStatus(int code, String local) {
		this.code = code;
		this.local = local;
	}

	/**
	 * Returns the Chinese label rather than the constant name.
	 */
	public String toString() {
		return local;
	}

	public int getCode() {
		return code;
	}

	public static OnlineStatus fromCode(int code) {

		for (OnlineStatus type : OnlineStatus.values()) {
			if (type.getCode() == code) {
				return type;
			}
		}

		return null;
	}
}
