package com.solnedex.imagerecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

class QRCodeMatcher {

	private final static String TAG = "SOLNEDEX";
	public static int CUSTOM_REGIONS_SCAN_TIMEOUT = 8000;
	private static final int AUTO_FOCUS = 1;
	private static final int PREVIEW_FRAME = 2;
	/**
	 * Handler for returning the camera results
	 */
	private Handler FrameReturnHandler = null;
	private Context mContext;
	private FrameLayout parentLayout;
	private boolean autoFocusReadyflag = true;
	/**
	 * The camera view
	 */
	private QRCameraCaptureView cameraCaptureView = null;
	/**
	 * The thread which request frames from camera
	 */
	private Thread runnerThread;
	private volatile boolean isMatchingInProgress = true;
	private boolean firstRunFlag = true;
	/**
	 * Number of custom regions not yet decoded
	 */
	private int numScansLeft;
	private boolean isFirstMatch = false;
	private boolean isResultSent = false;
	private long firstMatchMillis = 0;
	private boolean isCustomRois = false;
	/**
	 * zxing functions & variables
	 */
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, Object> hints;
	private String characterSet;
	private MultiFormatReader multiFormatReader;
	private Handler AutoFocusHandler;
	/**
	 * Handler for returning the QR code result
	 */
	private Handler resultCallbackHandler = null;
	private Handler PreviewFrameHandler;
	/**
	 * Helper object for buildLuminanceSource from the camera frames according to
	 * scanRect or the screen rect. and correct scaling by screen resolution(frame and canvas)
	 */
	private RectHelper rectHelper = null;
	private int ScreenHeight;
	private int ScreenWidth;
	/**
	 * Result ROIs array for multiple QR matches
	 */
	private ArrayList<ROI> multipleRoisArray = new ArrayList<ROI>();
	/**
	 * Result ROI array for the case of scanning the whole screen capture for QR code
	 */
	private ArrayList<ROI> singleRoiArray = new ArrayList<ROI>();

	/**
	 * Ctr for the QR matcher
	 * @param context = the context UI of the scanner
	 * @param IsInnerCameraMode = true if we are in mode of using the inner camera
	 * @param Height = if we are using the QR scanner with the android camera the height of the preview area
	 * @param Width = if we are using the QR scanner with the android camera the width of the preview area
	 */
	public QRCodeMatcher(Context context, boolean IsInnerCameraMode, int Height, int Width, String QrApiKey) {
		mContext = context;
		ScreenHeight = Height;
		ScreenWidth = Width;
		rectHelper = new RectHelper();
		//create a new here instance if only if we need inner camera mode
		if (IsInnerCameraMode == true) {
			cameraCaptureView = new QRCameraCaptureView(context, rectHelper);
			parentLayout = new FrameLayout(context);
			parentLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			parentLayout.addView(cameraCaptureView);
		} else {
			// Only this branch passes the given size to rectHelper; in both modes the Height and
			// Width arguments are then overwritten by the display size.
			rectHelper.setScreenResolution(ScreenHeight, ScreenWidth);
		}
		// Runs after the branch above, so ScreenHeight and ScreenWidth, used by the ROI boundary
		// checks, always hold the display metrics rather than the constructor arguments.
		FindScreenDimensions();

		//initialize the zxing resources
		initReadFormats();

		// initialize the handler
		initHandlers();
	}

	/**
	 * @return The camera view as parentlayout object
	 */
	protected FrameLayout getviewInstance() {
		return parentLayout;
	}

	/**
	 * Set the QRcode handler
	 * @param helperQRCodeMatchingReceivesResults
	 */
	protected void setResultCallback(Handler helperQRCodeMatchingReceivesResults) {
		resultCallbackHandler = helperQRCodeMatchingReceivesResults;

	}

