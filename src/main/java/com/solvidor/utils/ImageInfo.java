/*
 * Serializable holder for one image; the two-argument constructor sets only title and id, so both
 * URL fields stay null until assigned.
 */
package com.solvidor.utils;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	private static final long serialVersionUID = 3897789707941203176L;
	public String title;
	public String imageId;
	public String originalImageUrl;
	public String cachedImageUrl;

	public ImageInfo() {

	}

	public ImageInfo(String title, String imageId) {
		this.title = title;
		this.imageId = imageId;
	}
}
