// Stand-in for the Subsampling Scale Image View library: where SubsamplingScaleImageView takes its
// image from (only an app resource is used).
package com.davemorrissey.labs.subscaleview;

public final class ImageSource {

	final int resource;

	private ImageSource(int resource) {
		this.resource = resource;
	}

	public static ImageSource resource(int resId) {
		return new ImageSource(resId);
	}
}
