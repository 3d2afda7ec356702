/*
 * Downloads chat media synchronously on the caller's thread. Each public method builds or takes a
 * URL, runs the shared download step, then calls exactly one success or error method of the
 * callback with the file or a reason text. Image and video URLs are formed from the configured API
 * host, the media id and the session token as a query parameter.
 */
package cn.torvivel.venus.toolkit;

import android.content.Context;
import android.util.Log;

import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.net.HttpKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * 下载聊天中的语音、图片、视频到本地文件（在调用者的后台线程中执行）
 */
public class HttpFileDownloader {

	private String tag = this.getClass().getName();

	public interface MediaDownloadCallback {

		void onVoiceDownloadSuccess(File file);

		void onImageDownloadSuccess(File file);

		void onVideoDownloadSuccess(File file);

		void onVoiceDownloadError(String reason);

		void onImageDownloadError(String reason);

		void onVideoDownloadError(String reason);
	}

	public void downloadSpeechSound(String url, File file, MediaDownloadCallback callback) {
		String error = download(url, file);
		if (error == null) {
			callback.onVoiceDownloadSuccess(file);
		} else {
			callback.onVoiceDownloadError(error);
		}
	}

	public void downloadChatVideo(Context context, String mediaId, File file, MediaDownloadCallback callback) {
		String url = PropUtils.getApiHost(context) + "/v2/medias/videos/" + mediaId + "?token="
				+ SessionContext.getInstance(context).getToken();
		String error = download(url, file);
		if (error == null) {
			callback.onVideoDownloadSuccess(file);
		} else {
			callback.onVideoDownloadError(error);
		}
	}

	public void downloadChatImage(Context context, String mediaId, File file, MediaDownloadCallback callback) {
		String url = PropUtils.getApiHost(context) + "/v2/medias/images/" + mediaId + "?token="
				+ SessionContext.getInstance(context).getToken();
		String error = download(url, file);
		if (error == null) {
			callback.onImageDownloadSuccess(file);
		} else {
			callback.onImageDownloadError(error);
		}
	}

	/**
	 * 下载 url 写入 file，成功返回 null，失败返回原因
	 */
	private String download(String url, File file) {
		// A null response is reported as a network error and the file is not touched.
		HttpResponse response = HttpKit.get(url);
		if (response == null) {
			return "network error";
		}
		int status = response.getStatusLine().getStatusCode();
		// Any status other than 200, or a 200 without a body, returns a reason such as "http
		// status 404" and writes nothing.
		if (status != 200 || response.getEntity() == null) {
			return "http status " + status;
		}
		InputStream in = null;
		FileOutputStream out = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			in = response.getEntity().getContent();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			// Copies in 4KB chunks, overwriting any existing file.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return null;
		} catch (Exception e) {
			// The query string is cut off before logging so the token does not appear in the log.
			Log.e(tag, "download failed: " + (url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url), e);
			// Falls back to the exception's toString when it has no message, so the callback
			// always receives a non-null reason.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (Exception ignore) {
			}
		}
	}
}
