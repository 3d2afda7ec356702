/*
 * Serializable record of one image's id, thumbnail path and full path, plus a selection flag that
 * starts out false.
 */
package cn.torvivel.venus.image;

import java.io.Serializable;

public class ImageItem implements Serializable {

	private static final long serialVersionUID = 4648989144950466678L;
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
