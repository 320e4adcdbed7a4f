/*
 * Listener with two hooks: one gets a single string, the other a list of ROI objects.
 */
package com.solnedex.callbacks;

import com.solnedex.imagerecognition.ROI;

import java.util.ArrayList;

public interface ARmatcherQRCallBack
{

	public void onSingleQRrecognitionResult(String qrString);
	public void onMultipleQRrecognitionResult(ArrayList<ROI> ROIs);
}