	/**
	 *
	 * @return the decoded QR ROIs array
	 */
	protected ArrayList<ROI> getRoiResultArray() {
		if (isCustomRois == true) {
			return multipleRoisArray;
		} else {
			return singleRoiArray;
		}
	}

	
	/**
	 * Allows the developer to mark specific rectangle as where the
	 * QR data can be caught
	 * @param customROI = the region of interest according to resolution frame size
	 * @return true if the roi was added, else false
	 */
	protected boolean addRoi(ROI customROI) {
		// Rules for a custom ROI: at least 100 by 100 pixels, fully inside the screen rect, and
		// not intersecting any ROI already added. Rejected ROIs return false and are not stored.
		boolean isAdded = false;
		if (customROI.scanRectangle.height() < 100
				|| customROI.scanRectangle.width() < 100) {
			return isAdded;
		}
		if (checkIfScanRegionInScreenBoundaries(customROI.scanRectangle)) {
			isAdded = true;
		} else {
			isAdded = false;
			return isAdded;
		}
		// The first ROI added here leaves isCustomRois unset; start() sets it later from the
		// non-empty list.
		if (multipleRoisArray.isEmpty()) {
			multipleRoisArray.add(customROI);
			isAdded = true;
		} else {
			//make sure there is no overlapping of regions
			for (int i = 0; i < multipleRoisArray.size(); i++) {
				// Reset on each pass so that a single intersection ends the loop with false.
				isAdded = true;
				if (Rect.intersects(multipleRoisArray.get(i).scanRectangle,
						customROI.scanRectangle)) {
					isAdded = false;
					break;
				}
			}
			// This branch sits inside the non-empty case, so multipleRoisArray is never empty here
			// and it never runs.
			if (isAdded == false && multipleRoisArray.isEmpty()) {
				validateScanRegion(customROI.scanRectangle);
				isAdded = true;
			}
			if (isAdded == true) {
				multipleRoisArray.add(customROI);
				isCustomRois = true;
			}
		}
		return isAdded;
	}

	/**
	 * Stop the camera threads
	 */
	protected void stop() {
		isMatchingInProgress = false; // Set is matching to false to finish the thread
	}

