/*
 * Static wrappers over a remote HTTP API for prefectures (local areas), certification applications
 * and the certificate profile sections: base info, qualifications, work history, training and
 * attachments. Most methods build a URL from PropUtils.getApiHost plus a path, add the session
 * token from SessionContext as a query parameter, and send the request through HttpKit or one of
 * the ServiceManager request helpers. They then unwrap the response with
 * ServiceManager.parseJsonResponse or parseArrayResponse and hand the result to a domain type's
 * fromJson. The two upload methods instead run their own multipart POST and return the first name
 * in the response's fileList, or null on any failure. Create and update pairs build the same body,
 * but update sends it with PUT and adds the ids of the existing records.
 */
package cn.torvivel.venus.data;

import android.content.Context;
import android.util.Log;

import cn.torvivel.venus.domain.AvatarCharacterList;
import cn.torvivel.venus.domain.CertificateList;
import cn.torvivel.venus.domain.LocalAreaDetail;
import cn.torvivel.venus.domain.LocalAreaList;
import cn.torvivel.venus.domain.RenzhengInfo;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.ZhengshuAllInfo;
import cn.torvivel.venus.domain.ZhengshuBaseInfo;
import cn.torvivel.venus.domain.ZhengshuFujianList;
import cn.torvivel.venus.domain.ZhengshuPeixunList;
import cn.torvivel.venus.domain.ZhengshuWorkList;
import cn.torvivel.venus.domain.ZhengshuZizhiList;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.StringKit;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the ServiceManager helpers are called by qualified name, so no
 * instance is needed and no state is kept between calls beyond what SessionContext holds.
 */
public class ServiceManagerLocalArea extends ServiceManager {
	public static final String TAG = "ServiceManagerLocalArea";
	/**
	 * Holds the fully qualified class name; it is the log tag used when getCertificateRenzhengInfo
	 * writes the raw response.
	 */
	private static String tag = ServiceManagerLocalArea.class.getName();
	
	/**
	 * 上传认证文件
	 * @param context
	 * @param filename
	 * @param filepath
	 * @return
	 */
	public static String uploadRenzhengImageFile(Context context, String filename, String filepath){
		
		File file = new File(filepath);
		// The caller's filename becomes a path segment, so the server receives it in the URL
		// rather than in the multipart body; only the token is passed as a query parameter.
		String url = PropUtils.getApiHost(context) + "/v2/certification/uploadReviewFile/" + filename + "?token=" + SessionContext.getInstance(context).getToken();
		
		HttpClient httpclient = null;
		HttpEntity resEntity = null;
		try {
		    // A new client is created for each call and torn down in the finally block, so no
		    // connection pool is shared between uploads.
		    httpclient = new DefaultHttpClient();
		    // Sets the client's protocol version parameter so the POST is sent as HTTP/1.1.
		    httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		    HttpPost httppost = new HttpPost(url);
		    MultipartEntity entity = new MultipartEntity();
		    ContentBody fileBody = new FileBody(file);
		    // The file content travels as the single multipart part named fileUpload; FileBody
		    // reads the file from disk only when the request is executed, so a missing path fails
		    // inside execute and ends up in the catch.
		    entity.addPart("fileUpload", fileBody);
		    httppost.setEntity(entity);
		    HttpResponse response = httpclient.execute(httppost);
		    resEntity = response.getEntity();
		    // The whole response body is read into memory and decoded as UTF-8 before JSON
		    // parsing.
		    String jsonResult = EntityUtils.toString(resEntity, "UTF-8");
		    JSONObject obj = new JSONObject(jsonResult);
			// getJSONArray throws if fileList is absent, and getString(0) throws if the array is
			// empty; both are caught below, so either case makes the method return null.
			JSONArray jsonArray = obj.getJSONArray("fileList");
			String filenameStr = jsonArray.getString(0);
			return filenameStr;
		} catch (Exception e) {
		} finally {
		    // consumeContent drains and releases the response stream; its IOException is ignored
		    // so cleanup cannot replace the value already returned from the try block.
		    try { if (resEntity != null) {resEntity.consumeContent();} } catch (IOException e) {}
		    if(httpclient != null){
		    	// Shutting down the connection manager closes the per-call client's connections;
		    	// it runs on success and on failure alike because it sits in finally.
		    	httpclient.getConnectionManager().shutdown();
		    }
		    
		}
		// Reached only when something in the try block threw, such as a network error, an
		// unreadable file or an unexpected response shape; callers must treat null as a failed
		// upload.
		return null;
	}
	
