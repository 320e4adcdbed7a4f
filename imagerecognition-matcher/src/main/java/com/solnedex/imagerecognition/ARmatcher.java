/*
 * Recognises stored reference images and QR codes in camera frames by combining a native matching
 * library with a QRCodeMatcher, and reports results through an ARmatcherCallBack. The constructor
 * first checks the API key through native registration; if that check fails, setup stops and both
 * processFrame and start return at once. Reference images are turned into ARGB pixel arrays and
 * registered with the native core under ids kept in a list. Each frame given to processFrame is
 * routed by the matching type to image matching, whole-frame QR decoding or per-region QR
 * decoding, and a callback fires only when a result changes. start() adds the camera view, holds a
 * wake lock and gates matching on device motion; stop() undoes this, while a watermark image
 * downloaded in the background is laid over the activity.
 */
package com.solnedex.imagerecognition;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solnedex.motion.EADMotion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ARmatcher {

	
	  /**
	
		 * Maintain libraries in a static context for usage. 
	
		 */
	
		static {
			
		    // Both libraries are loaded once, when the class is first used and before any native
		    // method below can run; EADUtilities is loaded ahead of EADMatching.
		    try {
		    	System.loadLibrary("EADUtilities");
		        System.loadLibrary("EADMatching");
		    } catch (Exception e) {
		        Log.e("SOLNEDEX", "Failed to load library: " + e.getMessage());
		    }
		}
	/**
	 * Values for setMatchingType, which processFrame compares against; any other value makes
	 * processFrame do nothing, and the field default of 0 selects image matching.
	 */
	public static final int IMAGE_MATCHER = 0;
	public static final int QR_MATCHER = 1;
	public static final int BOTH_IMAGE_AND_QR_MATCHER = 2;
	/**
	 * Number of recent image results the median filter keeps in its ring buffer.
	 */
	private static final int FILTER_BUFFER_SIZE = 5;
	/**
	 * Flags telling startQR_ROIDecoding_Process which of its two arrays holds the frame.
	 */
	private static final int RGB_DATA_TYPE = 1;
	private static final int YUV_DATA_TYPE = 2;
	/**
	 * Mapped to ActivityInfo orientations in the constructor; portrait also makes crop and region
	 * setters swap axes into camera space.
	 */
	public static final int SCREEN_ORIENTATION_PORTRAIT = 0;
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 1;
	/**
	 * Longest side, in pixels, above which getProperSizeBitmap downsamples resource images.
	 */
	private static final int IMAGE_MAX_SIZE = 1200;
	private static final String TAG = "SOLNEDEX";
	
	
	native private boolean validLib(String strApiKey,String strlibName);
	native private String registerJava(String m_apiKey,String strLIb,String productName,int ver);
	native private boolean removeImageCore(int id);
	native private boolean addImageCore(int[] image, int imageWidth, int imageHeight,int id);
	/**
	 * The frame-processing calls return an int result that is passed unchanged to
	 * startImageCallback.
	 */
	native private int processYUVFrameCore(byte[] YUVdata, int frameWidth, int frameHeight);	
	native private int processRGBFrameCore(int[] RGBdataARGB8888, int frameWidth, int frameHeight);
	native private int processYUVCropFrameCore(byte[] YUVdata, int frameWidth, int frameHeight, int xCrop, int yCrop, int widthCrop, int heightCrop);
	native private int processRGBCropFrameCore(int[] RGBdataARGB8888, int frameWidth, int frameHeight, int xCrop, int yCrop, int widthCrop, int heightCrop);
	native private void emptyImagesCore();
	native private int setQuality(int newQuality);
	native private static boolean isNeonDevice();
	/**
	 * True only between start() and stop(); together with isCustomMatching it decides whether
	 * processFrame does any work.
	 */
	private boolean bProcess = false;
	/**
	 * Ids currently registered with the native core; generateNewId searches it for a free value
	 * and removeImage needs the id to be present here.
	 */
	private ArrayList<Integer> ids = new ArrayList<Integer>();
	private EADMotion eadmotion = null; //The instance of the motion sensor.
	private ImageRecognitionCamera camera=null;
	private int camerawidth,cameraheight;
	int layoutWidth = 0, layoutHeight = 0;
	int screenheight, screenwidth;
	private FrameLayout parentLayout;
	private QRCodeMatcher barCodeMatcher;
	private int matchingType;
	/**
	 * While true (before start() and after stop()), every frame handed to processFrame is
	 * processed whatever the motion sensor says; start() clears it so frames are matched only
	 * while the device is still.
	 */
	private boolean isCustomMatching = true;
	private ARmatcherCallBack callback;
	private Context mContext;
	/**
	 * Ring buffer of the last five image results, filled with -1 in the constructor so early
	 * frames are weighted toward -1.
	 */
	private int[] filterBuff = new int[FILTER_BUFFER_SIZE];
	private int filterPosition = 0;
	/**
	 * Scratch lists reused by applyMedianFilter on each call to avoid allocating per frame.
	 */
	private ArrayList<Integer> LeftList = new ArrayList<Integer>();
	private ArrayList<Integer> foundList = new ArrayList<Integer>();
	/**
	 * -2 is a value no match result is expected to take, so the first result after a reset differs
	 * from it.
	 */
	private int previousResult = -2;
	private boolean isMedianFilter = false;
	/**
	 * Outcome of processSChk; when false, processFrame and start return without doing anything.
	 */
	private boolean c23tpr = false;
	private String ret = "";
	private String pk = "";
	private String m_apiKey = "";
	private String strLib = "";
	/**
	 * Runs the device confirmation task until it succeeds.
	 */
	private Timer m_timer = new Timer();
	private String m_productName = "IMMAND";
	private int orientationMode = SCREEN_ORIENTATION_PORTRAIT;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Null means image matching uses the whole frame; otherwise left and top hold the offset and
	 * right and bottom hold width and height.
	 */
	private Rect imageCropRectangle = null;
	/**
	 * Regions that do not overlap each other; when non-empty, QR decoding runs per region instead
	 * of on the whole frame.
	 */
	private ArrayList<ROI> RoiList = new ArrayList<ROI>();
	/**
	 * Last whole-frame QR text reported, used to report only changes.
	 */
	private String QRpreviousResult = "";
	
	
	private ImageView WaterMarkPortrait ;
	private RelativeLayout WaterMarkLayout;
	private boolean isWaterMarkDownloaded = false;
	private HttpConnector mHttpConnector;
	private Handler delay ;
	
	private void InitWatermark ()
	{
		   
	    // mContext must already be set; the layout is built before the download starts because
	    // onPostExecute writes into WaterMarkPortrait.
	    mHttpConnector = new HttpConnector(mContext);

		initWatermarkLayout();
		new GetWaterMark().execute();
		
	}
	
	private void addDelayedWaterMark()
	{
		
		
		
		// The Handler posts to the thread that called the constructor; after 5000 ms the watermark
		// layout is added full-screen on top of the activity content, so mContext must be an
		// Activity.
		delay = new Handler();
		delay.postDelayed(new Runnable () 
			{ 
			      @Override
			      public void run() {
			    	  ((Activity)mContext).runOnUiThread(new Runnable () {
							
							@Override
							public void run() {
								
								
								((Activity)mContext).addContentView(WaterMarkLayout,
								                         new ViewGroup.LayoutParams(
								                               ViewGroup.LayoutParams.FILL_PARENT,
								                               ViewGroup.LayoutParams.FILL_PARENT));
								
							}
							
						});
			    	   
			      }
			},5000);
		
	}
	
	
	/**
	 * Fetches a URL through HttpConnector and decodes it; only a 200 response supplies a stream,
	 * so any other status leaves bitmap null and null is returned.
	 */
	public Bitmap LoadImage(String URL, BitmapFactory.Options options)
    {       
        Bitmap bitmap = null;
        InputStream in = null;   
		URI uri = null;
        try {
			uri = new URI(URL);
		} catch (URISyntaxException e1) {
			//Do nothing
		}
        // If the URL cannot be parsed, uri stays null and is passed on as is.
        HttpResponse response = mHttpConnector.StartHttpGETConnection(uri);
        try {
        	
        	// Any exception while reading the response, including a missing response, ends the
        	// load with null.
        	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        		in = response.getEntity().getContent();
            }  			
		} catch (IllegalStateException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
        try{
        	// Decode and close share one try block, so a failure in either leaves whatever bitmap
        	// was decoded, or null.
        	bitmap = BitmapFactory.decodeStream(in, null, options); 
            in.close();
        } catch (Exception e) {
			//Do nothing
		}
        
        return bitmap;               
    }
	
	
/**
 * Downloads the watermark off the UI thread and applies it on the UI thread in onPostExecute.
 */
private class GetWaterMark extends AsyncTask<Void, Void, Bitmap> 
	{


	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
	}
	
	@Override
	public Bitmap doInBackground(Void... params)
	{
		Bitmap result =null;
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inSampleSize =1;
		
		try {
			// At most five attempts are made, stopping at the first non-null bitmap.
			int numOfConnectionTries =5;
			do 
			{
			result = LoadImage ("http://watermark.example/wm/watermark2.png",bmOptions);
			numOfConnectionTries --;
			}
			while (result == null && numOfConnectionTries > 0);
			return result;
		} 
		catch (Exception e) 
		{
			return result;
		}
		 
		
	}
	
	@Override
	public void onPostExecute (Bitmap result)
	{
			// Success sets isWaterMarkDownloaded so start() does not fetch again; on failure the
			// view is painted black and the next start() retries the download.
			if (result != null)
			{
				WaterMarkPortrait.setBackgroundDrawable(new BitmapDrawable(result));
				isWaterMarkDownloaded = true;
			}
			else
			{
				WaterMarkPortrait.setBackgroundColor(android.graphics.Color.BLACK);
				
			}
	   
	}
	
	
	}