	/**
	 * Start the thread of requesting frame comparing from the camera
	 */
	protected void start() {
		if (cameraCaptureView != null) {
			if (multipleRoisArray.isEmpty() == false) {
				//we got from user some ROI to scan for
				isCustomRois = true;
				isFirstMatch = false;
				// Results and the first-match time of an earlier run are cleared, so every region
				// counts again.
				firstMatchMillis = 0;
				for (ROI roi : multipleRoisArray) {
					roi.foundResult = null;
				}
				// Each custom ROI counts once toward completion; decodeInnerCameraFrame lowers
				// this only the first time a region gets a result.
				numScansLeft = multipleRoisArray.size();
			} else {
				isCustomRois = false;
				singleRoiArray.clear();
			}
			isMatchingInProgress = true;
			// Cleared on every start so that one result message can be sent per run.
			isResultSent = false;
			runnerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Loops until stop() or a delivered result clears isMatchingInProgress; the
					// loop has no sleep, so it asks for a preview frame on every pass.
					while (isMatchingInProgress) {
						if (isAutoFocusReady()) {
							// Autofocus is scheduled again only after FrameReturnHandler gets an
							// AUTO_FOCUS message and sets the flag back to true.
							AutoFocusHandler.sendEmptyMessageDelayed(0, 300);
							autoFocusReadyflag = false;
						}
						// The first frame request goes through PreviewFrameHandler with a 400 ms
						// delay. firstRunFlag is never set back to true, so later starts request
						// frames at once.
						if (firstRunFlag == true) {
							PreviewFrameHandler.sendEmptyMessageDelayed(0, 400);
							firstRunFlag = false;
						} else {
							cameraCaptureView.requestPreviewFrame(FrameReturnHandler, PREVIEW_FRAME);
						}
					}
				}
			});
			runnerThread.start();
		}
	}

	/**
	 * Check if the ROI in the screen boundaries  
	 * @param scanRect the region to check
	 * @return true if the region lies inside the screen
	 */
	protected boolean checkIfScanRegionInScreenBoundaries(Rect scanRect) {
		boolean isInBoundaries = false;
		// Screen rect starts at the origin and uses the display size; Rect.contains also accepts a
		// region that touches the edges.
		Rect screenRect = new Rect(0, 0, ScreenWidth, ScreenHeight);
		if (screenRect.contains(scanRect)) {
			isInBoundaries = true;
		}
		return isInBoundaries;
	}

	/**
	 * Check the validate of the scan region and rebuilt it
	 * @param scanRegion
	 */
	protected void validateScanRegion(Rect scanRegion) {
		// The region is moved whole, keeping its size.
		if (scanRegion.top < 0) {
			//fix rectangle scan in top
			scanRegion.offsetTo(scanRegion.left, 0);
		} else if (scanRegion.top + scanRegion.height() > ScreenHeight) {
			scanRegion.offsetTo(scanRegion.left, ScreenHeight - scanRegion.height());
		}
		if (scanRegion.left < 0) {
			scanRegion.offsetTo(0, scanRegion.top);
		} else if (scanRegion.left + scanRegion.width() > ScreenWidth) {
			scanRegion.offsetTo(ScreenWidth - scanRegion.width(), scanRegion.top);
		}
	}

	/**
	 * Find the resolution of the mobile screen
	 */
	private void FindScreenDimensions() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		ScreenHeight = metrics.heightPixels;
		ScreenWidth = metrics.widthPixels;
	}

	/**
	 * @return Is the camera autofocus is ready
	 */
	protected boolean isAutoFocusReady() {
		return autoFocusReadyflag;
	}

	/**
	 * Init the handlers
	 */
	protected void initHandlers() {
		FrameReturnHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// AUTO_FOCUS marks the camera ready for the next autofocus request; PREVIEW_FRAME
				// carries the frame bytes in obj and the width and height in arg1 and arg2.
				if (msg.what == AUTO_FOCUS) {
					autoFocusReadyflag = true;
				} else if (msg.what == PREVIEW_FRAME) {
					byte[] b = (byte[]) msg.obj;
					// A null frame is skipped and nothing is decoded.
					if (b != null) {
						startDecodingProcess(b, msg.arg1, msg.arg2);
					}
				}
			}
		};
		if (cameraCaptureView != null) {
			AutoFocusHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			};
			PreviewFrameHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					cameraCaptureView.requestPreviewFrame(FrameReturnHandler, PREVIEW_FRAME);
				}
			};
		}
	}

	/**
	 * Start the whole decoding process
	 * @param data - the data frame
	 * @param dataWidth - the width of frame
	 * @param dataHeight - the height of frame
	 */
	protected void startDecodingProcess(byte[] data, int dataWidth,int dataHeight) {
		ArrayList<ROI> scanResultRoi = decodeInnerCameraFrame(data,dataWidth,dataHeight);
		Message resultMsg ;
		// Nothing is sent unless this frame decoded at least one region.
		if (scanResultRoi.isEmpty() == false) {
			// Whole-frame mode reports as soon as one code is found, then stops the runner loop.
			if (isCustomRois == false) {
				if (isResultSent == false && !singleRoiArray.isEmpty() && resultCallbackHandler !=null) {
					resultMsg = new Message();
					resultMsg.obj = singleRoiArray;
					resultCallbackHandler.sendMessage(resultMsg);
					isMatchingInProgress = false; // Set is matching to false
					isResultSent = true;
				}
			} else {
				// Custom mode waits until a first match exists, then reports once all regions are
				// decoded or CUSTOM_REGIONS_SCAN_TIMEOUT ms (8000 by default) have passed since
				// that match. Example: first match at t=1000 and one region left gives a send on
				// the first decoded frame after t=9000.
				if ((isResultSent == false && firstMatchMillis > 0) && ((
						(System.currentTimeMillis() - firstMatchMillis > QRCodeMatcher.CUSTOM_REGIONS_SCAN_TIMEOUT)
						|| (numScansLeft == 0))&& (resultCallbackHandler !=null))) {
					resultMsg = new Message();
					resultMsg.obj = multipleRoisArray;
					resultCallbackHandler.sendMessage(resultMsg);
					isMatchingInProgress = false; // Set is matching to false
					isResultSent = true;

				}
			}
		}
	}

	/**
	 * Decode inner camera frame
	 * @param Frame image data
	 * @param dataWidth the width of image frame
	 * @param dataHeight  the height of image frame
	 */
	protected ArrayList<ROI> decodeInnerCameraFrame(byte[] Frame,int dataWidth,int dataHeight) {
		ROI roiScanResult = null;
		Result rawResult;
		ArrayList<ROI> resultRoisArray = new ArrayList<ROI>();
		
		if (isCustomRois == true) {
			for (int i = 0; i < multipleRoisArray.size(); i++) {
				rawResult = decode(Frame,dataWidth,dataHeight,multipleRoisArray.get(i));
				if (rawResult != null) {
					roiScanResult = new ROI();
					// The result shares the stored ROI's Rect object; it is not a copy.
					roiScanResult.scanRectangle = multipleRoisArray.get(i).scanRectangle;
					roiScanResult.foundResult = rawResult.getText();
					resultRoisArray.add(roiScanResult);
					// A region is counted and stamped only once; later decodes of the same region
					// still go into the per-frame list but leave numScansLeft alone.
					if (multipleRoisArray.get(i).foundResult == null) {
						if (isFirstMatch == false) {
							isFirstMatch = true;
							firstMatchMillis = System.currentTimeMillis();
						}
						multipleRoisArray.get(i).foundResult = rawResult.getText();
						numScansLeft--;
					}

				}
			}
		} else {
			roiScanResult = new ROI();
			rawResult = decode(Frame,dataWidth,dataHeight,null);
			if (rawResult != null) {
				// Whole-frame mode keeps only the latest decoded result.
				singleRoiArray.clear();
				roiScanResult.scanRectangle = rectHelper.framingRectInPreview;
				roiScanResult.foundResult  = rawResult.getText();
				resultRoisArray.add(roiScanResult);
				singleRoiArray.add(roiScanResult);

			}
		}
		return resultRoisArray;
	}

	/**
	 * initialize the read formats
	 */
	private void initReadFormats() {
	    multiFormatReader = new MultiFormatReader();
	    hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	    // With no formats set, defaults to 1D, QR and Data Matrix, so more than QR codes can be
	    // decoded.
	    if (decodeFormats == null || decodeFormats.isEmpty()) {
	      decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
	      decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
	      decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
	      decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
	    }
	    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
	    if (characterSet != null) {
	      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
	    }
	    multiFormatReader.setHints(hints);
	}

	/**
	 * Decode the frame and return the raw result
	 * @param data - the image data
	 * @param width - the width of image data
	 * @param height -  the height of image data
	 * @param currentROI - the ROI to scan in the image, or null for the whole frame
	 * @return the raw result in case found as a Result object
	 */
	private Result decode(byte[] data, int width, int height, ROI currentROI) {
		Result rawResult = null;
		PlanarYUVLuminanceSource source = null;
		if (currentROI == null) {
			// An ROI holds x, y, width, height, so (0, 0, width, height) covers the whole frame.
			ROI roi = new ROI(0, 0, width, height);
			source = rectHelper.buildLuminanceSource(data, width, height, roi);
		} else {
			source = rectHelper.buildLuminanceSource(data, width, height, currentROI);
		}
		if (source != null) {
			BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
			try {
				// A failed decode throws ReaderException and leaves rawResult null. The reader is
				// reset after every try so no state carries over to the next frame.
				rawResult = multiFormatReader.decodeWithState(bitmap1);
			} catch (ReaderException re) {
				// continue
			} finally {
				multiFormatReader.reset();
			}
		}
		return rawResult;
	}

	/**
	 * decode bmp frame (using buildRGBLuminanceSource to crop/scale)
	 * @param pixels - the pixels of the whole screen bmp image
	 * @param width - the width of the whole screen bmp image
	 * @param height - the height of the whole screen bmp image
	 * @return the raw result in case found as a Result object
	 */
	private Result decode(int[] pixels, int width, int height) {
		Result rawResult = null;
		RGBLuminanceSource source = rectHelper.buildRGBLuminanceSource(pixels, width, height);
		if (source != null) {
			BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
			try {
				rawResult = multiFormatReader.decodeWithState(bitmap1);
			} catch (ReaderException re) {
				// continue
			} finally {
				multiFormatReader.reset();
			}
		}
		return rawResult;

	}

	/**
	 * Process frame (for API user compatibility)
	 * @param data
	 * @param dataWidth
	 * @param dataHeight
	 * @return The decoded frame result
	 */
	protected String processFrame(byte[] data, int dataWidth, int dataHeight) {
		String result = null;
		Result rawResult = decode(data, dataWidth, dataHeight, null);
		if (rawResult != null) {
			result = rawResult.getText();
		}
			return result;
	}

	/**
	 * Process crop frame (for API user compatibility)
	 *
	 * @param data
	 * @param dataWidth
	 * @param dataHeight
	 * @param cropRectangle
	 * @return The decoded crop frame result
	 */
	protected String processCropFrame(byte[] data, int dataWidth,int dataHeight, ROI cropRectangle) {
		String res = null;
		Result rawResult = decode(data,dataWidth,dataHeight, cropRectangle);
		if (rawResult != null) {
			res = rawResult.getText();
		}
		return res;
	}

	/**
	 * Process non compressed bmp by screen capture method
	 * @param pixels - the pixels of the whole screen bmp image
	 * @param width - the width of the whole screen bmp image
	 * @param height - the height of the whole screen bmp image
	 * @return result as string in case a bmp code decoded.
	 */
	protected String processFrame(int[] pixels, int width, int height) {
		String result = null;
		Result rawResult = decode(pixels, width, height);
		if (rawResult != null) {
			result = rawResult.getText();
		}
		return result;
	}

	/**
	 * Process a cropped raw screen bmp frame
	 * @param pixels - the pixels of the whole screen bmp image
	 * @param width - the width of the whole screen bmp image
	 * @param height - the height of the whole screen bmp image
	 * @param scanRoi - the scan ROI from the whole screen image
	 * @return result as string in case a bmp code decoded.
	 */
	protected String processCropFrame(int[] pixels, int width, int height, ROI scanRoi) {
		String result = null;
		Rect cropRectangle = scanRoi.scanRectangle;
		Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
		// createBitmap takes x, y, width, height; an ROI's right and bottom hold its width and
		// height, as ARmatcher.addRoi stores them.
		Bitmap croppedBitmap = Bitmap.createBitmap(bmp, cropRectangle.left, cropRectangle.top, cropRectangle.right, cropRectangle.bottom);
		// Recycled once the crop is made, unless the crop is the whole bitmap and so the bitmap
		// itself; only the cropped pixels are decoded.
		if (croppedBitmap != bmp) {
			bmp.recycle();
		}
		int imageWidth = croppedBitmap.getWidth();
		int imageHeight = croppedBitmap.getHeight();
		pixels = new int[imageWidth * imageHeight];
		croppedBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		croppedBitmap.recycle();
		Result rawResult = decode(pixels, imageWidth, imageHeight);
		if (rawResult != null) {
			result = rawResult.getText();
		}
		return result;
	}
}