	/**
	 * 新业务：证书类型
	 */
	public static CertificateList getCertificateList(Context context) throws JSONException{
		// Fetches the full set of certificate types for the current token, with no paging
		// parameters.
		String url = PropUtils.getApiHost(context) + "/v2/certification/getAll?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		// The array variant of envelope parsing is used here, whereas the single-application
		// lookup below uses the object variant.
		return CertificateList.fromJson(ServiceManager.parseArrayResponse(json));
	}
	
	/**
	 * 新业务：获取证书认证申请结果数据
	 */
	public static RenzhengInfo getCertificateRenzhengInfo(Context context, String certificationId) throws JSONException{
		// certificationId is placed as a path segment between certification and getApplyInfo.
		String url = PropUtils.getApiHost(context) + "/v2/certification/"+certificationId+"/getApplyInfo?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		// Logs the raw response body at debug level before parsing, using the class-name tag.
		Log.d(tag, json);
		return RenzhengInfo.fromJson(ServiceManager.parseJsonResponse(json));
	}
	
	/**
	 * 获取所有地域（分页）
	 */
	public static LocalAreaList getAllLocalAreaList(Context context, int page, int size) throws JSONException{
		// page and size are passed straight through as query parameters, and the fixed path
		// segment all selects the unfiltered listing that getUserLocalAreaList otherwise chooses
		// through its type argument.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/getPrefectureList/all?token=" + SessionContext.getInstance(context).getToken()+ "&page=" + page + "&size=" + size;
		String json = HttpKit.getStringResponse(url);
		return LocalAreaList.fromJson(ServiceManager.parseJsonResponse(json));
	}
	/**
	 * 获取所有地域（分页）并搜索其中的结果
	 */
	public static LocalAreaList searchAllLocalAreaList(Context context, int page, int size, String searchName) throws JSONException{
		// Same request as getAllLocalAreaList with one extra name query parameter that narrows the
		// result by searchName.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/getPrefectureList/all?token=" + SessionContext.getInstance(context).getToken()+ "&page=" + page + "&size=" + size + "&name=" + searchName;
		String json = HttpKit.getStringResponse(url);
		return LocalAreaList.fromJson(ServiceManager.parseJsonResponse(json));
	}
	/**
	 * 获取用户各种类型地域（分页）
	 */
	public static LocalAreaList getUserLocalAreaList(Context context, String type, int page, int size) throws JSONException{
		// type replaces the fixed all segment of the other listing calls, so the server picks
		// which category of the user's prefectures to return.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/getPrefectureList/"+type+"?token=" + SessionContext.getInstance(context).getToken()+ "&page=" + page + "&size=" + size;
		String json = HttpKit.getStringResponse(url);
		return LocalAreaList.fromJson(ServiceManager.parseJsonResponse(json));
	}
	/**
	 * 获取用户进入的地域（不包括已结束的）
	 */
	public static LocalAreaList getEnteredLocalAreaList(Context context) throws JSONException{
		// include=false asks for entered prefectures without finished ones; the response is an
		// array and is parsed with fromJsonMy rather than fromJson.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/getPrefectureList/entered?token=" + SessionContext.getInstance(context).getToken() + "&include=false";
		String json = HttpKit.getStringResponse(url);
		return LocalAreaList.fromJsonMy(ServiceManager.parseArrayResponse(json));
	}
	/**
	 * 获取用户进入的地域（包括已结束的）
	 */
	public static LocalAreaList getMyLocalAreaList(Context context) throws JSONException{
		// Differs from getEnteredLocalAreaList only in include=true, which also returns finished
		// prefectures.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/getPrefectureList/entered?token=" + SessionContext.getInstance(context).getToken() + "&include=true";
		String json = HttpKit.getStringResponse(url);
		return LocalAreaList.fromJsonMy(ServiceManager.parseArrayResponse(json));
	}
	/**
	 * 获取地域详情
	 */
	public static LocalAreaDetail getLocalAreaDetail(Context context, String prefectureId) throws JSONException{
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/"+prefectureId+"/getInfo?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return LocalAreaDetail.fromJson(ServiceManager.parseJsonResponse(json));
	}
	
