/*
 * Uploads a local media file to the server as a multipart POST and reports the server-assigned
 * media id through a callback. Each of the three methods builds its own HTTP client, sends the
 * file in the "fileUpload" part and reads the whole response as UTF-8 JSON. It then takes
 * "media_id" from a voice, image or video object and shuts the client down in finally. Network,
 * parsing and cast failures all land in the matching error callback. The work runs on the calling
 * thread and blocks until the response is read.
 */
package cn.torvivel.venus.toolkit;

import android.content.Context;
import android.util.Log;

import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpFileUploader {

	/**
	 * Log tag for all upload failures.
	 */
	private String tag = this.getClass().getName();
	
	/**
	 * Each upload method calls only its own pair of methods, for example voice success and voice
	 * error.
	 */
	public interface MediaUploadCallback{
		
		void onVoiceUploadSuccess(String mediaId);
		
		void onImageUploadSuccess(String mediaId);
		
		void onVideoUploadSuccess(String mediaId);
		
		void onVoiceUploadError(String error);
		
		void onImageUploadError(String error);
		
		void onVideoUploadError(String error);
	}
	
	@SuppressWarnings("deprecation")
	public void uploadSpeechSound(String urlStr, File file, MediaUploadCallback callback) {

        String result = null;  
        HttpEntity resEntity = null; 
        HttpClient client = null;
        try {  
            client = new DefaultHttpClient();  
            // Forces HTTP/1.1 on this per-call client.
            client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);  
            HttpPost post = new HttpPost(urlStr);  
            MultipartEntity multiEntity = new MultipartEntity();  
            ContentBody contentBody = new FileBody(file);  
            // The server-side part name "fileUpload" is the same in all three uploads.
            multiEntity.addPart("fileUpload", contentBody);
            post.setEntity(multiEntity);  
            // Blocks until the server responds. The status code is not examined; only the body
            // decides the outcome.
            HttpResponse response = client.execute(post);  
            resEntity = response.getEntity();
            // The whole body is read as UTF-8 text before parsing.
            result = EntityUtils.toString(resEntity, "UTF-8"); 
            JSONObject json = new JSONObject(result);
            // A body without a "voice" object makes getJSONObject throw, which ends in
            // onVoiceUploadError.
            JSONObject voice = json.getJSONObject("voice");
            // A media_id that is not a string throws ClassCastException, which is routed to the
            // error callback as well.
            String mediaId = (String) voice.get("media_id");
            callback.onVoiceUploadSuccess(mediaId);

        } catch (Exception e) {  
            Log.e(tag, "JSONException", e);  
            // Gets the exception's message, which may be null for some exception types.
            callback.onVoiceUploadError(e.getMessage());
        } finally {
            try { 
                if (resEntity != null) {  
                    // Consumes any unread body so the connection can be released. An IOException
                    // here is ignored so that shutdown still runs.
                    resEntity.consumeContent();  
                }  
            } catch (IOException e) {  
            }
            if (client != null) {  
                // The client is created per call, so its connection manager is shut down each time
                // instead of being pooled.
                client.getConnectionManager().shutdown();
            }
        }
    }
	
	@SuppressWarnings("deprecation")
	public void uploadChatImage(Context context, File file, MediaUploadCallback callback) {
		
		// Builds the URL from the configured API host, the image upload path and the session token
		// as the token query parameter.
		String urlStr = PropUtils.getApiHost(context) + "/v2/medias/images/upload?token="+SessionContext.getInstance(context).getToken();
		
        String result = null;  
		
		HttpEntity resEntity = null;
		HttpClient client = null;
        try {
        	client = new DefaultHttpClient();
            client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);  
            HttpPost post = new HttpPost(urlStr);  
            MultipartEntity multiEntity = new MultipartEntity();  
            ContentBody contentBody = new FileBody(file);  
            multiEntity.addPart("fileUpload", contentBody);
            post.setEntity(multiEntity);  
            HttpResponse response = client.execute(post);  
            resEntity = response.getEntity();
            result = EntityUtils.toString(resEntity, "UTF-8");
            
            JSONObject json = new JSONObject(result);
            // Expects an "image" object, unlike the voice upload's "voice" key.
            JSONObject image = json.getJSONObject("image");
            String mediaId = (String) image.get("media_id");
            callback.onImageUploadSuccess(mediaId);
        } catch (Exception e) {  
            Log.e(tag, "JSONException", e);  
            callback.onImageUploadError(e.getMessage());
        } finally {  
        	try {  
	            if (resEntity != null) {  
	                resEntity.consumeContent();  
	            }  
            } catch (IOException e) {  
            }
            if (client != null) {  
                client.getConnectionManager().shutdown();
            }
        }
    }
	
	/**
	uploadChatVideo:(上传视频).
	  
	 * @param context
	 * @param file
	 * @param callback
	 */
	@SuppressWarnings("deprecation")
	public void uploadChatVideo(Context context, File file, MediaUploadCallback callback) {
		
		// Same URL scheme as the image upload but with the videos path.
		String urlStr = PropUtils.getApiHost(context) + "/v2/medias/videos/upload?token="+SessionContext.getInstance(context).getToken();
		
        String result = null;  
		
		HttpEntity resEntity = null;
		HttpClient client = null;
        try {
        	client = new DefaultHttpClient();
            client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);  
            HttpPost post = new HttpPost(urlStr);  
            MultipartEntity multiEntity = new MultipartEntity();  
            ContentBody contentBody = new FileBody(file);  
            multiEntity.addPart("fileUpload", contentBody);
            post.setEntity(multiEntity);  
            HttpResponse response = client.execute(post);  
            resEntity = response.getEntity();
            result = EntityUtils.toString(resEntity, "UTF-8");
            
            JSONObject json = new JSONObject(result);
            JSONObject video = json.getJSONObject("video");
            String mediaId = (String) video.get("media_id");
            
            // After the server assigns an id, the local file is renamed in place to that id with a
            // ".3gp" suffix. For example, a file named tmp.3gp in some folder, uploaded with
            // media_id "abc", becomes abc.3gp in that same folder.
            String path = file.getParent();
            String newFileName = mediaId + ".3gp";
            File newFile = new File(path, newFileName);
            file.renameTo(newFile);
            
            // Fires only after the rename step, so the callback sees the id the local file is now
            // named after.
            callback.onVideoUploadSuccess(mediaId);
        } catch (Exception e) {
            Log.e(tag, "JSONException", e);  
            callback.onVideoUploadError(e.getMessage());
        } finally {  
        	try {  
	            if (resEntity != null) {  
	                resEntity.consumeContent();  
	            }  
            } catch (IOException e) {  
            }
            if (client != null) {  
                client.getConnectionManager().shutdown();
            }
        }
    }
}
