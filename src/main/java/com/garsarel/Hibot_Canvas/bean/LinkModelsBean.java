package com.garsarel.Hibot_Canvas.bean;

/**
 * One of the user's stored canvases in the history list: its id, thumbnail and image paths, the
 * path of its print file, name, date and sizes.
 */
public class LinkModelsBean {
	int index;
	String thumbPath;
	String name;
	float blur;
	float width;
	String date;
	String imagePath;
	String path;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getBlur() {
		return blur;
	}

	public void setBlur(float blur) {
		this.blur = blur;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Named SetPath, not setPath, so JavaBeans introspection, which looks for setters starting
	 * with "set", does not treat path as writable.
	 */
	public void SetPath(String path) {
		this.path = path;
	}
}
