package com.solnedex.imagerecognition;

import android.graphics.Rect;

/**
 * Helper object for representing the ROI in the tracked image and the QR decode result 
 *
 */
public class ROI {

	protected Rect scanRectangle = null;
	public String foundResult = null;

	/**
	 * The Rect's right and bottom hold the width and height, as the parameter names say; ARmatcher's
	 * addRoi and RectHelper read them so.
	 */
	public ROI(int xScan, int yScan, int ScanWidth, int ScanHeight) {
		scanRectangle = new Rect(xScan, yScan, ScanWidth, ScanHeight);
	}

	public ROI() {
	}

	public void setScanRectangle(Rect scanRect) {
		scanRectangle = scanRect;
	}
	
	public Rect getScanRectangle() {
		return scanRectangle;
	}
}
