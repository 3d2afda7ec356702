/*
 * Serializable value for one pushed message: sender id, name and avatar, hint text, time, a
 * timestamp string and a type, all set once in the constructor and mostly read through getters.
 */
package cn.torvivel.venus.io;

import java.io.Serializable;
import java.util.Date;

/**
 * 推送消息（保存最近的一条）
 */
public class PushMsg implements Serializable {

	/**
	 * A fixed version id keeps earlier serialized copies readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long from_id;

	private String hint;

	private Date date_time;

	private String ts;

	private String from_name;

	private String from_head;

	private String type;

	public PushMsg(long from_id, String hint, Date date_time, String ts, String from_name, String from_head,
			String type) {
		this.from_id = from_id;
		this.hint = hint;
		this.date_time = date_time;
		this.ts = ts;
		this.from_name = from_name;
		this.from_head = from_head;
		this.type = type;
	}

	public String getHint() {
		return hint;
	}

	public Date getDate_time() {
		return date_time;
	}

	public String getTs() {
		return ts;
	}

	public String getFrom_name() {
		return from_name;
	}

	public String getFrom_head() {
		return from_head;
	}

	public String getType() {
		return type;
	}
}