	/**
	 * 获取本地地域角色列表
	 */
	public static AvatarCharacterList getLocalAvatarCharacterList(Context context, String prefectureId) throws JSONException{
		// Returns the character list for one prefecture, parsed with the fromJsonLocal variant of
		// AvatarCharacterList.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/"+prefectureId+"/getPrefectureCharList?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return AvatarCharacterList.fromJsonLocal(ServiceManager.parseJsonResponse(json));
	}
	
	/**
	 * 用户是否可以使用该地域身份信息
	 * 
	 * @param context
	 * @param prefectureId
	 * @param avatarName
	 */
	public static StringServiceCallback getUserCanUseAvatar(Context context, String prefectureId, String avatarName)
			throws JSONException {
		// avatarName is a path segment after canCreate, scoped to one prefecture; the result comes
		// back as a StringServiceCallback for the caller to inspect.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/" + prefectureId + "/canCreate/"+avatarName+
										"?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return StringServiceCallback.fromJson(ServiceManager.parseJsonResponse(json));
	}
	/**
	 * 是否可以使用该地域身份信息
	 * 
	 * @param context
	 * @param avatarName
	 */
	public static StringServiceCallback getTaUserCanUseAvatar(Context context, String avatarName)
			throws JSONException {
		// Same check as the prefecture-scoped overload, but without a prefecture segment in the
		// path.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/canCreate/"+avatarName+
										"?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return StringServiceCallback.fromJson(ServiceManager.parseJsonResponse(json));
	}
	
	/**
	 * 获取地域基础信息状态
	 */
	public static StringServiceCallback getUserLocalAreaRenzheng(Context context, String prefectureId)
			throws JSONException {
		// Queries the user's identity status for the prefecture; the string answer is wrapped in
		// StringServiceCallback.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/" + prefectureId + "/userIdentity?token="+ SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return StringServiceCallback.fromJson(ServiceManager.parseJsonResponse(json));
	}
	
	/**
	 * 获取地域结算状态
	 */
	public static StringServiceCallback getUserLocalAreaSettle(Context context, String prefectureId)
			throws JSONException {
		// Queries whether the user has entered the prefecture, which is the settlement state the
		// settle methods below change.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/" + prefectureId + "/isEnter?token="+ SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return StringServiceCallback.fromJson(ServiceManager.parseJsonResponse(json));
	}
	
	/**
	 * 地域区内用户认证
	 * 
	 * @param context
	 * @param prefectureId
	 * @param code
	 */
	public static ServiceCallback localAreaUserRenzheng(Context context, String prefectureId, String code)
			throws JSONException {

		// The parameter list stays empty, so every value this request carries is in the URL: the
		// prefecture id in the path, plus token and code in the query.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);

		String url = PropUtils.getApiHost(context) + "/v2/prefecture/" + prefectureId + "/bindingIdentity?token=" + SessionContext.getInstance(context).getToken()+"&code="+code;
		// The helper takes a Header array, so the one-element list is copied into an array of
		// matching size.
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		// Sent through ServiceManager.getStringResponse with the empty parameter list, and the
		// reply is read as a ServiceCallback.
		String serverResponseMessage = ServiceManager.getStringResponse(url, headers, parameters);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 获取该地域结算方式列表
	 * 
	 * @param context
	 * @param prefectureId
	 * @return
	 * @throws JSONException
	 */
	public static List<String> getLocalSettleType(Context context, String prefectureId) throws JSONException {
		// Fetches the settlement methods the prefecture offers; each entry of the enterway array
		// is one method.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/" + prefectureId + "/enterway?token="+ SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		// The object variant of envelope parsing is used, and the list is taken from its enterway
		// field.
		JSONArray jsonArray = ServiceManager.parseJsonResponse(json).optJSONArray("enterway");
		String enterways[] = new String[jsonArray.length()]; 
		// Copies each array element into a String array in server order; getString converts
		// non-string elements to their string form.
		for (int i=0;i<jsonArray.length();i++) {
			enterways[i] = jsonArray.getString(i);
			System.out.println(enterways[i]);
		}
		// The array is copied into a List in the same order, so an enterway array of three entries
		// gives a list of three in that order.
		List<String> list = new ArrayList<String>();
		String enterway = "";
		if(enterways != null){
			for (int i = 0; i < enterways.length; i++) {
				enterway = enterways[i];
				list.add(enterway);
			}
		}
		return list;
	}
	
	/**
	 * 地域结算直接付费
	 * 
	 * @param context
	 * @param prefectureId
	 */
	public static ServiceCallback localAreaSettleDirect(Context context, String prefectureId)
			throws JSONException {

		// Like the other parameterless POSTs here, the request body is empty and the prefecture id
		// in the path is the only argument.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);

		String url = PropUtils.getApiHost(context) + "/v2/prefecture/" + prefectureId + "/enterDirect?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		String serverResponseMessage = ServiceManager.getStringResponse(url, headers, parameters);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 地域结算代码付费
	 * 
	 * @param context
	 * @param prefectureId
	 */
	public static ServiceCallback localAreaSettleCode(Context context, String prefectureId, String code)
			throws JSONException {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);

		// The settlement code travels as a code query parameter next to the token, not in a body.
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/" + prefectureId + "/enterByCode?token=" + SessionContext.getInstance(context).getToken()+"&code="+code;
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		String serverResponseMessage = ServiceManager.getStringResponse(url, headers, parameters);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 地域结算附件付费
	 * 
	 * @param context
	 * @param prefectureId
	 */
	public static ServiceCallback localAreaSettleAttach(Context context, String prefectureId, String imgs)
			throws JSONException {
		
		// imgs must be the text of a JSON array; new JSONArray throws JSONException for anything
		// else, and that exception propagates to the caller before any request is made.
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray(imgs);
		// The body sent is an object whose filename field holds that array unchanged.
		jo.put("filename", ja);
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);
		
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/" + prefectureId + "/enterByReview?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		// getStringResponseForJson sends the JSONObject as the request body, unlike the
		// parameter-list helper used by the code and direct settlement methods.
		String responseMessage = ServiceManager.getStringResponseForJson(url, headers, jo);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(responseMessage));
	}
	
