package com.solnedex.imagerecognition;

import android.graphics.Rect;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

/**
 * Builds zxing luminance sources from camera frames. An ROI's rectangle holds x, y, width and
 * height in its left, top, right and bottom fields.
 */
class RectHelper {

	/**
	 * The region of the frame last handed to the decoder.
	 */
	Rect framingRectInPreview = null;
	private int screenHeight;
	private int screenWidth;

	/**
	 * Takes height before width, the reverse of the other methods here.
	 */
	void setScreenResolution(int height, int width) {
		screenHeight = height;
		screenWidth = width;
	}

	/**
	 * @return the luminance of the ROI's region of a YUV frame, or null where the region does not
	 *         lie in the frame
	 */
	PlanarYUVLuminanceSource buildLuminanceSource(byte[] yuv, int width, int height, ROI roi) {
		Rect r = roi.getScanRectangle();
		// The region ends at left + right and top + bottom, since those fields hold width and
		// height. For example, x 10 with width 20 fits a 30-wide frame but not a 29-wide one.
		if (r == null || r.left < 0 || r.top < 0 || r.right <= 0 || r.bottom <= 0
				|| r.left + r.right > width || r.top + r.bottom > height) {
			return null;
		}
		// A copy, so later edits to the ROI's rectangle leave this record unchanged.
		framingRectInPreview = new Rect(r);
		return new PlanarYUVLuminanceSource(yuv, width, height, r.left, r.top, r.right, r.bottom, false);
	}

	RGBLuminanceSource buildRGBLuminanceSource(int[] argb, int width, int height) {
		return new RGBLuminanceSource(width, height, argb);
	}
}
