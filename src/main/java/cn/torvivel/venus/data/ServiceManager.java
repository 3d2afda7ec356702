/*
 * Wraps the app's server API as static calls. Each public method builds a URL from
 * PropUtils.getApiHost plus a path, usually appends the session token from SessionContext, and
 * sends a request. The raw body then goes through parseJsonResponse or parseArrayResponse into a
 * domain type's fromJson. Reads go straight to HttpKit.getStringResponse, while the protected
 * helpers send POST, PUT or DELETE requests and turn any non-200 status or exception into a null
 * string, which callers see as a null object handed to fromJson. The upload methods open their own
 * client, post a multipart file, and most first rescale the image into a fixed file under external
 * storage that later calls overwrite.
 */
package cn.torvivel.venus.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import cn.torvivel.venus.domain.AppVersionInfo;
import cn.torvivel.venus.domain.ApplyAvatarInfo;
import cn.torvivel.venus.domain.AvatarCharacterList;
import cn.torvivel.venus.domain.BalanceList;
import cn.torvivel.venus.domain.CouponsInfo;
import cn.torvivel.venus.domain.CouponsList;
import cn.torvivel.venus.domain.DataDictionaryList;
import cn.torvivel.venus.domain.ImgItemList;
import cn.torvivel.venus.domain.OrderInfo;
import cn.torvivel.venus.domain.OrderList;
import cn.torvivel.venus.domain.OrderStat;
import cn.torvivel.venus.domain.PushMsgList;
import cn.torvivel.venus.domain.RechargeOrderInfo;
import cn.torvivel.venus.domain.RewardAvatarFiveList;
import cn.torvivel.venus.domain.RewardHistoryList;
import cn.torvivel.venus.domain.RewardItemList;
import cn.torvivel.venus.domain.RewardQuantityList;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.domain.TopBannerList;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.net.HttpKit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class has no instance state. The only state shared across calls
 * is the set of fixed staging image files on external storage used by the upload methods.
 */
public class ServiceManager {
    /**
     * Log tag used only by the two JSON-body helpers; every other helper logs with an empty tag.
     */
    public static final String TAG = "ServiceManager";
    /**
     * Turns a response body into a JSONObject. A null body, which is what every helper returns on
     * failure, yields null instead of throwing. A non-null body that is not a JSON object, such as
     * a top-level array, throws JSONException to the caller.
     */
    protected static JSONObject parseJsonResponse(String content) throws JSONException {
        return content!=null? new JSONObject(content):null;
    }
    /**
     * Array counterpart of parseJsonResponse, used by the four endpoints whose body is a top-level
     * JSON array: photo album, gift catalogue, stocked gifts and banners. Null in gives null out.
     */
    protected static JSONArray parseArrayResponse(String content) throws JSONException {
        return content!=null? new JSONArray(content):null;
    }

    /**
     * Strips a JSONP wrapper so the JSON inside can be parsed. The contains check only gates the
     * regex, so a body that merely mentions jsonp in its data is still searched. The match is
     * greedy: for jsonp({"a":1}) group 1 runs to the last closing parenthesis and the result is
     * {"a":1}. A null body, a body without jsonp, or one where the pattern finds no match comes
     * back unchanged.
     */
    protected static String getJsonpContent(String content){
        String result = content;
        if (content!=null && content.contains("jsonp")){
            Pattern p = Pattern.compile("jsonp\\((.*)\\)");
            Matcher m = p.matcher(content);
            if (m.find()){
                // The pattern has exactly one capture group, so once find succeeds this check
                // always passes.
                if (m.groupCount()>=1){
                    result = m.group(1);
                }
            }
        }
        return result;
    }

