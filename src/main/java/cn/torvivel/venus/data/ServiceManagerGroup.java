/*
 * Wraps the lecture ("group") endpoints of the API host, and every URL carries the session token
 * from SessionContext as a query parameter. Write calls collect name/value pairs and a
 * Content-Type header into a Header array and pass them to the inherited getStringResponse or
 * getPutStringResponse helpers. Read calls fetch with HttpKit.getStringResponse and turn the reply
 * into a domain object through parseJsonResponse and that type's fromJson. Icon upload runs its
 * own multipart POST, and the id it returns is the iconId that createNewGroup and updateOldGroup
 * send, so the upload has to finish before either is called with a new icon. No state is kept
 * between calls.
 */
package cn.torvivel.venus.data;

import android.content.Context;

import cn.torvivel.venus.domain.GroupCreateInfoLocal;
import cn.torvivel.venus.domain.GroupLectureDetail;
import cn.torvivel.venus.domain.GroupLectureList;
import cn.torvivel.venus.domain.GroupLectureMemberInfo;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.net.HttpKit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManagerGroup extends ServiceManager {

	public static final String TAG = "ServiceManagerGroup";


	/**
	 * Posts the file at filepath as multipart part "fileUpload" to uploadIcon and returns the
	 * reply's "iconId" string. Any exception (missing file, network failure, a body that is not
	 * JSON, a missing key) is caught and yields null, so callers must check for null before using
	 * the result as an icon id. Each call creates its own DefaultHttpClient and shuts it down in
	 * finally.
	 */
	public static String uploadGroupImageFile(Context context, String filepath) {
		File file = new File(filepath);
		String uri = PropUtils.getApiHost(context) + "/v2/lecture/uploadIcon?token=" + SessionContext.getInstance(context).getToken();
		HttpClient httpclient = null;
		HttpEntity resEntity = null;
		try {
			httpclient = new DefaultHttpClient();
			// Sets the client's protocol version parameter to HTTP/1.1 for this request.
			httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost(uri);
			MultipartEntity reqEntity = new MultipartEntity();
			ContentBody cbFile = new FileBody(file);
			reqEntity.addPart("fileUpload", cbFile);
			httppost.setEntity(reqEntity);
			HttpResponse response = httpclient.execute(httppost);
			resEntity = response.getEntity();
			String jsonStr = EntityUtils.toString(resEntity, "UTF-8");
			JSONObject jsons = new JSONObject(jsonStr);
			String image_id = jsons.getString("iconId");
			return image_id;
		} catch (Exception e) {
			return null;
		} finally {
			// Consuming the entity releases the response stream before the connection manager is
			// shut down. An IOException here is swallowed so it cannot replace the value already
			// returned.
			if (resEntity != null) {
				try {
					resEntity.consumeContent();
				} catch (IOException e) {
				}
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Creates a lecture under the avatar id held in the info object and returns the raw response
	 * string without parsing it. The flags become text: 1 maps to "true" and any other value (0,
	 * 2, -1) maps to "false". For example, getLimitOrNot()==1 and getFreeOrNot()==0 send
	 * capacityLimit=true and payNeed=false. capacity and ticketPrice are sent even when their flag
	 * is false.
	 */
	public static String createNewGroup(Context context,GroupCreateInfoLocal mGroupCreateInfoLocal, String iconId) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(mGroupCreateInfoLocal.getLimitOrNot() == 1){
			params.add(new BasicNameValuePair("capacityLimit", "true"));
		}else{
			params.add(new BasicNameValuePair("capacityLimit", "false"));
		}
		if(mGroupCreateInfoLocal.getFreeOrNot() ==1){
			params.add(new BasicNameValuePair("payNeed", "true"));
		}else{
			params.add(new BasicNameValuePair("payNeed", "false"));
		}
		params.add(new BasicNameValuePair("capacity",mGroupCreateInfoLocal.getLimitPeople()));
		params.add(new BasicNameValuePair("ticketPrice",mGroupCreateInfoLocal.getNotFreePrice()));
		params.add(new BasicNameValuePair("icon",iconId));
		params.add(new BasicNameValuePair("remarks",mGroupCreateInfoLocal.getGroupContent()));
		params.add(new BasicNameValuePair("topic",mGroupCreateInfoLocal.getName()));
		params.add(new BasicNameValuePair("startTime",mGroupCreateInfoLocal.getStartTime()));
		params.add(new BasicNameValuePair("length", mGroupCreateInfoLocal.getGrouplong()));
		// The numeric group type is sent as text, so type 3 goes out as "3".
		params.add(new BasicNameValuePair("category", String.valueOf(mGroupCreateInfoLocal.getGroupType())));
		List<Header> headers = new ArrayList<Header>();
		Header headerJson = new BasicHeader("Content-Type", "application/json");
		headers.add(headerJson);
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/" + mGroupCreateInfoLocal.getMyAvatarId() + "/create?token="
				+ SessionContext.getInstance(context).getToken();
		// The list is copied into an array because the helpers take Header[]. With one header, the
		// array has length 1.
		Header[] hs = new Header[headers.size()];
		headers.toArray(hs);
		String responseStr = getStringResponse(requestUrl, hs, params);
		return responseStr;
	}

	/**
	 * Changes a single lecture field. paramName/paramValue become the only pair, so ("topic","New
	 * title") sends topic=New title. The request goes to update/{lectureid} under avatarid through
	 * getPutStringResponse, and the reply is parsed into a ServiceCallback. A JSONException from
	 * parsing reaches the caller.
	 */
	public static ServiceCallback editMyGroup(Context context, String avatarid, String lectureid, String paramName,
											  String paramValue) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(paramName, paramValue));
		List<Header> headers = new ArrayList<Header>();
		Header headerJson = new BasicHeader("Content-Type", "application/json");
		headers.add(headerJson);
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/" + avatarid + "/update/"+lectureid+"?token="
				+ SessionContext.getInstance(context).getToken();
		Header[] hs = new Header[headers.size()];
		headers.toArray(hs);
		String responseStr = getPutStringResponse(requestUrl, hs, params);
		return ServiceCallback.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * Fetches one page of ready lectures. pageNum and pageSize go into the query unchecked, so 2
	 * and 20 give &page=2&size=20.
	 */
	public static GroupLectureList getActiveGroupLectureList(Context context, int pageNum, int pageSize) throws JSONException{
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/getReadyLecture?token="
				+ SessionContext.getInstance(context).getToken() + "&page=" + pageNum + "&size=" + pageSize;
		String responseStr = HttpKit.getStringResponse(requestUrl);
		return GroupLectureList.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * Joins a lecture with an empty pair list, so only the lecture id in the path, the token and
	 * the header identify the request. Joining goes through getStringResponse, while quitting uses
	 * getPutStringResponse.
	 */
	public static ServiceCallback userJoinGroup(Context context, String lectureId)throws JSONException{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		List<Header> headers = new ArrayList<Header>();
		Header headerJson = new BasicHeader("Content-Type", "application/json");
		headers.add(headerJson);
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/joinLecture/"+lectureId+"?token="
				+ SessionContext.getInstance(context).getToken();
		Header[] hs = new Header[headers.size()];
		headers.toArray(hs);
		String responseStr = ServiceManagerGroup.getStringResponse(requestUrl, hs, params);
		return ServiceCallback.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * Mirrors userJoinGroup against quitLecture, with the same empty pair list, and sends through
	 * getPutStringResponse.
	 */
	public static ServiceCallback userQuitGroup(Context context, String lectureId) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		List<Header> headers = new ArrayList<Header>();
		Header headerJson = new BasicHeader("Content-Type", "application/json");
		headers.add(headerJson);
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/quitLecture/"+lectureId+"?token="
				+ SessionContext.getInstance(context).getToken();
		Header[] hs = new Header[headers.size()];
		headers.toArray(hs);
		String responseStr = ServiceManagerGroup.getPutStringResponse(requestUrl, hs, params);
		return ServiceCallback.fromJson(parseJsonResponse(responseStr));
	}

	public static GroupLectureDetail getGroupLectureDetail(Context context, String lectureId) throws JSONException{
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/getLecture/"+lectureId+"?token="
				+ SessionContext.getInstance(context).getToken();
		String responseStr = HttpKit.getStringResponse(requestUrl);
		return GroupLectureDetail.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * Reads the lecture's control info and parses the reply as a StringServiceCallback.
	 * setLectureControl takes the current state as its oldControlState argument.
	 */
	public static StringServiceCallback getLectureControlInfo (Context context, String lectureId) throws JSONException{
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/getControlInfo/"+lectureId+"?token="
				+ SessionContext.getInstance(context).getToken();
		String responseStr = HttpKit.getStringResponse(requestUrl);
		return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * Toggles control. The negation of oldControlState is sent both as the form pair "controlled"
	 * and in the URL query, so oldControlState=true sends controlled=false in both places. Callers
	 * must pass the current state, not the desired one; passing the desired state flips it the
	 * other way.
	 */
	public static ServiceCallback setLectureControl(Context context, String lectureId, boolean oldControlState) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String controll;
		// the new state is the opposite of the current one
		if(oldControlState == false){
			params.add(new BasicNameValuePair("controlled", "true"));
			controll = "true";
		}else{
			params.add(new BasicNameValuePair("controlled", "false"));
			controll = "false";
		}
		List<Header> headers = new ArrayList<Header>();
		Header headerJson = new BasicHeader("Content-Type", "application/json");
		headers.add(headerJson);
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/updateControlInfo/"+lectureId+"?controlled="+controll+"&token="
				+ SessionContext.getInstance(context).getToken();
		Header[] hs = new Header[headers.size()];
		headers.toArray(hs);
		String responseStr = ServiceManagerGroup.getPutStringResponse(requestUrl, hs, params);
		return ServiceCallback.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * Requests one page of members with pageOrNot=true. For example, pageNum 1 and pageSize 50
	 * append &page=1&size=50.
	 */
	public static GroupLectureMemberInfo getGroupLectureMemberInfo(Context context, String lectureId, int pageNum, int pageSize) throws JSONException{
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/getMemberList/"+lectureId+"?token="
				+ SessionContext.getInstance(context).getToken() + "&pageOrNot=true&page="+pageNum +"&size="+pageSize;
		String responseStr = HttpKit.getStringResponse(requestUrl);
		return GroupLectureMemberInfo.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * Sends pageOrNot=false with no page or size, so the whole member list comes back in the same
	 * GroupLectureMemberInfo shape as the paged call.
	 */
	public static GroupLectureMemberInfo getAllGroupLectureMemberInfo(Context context, String lectureId) throws JSONException{
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/getMemberList/"+lectureId+"?token="
				+ SessionContext.getInstance(context).getToken() + "&pageOrNot=false";
		String responseStr = HttpKit.getStringResponse(requestUrl);
		return GroupLectureMemberInfo.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * userIdentity and process are pasted into the query without URL encoding. Values containing
	 * '&', '=' or spaces would change the query, so callers must pass values already safe there.
	 */
	public static GroupLectureList getMyGroupLectureList(Context context, String userIdentity, String process, int pageNum, int pageSize) throws JSONException{
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/getUserLectureList?token="
				+ SessionContext.getInstance(context).getToken()+"&userIdentity="+userIdentity+"&process="+process+"&page="+pageNum +"&size="+pageSize;
		String responseStr = HttpKit.getStringResponse(requestUrl);
		return GroupLectureList.fromJson(parseJsonResponse(responseStr));
	}

	/**
	 * Builds the same pairs in the same order as createNewGroup but targets update/{id}, taking
	 * the id from getOld().getId(). getOld() must therefore be non-null, or a NullPointerException
	 * is thrown. Nothing is parsed, so no JSONException is declared, and the raw response string
	 * is returned.
	 */
	public static String updateOldGroup(Context context, GroupCreateInfoLocal mGroupCreateInfoLocal, String iconId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(mGroupCreateInfoLocal.getLimitOrNot() == 1){
			params.add(new BasicNameValuePair("capacityLimit", "true"));
		}else{
			params.add(new BasicNameValuePair("capacityLimit", "false"));
		}

		if(mGroupCreateInfoLocal.getFreeOrNot() ==1){
			params.add(new BasicNameValuePair("payNeed", "true"));
		}else{
			params.add(new BasicNameValuePair("payNeed", "false"));
		}

		params.add(new BasicNameValuePair("capacity",mGroupCreateInfoLocal.getLimitPeople()));
		params.add(new BasicNameValuePair("ticketPrice",mGroupCreateInfoLocal.getNotFreePrice()));
		params.add(new BasicNameValuePair("icon",iconId));
		params.add(new BasicNameValuePair("remarks",mGroupCreateInfoLocal.getGroupContent()));
		params.add(new BasicNameValuePair("topic",mGroupCreateInfoLocal.getName()));
		params.add(new BasicNameValuePair("startTime",mGroupCreateInfoLocal.getStartTime()));
		params.add(new BasicNameValuePair("length", mGroupCreateInfoLocal.getGrouplong()));
		params.add(new BasicNameValuePair("category", String.valueOf(mGroupCreateInfoLocal.getGroupType())));

		List<Header> headers = new ArrayList<Header>();
		Header headerJson = new BasicHeader("Content-Type", "application/json");
		headers.add(headerJson);
		String requestUrl = PropUtils.getApiHost(context) + "/v2/lecture/update/" + mGroupCreateInfoLocal.getOld().getId() + "?token="
				+ SessionContext.getInstance(context).getToken();
		Header[] hs = new Header[headers.size()];
		headers.toArray(hs);
		String responseStr = getStringResponse(requestUrl, hs, params);
		return responseStr;
	}
}
