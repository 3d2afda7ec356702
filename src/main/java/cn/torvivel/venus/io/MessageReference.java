/*
 * Wraps a JSON message with a long id used for equality and hashing. Without an "id" key the id
 * comes from System.nanoTime, and toString writes that id back into the JSON.
 */
package cn.torvivel.venus.io;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private long msgid;

	private JSONObject message;

	public MessageReference() {
		assignMsgid();
	}

	public MessageReference(JSONObject message) {
		this();
		this.message = message;

		try {
			if (message.has("id")) {
				// An id found in the JSON replaces the time-based one assigned by this().
				long msgid = message.getLong("id");
				setMsgid(msgid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void assignMsgid() {
		long curMillis = System.nanoTime();
		this.msgid = curMillis;
	}

	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}

	public long getMsgid() {
		return msgid;
	}

	@Override
	public String toString() {
		String result = null;
		try {
			// put changes the wrapped JSONObject itself, so the added id stays on it after this
			// call. If a JSONException occurs, null is returned.
			if (!message.has("id"))
				message.put("id", msgid);
			result = message.toString();
		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MessageReference that = (MessageReference) o;

		if (msgid != that.msgid)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR-ing its upper and lower halves.
		return (int) (msgid ^ (msgid >>> 32));
	}
}
