package com.solnedex.imagerecognition;

import java.util.ArrayList;

/**
 * Receives this matcher's results: an image id, a decoded QR string, or the list of regions.
 */
public interface ARmatcherCallBack {

	/**
	 * Receives -1 when the frame matches no added image.
	 */
	public void ImageRecognitionResult(int index);

	public void QRRecognitionResult(String qrString);

	public void QRROIsRecognitionResult(ArrayList<ROI> ROIs);
}