    /**
     * POSTs name/value pairs through HttpKit.postJson and returns the body text only for status
     * 200. Any other status, a null response, or an exception (logged with an empty tag) yields
     * null, which parseJsonResponse then passes on as null.
     */
    protected static String getStringResponse(String url,Header[] header,List<NameValuePair> params){
        try {
            HttpResponse response = HttpKit.postJson(url,header,params);

            if (response !=null && response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Logger.e("", "", e);
        }
        return null;
    }

    /**
     * PUT twin of the name/value POST helper above, with the same rule: body text only on 200,
     * otherwise null. The profile, status, price and trial-flag updates below go through it.
     */
    protected static String getPutStringResponse(String url,Header[] header,List<NameValuePair> params){
        try {
            HttpResponse response = HttpKit.putJson(url,header,params);

            if (response !=null && response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Logger.e("", "", e);
        }
        return null;
    }

    /**
     * Overload that POSTs a prebuilt string body instead of name/value pairs. deleteAlbumImage
     * uses it to send a hand-built JSON array. The same 200-only rule applies, with null on any
     * failure.
     */
    protected static String getStringResponse(String url,Header[] header,String p){
        try {
            HttpResponse response = HttpKit.postJson(url,header,p);

            if (response !=null && response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Logger.e("", "", e);
        }
        return null;
    }

    /**
     * Sends a JSONObject as a UTF-8 application/json entity through HttpKit.post. p must be
     * non-null, because p.toString() runs before any try block and a null would throw
     * NullPointerException straight to the caller. Returns the body text on 200, otherwise null.
     */
    protected static String getStringResponseForJson(String url,Header[] header,JSONObject p){
        StringEntity requestEntity = null;
        HttpResponse response = null;
        String p_str = p.toString();
        try {
            // Entity creation has its own try so that a failure here is logged with the class tag,
            // separately from network errors in the block below.
            requestEntity = new StringEntity(p_str, "UTF-8");
            requestEntity.setContentType("application/json");
            requestEntity.setContentEncoding("utf-8");
        }catch(Exception e){
            Logger.e(TAG,e.getMessage(),e);
        }

        try {
            response = HttpKit.post(url, header, requestEntity);
            if (response !=null && response.getStatusLine().getStatusCode() == 200) {
                response.getEntity();
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Logger.e("", "", e);
        }
        return null;
    }


    /**
     * PUT variant of getStringResponseForJson. It uses the same UTF-8 JSON encoding, has the same
     * non-null requirement on p, and returns the body only on 200.
     */
    protected static String getPutStringResponseForJson(String url,Header[] header,JSONObject p){
        StringEntity requestEntity = null;
        HttpResponse response = null;
        String p_str = p.toString();
        try {
            requestEntity = new StringEntity(p_str, "UTF-8");
            requestEntity.setContentType("application/json");
            requestEntity.setContentEncoding("utf-8");
        }catch(Exception e){
            Logger.e(TAG,e.getMessage(),e);
        }

        try {
            response = HttpKit.put(url, header, requestEntity);
            if (response !=null && response.getStatusLine().getStatusCode() == 200) {
                response.getEntity();
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Logger.e("", "", e);
        }
        return null;
    }

    /**
     * Issues an HTTP DELETE with no body and no extra headers, so any token must already be in the
     * URL. Returns the body text on 200, otherwise null.
     */
    protected static String getDeleteStringResponse(String url){
        try {
            HttpResponse response = HttpKit.delete(url);
            if (response !=null && response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Logger.e("", "", e);
        }
        return null;
    }

    /**
     * Names the shared staging image post_pic.jpg in the .Venus/image folder of external storage.
     * uploadApplyImageFile writes this same path and deletePhoto removes it. The path is only
     * built here; the folder is not created.
     */
    protected static File getPhotoFile(){
        String folder_path = Environment.getExternalStorageDirectory() + "/.Venus/image/";
        File file = new File(folder_path, "post_pic.jpg");
        return file;
    }

    /**
     * Removes the staging image named by getPhotoFile. If the file does not exist this is not an
     * error; deleteFile simply reports false.
     */
    protected static void deletePhoto(){
        File file = getPhotoFile();
        deleteFile(file);
    }

    /**
     * Returns true only when the file existed as a regular file and was removed. A directory or a
     * nonexistent path gives false and nothing is touched. A null file makes exists() throw
     * NullPointerException, and the empty catch also turns that into false.
     */
    protected static boolean deleteFile(File file){
        boolean status = false;
        try{
            if (file.exists() && file.isFile()){
                status = file.delete();
            }
        }catch (Exception e){

        }
        return status;
    }

    //版本更新
    public static AppVersionInfo getAppVersionInfo(Context context) throws JSONException {
        // The version check is made without a session, so no token is appended. A failed request
        // hands AppVersionInfo.fromJson a null object.
        String url = PropUtils.getApiHost(context) + "/v2/upgrade/suggestion/android";
        String responseStr = HttpKit.getStringResponse(url);
        return AppVersionInfo.fromJson(parseJsonResponse(responseStr));
    }



    /******************************  我的首页 接口  *******************************************************/
    //获得我的TA的用户信息
    public static UserInfo getUserInfo(Context context) throws JSONException {
        // Reads the signed-in user's own profile. The identity comes only from the token query
        // parameter; the path carries no id.
        String url = PropUtils.getApiHost(context) + "/v2/users/infos?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return UserInfo.fromJson(parseJsonResponse(responseStr));
    }

    //获得其他人的用户信息
    public static UserInfo getOtherUserInfo(Context context,Lover mLover) throws JSONException {
        String url;
        boolean isActor;

        // The Lover type picks the endpoint: 1 reads /robots, 2 reads /avatars and sets isActor,
        // and any other value reads /players. For example, type 2 with id 42 requests
        // /v2/users/infos/avatars/42?token=... and the parser receives isActor true.
        if(mLover.getType()==1){
            isActor = false;
            url = PropUtils.getApiHost(context) + "/v2/users/infos/robots/" + mLover.getId() + "?token=" + SessionContext.getInstance(context).getToken();
        }else if(mLover.getType()==2){
            isActor = true;
            url = PropUtils.getApiHost(context) + "/v2/users/infos/avatars/" + mLover.getId() + "?token=" + SessionContext.getInstance(context).getToken();
        }else{
            isActor = false;
            url = PropUtils.getApiHost(context) + "/v2/users/infos/players/" + mLover.getId() + "?token=" + SessionContext.getInstance(context).getToken();
        }

        String responseStr = HttpKit.getStringResponse(url);
        // This overload of fromJson also gets the isActor flag chosen above; the other profile
        // reads use the one-argument form.
        return UserInfo.fromJson(parseJsonResponse(responseStr),isActor);
    }

    /**
     * Player lookup by raw id. It always uses the /players path and the one-argument fromJson, so
     * no actor flag is passed.
     */
    public static UserInfo getOtherUserInfo(Context context,String user_id) throws JSONException {
        String url = PropUtils.getApiHost(context) + "/v2/users/infos/players/" + user_id + "?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return UserInfo.fromJson(parseJsonResponse(responseStr));
    }

    //更改我的用户信息
    public static ServiceCallback editMyUserInfo(Context context, String key, String value) throws JSONException {
        // Changes exactly one profile field per call: key names the server field and value is its
        // new content, sent as a single pair through the PUT helper.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(key, value));

        // The header goes into a list that is then copied into an array, because the helpers take
        // Header[]. The same steps recur in most write calls below.
        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/users/infos?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getPutStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //更改我的TA的用户信息
    public static ServiceCallback editMyAvatarUserNew(Context context, Long myTaID, String key, String value) throws JSONException {
        // Same single-field PUT as editMyUserInfo, but against the avatar resource named by
        // myTaID. A null id puts the text null into the path.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(key, value));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/actors/avatars/" + myTaID + "?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getPutStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /******************************   公共部分的  接口   *******************************************************/
    //获得数据字典
    public static DataDictionaryList getDataDictionaryList(Context context,String typeName) throws JSONException {
        // typeName is inserted into the path without encoding, so it goes to the server exactly as
        // passed.
        String url = PropUtils.getApiHost(context) + "/v2/lookup/" + typeName + "?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return DataDictionaryList.fromJson(parseJsonResponse(responseStr));
    }

    //获得老虎角色数据
    public static AvatarCharacterList getAvatarCharacterList(Context context) throws JSONException {
        // Fetches the character catalogue with the session token and parses it into
        // AvatarCharacterList.
        String url = PropUtils.getApiHost(context) + "/v2/actors/avatars/characters?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return AvatarCharacterList.fromJson(parseJsonResponse(responseStr));
    }

    //获得老虎对象的主人
    public static AvatarCharacterList getAvatarFriendsList(Context context,String userAvatarId) throws JSONException {
        // Lists the players attached to one avatar and parses the reply with the same
        // AvatarCharacterList.fromJson used for the character catalogue.
        String url = PropUtils.getApiHost(context) + "/v2/avatars/" + userAvatarId + "/players?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return AvatarCharacterList.fromJson(parseJsonResponse(responseStr));
    }

    //纯图片 上传图片
    public static String uploadImageFile(Context context, String filepath) {
        // Sends the file at filepath as-is, with no resize or rotate step, as the multipart part
        // fileUpload. The id is read from portrait.portrait_id. The reply is parsed whatever its
        // status, so a reply without that object ends in the catch and a null result.
        File file = new File(filepath);
        String uri = PropUtils.getApiHost(context) + "/v2/portrait/upload?token=" + SessionContext.getInstance(context).getToken();
        HttpClient httpClient = null;
        HttpEntity httpEntity = null;
        String image_id = null;
        try {
            // A fresh client is made on each call and shut down in the finally block, so no
            // connection manager outlives the upload.
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            HttpPost httpPost = new HttpPost(uri);
            MultipartEntity multipartEntity = new MultipartEntity();
            ContentBody contentBody = new FileBody(file);
            multipartEntity.addPart("fileUpload", contentBody);
            httpPost.setEntity(multipartEntity);
            HttpResponse response = httpClient.execute(httpPost);
            httpEntity = response.getEntity();
            String source = EntityUtils.toString(httpEntity, "UTF-8");
            JSONObject json = new JSONObject(source);
            JSONObject portraitJson = json.getJSONObject("portrait");
            // The cast needs portrait_id to be a JSON string. A numeric value would raise
            // ClassCastException, which the empty catch swallows, so the method returns null.
            image_id = (String) portraitJson.get("portrait_id");
        } catch (Exception e) {

        } finally {
            // Consuming the entity and shutting down the connection manager run on success and
            // failure alike, so the connection is released even when parsing threw.
            if (httpEntity != null) {
                try { httpEntity.consumeContent(); } catch (IOException e) {}
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return image_id;
    }

    //上传正面照
    public static String uploadFigureImageFile(Context context, String file_url){
        File file = null;
        // The picture at file_url is passed through Bimp.revitionImageSize and Bimp.rotateBitmap,
        // then written to the fixed file post_pic_figure.jpg, and that file is what gets uploaded.
        // Each call overwrites the same file, and nothing in this method deletes it afterwards.
        String fileUrl = Environment.getExternalStorageDirectory()+"/.Venus/image/post_pic_figure.jpg";

        // Any exception while preparing the image is swallowed here, and file keeps its initial
        // null.
        try {
            Bitmap bitmap = Bimp.revitionImageSize(file_url);
            bitmap = Bimp.rotateBitmap(bitmap, file_url);
            Bimp.saveBitmapFile(bitmap,fileUrl);
            file = new File(fileUrl);
        } catch(Exception e) {

        }

        String uri = PropUtils.getApiHost(context) + "/v2/figure/upload?token=" + SessionContext.getInstance(context).getToken();
        HttpClient httpClient = null;
        HttpEntity httpEntity = null;
        String image_id = null;
        try {
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            HttpPost httpPost = new HttpPost(uri);
            MultipartEntity multipartEntity = new MultipartEntity();
            ContentBody contentBody = new FileBody(file);
            multipartEntity.addPart("fileUpload", contentBody);
            httpPost.setEntity(multipartEntity);
            HttpResponse response = httpClient.execute(httpPost);
            httpEntity = response.getEntity();
            String source = EntityUtils.toString(httpEntity, "UTF-8");
            JSONObject json = new JSONObject(source);
            // Despite its name, portraitJson holds the figure object here; the returned id is
            // figure.figure_id.
            JSONObject portraitJson = json.getJSONObject("figure");
            image_id = (String) portraitJson.get("figure_id");
        } catch (Exception e) {

        } finally {
            if (httpEntity != null) {
                try { httpEntity.consumeContent(); } catch (IOException e) {}
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return image_id;
    }

    /**
     * 相册上传的图片
     */
    public static String uploadAlbumImageFile(Context context, String file_url,String myAvatarId){
        File file = null;
        // Follows the same prepare-then-upload flow as the figure upload, staged in
        // post_pic_album.jpg. The avatar id is added to the query as avatarid.
        String fileUrl = Environment.getExternalStorageDirectory() + "/.Venus/image/post_pic_album.jpg";

        try {
            Bitmap bitmap = Bimp.revitionImageSize(file_url);
            bitmap = Bimp.rotateBitmap(bitmap, file_url);
            Bimp.saveBitmapFile(bitmap, fileUrl);
            file = new File(fileUrl);
        } catch (Exception e) {

        }

        // myAvatarId is concatenated as given, so a null reaches the server as avatarid=null.
        String uri = PropUtils.getApiHost(context) + "/v2/photo_album/upload?avatarid=" + myAvatarId +"&token=" + SessionContext.getInstance(context).getToken();
        HttpClient httpClient = null;
        HttpEntity httpEntity = null;
        String image_id = null;
        try {
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            HttpPost httpPost = new HttpPost(uri);
            MultipartEntity multipartEntity = new MultipartEntity();
            ContentBody contentBody = new FileBody(file);
            multipartEntity.addPart("fileUpload", contentBody);
            httpPost.setEntity(multipartEntity);
            HttpResponse response = httpClient.execute(httpPost);
            httpEntity = response.getEntity();
            String source = EntityUtils.toString(httpEntity, "UTF-8");
            JSONObject json = new JSONObject(source);
            // The reply lists the uploaded photos, and only the first entry's photo_id is
            // returned. An empty photos array makes getJSONObject(0) throw JSONException, which
            // ends in a null result.
            JSONArray photosJson = json.getJSONArray("photos");
            JSONObject photoIdJson = photosJson.getJSONObject(0);

            image_id = (String) photoIdJson.get("photo_id");
        } catch (Exception e) {

        } finally {
            if (httpEntity != null) {
                try {
                    httpEntity.consumeContent();
                } catch (IOException e) {
                }
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return image_id;
    }

    //获得相册的图片
    public static ImgItemList getImgItemList(Context context,String myAvatarId) throws JSONException {
        // The album listing is a top-level JSON array, so it goes through parseArrayResponse, not
        // parseJsonResponse.
        String url = PropUtils.getApiHost(context) + "/v2/photo_album?avatarid=" + myAvatarId + "&token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return ImgItemList.fromJson(parseArrayResponse(responseStr));
    }

    //删除相册的图片
    public static ServiceCallback deleteAlbumImage(Context context, String myAvatarId, String photoId) throws JSONException {
        // Wraps the single id in a one-element JSON array by string concatenation, so photoId abc
        // becomes ["abc"]. The string overload of getStringResponse posts this text as the raw
        // body.
        String p = "[\"" + photoId + "\"]";
        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/photo_album/delete?avatarid=" + myAvatarId + "&token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,p);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }


    //创建新的老虎
    public static ServiceCallback createNewAvatarUser(Context context,
                                                      String prototypeId,
                                                      String nickname,
                                                      String headIcon, String figureImgId,
                                                      String organization,
                                                      String selfDesc, String localId ) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Fields are sent under the server's names: nickname goes as name and figureImgId as
        // figure. These six pairs are added even when a value is null or empty.
        params.add(new BasicNameValuePair("prototypeId",prototypeId));
        params.add(new BasicNameValuePair("name", nickname));
        params.add(new BasicNameValuePair("headIcon", headIcon));
        params.add(new BasicNameValuePair("figure", figureImgId));
        params.add(new BasicNameValuePair("organization", organization));
        params.add(new BasicNameValuePair("selfDesc", selfDesc));
        // prefectureId is added only when StringKit.isNotEmpty(localId) holds, so an avatar can be
        // created without it.
        if(StringKit.isNotEmpty(localId)){
        params.add(new BasicNameValuePair("prefectureId", localId));
        }

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/actors/avatars?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //编辑老虎
    public static ServiceCallback editMyAvatarUser(Context context, String myTaID,String headIcon, String organization, String selfDesc) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // organization and headIcon are sent only when non-empty, so an empty argument leaves that
        // field out of the PUT instead of clearing it.
        if(StringKit.isNotEmpty(organization)){
            params.add(new BasicNameValuePair("organization", organization));
        }
        if(StringKit.isNotEmpty(headIcon)){
            params.add(new BasicNameValuePair("headIcon", headIcon));
        }
        // selfDesc is always sent, even when it is empty or null.
        params.add(new BasicNameValuePair("selfDesc", selfDesc));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/actors/avatars/" + myTaID + "?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getPutStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //删除
    public static ServiceCallback deleteMyAvatar(Context context, String avatarId) throws JSONException {
        // Deletes an avatar under the /actors path. deleteAvatarFriends below uses the /players
        // path for the same kind of id.
        String url = PropUtils.getApiHost(context) + "/v2/actors/avatars/" +
                avatarId + "?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = getDeleteStringResponse(url);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //删除 好友老虎
    public static ServiceCallback deleteAvatarFriends(Context context, String avatarId) throws JSONException {
        // Targets /players/avatars, the same collection that addAvatarOrRobot posts to for
        // non-robot types.
        String url = PropUtils.getApiHost(context) + "/v2/players/avatars/" +
                avatarId + "?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = getDeleteStringResponse(url);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //删除 好友机器人
    public static ServiceCallback deleteRobotFriends(Context context, String robotId) throws JSONException {
        // Robot counterpart: /players/robots is the collection that addAvatarOrRobot posts to when
        // the type is 1.
        String url = PropUtils.getApiHost(context) + "/v2/players/robots/" + robotId +
                "?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = getDeleteStringResponse(url);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //添加好友
    public static ServiceCallback addAvatarOrRobot(Context context, Lover mLover) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Robots and avatars both send their id under the key avatarId; only the URL differs.
        params.add(new BasicNameValuePair("avatarId", String.valueOf(mLover.getId())));
        // startTime, endTime and price are fixed constants, not taken from the Lover, so every add
        // sends the same time window and price.
        params.add(new BasicNameValuePair("startTime", "2015-05-14 15:00:00"));
        params.add(new BasicNameValuePair("endTime", "2016-05-14 15:00:00"));
        params.add(new BasicNameValuePair("price", "10000"));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);

        String url;
        // Type 1 selects the robots collection, and every other type, including 2 and unknown
        // values, goes to avatars. getOtherUserInfo, by contrast, sends values other than 1 and 2
        // to players.
        if (mLover.getType()==1){
            url = PropUtils.getApiHost(context) + "/v2/players/robots?token=" + SessionContext.getInstance(context).getToken();
        }else{
            url = PropUtils.getApiHost(context) + "/v2/players/avatars?token=" + SessionContext.getInstance(context).getToken();
        }
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));

    }

    //设置用户状态
    public static ServiceCallback setUsersStatus(Context context, int code) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The integer status is sent as its decimal text under the key code; the user is
        // identified only by the token.
        params.add(new BasicNameValuePair("code", String.valueOf(code)));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);

        String url = PropUtils.getApiHost(context) + "/v2/users/status?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getPutStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //设置老虎状态
    public static ServiceCallback setAvatarStatus(Context context, long avatarId, int code) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Unlike the avatar edits, this call carries the avatar id in the body as id, not in the
        // path.
        params.add(new BasicNameValuePair("code", String.valueOf(code)));
        params.add(new BasicNameValuePair("id", String.valueOf(avatarId)));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);

        String url = PropUtils.getApiHost(context) + "/v2/avatars/status?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getPutStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /******************************   我是明星   *******************************************************/
    //上传随拍图片
    public static String uploadApplyImageFile(Context context, String file_url){
        File file = null;
        // Stages the snapshot in post_pic.jpg, the same file that getPhotoFile names, which is
        // what lets deletePhoto remove it after a successful upload.
        String fileUrl = Environment.getExternalStorageDirectory() + "/.Venus/image/post_pic.jpg";

        try {
            Bitmap bitmap = Bimp.revitionImageSize(file_url);
            bitmap = Bimp.rotateBitmap(bitmap, file_url);
            Bimp.saveBitmapFile(bitmap, fileUrl);
            file = new File(fileUrl);
        } catch (Exception e) {

        }

        String uri = PropUtils.getApiHost(context) + "/v2/certs/snapshots/upload?token=" + SessionContext.getInstance(context).getToken();
        HttpClient httpClient = null;
        HttpEntity httpEntity = null;
        String image_id = null;
        try {
            httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            HttpPost httpPost = new HttpPost(uri);
            MultipartEntity multipartEntity = new MultipartEntity();
            ContentBody contentBody = new FileBody(file);
            multipartEntity.addPart("fileUpload", contentBody);
            httpPost.setEntity(multipartEntity);
            HttpResponse response = httpClient.execute(httpPost);
            httpEntity = response.getEntity();
            String source = EntityUtils.toString(httpEntity, "UTF-8");
            JSONObject json = new JSONObject(source);
            // Reads snapshot.snapshot_id; as in the other uploads, a non-string id or an absent
            // object ends in the catch with a null result.
            JSONObject portraitJson = json.getJSONObject("snapshot");
            image_id = (String) portraitJson.get("snapshot_id");

            // This runs only after the id was read, so a failed upload or parse leaves the staged
            // file on disk until the next call overwrites it.
            deletePhoto();
        } catch (Exception e) {

        } finally {
            if (httpEntity != null) {
                try {
                    httpEntity.consumeContent();
                } catch (IOException e) {
                }
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return image_id;
    }

    //审核接口 认证 或 申请角色等
    public static ServiceCallback applyAvatarOrZixun(Context context,String type, ApplyAvatarInfo mApplyAvatarInfo) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // type selects what is being applied for, and the other twelve pairs are copied from
        // ApplyAvatarInfo. The three picture fields take the values of the getters ending in Id.
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("phoneNo", mApplyAvatarInfo.getPhoneNo()));
        params.add(new BasicNameValuePair("realName", mApplyAvatarInfo.getRealName()));
        params.add(new BasicNameValuePair("idCard",mApplyAvatarInfo.getIdCard()));
        params.add(new BasicNameValuePair("idCardPicFront", mApplyAvatarInfo.getIdCardPicFrontId()));
        params.add(new BasicNameValuePair("idCardPicBack", mApplyAvatarInfo.getIdCardPicBackId()));
        params.add(new BasicNameValuePair("certId", mApplyAvatarInfo.getCertId()));
        params.add(new BasicNameValuePair("certName", mApplyAvatarInfo.getCertName()));
        params.add(new BasicNameValuePair("certPic", mApplyAvatarInfo.getCertPicId()));
        params.add(new BasicNameValuePair("country", mApplyAvatarInfo.getCountry()));
        params.add(new BasicNameValuePair("city", mApplyAvatarInfo.getCity()));
        params.add(new BasicNameValuePair("employer", mApplyAvatarInfo.getEmployer()));
        params.add(new BasicNameValuePair("employerAddress", mApplyAvatarInfo.getEmployerAddress()));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);

        String url = PropUtils.getApiHost(context) + "/v2/users/certs?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /******************************    钱包  *******************************************************/
    //获得我的TA的钱包数量信息
    public static StringServiceCallback getMyTaMoney(Context context) throws JSONException {
        // Reads the wallet figures into a StringServiceCallback; how the values are pulled out is
        // left to that class.
        String url = PropUtils.getApiHost(context) + "/v2/users/wallets?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //TA豆 与人民币的兑换
    public static StringServiceCallback exchangeTaAndRmb(Context context,String taNum) throws JSONException {
        // The conversion quote is sent without a token, and taNum is appended unencoded as amount.
        String url = PropUtils.getApiHost(context) + "/v2/trade/price?amount=" + taNum;
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }


    //创建充值订单
    public static RechargeOrderInfo confirmRechargeOrder(Context context, String amount) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // amount is sent as the caller's text unchanged, and the reply is parsed into
        // RechargeOrderInfo rather than a plain callback.
        params.add(new BasicNameValuePair("amount", amount));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/trade/order?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return RechargeOrderInfo.fromJson(parseJsonResponse(responseStr));
    }

    //人工同步充值订单
    public static ServiceCallback syncRechargeOrder(Context context, String id) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sends the order number from id with status fixed to 1, posted to the notify_url
        // endpoint.
        params.add(new BasicNameValuePair("orderNo", id));
        params.add(new BasicNameValuePair("status", "1"));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/trade/order/status/notify_url?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url, array, params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /******************************   Ta Now   *******************************************************/
    //TA豆 计算ChatNow价格
    public static StringServiceCallback calculationChatnowFee(Context context,String minutes) throws JSONException {
        // Like the currency conversion, the fee quote carries no token; minutes is sent exactly as
        // given.
        String url = PropUtils.getApiHost(context) + "/v2/orders/quantity?minutes=" + minutes;
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }


    /******************************    设置 - 意见反馈    *******************************************************/
    public static StringServiceCallback userFeedback(Context context, String content,int code) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The feedback text goes in the body, while code is placed in the path after /android/.
        params.add(new BasicNameValuePair("content", content));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);

        String url = PropUtils.getApiHost(context) + "/v2/feedback/submit/android/"+ code +"?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /******************************    我的订单详情    *******************************************************/
    public static StringServiceCallback orderConfirmToPay(Context context,Long orderId) throws JSONException {
        // Posts to the pay action for one order with no body and no explicit headers, through
        // HttpKit.post(url).
        String url = PropUtils.getApiHost(context) + "/v2/orders/" + orderId +
                "/pay?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = "";
        try {
            HttpResponse response = HttpKit.post(url);
            // Only a 200 reply replaces the initial value of responseStr; other statuses and
            // exceptions keep it.
            if (response !=null && response.getStatusLine().getStatusCode() == 200) {
                responseStr =  EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Logger.e("", "", e);
        }

        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /**
     * Submits a rating for one order: stars is sent as decimal text and content under the key
     * comment.
     */
    public static StringServiceCallback orderEvaluate(Context context, String orderId, int stars, String content) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("stars", String.valueOf(stars)));
        params.add(new BasicNameValuePair("comment", content));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);

        String url = PropUtils.getApiHost(context) + "/v2/orders/" + orderId + "/comment?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /**
     * Files a complaint on one order, sending the content argument under the key reason.
     */
    public static StringServiceCallback orderComplaint(Context context, String orderId, String content) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("reason", content));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);

        String url = PropUtils.getApiHost(context) + "/v2/orders/" + orderId + "/complaint?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /******************************  我的订单  *******************************************************/
    //type: 1 待支付, 2 待评价, 3 已完成, 4 已取消, 5 无效, 其他 全部订单
    public static OrderList getPlayerOrderList(Context context, int type,int pageNum,int pageSize) throws JSONException {
        String url;
        // Each type maps to one path segment: 1 before/pay, 2 before/comment, 3 finished, 4
        // canceled, 5 invalid, and any other value the full list. For type 3, page 1 and size 20
        // the URL ends /v2/orders/player/finished?token=...&page=1&size=20.
        if(type==1){
            url = PropUtils.getApiHost(context) + "/v2/orders/player/before/pay?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else if(type==2){
            url = PropUtils.getApiHost(context) + "/v2/orders/player/before/comment?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else if(type==3){
            url = PropUtils.getApiHost(context) + "/v2/orders/player/finished?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else if(type==4){
            url = PropUtils.getApiHost(context) + "/v2/orders/player/canceled?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else if(type==5){
            url = PropUtils.getApiHost(context) + "/v2/orders/player/invalid?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else{
            url = PropUtils.getApiHost(context) + "/v2/orders/player?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }

        String responseStr = HttpKit.getStringResponse(url);
        return OrderList.fromJson(parseJsonResponse(responseStr));
    }

    //type: 1 待支付, 2 待评价, 3 已完成, 4 已取消, 5 无效, 其他 全部订单
    public static OrderList getActorOrderList(Context context, int type,int pageNum,int pageSize) throws JSONException {
        String url;
        // Mirrors getPlayerOrderList with the actor segment, so the same type codes select the
        // actor-side lists.
        if(type==1){
            url = PropUtils.getApiHost(context) + "/v2/orders/actor/before/pay?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else if(type==2){
            url = PropUtils.getApiHost(context) + "/v2/orders/actor/before/comment?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else if(type==3){
            url = PropUtils.getApiHost(context) + "/v2/orders/actor/finished?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else if(type==4){
            url = PropUtils.getApiHost(context) + "/v2/orders/actor/canceled?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else if(type==5){
            url = PropUtils.getApiHost(context) + "/v2/orders/actor/invalid?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }else{
            url = PropUtils.getApiHost(context) + "/v2/orders/actor?token=" + SessionContext.getInstance(context).getToken() + "&page="+pageNum+"&size="+pageSize;
        }

        String responseStr = HttpKit.getStringResponse(url);
        return OrderList.fromJson(parseJsonResponse(responseStr));
    }

    //获得订单详情
    public static OrderInfo getOrderDetail(Context context, String orderId) throws JSONException {
        // orderId is used as a path segment, and the reply is parsed into OrderInfo.
        String url = PropUtils.getApiHost(context) + "/v2/orders/" + orderId + "?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return OrderInfo.fromJson(parseJsonResponse(responseStr));
    }

    //我的订单stat
    public static OrderStat getPlayerOrderStat(Context context) throws JSONException {
        // Counts for the player side. getActorOrderStat below reads the actor side and parses into
        // the same OrderStat type.
        String url = PropUtils.getApiHost(context) + "/v2/orders/player/stat?token=" + SessionContext.getInstance(context).getToken();

        String responseStr = HttpKit.getStringResponse(url);
        return OrderStat.fromJson(parseJsonResponse(responseStr));
    }

    //TA订单stat
    public static OrderStat getActorOrderStat(Context context) throws JSONException {
        String url = PropUtils.getApiHost(context) + "/v2/orders/actor/stat?token=" + SessionContext.getInstance(context).getToken();

        String responseStr = HttpKit.getStringResponse(url);
        return OrderStat.fromJson(parseJsonResponse(responseStr));
    }

    /******************************  TA豆流水  *******************************************************/
    public static BalanceList getBalanceList(Context context,String year,String month) throws JSONException {
        // year and month are appended as given, so the caller controls their format, such as zero
        // padding.
        String url = PropUtils.getApiHost(context) + "/v2/billing/detail?token=" + SessionContext.getInstance(context).getToken()
                + "&year="+year+"&month=" +month;
        String responseStr = HttpKit.getStringResponse(url);
        return BalanceList.fromJson(parseJsonResponse(responseStr));
    }

    /******************************  推送消息  *******************************************************/
    public static PushMsgList getPushMsgList(Context context,int pageNum,int pageSize) throws JSONException {
        // Paged push history; pageNum and pageSize are sent as page and size after the token.
        String url = PropUtils.getApiHost(context) + "/v2/push/history?token=" + SessionContext.getInstance(context).getToken()
                + "&page="+pageNum+"&size=" +pageSize;
        String responseStr = HttpKit.getStringResponse(url);
        return PushMsgList.fromJson(parseJsonResponse(responseStr));
    }

    //礼物---------------------------

    public static RewardItemList getRewardItemList(Context context) throws JSONException{
        // The gift catalogue arrives as a top-level array, so parseArrayResponse is used.
        String url = PropUtils.getApiHost(context) + "/v2/gifts?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return RewardItemList.fromJson(parseArrayResponse(responseStr));
    }


    /**
     * Lists the gifts the user holds in stock, again as a top-level array parsed into
     * RewardQuantityList.
     */
    public static RewardQuantityList getStockRewardItemList(Context context) throws JSONException {
        String url = PropUtils.getApiHost(context) + "/v2/gifts/box/list?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return RewardQuantityList.fromJson(parseArrayResponse(responseStr));
    }

    /**
     * Buys qty of one gift through the same GET helper the read calls use, so every argument
     * travels in the query string.
     */
    public static StringServiceCallback buyReward(Context context, String rewardItemId,int qty) throws JSONException {
        String url = PropUtils.getApiHost(context) + "/v2/gifts/" + rewardItemId + "/buy?token=" + SessionContext.getInstance(context).getToken()
                + "&quantity=" + qty;
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /**
     * Presents gifts to an actor: the gift id goes in the path, the recipient as avatarid and the
     * count as quantity. A null actorId becomes the text null in the URL.
     */
    public static StringServiceCallback giveRewardToActor(Context context,Long actorId,String rewardItemId,int qty) throws JSONException {
        String url = PropUtils.getApiHost(context) + "/v2/gifts/" + rewardItemId + "/present?token=" + SessionContext.getInstance(context).getToken()
                + "&avatarid="+ actorId +"&quantity=" + qty;

        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /**
     * Reads the gift receipts for one avatar from its lastFive path.
     */
    public static RewardAvatarFiveList getRewardAvatarFiveList(Context context, String avatarId) throws JSONException {
        String url = PropUtils.getApiHost(context) + "/v2/gifts/" + avatarId + "/receive/lastFive?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return RewardAvatarFiveList.fromJson(parseJsonResponse(responseStr));
    }

    //我赠送的礼物的历史记录
    public static RewardHistoryList getMyRewardHistoryList(Context context,int page,int size) throws JSONException {
        // Paged history of the gifts the signed-in user has sent.
        String url = PropUtils.getApiHost(context) + "/v2/gifts/present/history?token=" + SessionContext.getInstance(context).getToken()
                + "&page="+page+"&size=" + size;
        String responseStr = HttpKit.getStringResponse(url);
        return RewardHistoryList.fromJson(parseJsonResponse(responseStr));
    }

    //旁人赠送给TA 的礼物历史记录
    public static RewardHistoryList getActorRewardHistoryList(Context context,String avatarid,int page,int size) throws JSONException {
        // Paged history of the gifts received by avatarid, which goes in the path ahead of the
        // token.
        String url = PropUtils.getApiHost(context) + "/v2/gifts/" + avatarid + "/receive/history?token=" + SessionContext.getInstance(context).getToken()
                + "&page="+page+"&size=" + size;
        String responseStr = HttpKit.getStringResponse(url);
        return RewardHistoryList.fromJson(parseJsonResponse(responseStr));
    }
    /************************************* chat now *******************************************************/


    public static StringServiceCallback cancelChatNow(Context context, int requestId) throws JSONException {
        // Cancels a chat request by its numeric id with a plain GET.
        String url = PropUtils.getApiHost(context) + "/v2/chat/" + requestId + "/cancel?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //修改老虎的价格
    public static ServiceCallback updateMyAvatarPrice(Context context, Long avatarId, int price) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The avatar id and the new price are both sent in the body; price is an int, so it goes
        // as whole-number text.
        params.add(new BasicNameValuePair("id", String.valueOf(avatarId)));
        params.add(new BasicNameValuePair("price", String.valueOf(price)));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);

        String url = PropUtils.getApiHost(context) + "/v2/avatars/price?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getPutStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //获得老虎价格范围
    public static StringServiceCallback getMyAvatarPriceRange(Context context,Long avatarId) throws JSONException {
        // Reads the price range for one avatar, with the id in the path, into a
        // StringServiceCallback.
        String url = PropUtils.getApiHost(context) + "/v2/avatars/"+avatarId+"/price_range?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //获得对方的 ChatNow 价格
    public static StringServiceCallback getActorChatNowPrice(Context context,Long actorId) throws JSONException {
        // Reads another avatar's price, with actorId in the path; a null id becomes the text null.
        String url = PropUtils.getApiHost(context) + "/v2/avatars/" + actorId + "/price?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }


    //优惠卷-----------------------
    //couponsListType: 1 已使用, 2 已过期, 其他 未使用
    public static CouponsList getCouponsList(Context context,int couponsListType,int pageNum,int pageSize) throws JSONException {
        String url;
        // 1 selects used coupons, 2 expired ones, and any other value unused ones. For example, 0
        // with page 1 and size 10 requests /v2/coupons/users/unused?token=...&page=1&size=10.
        if (couponsListType == 1){
            url = PropUtils.getApiHost(context) + "/v2/coupons/users/used?token=" + SessionContext.getInstance(context).getToken()
                    + "&page=" + pageNum + "&size=" + pageSize;
        }else if(couponsListType == 2){
            url = PropUtils.getApiHost(context) + "/v2/coupons/users/expired?token=" + SessionContext.getInstance(context).getToken()
                    + "&page=" + pageNum + "&size=" + pageSize;
        }else{
            url = PropUtils.getApiHost(context) + "/v2/coupons/users/unused?token=" + SessionContext.getInstance(context).getToken()
                    + "&page=" + pageNum + "&size=" + pageSize;
        }

        String responseStr = HttpKit.getStringResponse(url);
        return CouponsList.fromJson(parseJsonResponse(responseStr));
    }

    //listType: 1 有效的优惠卷, 其他 该老虎支持的优惠卷
    public static CouponsList getUseCouponsList(Context context, int listType, int pageNum, int pageSize, Long avatarId) throws JSONException {
        String url;
        // listType 1 lists the valid coupons and ignores avatarId. Any other value asks for the
        // coupons supported by that avatar, and a null avatarId then reaches the URL as
        // avatarid=null.
        if (listType == 1) {
            url = PropUtils.getApiHost(context) + "/v2/coupons/users/valid?token=" + SessionContext.getInstance(context).getToken()
                    + "&page=" + pageNum + "&size=" + pageSize;
        } else {
            url = PropUtils.getApiHost(context) + "/v2/coupons/users/supported?token=" + SessionContext.getInstance(context).getToken()
                    + "&avatarid="+avatarId + "&page=" + pageNum + "&size=" + pageSize;
        }
        String responseStr = HttpKit.getStringResponse(url);
        return CouponsList.fromJson(parseJsonResponse(responseStr));
    }


    public static CouponsInfo getCouponsInfo(Context context, String couponsId) throws JSONException {
        // Reads one coupon by id into CouponsInfo.
        String url = PropUtils.getApiHost(context) + "/v2/coupons/" + couponsId + "?token=" +  SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return CouponsInfo.fromJson(parseJsonResponse(responseStr));
    }


    //获得ChatNow 剩余的 时间
    public static StringServiceCallback getChatNowRestTime(Context context,int reqId) throws JSONException {
        // reqId sits in the path ahead of the token, and the reply is parsed into a
        // StringServiceCallback.
        String url = PropUtils.getApiHost(context) + "/v2/chat/time_rest/" + reqId + "?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //延迟 ChatNow
    public static ServiceCallback continueMyChatNow(Context context, String sid, int reqId, String minutes, String note,String couponid) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sid", sid));
        // reqId is sent under the key correlationid. minutes, note and couponid are passed as
        // given, with no check for empty values.
        params.add(new BasicNameValuePair("correlationid", String.valueOf(reqId)));
        params.add(new BasicNameValuePair("minutes", minutes));
        params.add(new BasicNameValuePair("note", note));
        params.add(new BasicNameValuePair("couponid", couponid));



        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/chat/renew/submit?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }


    //处理延迟ChatNow
    public static StringServiceCallback handleContinueChatNow(Context context,int requestid,int flag) throws JSONException {
        // requestid and flag both travel as query parameters on a GET, ahead of the token.
        String url = PropUtils.getApiHost(context) + "/v2/chat/renew/action?requestid=" + requestid + "&flag=" + flag + "&token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }


    //免费的chatnow 相关================================================
    //type 为 1 时传角色ID (charids)，否则传老虎的ID (avatarid)
    public static ServiceCallback postFreeChatNow(Context context,int type, String sid,String note,String characterId, Long actorId) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sid", sid));
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        // For type 1 the target is a character id sent as charids. Any other type sends the avatar
        // id as avatarid, where a null actorId becomes the text null through String.valueOf.
        if(type==1){
            params.add(new BasicNameValuePair("charids", characterId));
        }else{
            params.add(new BasicNameValuePair("avatarid", String.valueOf(actorId)));
        }

        // note is added after the target field whatever the type.
        params.add(new BasicNameValuePair("note", note));


        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/chat/trial/req?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    /**
     * Cancels the pending free request for session sid, which is the only field sent.
     */
    public static ServiceCallback cancelFreeChatNow(Context context,String sid) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sid", sid));

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/chat/trial/cancel?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //TA 收到免费的ChatNow 请求之后，对请求进行同意或拒绝
    //type 为 2 时传老虎的ID (avatarid)
    public static ServiceCallback actorHandleFreeChatNow(Context context, int requestid, int type, int act,Long actorId) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("requestid", String.valueOf(requestid)));
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        params.add(new BasicNameValuePair("act", String.valueOf(act)));
        // avatarid is added only for type 2; other types send just requestid, type and act.
        if(type==2){
            params.add(new BasicNameValuePair("avatarid", String.valueOf(actorId)));
        }

        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/chat/trial/resp?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //Player 获得免费时间
    public static StringServiceCallback getFreeChatNowTime(Context context) throws JSONException {
        // Reads the player's free minutes into a StringServiceCallback.
        String url = PropUtils.getApiHost(context) + "/v2/chat/trial/minutes?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //检查当前老虎是否免费
    public static StringServiceCallback getCanFreeChatNow(Context context,Long actorId) throws JSONException {
        // actorId follows the token as avatarid; a null id is written as the text null.
        String url = PropUtils.getApiHost(context) + "/v2/chat/trial/test?token=" + SessionContext.getInstance(context).getToken()
                + "&avatarid=" +actorId;
        String responseStr = HttpKit.getStringResponse(url);
        return StringServiceCallback.fromJson(parseJsonResponse(responseStr));
    }

    //设置老虎参与免费chat now
    public static ServiceCallback setActorJoinFreeChat(Context context,Long actorId,boolean code) throws JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The boolean is sent as the literal text true or false under joinChatTrial. The avatar id
        // is in the path, and the call is a PUT to that avatar's profiles.
        if(code){
            params.add(new BasicNameValuePair("joinChatTrial", "true"));
        }else{
            params.add(new BasicNameValuePair("joinChatTrial", "false"));
        }


        List<Header> headList = new ArrayList<Header>();
        Header header = new BasicHeader("Content-Type", "application/json");
        headList.add(header);
        String url = PropUtils.getApiHost(context) + "/v2/avatars/"+actorId+"/profiles?token=" + SessionContext.getInstance(context).getToken();
        Header[] array = new Header[headList.size()];
        headList.toArray(array);

        String responseStr = getPutStringResponse(url,array,params);
        return ServiceCallback.fromJson(parseJsonResponse(responseStr));
    }


    //获得顶部几张banner 的图片
    public static TopBannerList getTopBannerList(Context context) throws JSONException {
        // The banner list arrives as a top-level array, so it goes through parseArrayResponse.
        String url = PropUtils.getApiHost(context) + "/v2/banners/latest?token=" + SessionContext.getInstance(context).getToken();
        String responseStr = HttpKit.getStringResponse(url);
        return TopBannerList.fromJson(parseArrayResponse(responseStr));
    }
}
