/*
 * Static helpers for picked photos: a shared list of chosen file paths, a downsampling file
 * decoder, JPEG saving, and a quality-stepping compressor. The path list is public mutable state
 * that other screens append to and read; the decode and compress methods do not touch it.
 */
package cn.torvivel.venus.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片处理；drr 为相册中选中的图片路径
 */
public class Bimp {

	public static List<String> drr = new ArrayList<String>();

	/**
	 * 按 2 的幂缩小读取图片，长宽都不超过 1000
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int i = 0;
		// Each step halves both sides; e.g. 3000x2000 gives i = 2, because 3000 >> 1 = 1500 is
		// still over 1000 but 3000 >> 2 = 750 and 2000 >> 2 = 500 are not, so inSampleSize becomes
		// 4.
		while ((options.outWidth >> i) > 1000 || (options.outHeight >> i) > 1000) {
			i += 1;
		}
		in = new BufferedInputStream(new FileInputStream(new File(path)));
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	/**
	 * 按图片文件的 EXIF 方向旋转
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
		return ImageTools.rotateBitmap(bitmap, path);
	}

	public static void saveBitmapFile(Bitmap bitmap, String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * 质量压缩到 100KB 以内（带透明度的图片原样返回）
	 */
	public static Bitmap compressImage(Bitmap image) {
		if (image == null || image.hasAlpha()) {
			return image;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Integer division means up to 102399 bytes still counts as 100KB; quality drops by 10 per
		// pass and stops at 10 even if the result is still larger.
		while (baos.toByteArray().length / 1024 > 100 && quality > 10) {
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm, null, null);
	}
}
