package com.neusoft.carrefour.entity;

/**
 * One channel of a share grid: its icon (drawable id) and its name.
 */
public class ShareIconEntity {
	/**
	 * No constructor sets the fields: mImage stays 0 and mName null until set.
	 */
	private int mImage; // 图标资源ID
	private String mName; // 分享方式名称

	public int getImage() {
		return mImage;
	}

	public void setImage(int image) {
		mImage = image;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