private float dpiToPixels(float dpiNumber) {
	
	    // Converts density-independent units to whole pixels with the display metrics, e.g. 3 dp
	    // at density 2.0 gives 6.
	    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,								
	                                                dpiNumber, 
	                                                mContext.getResources().getDisplayMetrics()
	                                               ));
	}

private void initWatermarkLayout()

{
	
	// A full-size RelativeLayout holds one ImageView pinned to the top-right corner with a 3 dp
	// margin from the top and right edges.
	WaterMarkLayout = new RelativeLayout(mContext);

	WaterMarkLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
   
    WaterMarkPortrait = new ImageView(mContext);
	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams
            (ViewGroup.LayoutParams.WRAP_CONTENT,
             ViewGroup.LayoutParams.WRAP_CONTENT));

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            layoutParams.setMargins(0, (int)dpiToPixels(3), (int)dpiToPixels(3), 0);
           
            WaterMarkPortrait.setLayoutParams(layoutParams);
            WaterMarkLayout.addView(WaterMarkPortrait); 
            WaterMarkPortrait.setVisibility(android.view.View.VISIBLE);
            WaterMarkLayout.bringToFront();
	
}
	



	
public String updateKey(String string){
    try {
    	String m ="M" + "D" + "5";
        // Returns the MD5 digest of the UTF-8 bytes as lowercase hex, two characters per byte, so
        // the result is always 32 characters long.
        byte[] bytes = string.getBytes("UTF-8");
        MessageDigest digest = MessageDigest.getInstance(m);
        bytes = digest.digest(bytes);
        
        StringBuilder hash = new StringBuilder(bytes.length * 2); 
        for (byte b : bytes) {
          
              // b & 0xff turns the signed byte into 0 to 255; values below 0x10 get a leading
              // zero, so 0x0a becomes "0a" and not "a".
              if((b & 0xff) < 0x10)
                  hash.append("0"); 
              hash.append(Integer.toHexString(b & 0xff));
          }
        return hash.toString();

    } catch (NoSuchAlgorithmException e){
        throw new RuntimeException("Error 50. Please contact SolneDex support center.", e);
    } catch (UnsupportedEncodingException e1){
        throw new RuntimeException("UTF-8 should be supported?", e1);
    }
}

	
	String validate()
	{
		return mContext.getPackageName();
	}
	
	
	public ARmatcher(Activity context, ARmatcherCallBack matcherCallback, String api_key,int OrientationMode, int screenWidth,  int screenHeight) {
		// The package name is stored as strLib and also feeds both the key check and the signature
		// below.
		mContext = context;
		strLib = mContext.getPackageName();
		orientationMode = OrientationMode;
		if (orientationMode == SCREEN_ORIENTATION_PORTRAIT) {
			((Activity) mContext)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientationMode == SCREEN_ORIENTATION_LANDSCAPE) {
			((Activity) mContext)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		m_apiKey = api_key;

		pk = "PLACEHOLDER_PRIVATE_KEY_000000";

		// The key check runs first; if it fails, the constructor returns before callback, layout,
		// motion sensor and QR matcher are created, so they stay null.
		c23tpr = processSChk();

		if (c23tpr == true) {
			
			// The signature is the hash of redClean(pk), pk, the package name and redClean(pk)
			// again; a failed validLib is only logged, and setup continues.
			String sig3 = updateKey(redClean(pk)+ pk+ mContext.getPackageName()+ redClean(pk)); 
			if (!validLib(pk, sig3)) {
				Log.i(TAG, "Internal Error 42");
			}
			
		} else {
			Log.i(TAG, "Invalid API Key");
			return;
		}

		callback = matcherCallback;
		parentLayout = new FrameLayout (context);
		// Screen sizes must be set before calculateCameraViewFrameSize, which reads and may swap
		// them.
		screenheight = screenHeight;
		screenwidth = screenWidth;
		calculateCameraViewFrameSize();
	
		InitWatermark();
		addDelayedWaterMark();

		// Start the motion sensor for movement detection.
		eadmotion = new EADMotion(context,null);
		// Set the threshold for high sensor values use this setting according your
		// requirements.
		eadmotion.setAccelerationThreshold(0.2f);
		eadmotion.setMethod(1);
		eadmotion.start();
		// Created after the camera size is computed so the QR matcher gets the chosen preview
		// size.
		barCodeMatcher = new QRCodeMatcher (context, false,camerawidth,cameraheight,api_key);
	for (int i =0; i < filterBuff.length; i++)
		{
			filterBuff[i] = -1;
		}

		// Runs 200 ms after construction and then every 100000 ms until confirmDevice returns
		// true, which cancels the timer and ends all further runs.
		final TimerTask task = new TimerTask() {
			public void run() {
				try {
					GeneralUtilities sender = new GeneralUtilities(mContext, m_apiKey, m_productName);
					if (sender.confirmDevice()) {
						m_timer.cancel();
					}
				} catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};
		m_timer.schedule(task, 200L, 100000L);
		
		
	}

	/**
	 * This constructor does not set the orientation, screen size or camera size, and creates no
	 * parentLayout or motion sensor. The bar code matcher is given 0x0. Without a camera layout,
	 * start() does nothing, and frames come only through processFrame.
	 */
	public ARmatcher(Activity context, ARmatcherCallBack matcherCallback,
			String api_key)
	{

		mContext = context;	
		strLib = mContext.getPackageName();
		m_apiKey = api_key;
		
		pk = "PLACEHOLDER_PRIVATE_KEY_000000";
		 	
		// Same key check as the six-argument constructor; on failure nothing after it is set up.
		c23tpr = processSChk();
			
		if (c23tpr == true)
		{
			String sig3 = updateKey(
					redClean(pk)+ pk + mContext.getPackageName() + redClean(pk)
					); 
			if (!validLib(pk, sig3))
			{
				Log.i(TAG, "Internal Error 42");
			
				}
			
		}
		else
		{
			Log.i(TAG, "Invalid API Key");
			return;
			
			
		}

		callback = matcherCallback;
		// The QR matcher gets a 0x0 size because no camera size is computed on this path.
		barCodeMatcher = new QRCodeMatcher (context, false,0,0,api_key);
		InitWatermark();
		addDelayedWaterMark();
		
		for (int i =0; i < filterBuff.length; i++)
		{
			filterBuff[i] = -1;
		}
		
		final TimerTask task = new TimerTask()
		{
			public void run()
			{
				try
				{
					GeneralUtilities sender = new GeneralUtilities(mContext, m_apiKey, m_productName);
					if (sender.confirmDevice())
					{
						m_timer.cancel();
					}
				}
				catch (final UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		};
		m_timer.schedule(task, 200L, 100000L);
		
		
	}

	private boolean processSChk()
	{
		 
		String pk = "PLACEHOLDER_REGISTRATION_KEY_000";
		// The local pk hides the field of the same name; the native call's string must equal the
		// hash of api key, package name, redClean(pk) and package name again for the check to
		// pass.
		ret = registerJava(m_apiKey,mContext.getPackageName(), pk, 0);
		
		if (ret.equals(updateKey(m_apiKey+mContext.getPackageName()+redClean(pk)+mContext.getPackageName()))) {
			return true;
		}

		return false;
		
	}

	/**
	 * Takes the characters at even indices 0, 2, ..., 28, so it needs a string of at least 29
	 * characters; for "abcdef..." it starts "ace...".
	 */
	private String redClean(String s) {
		String r = "";

		for (int i = 0; i < 15; i++) {
			r += s.charAt(i * 2);
		}

		return r;

	}

	private void calculateCameraViewFrameSize()
	{
		// Opens camera 0 only to read its preview sizes and releases it before any layout work,
		// leaving it free for the camera view.
		Camera cam = Camera.open(0);
		camerawidth = cam.getParameters().getPreviewSize().width;
		cameraheight = cam.getParameters().getPreviewSize().height;
		boolean upsideDown = false;
		// Preview sizes are landscape first, so a portrait screen is swapped to match and swapped
		// back at the end; e.g. a 720x1280 screen becomes 1280x720.
		if (camerawidth>cameraheight && screenwidth < screenheight)
		{
			int temp = screenwidth;
			screenwidth = screenheight;
			screenheight = temp;
			upsideDown = true;
		}
		List<Camera.Size> camSize = cam.getParameters().getSupportedPreviewSizes();
		cam.release();
		float diff = Float.MAX_VALUE;
		float aspec = (float)screenwidth/(float)screenheight;
		// Picks the supported preview size whose aspect ratio is closest to the screen's; on a tie
		// the earlier size in the list stays.
		for(int i=0;i<camSize.size();i++)
		{
			float tempaspec = (float)camSize.get(i).width/(float)camSize.get(i).height;
			
			if(Math.abs(aspec - tempaspec)<diff)
			{
				diff = Math.abs(aspec - tempaspec );
				camerawidth = camSize.get(i).width;
				cameraheight = camSize.get(i).height;
			}
		}
		
		float finalw = 0, finalh = 0;
		finalw = screenwidth;
		// The preview is first fitted to the screen width; if that makes it taller than the screen
		// it is fitted to the height instead. E.g. screen 1280x720 with preview 1280x720 gives
		// 1280x720; with preview 640x480 it gives 1280x960, too tall, so 960x720.
		finalh = cameraheight * ((float)screenwidth /(float)camerawidth);

		if (finalh > screenheight) {
			finalw = camerawidth * ((float)screenheight / (float)cameraheight);
			finalh = screenheight;
		} 
		
		layoutWidth = 0; layoutHeight = 0;
		// Undoes the earlier swap so the layout size is in screen orientation, e.g. 1280x720
		// becomes 720 wide and 1280 tall.
		if (upsideDown){
			layoutWidth = (int) finalh;
			layoutHeight = (int) finalw;
		} else{
			layoutWidth = (int) finalw;
			layoutHeight = (int) finalh;
		}
		
		DebugLogger.PrintLogI("check   finalw: "+finalw+"   finalh: "+finalh);
		DebugLogger.PrintLogI("check   screenw: "+screenwidth+"   screenh: "+screenheight);
		DebugLogger.PrintLogI("check   cameraw: "+camerawidth+"   camerah: "+cameraheight);
		
	}
	 
	/**
	 * Keeps the screen on while matching runs. stop() releases the lock. The lock is created once,
	 * so a second start() takes the same one.
	 */
	private void obtainScreenONlock()
	{
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Created once and reused; acquired only if not already held, so repeated start() calls
		// hold it a single time.
		if (wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AR MATCHER");	
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}
	
	private void releaseScreenONlock()
	{
		if(wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}
	
	private int generateNewId()
	{
		// Finds the smallest non-negative int not in ids; the scan restarts after every bump
		// because ids is unordered. E.g. ids [1,0,2] bumps 0 to 1, 1 to 2, 2 to 3 and returns 3.
		int newID = 0;
		
		for(int i=0;i<ids.size();i++)
		{
			if(newID == ids.get(i))
			{
				newID++;
				// restart the scan from the first id
				i=-1;
			}
		}
		
		// The id is recorded before the native add is attempted, so it stays taken even if
		// addImageCore rejects the image.
		ids.add(newID);
		
		return newID;
	}
	
	private boolean removeId(int id)
	{
		// Returns true if the id was found and removed from the list.
		boolean res = false;
		
		for(int i=0;i<ids.size();i++)
		{
			if(id == ids.get(i))
			{
				ids.remove(i);
				res = true;
			}
		}
		
		return res;
	}
	
	private InputStream downloadImageFile(String imageUrl){
		// Returns the connection's input stream, or null for a null URL or any exception while
		// connecting.
		if(imageUrl == null)
		{
			return null;
		}
		URL myImageUrl = null;
		try {
			myImageUrl = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) myImageUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			return conn.getInputStream();
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reports only when the (optionally filtered) result differs from the previous one.
	 * previousResult starts at -2 and is reset in start(), so the first result after start() is
	 * always reported.
	 */
	private void startImageCallback(int res)
	{
		int result = res;
		if(isMedianFilter)
		{
			result = applyMedianFilter (res);
		}
		
		if (previousResult != result)
		{
			callback.ImageRecognitionResult(result);
			previousResult = result;
		}
		
	
	}

	/**
	 * Only whole-frame QR text that differs from the last reported text reaches the callback;
	 * repeated identical codes are reported once.
	 */
	private void startSingleQRCallback(String res)
	{
		
		if (!QRpreviousResult.equals(res))
		{
			callback.QRRecognitionResult(res);
			QRpreviousResult = res;
			
		}
		

	}
	
	
	private int MedianFilter(int value1, int value2, int value3)
	{
		// Median of three by min and max: for (5,1,3), upper is 5 and Median 1, then upper becomes
		// min(5,3)=3 and Median max(1,3)=3.
		int upper = Max(value1, value2);
		int Median = Min (value1,value2);
		upper = Min (upper,value3);
		Median = Max (Median, upper);
		return Median;

	}
	
	private int Max(int v1, int v2)
	{
		if (v1 > v2)
		{
			return v1;
		}
		
		else
		{
			return v2;
		}
		
	}
	
	private int Min(int v1, int v2)
	{
		if (v1 < v2)
		{
			return v1;
		}
		
		else
		{
			return v2;
		}
		
	}
	
	private int applyMedianFilter (int res) 
	{
		
		
		// Stores the new result in the ring buffer, wrapping the write position after five
		// entries, so the buffer holds the latest five results in rotated order.
		if (filterPosition == FILTER_BUFFER_SIZE)
		{
			filterPosition = 0;
		}
			filterBuff[filterPosition] = res;
		
		filterPosition ++;
		
		// Applying the median filter on the incoming result
		
		LeftList.clear();
		for (int i=0; i<filterBuff.length; i++) 
		{
			LeftList.add(filterBuff[i]);
		}
		// Each pass replaces the list by the medians of every three neighbours, shrinking it by
		// two: five values become three, then one. E.g. [2,2,-1,2,7] gives [2,2,2] and then 2; a
		// first result of 4 with four -1 entries gives -1.
		while (LeftList.size()>2)
		{
			foundList.clear();
			for (int j=0; j+2<LeftList.size(); ) 
			{
				foundList.add(MedianFilter(LeftList.get(j), LeftList.get(j+1), LeftList.get(j+2)));
				j+=1;
			}
			
			LeftList.clear();
			LeftList.addAll(foundList);
		}
		return LeftList.get(0);
		
	}
	
	private boolean checkIfScanRegionInScreenBoundaries(Rect scanRect){
		// The whole rectangle must lie inside 0..screenwidth by 0..screenheight.
		Rect screenRectangle = new Rect (0,0,screenwidth,screenheight);
		return screenRectangle.contains(scanRect);
	}
	
	private boolean checkIfScanRegionInScreenBoundaries(Rect scanRect, int frameWidth, int frameHeight){
		Rect screenRectangle = new Rect (0,0,frameWidth,frameHeight);
		return screenRectangle.contains(scanRect);
	}
	
	/**
	 * Clamps each edge of the given Rect in place to the screen, leaving edges that are already
	 * inside untouched.
	 */
	private void validateScanRegion(Rect scanRect){
		if(scanRect.top < 0)
		{	
			scanRect.top =0;
		}
		if(scanRect.bottom > screenheight)
		{
			scanRect.bottom =screenheight;
		}
		if(scanRect.left < 0)
		{	
			scanRect.left =0;
		}
		if(scanRect.right > screenwidth)
		{
			scanRect.right =screenwidth;
		}
	}
	
	/**
	 * Same clamping, but against a caller-supplied frame size instead of the screen.
	 */
	private void validateScanRegion(Rect scanRect, int frameWidth, int frameHeight){
		if(scanRect.top < 0)
		{	
			scanRect.top =0;
		}
		if(scanRect.bottom > frameHeight)
		{
			scanRect.bottom = frameHeight;
		}
		if(scanRect.left < 0)
		{	
			scanRect.left =0;
		}
		if(scanRect.right > frameWidth)
		{
			scanRect.right =frameWidth;
		}
	}
	
	private void startQR_ROIDecoding_Process(byte[] YUVdata, int[] RGBdata, int width, int height, int dataTypeFlag) 
	{
		String Result = null;
		boolean isChanged = false;

		for (int i =0; i < RoiList.size(); i++) 
		{
			Result = null;
			// The bounds rectangle is height wide and width tall, so each region is checked in
			// that swapped frame; a region outside it leaves Result null for that frame.
			Rect r = new Rect (0,0, height,width);

			if(r.contains(RoiList.get(i).getScanRectangle()))
			{
				if(dataTypeFlag == YUV_DATA_TYPE){
					Result = barCodeMatcher.processCropFrame(
							YUVdata, 
							width, 
							height, 
							RoiList.get(i));
				} else if(dataTypeFlag == RGB_DATA_TYPE){
					Result = barCodeMatcher.processCropFrame(
							RGBdata, 
							width, 
							height, 
							RoiList.get(i));
				}
			} else{
				Log.e("EADMatcher","Crop rectangle does not fit within image data.");
			}

			// A region's stored result changes when a code appears, disappears or differs from
			// before; any such change in the frame triggers one callback with the whole region
			// list.
			if(Result == null){
				if(RoiList.get(i).foundResult != null){
					RoiList.get(i).foundResult = null;
					isChanged = true;
				}
			}
			else if(RoiList.get(i).foundResult == null){
				RoiList.get(i).foundResult = Result;
				isChanged = true;
			}else if(!(RoiList.get(i).foundResult.equals(Result))){
				RoiList.get(i).foundResult = Result;
				isChanged = true;
			}
		}
		if(isChanged){
			callback.QRROIsRecognitionResult(RoiList);
			isChanged = false;
		}
	}
	
	private Bitmap getProperSizeBitmap(InputStream inputStream){
		Bitmap bitmap = null;
		
		//Decode image size; the stream is marked so the full decode reads it again from the start
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The stream is marked so that after the bounds-only pass it can be reset and decoded
        // again from the start.
        inputStream.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(inputStream, null ,o);  
        
        try {
			int scale = 1;
		    if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
		    	// The sample size is a power of two chosen by rounding log base 2 of longest side
		    	// over 1200: 3000 pixels gives 2.5, rounded to 1 twice... i.e. log ratio 1.32
		    	// rounds to 1, scale 2 and 1500 pixels; 5000 pixels gives 2.06, scale 4 and 1250
		    	// pixels.
		    	scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
		        		    (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		    }
		    
		    //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale;
		    inputStream.reset();
		    bitmap = BitmapFactory.decodeStream(inputStream, null ,o2);
		    
		    inputStream.close();
		} catch (IOException e) {}
		return bitmap;
	}
	
	/**
	 * Null when the three-argument constructor was used or the key check failed.
	 */
	public FrameLayout getCameraViewInstance()
	{
		return parentLayout;
	}
	
	public synchronized void enableMedianFilter (boolean isMedian)
	{
		isMedianFilter = isMedian;
	}
	
	public synchronized int addImage(int resourceId)
	{
		// Returns the new id, or -1 when the resource does not decode or the native core rejects
		// the image.
		int res = -1;
		
		InputStream inputStream = mContext.getResources().openRawResource(resourceId);
	
		Bitmap bmpImage = getProperSizeBitmap(inputStream);
		
		if(bmpImage != null)
		{
			int imageWidth = bmpImage.getWidth();
			int imageHeight = bmpImage.getHeight();
			int[] pixels =new int[imageHeight*imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	
			int id = generateNewId();
			
			if(addImageCore(pixels, imageWidth, imageHeight,id))
			{
				res = id;
			}
		}
		
		return res;
	}
	
	/**
	 * The caller's id is recorded in ids once the native add accepts the image, so removeImage
	 * can remove it.
	 */
	public synchronized boolean addImage(int resourceId, int uniqueId)
	{
		
		boolean isImageAdded = false;

		
		InputStream inputStream = mContext.getResources().openRawResource(resourceId);
		
		Bitmap bmpImage = getProperSizeBitmap(inputStream);
		
		if(bmpImage != null)
		{
			int imageWidth = bmpImage.getWidth();
			int imageHeight = bmpImage.getHeight();
			int[] pixels =new int[imageHeight*imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	
			
			isImageAdded = addImageCore(pixels, imageWidth, imageHeight,uniqueId);
			if(isImageAdded)
			{
				ids.add(uniqueId);
			}
		}
		return isImageAdded;
	}
	
	public synchronized int addImage(String imageURL)
	{
		int res = -1;
		Bitmap bmpImage = null;
		try {
			InputStream imageStream = downloadImageFile(imageURL);
			bmpImage = BitmapFactory.decodeStream(imageStream);
			// Closing the stream lets its connection go.
			imageStream.close();
		} catch (Exception e) {}
		
		if(bmpImage != null)
		{
			int imageWidth = bmpImage.getWidth();
			int imageHeight = bmpImage.getHeight();
			int[] pixels =new int[imageHeight*imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	
			int id = generateNewId();

			if(addImageCore(pixels, imageWidth, imageHeight,id))
			{
				res = id;
			}
		}
		return res;
	}
	
	public synchronized boolean addImage(String imageURL,int uniqueId)
	{
		
		boolean isImageAdded = false;
		Bitmap bmpImage = null;
		try {
			InputStream imageStream = downloadImageFile(imageURL);
			bmpImage = BitmapFactory.decodeStream(imageStream);
			// Closing the stream lets its connection go.
			imageStream.close();
		} catch (Exception e) {}
		
		if(bmpImage != null)
		{
			int imageWidth = bmpImage.getWidth();
			int imageHeight = bmpImage.getHeight();
			int[] pixels =new int[imageHeight*imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
			
			isImageAdded = addImageCore(pixels, imageWidth, imageHeight,uniqueId);
			if(isImageAdded)
			{
				ids.add(uniqueId);
			}
		}
		return isImageAdded;
	}
	
	public synchronized int addImage(Bitmap bmpImage)
	{
		int res = -1;
		if(bmpImage != null)
		{
			int imageWidth = bmpImage.getWidth();
			int imageHeight = bmpImage.getHeight();
			int[] pixels =new int[imageHeight*imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	
			int id = generateNewId();

			if(addImageCore(pixels, imageWidth, imageHeight,id))
			{
				res = id;
			}
		}

		return res;
	}
	
	public synchronized boolean addImage(Bitmap bmpImage, int uniqueId)
	{
		
		boolean isImageAdded = false;

		
		if(bmpImage != null)
		{
			int imageWidth = bmpImage.getWidth();
			int imageHeight = bmpImage.getHeight();
			int[] pixels =new int[imageHeight*imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	
			isImageAdded = addImageCore(pixels, imageWidth, imageHeight,uniqueId);
			if(isImageAdded)
			{
				ids.add(uniqueId);
			}
		}

		return isImageAdded;
	}
	
	public synchronized boolean removeImage(int id)
	{
		// The native removal is attempted only for ids found in the list, so unknown ids return
		// false without a native call.
		boolean res = false;
		
		if(removeId(id))
		{
			res = removeImageCore(id);
		}
		
		return res;
	}
	
	public synchronized void processFrame(byte[] YUVdata, int width, int height)
	{ 
		int res =-1;
		String result = null;
		// Nothing is processed until the key check has passed.
		if (!(c23tpr == true)) 
		{
			return;
		}
		// Frames are processed while start() is active and the device is still, or at any time
		// while isCustomMatching is set.
		if ((bProcess && !eadmotion.isDeviceMoving()) || isCustomMatching) 
		{
			
			if (matchingType == IMAGE_MATCHER)
			{
				if(imageCropRectangle == null)
				{
					res = processYUVFrameCore(YUVdata, width, height);
				}
				else
				{
					// Passes left and top as the offset and right and bottom as width and height,
					// as the crop setters store them.
					res = processYUVCropFrameCore(YUVdata, width, height, imageCropRectangle.left, imageCropRectangle.top,imageCropRectangle.right, imageCropRectangle.bottom);
				}
				
				startImageCallback(res);
			} 
			else if(matchingType == QR_MATCHER)
			{
				if(RoiList.isEmpty())
				{
					
					// Whole-frame QR decoding needs at least width*height bytes; a shorter array
					// is logged and leaves result null, so no callback fires.
					if (YUVdata.length < width * height) {
						Log.e("EADmatcher","Frame size and image data do not match!");
					} else {
						result = barCodeMatcher.processFrame(YUVdata, width, height);
					}
					if (result != null)
					{
						startSingleQRCallback(result);
					}
				}
				else
				{
					startQR_ROIDecoding_Process(YUVdata, null, width, height, YUV_DATA_TYPE);
				}
				
			}
			else if (matchingType == BOTH_IMAGE_AND_QR_MATCHER)
			{
				// With both matchers, the image result is reported before the QR result for the
				// same frame.
				if(imageCropRectangle == null)
				{
					res = processYUVFrameCore(YUVdata, width, height);
				}
				else
				{
					res = processYUVCropFrameCore(YUVdata, width, height,imageCropRectangle.left, imageCropRectangle.top,imageCropRectangle.right, imageCropRectangle.bottom);
				}
				
				startImageCallback(res);
				
				if(RoiList.isEmpty())
				{
					
					if (YUVdata.length < width * height) {
						Log.e("EADmatcher","Frame size and image data do not match!");
					} else {
						result = barCodeMatcher.processFrame(YUVdata, width, height);
					}
					if (result != null)
					{
						startSingleQRCallback(result);
					}
				}
				else
				{
					startQR_ROIDecoding_Process(YUVdata, null, width, height, YUV_DATA_TYPE);
				}
			}
		}
		
		
	}
	
	public synchronized void processFrame(int[] RGBdata, int width, int height)
	{
		int res =-1;
		String result = null;
		if (!(c23tpr == true)) 
		{
			return;
		}
		// Same gating and routing as the YUV variant, except the RGB path does no array length
		// check before whole-frame QR decoding.
		if ((bProcess && !eadmotion.isDeviceMoving()) || isCustomMatching) {
			if (matchingType == IMAGE_MATCHER)
			{
				if(imageCropRectangle == null)
				{
					res = processRGBFrameCore(RGBdata, width, height);
				}
				else
				{
					res = processRGBCropFrameCore(RGBdata, width, height, imageCropRectangle.left, imageCropRectangle.top,imageCropRectangle.right, imageCropRectangle.bottom);
				}
				
				startImageCallback(res);
			} 
			else if(matchingType == QR_MATCHER)
			{
				if(RoiList.isEmpty())
				{
					result = barCodeMatcher.processFrame(RGBdata, width, height);
					if (result != null)
					{
						startSingleQRCallback(result);
					}
				}
				else
				{
					startQR_ROIDecoding_Process(null, RGBdata, width, height, RGB_DATA_TYPE);
				}
				
			} 
			else if (matchingType == BOTH_IMAGE_AND_QR_MATCHER)
			{
				if(imageCropRectangle == null)
				{
					res = processRGBFrameCore(RGBdata, width, height);
				}
				else
				{
					res = processRGBCropFrameCore(RGBdata, width, height,imageCropRectangle.left, imageCropRectangle.top,imageCropRectangle.right, imageCropRectangle.bottom);
				}
				
				startImageCallback(res);
				
				if(RoiList.isEmpty())
				{
					result = barCodeMatcher.processFrame(RGBdata, width, height);
					if (result != null)
					{
						startSingleQRCallback(result);
					}
				}
				else
				{
					startQR_ROIDecoding_Process(null, RGBdata, width, height, RGB_DATA_TYPE);
				}
			}
		}
		
	}
	public void releaseResources()
	{
		// Empties the native image set and the id list, so generateNewId starts again from 0.
		emptyImagesCore();
		ids.clear();
	}
	
	public void setImageQuality(int minQuality)
	{
		// The int returned by the native call is discarded.
		setQuality(minQuality);
	}

	public void setMatchingType(int matchingType) 
	{
		this.matchingType = matchingType;
	}

	public void start() 
	{
		if (!(c23tpr == true)) 
		{
			return;
		}
		// The three-argument constructor leaves no camera layout, so there is no camera to start.
		if (parentLayout == null)
		{
			return;
		}

			obtainScreenONlock();
			bProcess = true;
			isCustomMatching = false;
			if (eadmotion != null) 
			{
				eadmotion.start();
			}
			// The camera view is centred in parentLayout at the size computed by
			// calculateCameraViewFrameSize.
			FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(layoutWidth, layoutHeight, Gravity.CENTER);
			camera = new ImageRecognitionCamera(mContext, orientationMode,camerawidth,cameraheight,this);
			parentLayout.addView(camera, frame);

			// Resetting both previous results makes the first image and QR results after this
			// start reach the callback.
			previousResult = -2;
			QRpreviousResult = "";

			// Retries the watermark download if an earlier attempt failed.
			if (!isWaterMarkDownloaded)
			{
				new GetWaterMark().execute();
			}
		
	}

	public void stop() {	

			releaseScreenONlock();
			
			bProcess = false;
			// Setting isCustomMatching back means frames passed to processFrame after stop() are
			// processed again regardless of motion.
			isCustomMatching = true;
			if (eadmotion != null) {
				eadmotion.stop();
			}

			camera = null;
			if (parentLayout != null) {
				// Removing the views takes the camera view out of the layout; start() creates a
				// new one.
				parentLayout.removeAllViews();
			}
	}
	
	public synchronized void setImageMatcherCrop(int xCrop, int yCrop, int widthCrop, int heightCrop)
	{
		int transxCrop;
		if(yCrop <0)
		{
			yCrop = 0;
		}
		if(xCrop <0)
		{
			xCrop = 0;
		}
		
		// In portrait the screen crop is turned into camera coordinates by swapping axes. E.g.
		// with preview 640x480, crop x=100, y=50, w=200, h=300 gives transx=480-100-200=180 and
		// Rect(50, 180, 300, 199): offset (50,180), width 300, height 199.
		if(orientationMode == SCREEN_ORIENTATION_PORTRAIT)
		{
			// Trims the width so x+w reaches at most the preview height; x=400, w=200 with height
			// 480 gives w=200-120=80.
			if(xCrop+widthCrop >= cameraheight)
			{
				widthCrop = widthCrop-Math.abs(cameraheight-(xCrop+widthCrop));
			}
			if(yCrop+heightCrop >= camerawidth)
			{
				heightCrop = heightCrop-Math.abs(camerawidth-(yCrop+heightCrop))-1;
			}
			
			transxCrop = cameraheight-xCrop-widthCrop;
			
			if(transxCrop < 0)
			{
				transxCrop = 0;
			}
			
			imageCropRectangle = new Rect (yCrop, transxCrop, heightCrop, widthCrop-1);
		}
		else if (orientationMode == SCREEN_ORIENTATION_LANDSCAPE)
		{
			// In landscape no axes are swapped; width and height are only capped below the preview
			// size.
			if(widthCrop >= camerawidth)
			{
				widthCrop = camerawidth-1;
			}
			if(heightCrop >= cameraheight)
			{
				heightCrop = cameraheight-1;
			}
			
			imageCropRectangle = new Rect (xCrop, yCrop, widthCrop, heightCrop);
		}
	}
	
	public synchronized void setImageMatcherCrop(int xCrop, int yCrop, int widthCrop, int heightCrop, int matched_FrameWidth, int matched_FrameHeight)
	{
			// Uses the caller's frame size with no orientation change; only width and height are
			// capped, and negative offsets are kept.
			if(widthCrop >= matched_FrameWidth)
			{
				widthCrop = matched_FrameWidth-1;
			}
			if(heightCrop >= matched_FrameHeight)
			{
				heightCrop = matched_FrameHeight-1;
			}
			
			imageCropRectangle = new Rect (xCrop, yCrop, widthCrop, heightCrop);
	}
	
	public boolean addRoi(ROI scanRoi)
	{
		boolean isAdded = false;
		
		// In portrait the region is moved into camera coordinates the same way as the image crop,
		// except the height is not reduced by one.
		if(orientationMode == SCREEN_ORIENTATION_PORTRAIT)
		{
			int xCrop=0;
			int yCrop=0;
			int widthCrop=0;
			int heightCrop=0;
			int transxCrop;

			Rect tempRect = scanRoi.getScanRectangle();
			
			if(tempRect != null){
				xCrop = tempRect.left;
				yCrop = tempRect.top;
				widthCrop = tempRect.right;
				heightCrop = tempRect.bottom;
			}

			if(xCrop+widthCrop >= cameraheight){
				widthCrop = widthCrop-Math.abs(cameraheight-(xCrop+widthCrop));
			}
			if(yCrop+heightCrop >= camerawidth){
				heightCrop = heightCrop-Math.abs(camerawidth-(yCrop+heightCrop));
			}

			transxCrop = cameraheight-xCrop-widthCrop;

			if(transxCrop < 0){
				transxCrop = 0;
			}

			scanRoi.setScanRectangle(new Rect (yCrop, transxCrop, heightCrop, widthCrop));
		}
		
		// Regions narrower or shorter than 100 pixels are rejected, judged on right and bottom as
		// stored.
		if(scanRoi.getScanRectangle().right < 100 || scanRoi.getScanRectangle().bottom < 100){
			isAdded = false;
		}
		else{
			// Out-of-bounds regions are clamped to the screen rather than rejected.
			if(!checkIfScanRegionInScreenBoundaries(scanRoi.getScanRectangle())){
				validateScanRegion(scanRoi.getScanRectangle());
			}

			// A new region is accepted only if it overlaps none of the existing ones; e.g. an
			// existing (0,0,200,200) and a new (150,150,300,300) intersect, so it is refused.
			if(!RoiList.isEmpty()){
				for(int i =0 ; i < RoiList.size() ; i++){
					isAdded = true;
					
					if(Rect.intersects(RoiList.get(i).getScanRectangle(), scanRoi.getScanRectangle()))
					{
						isAdded = false;
						break;
					}
				}
				if(isAdded){
					RoiList.add(scanRoi);
				}
			}else{
				RoiList.add(scanRoi);
				isAdded = true;
			}
		}
		return isAdded;
	}
	
	public boolean addRoi(ROI scanRoi, int matched_FrameWidth, int matched_FrameHeight)
	{
		boolean isAdded = false;
		
		// Same rules as the one-argument addRoi, but with no portrait transform and with bounds
		// taken from the given frame size.
		if(scanRoi.getScanRectangle().right < 100 || scanRoi.getScanRectangle().bottom < 100){
			isAdded = false;
		}
		else{
			if(!checkIfScanRegionInScreenBoundaries(scanRoi.getScanRectangle(), matched_FrameWidth, matched_FrameHeight)){
				validateScanRegion(scanRoi.getScanRectangle(), matched_FrameWidth, matched_FrameHeight);
			}

			if(!RoiList.isEmpty()){
				for(int i =0 ; i < RoiList.size() ; i++){
					isAdded = true;
					
					if(Rect.intersects(RoiList.get(i).getScanRectangle(), scanRoi.getScanRectangle()))
					{
						isAdded = false;
						break;
					}
				}
				if(isAdded){
					RoiList.add(scanRoi);
				}
			}else{
				RoiList.add(scanRoi);
				isAdded = true;
			}
		}
		return isAdded;
	}
	
	public Bitmap decodeScaledImageFromSD(String imagePath, int Max_imageSize)
	{
		Bitmap bitmap = null;

		try 
		{
	        // Returns null when the file does not exist or an IOException occurs; the bounds pass
	        // closes its stream and the full decode reopens the file by path.
	        File imgFile = new  File(imagePath);
			if(imgFile.exists())
			{
			    FileInputStream fis = new FileInputStream(imgFile);

				//Decode image size
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(fis, null ,o);
				fis.close();
	        
				int scale = 1;
			    if (o.outHeight > Max_imageSize || o.outWidth > Max_imageSize) {
			    	// Same power-of-two rule as getProperSizeBitmap; e.g. Max_imageSize 1024 and a
			    	// 4096-pixel side give log ratio 2 and scale 4, so 1024 pixels.
			    	scale = (int)Math.pow(2, (int) Math.round(Math.log(Max_imageSize / 
			        		    (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			    }
			    
			    //Decode with inSampleSize
			    BitmapFactory.Options o2 = new BitmapFactory.Options();
			    o2.inSampleSize = scale;
			    bitmap = BitmapFactory.decodeFile(imagePath, o2);
			}
        }
        catch (IOException e) 
        {
		}
		
		return bitmap;
	}
	
	public Bitmap decodeScaledImageFromResource(int resourceID, int Max_imageSize)
	{
		Bitmap bitmap = null;
		InputStream inputStream;
		try
		{
			inputStream = mContext.getResources().openRawResource(resourceID);
	
			if(inputStream != null)
			{
				//Decode image size
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(inputStream, null ,o);
		        // The size pass consumes the stream, so the full decode opens the resource again.
		        inputStream.close();
		        inputStream = mContext.getResources().openRawResource(resourceID);
		        
				int scale = 1;
			    if (o.outHeight > Max_imageSize || o.outWidth > Max_imageSize) {
			    	scale = (int)Math.pow(2, (int) Math.round(Math.log(Max_imageSize / 
			        		    (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			    }
			    
			    //Decode with inSampleSize
			    BitmapFactory.Options o2 = new BitmapFactory.Options();
			    o2.inSampleSize = scale;
			    bitmap = BitmapFactory.decodeStream(inputStream, null ,o2);
			    
		        inputStream.close();
			}
		}
		catch (IOException e) 
		{
		}
		
		return bitmap;
	}
	
	public int getTrueMatcherViewHeight() {
		// In portrait the preview's dimensions are swapped for the view: a 1280x720 preview
		// reports height 1280 here and width 720 below.
		if(orientationMode == SCREEN_ORIENTATION_PORTRAIT) {
			return camerawidth;
		} else {
			return cameraheight;
		} 
	}
	
	public int getTrueMatcherViewWidth() {
		if(orientationMode == SCREEN_ORIENTATION_PORTRAIT) {
			return cameraheight;
		} else {
			return camerawidth;
		} 
	}
	
	
}
