/*
 * Plain holder that groups image items under one folder name, with a separate count.
 */
package cn.torvivel.venus.image;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	/**
	 * 显示给用户看的文件夹名称
	 */
	public String bucketName;
	public List<ImageItem> imageList;
}