	/**
	 * 上传结算附件文件
	 * @param context
	 * @param filepath
	 * @return
	 */
	public static String uploadSettleAttachFile(Context context, String filepath){
		
		File file = new File(filepath);
		String url = PropUtils.getApiHost(context) + "/v2/prefecture/uploadReviewFile?token=" + SessionContext.getInstance(context).getToken();
		
		HttpClient httpclient = null;
		HttpEntity resEntity = null;
		try {
		    httpclient = new DefaultHttpClient();
		    httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		    HttpPost httppost = new HttpPost(url);
		    MultipartEntity entity = new MultipartEntity();
		    ContentBody fileBody = new FileBody(file);
		    entity.addPart("fileUpload", fileBody);
		    httppost.setEntity(entity);
		    HttpResponse response = httpclient.execute(httppost);
		    resEntity = response.getEntity();
		    String jsonResult = EntityUtils.toString(resEntity, "UTF-8");
		    JSONObject obj = new JSONObject(jsonResult);
			JSONArray jsonArray = obj.getJSONArray("fileList");
			// The first entry of fileList is returned as the stored file name; as in the
			// certification upload, a missing or empty fileList or any other failure yields null.
			String image_id = jsonArray.getString(0);
			return image_id;
		} catch (Exception e) {
		} finally {
		    try { if (resEntity != null) {resEntity.consumeContent();} } catch (IOException e) {}
		    if(httpclient != null){
		    	httpclient.getConnectionManager().shutdown();
		    }
		    
		}
		return null;
	}
	
	
	/**
	 * 地域结算新增业务资质认证
	 * 
	 * @param context
	 * @param certificationId
	 * @param imgs
	 */
	public static ServiceCallback localAreaNewRenzheng(Context context, String certificationId, String imgs)
			throws JSONException {
		
		JSONObject jo = new JSONObject();
		// otherFile is added only when imgs is non-empty, so a null or empty imgs sends an empty
		// JSON object; non-empty text must parse as a JSON array or JSONException is thrown.
		if(StringKit.isNotEmpty(imgs)){
			JSONArray ja = new JSONArray(imgs);
			jo.put("otherFile", ja);
		}
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);
		
