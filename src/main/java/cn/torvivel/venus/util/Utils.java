/*
 * Static helpers that share no state except two click timestamps. They throttle taps, format times
 * and pixel sizes for display, save and shrink images, style links and a keyword in chat text,
 * validate phone and ID numbers, hash strings and find a local address.
 */
package cn.torvivel.venus.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Patterns;

import cn.torvivel.venus.image.Bimp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;

public class Utils {

	private static final String CHAT_NOW = "马上聊";

	/**
	 * Time of the last accepted click for the 500 ms check; the 1 s check keeps its own field, so
	 * the two windows never reset each other.
	 */
	private static long lastClickTime;
	private static long lastClickTimeLong;

	/**
	 * 防止按钮连续点击（500 毫秒内）
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// A click within 500 ms of the last accepted one is rejected and does not move the
		// timestamp. For example, clicks at 0, 300 and 600 ms give false, true, false.
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 防止按钮连续点击（1 秒内）
	 */
	public static synchronized boolean isFastDoubleClickLong() {
		long time = System.currentTimeMillis();
		if (time - lastClickTimeLong < 1000) {
			return true;
		}
		lastClickTimeLong = time;
		return false;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// plus 0.5 is 5.0, which gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 聊天列表等处显示的时间：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，否则 "yyyy-MM-dd HH:mm"
	 */
	public static String getMDStr4(Long time) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(cal.getTime());
		if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
			// Days are compared only inside the same calendar year, so a time from 31 December
			// viewed on 1 January gets the full-date form rather than "昨天". A future time gives a
			// negative difference and falls to the month-day form.
			int days = now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
			if (days == 0) {
				return hm;
			} else if (days == 1) {
				return "昨天 " + hm;
			}
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(cal.getTime());
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(cal.getTime());
	}

	/**
	 * "yyyy-MM-dd"
	 */
	public static String getSimpleDateStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * 保存图片到 dir/name，返回文件路径，失败返回 null
	 */
	public static String saveImage(String dir, String name, Bitmap bitmap) {
		File folder = new File(dir);
		if (!folder.exists()) {
			// The result of mkdirs is not checked; a failed create surfaces as the IOException
			// from opening the stream, and the method then returns null.
			folder.mkdirs();
		}
		File file = new File(folder, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The image is always written as JPEG at quality 100, whatever extension the name has.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ignore) {
			}
		}
		return null;
	}

	public static Bitmap revitionImageSize(String path) throws IOException {
		return Bimp.revitionImageSize(path);
	}

	/**
	 * 复制文本到剪贴板
	 */
	public static void copy(String content, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", content));
	}

	/**
	 * 把文本中的网址转成可点击的链接
	 */
	public static SpannableString covertLink(Context context, String content) {
		// Null content becomes an empty spannable, so callers always get a non-null result.
		SpannableString ss = new SpannableString(content == null ? "" : content);
		Matcher matcher = Patterns.WEB_URL.matcher(ss);
		while (matcher.find()) {
			String url = matcher.group();
			if (!url.toLowerCase(Locale.US).startsWith("http")) {
				url = "http://" + url;
			}
			ss.setSpan(new URLSpan(url), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * 突出显示文本中的"马上聊"
	 */
	public static SpannableString covertChatNow(SpannableString ss) {
		String text = ss.toString();
		int index = text.indexOf(CHAT_NOW);
		// Each search resumes after the previous match, so occurrences never overlap and every one
		// of them is colored.
		while (index >= 0) {
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF6600")), index, index + CHAT_NOW.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			index = text.indexOf(CHAT_NOW, index + CHAT_NOW.length());
		}
		return ss;
	}

	/**
	 * 取视频缩略图
	 */
	public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		// The video frame is scaled and cropped to width by height, and OPTIONS_RECYCLE_INPUT
		// frees the full-size frame. The result is null when no frame can be read.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		if (bitmap != null) {
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}

	/**
	 * 手机号码
	 */
	public static boolean checkPhone(String phone) {
		// Eleven digits, starting with 1 and with a second digit from 3 to 9: 13800000000 passes
		// and 12000000000 fails.
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 身份证号（15 位或 18 位）
	 */
	public static boolean checkIdCardNum(String idCardNum) {
		// Either 15 digits, or 17 digits followed by a digit or an X in either case; no check
		// digit is verified.
		return idCardNum != null && idCardNum.matches("^(\\d{15}|\\d{17}[0-9Xx])$");
	}

	/**
	 * 32 位小写 MD5
	 */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x pads to two
				// digits, so byte 0x0a becomes "0a" and the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns an empty string when hashing throws, for example on null input.
		return "";
	}

	/**
	 * 本机 IPv4 地址
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Returns the first non-loopback IPv4 address in interface enumeration order,
					// or null if there is none.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
