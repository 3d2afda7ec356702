/*
 * Supplies the ping and pong messages for the MINA keep-alive filter as fixed JSON strings, built
 * once in the constructor. Incoming messages are classified by comparing their toString form with
 * those strings.
 */
package cn.torvivel.venus.io;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientKeepAliveMessageFactory implements KeepAliveMessageFactory {

	private String request;

	private String response;

	public ClientKeepAliveMessageFactory() {
		// Both objects hold only a msg_type key, so each serialises to a one-field JSON string
		// that is cached in request and response.
		JSONObject requestJson = new JSONObject();
		JSONObject responseJson = new JSONObject();
		try {
			requestJson.put("msg_type", "ping");
			responseJson.put("msg_type", "pong");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request = requestJson.toString();
		response = responseJson.toString();
	}

	@Override
	public boolean isRequest(IoSession session, Object message) {
		// The match is an exact string comparison, so a ping with extra fields or different
		// spacing is not recognised as a keep-alive request.
		String data = message.toString();
		return request.equals(data);
	}

	@Override
	public boolean isResponse(IoSession session, Object message) {
		String data = message.toString();
		return response.equals(data);
	}

	@Override
	public Object getRequest(IoSession session) {
		return request;
	}

	@Override
	public Object getResponse(IoSession session, Object request) {
		// The same cached pong string is returned whatever request arrived.
		return response;
	}

}