		// certificationId is the path segment before apply, and the token is the only query
		// parameter.
		String url = PropUtils.getApiHost(context) + "/v2/certification/" + certificationId + "/apply?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		String responseMessage = ServiceManager.getStringResponseForJson(url, headers, jo);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(responseMessage));
	}
	
	/**
	 * 是否可以添加身份
	 * 
	 * @param context
	 * @return
	 * @throws JSONException
	 */
	public static StringServiceCallback getUserCanUseAvatar(Context context)
			throws JSONException {
		// This context-only overload calls the actors infocompletion endpoint rather than the
		// prefecture canCreate endpoints used by the other two checks.
		String url = PropUtils.getApiHost(context) + "/v2/actors/infocompletion?token="+ SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return StringServiceCallback.fromJson(ServiceManager.parseJsonResponse(json));
	}
	
	//------------------------------------------------------------------分割线
	//新的证书业务
	
	/**
	 * 获取所有证书填写资料（证书基本信息）
	 */
	public static ZhengshuAllInfo getZhengshuAllInfo(Context context, String certificateId) throws JSONException{
		// Gets every filled-in section for one certificate in a single object, keyed by
		// certificateId in the path.
		String url = PropUtils.getApiHost(context) + "/v2/certification/"+certificateId+"/getInfo?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return ZhengshuAllInfo.fromJson(ServiceManager.parseJsonResponse(json));
	}
	
	/**
	 * 获取基础信息（证书基本信息）
	 */
	public static ZhengshuBaseInfo getZhengshuBaseInfo(Context context) throws JSONException{
		// Base info is per user, not per certificate, so only the token and include=true are sent.
		String url = PropUtils.getApiHost(context) + "/v2/baseInfo/getInfo?token=" + SessionContext.getInstance(context).getToken()+ "&include=true";
		String json = HttpKit.getStringResponse(url);
		return ZhengshuBaseInfo.fromJson(ServiceManager.parseJsonResponse(json));
	}
	
	/**
	 * 创建基础信息（证书基本信息）
	 */
	public static ServiceCallback createZhengshuBaseInfo(Context context, ZhengshuBaseInfo mApplyAvatarInfo)
			throws JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// The same seven fields are sent by create and update; a null getter value is passed into
		// BasicNameValuePair as is.
		parameters.add(new BasicNameValuePair("phone", mApplyAvatarInfo.getPhoneNo()));
		parameters.add(new BasicNameValuePair("realname", mApplyAvatarInfo.getRealName()));
		parameters.add(new BasicNameValuePair("idcard", mApplyAvatarInfo.getIdCard()));
		parameters.add(new BasicNameValuePair("idcardFront", mApplyAvatarInfo.getIdCardPicFrontId()));
		parameters.add(new BasicNameValuePair("idcardBack", mApplyAvatarInfo.getIdCardPicBackId()));
		parameters.add(new BasicNameValuePair("country", mApplyAvatarInfo.getCountry()));
		parameters.add(new BasicNameValuePair("city", mApplyAvatarInfo.getCity()));
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);

		String url = PropUtils.getApiHost(context) + "/v2/baseInfo/createInfo?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		// Create posts the seven pairs through getStringResponse; the matching update uses
		// getPutStringResponse.
		String serverResponseMessage = ServiceManager.getStringResponse(url, headers, parameters);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 更新基础信息（证书基本信息），使用PUT
	 * @param context
	 * @param mApplyAvatarInfo
	 * @return
	 * @throws JSONException
	 */
	public static ServiceCallback updateZhengshuBaseInfo(Context context, ZhengshuBaseInfo mApplyAvatarInfo)
			throws JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("phone", mApplyAvatarInfo.getPhoneNo()));
		parameters.add(new BasicNameValuePair("realname", mApplyAvatarInfo.getRealName()));
		parameters.add(new BasicNameValuePair("idcard", mApplyAvatarInfo.getIdCard()));
		parameters.add(new BasicNameValuePair("idcardFront", mApplyAvatarInfo.getIdCardPicFrontId()));
		parameters.add(new BasicNameValuePair("idcardBack", mApplyAvatarInfo.getIdCardPicBackId()));
		parameters.add(new BasicNameValuePair("country", mApplyAvatarInfo.getCountry()));
		parameters.add(new BasicNameValuePair("city", mApplyAvatarInfo.getCity()));
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);
		
		String url = PropUtils.getApiHost(context) + "/v2/baseInfo/updateInfo?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		// The only difference from createZhengshuBaseInfo is this PUT helper and the updateInfo
		// path; no record id is sent because base info is looked up by token.
		String serverResponseMessage = ServiceManager.getPutStringResponse(url, headers, parameters);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 获取资质证书列表（证书基本信息）
	 */
	public static ZhengshuZizhiList getZhengshuZizhiList(Context context) throws JSONException{
		// The qualification list comes back as an array envelope and is parsed by
		// ZhengshuZizhiList.fromJson.
		String url = PropUtils.getApiHost(context) + "/v2/proQualication/getInfo?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return ZhengshuZizhiList.fromJson(ServiceManager.parseArrayResponse(json));
	}
	
	/**
	 * 创建资质证书信息（证书基本信息）
	 */
	public static ServiceCallback createZhengshuZizhiList(Context context, ZhengshuZizhiList.ZhengshuZizhi zhengshuZizhi)
			throws JSONException {
		
		// The body is an object with a proList array holding one or two qualification objects
		// built from the first and second field sets.
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jo1 = new JSONObject();
		jo1.put("proName", zhengshuZizhi.getName());
		jo1.put("proNumber", zhengshuZizhi.getNumber());
		jo1.put("proScan", zhengshuZizhi.getScanPic());
		// The first entry is always added, even when its fields are empty.
		ja.put(jo1);
		
		// A second entry is added only when name2 is non-empty, so a set number2 or scan picture
		// with an empty name2 is dropped; with name2 set, proList has two entries.
		if(StringKit.isNotEmpty(zhengshuZizhi.getName2())){
			JSONObject jo2 = new JSONObject();
			jo2.put("proName", zhengshuZizhi.getName2());
			jo2.put("proNumber", zhengshuZizhi.getNumber2());
			jo2.put("proScan", zhengshuZizhi.getScanPic2());
			ja.put(jo2);
		}
		jo.put("proList", ja);
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);

		String url = PropUtils.getApiHost(context) + "/v2/proQualication/createInfo?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		String serverResponseMessage = ServiceManager.getStringResponseForJson(url, headers, jo);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 更新资质证书信息
	 */
	public static ServiceCallback updateZhengshuZizhiList(Context context, ZhengshuZizhiList.ZhengshuZizhi zhengshuZizhi, ZhengshuZizhiList.ZhengshuZizhi updatehengshuZizhi)
			throws JSONException {
		
		// zhengshuZizhi is the existing record and supplies only ids; updatehengshuZizhi supplies
		// every value sent.
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jo1 = new JSONObject();
		// When there is no existing record, the entries go without proId; otherwise the first
		// entry carries getId and the second carries getId2.
		if(zhengshuZizhi!=null){
			jo1.put("proId", zhengshuZizhi.getId());
		}
		jo1.put("proName", updatehengshuZizhi.getName());
		jo1.put("proNumber", updatehengshuZizhi.getNumber());
		jo1.put("proScan", updatehengshuZizhi.getScanPic());
		ja.put(jo1);
		
		// Unlike create, the second entry is kept if any one of name2, number2 or scanPic2 is
		// non-empty; for example, only scanPic2 set still sends two entries.
		if(StringKit.isNotEmpty(updatehengshuZizhi.getName2()) || StringKit.isNotEmpty(updatehengshuZizhi.getNumber2()) || StringKit.isNotEmpty(updatehengshuZizhi.getScanPic2())){
			JSONObject jo2 = new JSONObject();
			if(zhengshuZizhi!=null){
				jo2.put("proId", zhengshuZizhi.getId2());
			}
			jo2.put("proName", updatehengshuZizhi.getName2());
			jo2.put("proNumber", updatehengshuZizhi.getNumber2());
			jo2.put("proScan", updatehengshuZizhi.getScanPic2());
			ja.put(jo2);
		}
		jo.put("proList", ja);
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);
		
		String url = PropUtils.getApiHost(context) + "/v2/proQualication/updateInfo?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		// Sent with PUT as a JSON body to updateInfo, paired with createInfo via POST for the same
		// proList shape.
		String serverResponseMessage = ServiceManager.getPutStringResponseForJson(url, headers, jo);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 获取工作经历列表（证书基本信息）
	 */
	public static ZhengshuWorkList getZhengshuWorkList(Context context) throws JSONException{
		// Work history is returned as an array envelope and parsed into ZhengshuWorkList.
		String url = PropUtils.getApiHost(context) + "/v2/workhistory/getInfo?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return ZhengshuWorkList.fromJson(ServiceManager.parseArrayResponse(json));
	}
	
	/**
	 * 创建工作经历信息
	 */
	public static ServiceCallback createZhengshuWorkList(Context context, ZhengshuWorkList.ZhengshuWork zhengshuWork)
			throws JSONException {
		
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jo1 = new JSONObject();
		// The first work entry always carries the four fields begin, end, organization and job,
		// each taken from the first field set.
		jo1.put("workingBegin", zhengshuWork.getBeginTime());
		jo1.put("workingEnd", zhengshuWork.getEndTime());
		jo1.put("workingOrg", zhengshuWork.getOrganization());
		jo1.put("workingJob", zhengshuWork.getJob());
		ja.put(jo1);
		
		// The second entry is added only when beginTime2 is non-empty; the other second fields
		// alone do not produce it.
		if(StringKit.isNotEmpty(zhengshuWork.getBeginTime2())){
			JSONObject jo2 = new JSONObject();
			jo2.put("workingBegin", zhengshuWork.getBeginTime2());
			jo2.put("workingEnd", zhengshuWork.getEndTime2());
			jo2.put("workingOrg", zhengshuWork.getOrganization2());
			jo2.put("workingJob", zhengshuWork.getJob2());
			ja.put(jo2);
		}
		jo.put("workList", ja);
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);

		String url = PropUtils.getApiHost(context) + "/v2/workhistory/createInfo?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		String serverResponseMessage = ServiceManager.getStringResponseForJson(url, headers, jo);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 更新工作经历信息
	 */
	public static ServiceCallback updateZhengshuWorkList(Context context, ZhengshuWorkList.ZhengshuWork zhengshuWork, ZhengshuWorkList.ZhengshuWork zhengshuWorkUpdate)
			throws JSONException {
		
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jo1 = new JSONObject();
		// workingId comes from the existing record when one is given, getId for the first entry
		// and getId2 for the second; without it the entries go without ids.
		if(zhengshuWork!=null){
			jo1.put("workingId", zhengshuWork.getId());
		}
		jo1.put("workingBegin", zhengshuWorkUpdate.getBeginTime());
		jo1.put("workingEnd", zhengshuWorkUpdate.getEndTime());
		jo1.put("workingOrg", zhengshuWorkUpdate.getOrganization());
		jo1.put("workingJob", zhengshuWorkUpdate.getJob());
		ja.put(jo1);
		
		// Any one of the four second fields being non-empty adds the second entry, a looser test
		// than the beginTime2-only check in create.
		if(StringKit.isNotEmpty(zhengshuWorkUpdate.getBeginTime2()) || StringKit.isNotEmpty(zhengshuWorkUpdate.getEndTime2()) ||
				StringKit.isNotEmpty(zhengshuWorkUpdate.getOrganization2()) || StringKit.isNotEmpty(zhengshuWorkUpdate.getJob2())){
			JSONObject jo2 = new JSONObject();
			if(zhengshuWork!=null){
				jo2.put("workingId", zhengshuWork.getId2());
			}
			jo2.put("workingBegin", zhengshuWorkUpdate.getBeginTime2());
			jo2.put("workingEnd", zhengshuWorkUpdate.getEndTime2());
			jo2.put("workingOrg", zhengshuWorkUpdate.getOrganization2());
			jo2.put("workingJob", zhengshuWorkUpdate.getJob2());
			ja.put(jo2);
		}
		jo.put("workList", ja);
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);
		
		String url = PropUtils.getApiHost(context) + "/v2/workhistory/updateInfo?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		// Uses the PUT JSON helper, so the workList body replaces the stored history through
		// updateInfo.
		String serverResponseMessage = ServiceManager.getPutStringResponseForJson(url, headers, jo);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 培训历史列表获得
	 */
	public static ZhengshuPeixunList getZhengshuPeixunList(Context context) throws JSONException{
		// Training history is read as an array envelope into ZhengshuPeixunList.
		String url = PropUtils.getApiHost(context) + "/v2/trainhistory/getInfo?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return ZhengshuPeixunList.fromJson(ServiceManager.parseArrayResponse(json));
	}
	
	/**
	 * 创建培训信息
	 */
	public static ServiceCallback createZhengshuPeixunList(Context context, ZhengshuPeixunList.ZhengshuPeixun zhengshuPeixun)
			throws JSONException {
		
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jo1 = new JSONObject();
		// The first training entry has five fields, including a scan picture value under
		// trainScan.
		jo1.put("trainBegin", zhengshuPeixun.getBeginTime());
		jo1.put("trainEnd", zhengshuPeixun.getEndTime());
		jo1.put("trainCourse", zhengshuPeixun.getCourseName());
		jo1.put("trainInstitution", zhengshuPeixun.getInstitution());
		jo1.put("trainScan", zhengshuPeixun.getScanPic());
		ja.put(jo1);
		
		// As with work history, only a non-empty beginTime2 adds the second training entry on
		// create.
		if(StringKit.isNotEmpty(zhengshuPeixun.getBeginTime2())){
			JSONObject jo2 = new JSONObject();
			jo2.put("trainBegin", zhengshuPeixun.getBeginTime2());
			jo2.put("trainEnd", zhengshuPeixun.getEndTime2());
			jo2.put("trainCourse", zhengshuPeixun.getCourseName2());
			jo2.put("trainInstitution", zhengshuPeixun.getInstitution2());
			jo2.put("trainScan", zhengshuPeixun.getScanPic2());
			ja.put(jo2);
		}
		jo.put("trainList", ja);
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);

		String url = PropUtils.getApiHost(context) + "/v2/trainhistory/createInfo?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		String serverResponseMessage = ServiceManager.getStringResponseForJson(url, headers, jo);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 更新培训信息
	 */
	public static ServiceCallback updateZhengshuPeixunList(Context context, ZhengshuPeixunList.ZhengshuPeixun zhengshuPeixun, ZhengshuPeixunList.ZhengshuPeixun zhengshuPeixunUpdate)
			throws JSONException {
		
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jo1 = new JSONObject();
		// trainId values come from the existing record, getId and getId2, and are omitted when it
		// is null.
		if(zhengshuPeixun!=null){
			jo1.put("trainId", zhengshuPeixun.getId());
		}
		jo1.put("trainBegin", zhengshuPeixunUpdate.getBeginTime());
		jo1.put("trainEnd", zhengshuPeixunUpdate.getEndTime());
		jo1.put("trainCourse", zhengshuPeixunUpdate.getCourseName());
		jo1.put("trainInstitution", zhengshuPeixunUpdate.getInstitution());
		jo1.put("trainScan", zhengshuPeixunUpdate.getScanPic());
		ja.put(jo1);
		
		// Any of the five second fields being non-empty is enough to send the second entry.
		if(StringKit.isNotEmpty(zhengshuPeixunUpdate.getBeginTime2()) || StringKit.isNotEmpty(zhengshuPeixunUpdate.getEndTime2()) ||
				StringKit.isNotEmpty(zhengshuPeixunUpdate.getCourseName2()) || StringKit.isNotEmpty(zhengshuPeixunUpdate.getInstitution2()) ||
				StringKit.isNotEmpty(zhengshuPeixunUpdate.getScanPic2())){
			JSONObject jo2 = new JSONObject();
			if(zhengshuPeixun!=null){
				jo2.put("trainId", zhengshuPeixun.getId2());
			}
			jo2.put("trainBegin", zhengshuPeixunUpdate.getBeginTime2());
			jo2.put("trainEnd", zhengshuPeixunUpdate.getEndTime2());
			jo2.put("trainCourse", zhengshuPeixunUpdate.getCourseName2());
			jo2.put("trainInstitution", zhengshuPeixunUpdate.getInstitution2());
			jo2.put("trainScan", zhengshuPeixunUpdate.getScanPic2());
			ja.put(jo2);
		}
		jo.put("trainList", ja);
		
		List<Header> headerList = new ArrayList<Header>();
		
		Header h = new BasicHeader("Content-Type", "application/json");
		headerList.add(h);
		
		String url = PropUtils.getApiHost(context) + "/v2/trainhistory/updateInfo?token=" + SessionContext.getInstance(context).getToken();
		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		// The trainList body goes out with PUT to updateInfo.
		String serverResponseMessage = ServiceManager.getPutStringResponseForJson(url, headers, jo);
		return ServiceCallback.fromJson(ServiceManager.parseJsonResponse(serverResponseMessage));
	}
	
	/**
	 * 附件信息
	 */
	public static ZhengshuFujianList getZhengshuFujianList(Context context, String certificationId) throws JSONException{
		// Here certificationId follows getInfo in the path, unlike the other certification calls
		// where the id comes before the action segment.
		String url = PropUtils.getApiHost(context) + "/v2/certificationfile/getInfo/"+certificationId+"?token=" + SessionContext.getInstance(context).getToken();
		String json = HttpKit.getStringResponse(url);
		return ZhengshuFujianList.fromJson(ServiceManager.parseArrayResponse(json));
	}
}
