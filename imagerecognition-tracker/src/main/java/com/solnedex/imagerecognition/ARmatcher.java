package com.solnedex.imagerecognition;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.solnedex.callbacks.ARmatcherImageCallBack;
import com.solnedex.callbacks.ARmatcherQRCallBack;
import com.solnedex.motion.EADMotion;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The ARmatcher class, the ARmatcher class enables the developers to have 
 * on- the-fly image recognition. Throughout the ARmatcher class the image 
 * refers to any image either RGB or Binary format. 
 * 
 * The ARmatcher engine is able to train itself by adding to the engine 
 * many predetermined set of data of different images before any processing is running.
 * The engine builds a database of the added images to be used while processing at runtime.
 * When the engine match the current frame with any trained image the callback gets called 
 * and the id of the image/images get passed back to the program. 
 * 
 */
public class ARmatcher{
	//---------------------------------------------------------------------------------------
	//Defines for different matching types the ARMatcher can do
	//---------------------------------------------------------------------------------------
	public static final int IMAGE_MATCHER=0;
	public static final int QR_MATCHER=1;
	public static final int BOTH_IMAGE_AND_QR_MATCHER=2;
	
	//------------------------------------------------------------------------------------------------------------------
	//Defines for different data camera formats that can be passed to the matcher either RGB or YUV (non cropped version)
	//------------------------------------------------------------------------------------------------------------------
	private static final int RGB_DATA_TYPE=1;
	private static final int YUV_DATA_TYPE=2;
	
	//---------------------------------------------------------------------------------------
	//Defines for device orientation status from the beginning of running the camera stream
	//---------------------------------------------------------------------------------------
	public static final int SCREEN_ORIENTATION_PORTRAIT=0;
	public static final int SCREEN_ORIENTATION_LANDSCAPE=1;
	
	//---------------------------------------------------------------------------------------
	//Defines the maximum size of the correct decoded full image for matching.
	//---------------------------------------------------------------------------------------
	private static final int IMAGE_MAX_SIZE = 800;
	
	//-------------------------------------------------------------------------------------------------------------------------
	//Defines the file name of the temporary file in the application cache directory that the addImageFromDataThrough... functions create.
	//-------------------------------------------------------------------------------------------------------------------------
	private static final String TEMP_SD_FILE_DATA_NAME = "temporaryDat.dat";
	
	//---------------------------------------------------------------------------------------
	//Defines the Logger flag and Filter
	//---------------------------------------------------------------------------------------
	protected static final String TAG = "NIMBRA_MSG";
	
	private boolean bProcess=false; 			//flag set while the matcher's own camera stream is running
	protected ArrayList<Integer> ids = new ArrayList<Integer>(); //list of images id 
	private EADMotion eadmotion=null; 			//If the device was moving while image capturing, this parameter will save this matcher from running in random matches and hence force the user to capture the image in a stable position on the image to avoid wrong matching. 
	private ImageRecognitionCamera camera=null; //the camera handle which is used with this class
	protected int camerawidth,cameraheight; 	//full size dimension of the camera
	protected int layoutWidth=0 , layoutHeight=0;//final Layout dimension of the camera to be displayed on the screen without skewiness
	int screenheight,screenwidth; 				//final screen dimension used to suite the screen dimensions
	protected FrameLayout parentLayout; 		//final camera view used to display the camera view.
	private QRCodeMatcher barCodeMatcher; 		//The QR object used for QR code Matching
	protected int matchingType=IMAGE_MATCHER; 	//the matching type currently running with the module
	private boolean isCustomMatching=true; 		//allows processing of frames passed in by the user while the matcher's own camera is not running
	private ARmatcherQRCallBack qrCallback=null; //the QR callback provided by user
	private ARmatcherImageCallBack myImageCallback=null; //the Image matching callback provided by user
	
	private Context mContext; 					//the activity context
	
	private int[] filterBuff=new int[5];		//a median filter is used with this library to ensure the final result output is good And robust in case the matcher made mistake in the matching results 
	private int filterPosition=0;				//the position counter of the filter
	private ArrayList<Integer>  LeftList=new ArrayList<Integer>();	//the working list of values reduced by the median filter
	private ArrayList<Integer>  foundList=new ArrayList<Integer>();	//the medians found in the current reduction pass
	private int previousResult=-2;				//the previous found result in the frame, this parameter is used in conjunction with the median filter
	private boolean isMedianFilter=false;		//flag is activated to enable the median filter
	protected boolean c23tpr = false;			//the result for whether the client has the right to use this SDK or not
	private String ret = ""; 					//valid return
	private String pk = "";						//key
	private String m_apiKey = "";				//key
	private String strLib = "";					//the name of the library to ensure not changed
	private Timer  m_timer = new Timer();		//timer used to periodically confirm the device until confirmation succeeds
	private String m_productName = "";			//the name of the product
	
	private int orientationMode=SCREEN_ORIENTATION_PORTRAIT;	//the camera orientation according to the device default orientation (portrait / Landscape)
	/**
	 * EADInterface must load first because isNeonDevice is a native method and is called before
	 * the matching library is chosen.
	 */
	static //loading the native EADInterface and EADmatching libraries
	{
		try 
		{			
			System.loadLibrary("EADInterface");
			if(isNeonDevice())
				System.loadLibrary("EADMatchingNeon");
			else
				System.loadLibrary("EADMatching");
		} catch (Exception e) 
		{
			Log.e(TAG, "Failed to load library: " + e.getMessage());
		}
	}
	
    /**
     * Native method; it can only be called after EADInterface has loaded.
     */
    private native static boolean isNeonDevice();
	private native boolean removeImageCore(int imageid); 
  	private native boolean addImageCore(int[] pixels,int w, int h,int imageID); 
  	private native int[] processYUVFrameCore(byte[] data, int UcropXN1, int UcropYN1); 
  	private native int[] processRGBFrameCore(int rgbdata[], int UcropXN1, int UcropYN1);
  	private native int[] processYUVCropFrameCore(byte[] data,int UcropXN1, int UcropYN1,int UcroppedWN1, int UcroppedHN1,int YUVCw, int YUVch);
  	private native int[] processRGBCropFrameCore(int[] rgbdata,int UcropXN1, int UcropYN1,int UcroppedWN1, int UcroppedHN1,int RGBCw, int RGBCh);
	private native void emptyImagesCore(); 
	private native int setQuality(int quality); 
	private native boolean validLib(String K, String K1);
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//Add Image From Data Through Image data SD location 
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private native boolean addFNImageCore(String filePath, int imageID);
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//Process Image From Data Through Image YUV data SD localtion (non-crop version)
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private native int processYUVFNFrameCore(byte[] data, int UcropXN1,int UcropYN1);
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//Process Image From Data Through Image YUV data SD localtion (crop version)
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private native int processYUVFNCropFrameCore(byte[] data,int UcropXN1, int UcropYN1,int UcroppedWN1, int UcroppedHN1,int YUVCw, int YUVch);
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//Process Image From Data Through Image RGB data SD localtion (non-crop version)
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private native int processRGBFNFrameCore(int rgbdata[], int UcropXN1, int UcropYN1);
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//Process Image From Data Through Image RGB data SD localtion (crop version)
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private native int processRGBFNCropFrameCore(int[] rgbdata,int UcropXN1, int UcropYN1,int UcroppedWN1, int UcroppedHN1,int RGBCw, int RGBCh);
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//GETERs /SETTERs
	//------------------------------------------------------------------------------------------------------------------------------------------------
	protected native boolean isFNDataArrayEmpty();
	protected native boolean isSFImageArrayEmpty();
	private HttpConnector mHttpConnector;
	private int libType = 1;
	
	/**----------------------------------------------------------------------------------------------------------------
	 * Constructor
	 * -----------------------------------------------------------------------------------------------------------------*/
	public ARmatcher(Activity context,String api_key,int OrientationMode,int screenWidth,int screenHeight,boolean isAutoFocusON)
	{
		mContext=context;
		autoFocusON = isAutoFocusON;
		mHttpConnector = new HttpConnector(mContext);
		strLib=mContext.getPackageName();

		orientationMode=OrientationMode;
		if(orientationMode==SCREEN_ORIENTATION_PORTRAIT)
			((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(orientationMode==SCREEN_ORIENTATION_LANDSCAPE)
			((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		m_apiKey = api_key;
		pk = getPk();

		// Everything below runs only when processSChk succeeds. On failure parentLayout, eadmotion
		// and the other members stay null, so processFrame and start are gated on c23tpr.
		c23tpr = processSChk();
		if(c23tpr){
			// redClean(pk) needs pk to be at least 29 characters long, or it throws
			// StringIndexOutOfBoundsException.
			String f_akey = updateKey(redClean(pk)+pk+mContext.getPackageName()+redClean(pk));
			final boolean valid = validLib(pk, f_akey);
			if(!valid){
				Log.i(TAG,"Internal Error 42");
			}
			parentLayout=new FrameLayout(context);
			screenheight=screenHeight; screenwidth=screenWidth;
			
			//finding the best possible dimension with the full camera view resolution according to the given user's screen dimensions
			calculateCameraViewFrameSize();
			
			//initializing the EADmotion parameters, Default motion detection algorithum is used and the stability of the device in gripping position is as the following
			eadmotion=new EADMotion(context,null);
			eadmotion.setAccelerationThreshold(0.2f);
			eadmotion.setMethod(1);
			eadmotion.start();
			
			//initializing the QR parameters
			barCodeMatcher=new QRCodeMatcher(context,false,camerawidth,cameraheight,api_key);//this passed camera resolution to the qr matcher sothat the library can calculate the best possible full size resolution accurately according to the changes that might occure in the final camera view layout.
			
			//Init the median filter buffer
			for(int i=0;i<filterBuff.length;i++)
				filterBuff[i]=-1;
			
			// The task retries device confirmation until it succeeds. cancel() stops the shared
			// m_timer for good, so this instance can never schedule on it again.
			TimerTask timertemp = new TimerTask() {					
				@Override
				public void run() {
					try{
						GeneralUtilities m_genUtilities = new GeneralUtilities(mContext,m_apiKey,getPN());
						boolean isConf = m_genUtilities.confirmDevice();
						if(isConf){
							m_timer.cancel();
						}
					}
					catch(java.io.UnsupportedEncodingException e){
						e.printStackTrace();
					}
				}
			};
			// The first run is after 200 ms, then one run every 100000 ms (100 s).
			m_timer.schedule(timertemp,200,100000);
			
		}else{
			Log.i(TAG,"Invalid API Key");
		}
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//updateKey -- returns the MD5 digest of the given string as a lowercase hex string
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public String updateKey(String key) {
	    try {
	    	// The digest name is built from single characters. It resolves to "MD5", which the
	    	// platform provides.
	    	MessageDigest md = MessageDigest.getInstance(String.valueOf('M')+String.valueOf('D')+String.valueOf('5'));
	    	
	        byte[] array = md.digest(key.getBytes("UTF-8"));
	        StringBuilder sb = new StringBuilder(array.length * 2);
	        for (byte b : array) {
	            // Pads each byte to two hex digits, so 0x0a gives "0a" rather than "a" and the
	            // result is always 32 characters long.
	            if ((b & 0xFF) < 0x10) sb.append("0");
	            sb.append(Integer.toHexString(b & 0xFF));
	        }

	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Error 50. Please contact Nimbra support center.", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("UTF-8 should be supported?", e);
	    }
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//validate
	//------------------------------------------------------------------------------------------------------------------------------------------------
	String validate()
	{
		return mContext.getPackageName();
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//NON Life Cycle Simple Constructor
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public ARmatcher(Activity context,String api_key)
	{
		mContext=context;

		mHttpConnector = new HttpConnector(mContext);
		strLib=mContext.getPackageName();
		m_apiKey = api_key;
		pk = getPk();
		
		c23tpr = processSChk();
		if(c23tpr){
			String f_akey = updateKey(redClean(pk)+pk+mContext.getPackageName()+redClean(pk));
			final boolean valid = validLib(pk, f_akey);
			if(!valid){
				Log.i(TAG,"Internal Error 42");
			}
			// The 0,0 resolution is passed because this constructor never opens a camera.
			barCodeMatcher=new QRCodeMatcher(context,false,0,0,api_key);
			//Init the median filter buffer
			for(int i=0;i<filterBuff.length;i++)
				filterBuff[i]=-1;
			TimerTask timertemp = new TimerTask() {					
				@Override
				public void run() {
					try{
						GeneralUtilities m_genUtilities = new GeneralUtilities(mContext,m_apiKey,getPN());
						boolean isConf = m_genUtilities.confirmDevice();
						if(isConf){
							m_timer.cancel();
						}
					}
					catch(java.io.UnsupportedEncodingException e){
						e.printStackTrace();
					}
				}
			};
			m_timer.schedule(timertemp,200,100000);
		}else{
			Log.i(TAG,"Invalid API Key");
		}	
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	// getPN
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private String getPN(){
		String ret = "";
		if(libType == 1)
			ret = "IMMAND";
		else
			ret = "IMTAND";
		return ret;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	// getpk -- product key used to validate the API key
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private String getPk()
	{
		if(libType == 1)
			return 	"REPLACE_WITH_PRODUCT_KEY_IMMAN";
		else
			return 	"REPLACE_WITH_PRODUCT_KEY_IMTAN";

	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	// processSChk
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private boolean processSChk()
	{
		boolean res = false;
		
		pk = getPk();
		ret = AESCrypt.registerJava(m_apiKey,mContext.getPackageName(),pk,0);
		// Registration counts as valid only when registerJava returns exactly this application's
		// package name.
		if(ret.equals(mContext.getPackageName())){
			res = true;
		}
		
		return res;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//redClean -- private -- takes every second character of the first 30 characters
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private String redClean(String s)
	{
		String r = "";
		// Takes characters 0,2,4,…,28, giving 15 characters, so s must have at least 29
		// characters.
		for(int i=0;i<15;i++){
			r += s.charAt(i*2);
		}
		return r;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//getTempDataFilePath -- private -- path of the temporary image data file in the application cache directory
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private String getTempDataFilePath()
	{
		// Every addImageFromDataThrough… call writes to this same file and overwrites the previous
		// data.
		return new File(mContext.getCacheDir(), TEMP_SD_FILE_DATA_NAME).getPath();
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//calculateCameraViewFrameSize -PRIVATE
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private void calculateCameraViewFrameSize()
	{
		//taking the current screen dimensions and the supported camera resolutions to find the best possible camera resolution view to be displayed on the screen where the skewiness eliminated or minimized
		Camera cam=Camera.open(0);
		camerawidth=cam.getParameters().getPreviewSize().width;
		cameraheight=cam.getParameters().getPreviewSize().height;
		boolean upsideDown=false;
		// The camera reports landscape sizes. A portrait screen is swapped so the aspect ratios
		// compare in the same orientation, and the result is swapped back at the end.
		if(camerawidth>cameraheight && screenwidth<screenheight)
		{
			int temp=screenwidth;
			screenwidth=screenheight;
			screenheight=temp;
			upsideDown=true;
		}
		
		List<Camera.Size>camSize=cam.getParameters().getSupportedPreviewSizes();
		cam.release();
		float diff=Float.MAX_VALUE;
		float aspec=(float)screenwidth/screenheight;
		// Picks the supported preview size whose width/height ratio is closest to the screen's.
		// With a tie, the first size in the list is kept.
		for(int i=0;i<camSize.size();i++)
		{
			float tempaspec=(float)camSize.get(i).width/camSize.get(i).height;
			if(Math.abs(aspec-tempaspec)<diff)
			{
				diff=Math.abs(aspec-tempaspec);
				camerawidth=camSize.get(i).width;
				cameraheight=camSize.get(i).height;
			}
		}
		//decide how to display the camera clean of blanks that might found in the layout
		float finalw=0, finalh=0;
		
			// Fits to the screen width first and falls back to the height only if that overflows.
			// Example: a 1080x1920 portrait screen is swapped to 1920x1080; with camera 1280x720
			// this gives finalw=1920 and finalh=720*1.5=1080, which is not over 1080; it swaps
			// back to layout 1080x1920.
			finalw=screenwidth;
			finalh=cameraheight*((float)screenwidth/camerawidth);
		if(finalh>screenheight)
		{
			finalw=camerawidth*((float)screenheight/cameraheight);
			finalh=screenheight;
		}
		layoutWidth=0;layoutHeight=0;
		if(upsideDown)
		{
			layoutWidth=(int)finalh;
			layoutHeight=(int)finalw;
		}
		else
		{
			layoutWidth=(int)finalw;
			layoutHeight=(int)finalh;
		}
		DebugLogger.PrintLogI("check   finalw: "+finalw+"   finalh: "+finalh);
		DebugLogger.PrintLogI("check   screenw: "+screenwidth+"   screenh: "+screenheight);
		DebugLogger.PrintLogI("check   cameraw: "+camerawidth+"   camerah: "+cameraheight);
	}
	//keeps the screen on while the matcher's camera is running
	private PowerManager.WakeLock wakeLock;
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//obtainScreenONlock -PRIVATE
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private void obtainScreenONlock()
	{
		PowerManager pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE); 
		// A new lock is created on every start(), and releaseScreenONlock only releases the most
		// recent one.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AR MATCHER"); 
		if(!wakeLock.isHeld())
			wakeLock.acquire();
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//releaseScreenONlock -PRIVATE
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private void releaseScreenONlock()
	{
		if(wakeLock.isHeld())
			wakeLock.release();
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//generateAndAddNewId -PRIVATE
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private int generateAndAddNewId()
	{
		// Returns the smallest non-negative id not already in ids. Because ids is unordered, every
		// bump restarts the scan. Example: ids [0,2,1] gives 3, and ids [1,2] gives 0.
		int newID=0;
		for(int i=0;i<ids.size();i++)
		{
			if(newID==ids.get(i))
			{
				newID++;
				// The loop's i++ turns -1 into 0, so the rescan starts at the first element.
				i=-1; //restart the scan from the first id
			}
		}
		ids.add(newID);
		return newID;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//removeId -PRIVATE
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private boolean removeId(int id)
	{
		boolean res=false;
		for(int i=0;i<ids.size();i++)
		{
			if(id==ids.get(i))
			{
				// After remove(i), the element that moves into slot i is not checked again. The
				// method returns true if at least one match was removed.
				ids.remove(i);
				res=true;
			}
		}
		return res;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addId -PRIVATE
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private void addId(int id)
	{
		ids.add(id);
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//checkIfIdUnique -PRIVATE
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private boolean checkIfIdUnique(int id)
	{
		boolean res=true;
		for(int i=0;i<ids.size();i++)
		{
			if(id==ids.get(i))
			{
				res=false;
				break;
			}
		}
		return res;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//startImageCallback -PRIVATE
	//------------------------------------------------------------------------------------------------------------------------------------------------
	protected void startImageCallback(int res)
	{
		// The filter runs before the change check, so the callback sees the filtered value.
		if(isMedianFilter)
			res=applyMedianFilter(res);
		// The callback fires only on a change of result. previousResult starts at -2, so the very
		// first result, even -1, is reported.
		if(previousResult!=res)
		{
			if(myImageCallback!=null)
				myImageCallback.onImageRecognitionResult(res);
			previousResult=res;
		}
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//startSingleQRCallback -PRIVATE (to send the callback result of the found any QR codes)
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private void startSingleQRCallback(String res)
	{
		// An empty string stands for "nothing decoded". Since QRpreviousResult starts as "", an
		// initial empty result is not reported.
		if(!QRpreviousResult.equals(res))
		{
			if(qrCallback!=null)
				qrCallback.onSingleQRrecognitionResult(res);
			QRpreviousResult=res;
		}
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//MedianFilter -- PRIVATE -- the median filter core algorithm, returns a value
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private int MedianFilter(int value1,int value2,int value3)
	{
		int upper=Max(value1,value2);
		int Median=Min(value1,value2);
		upper=Min(upper,value3);
		Median=Max(Median,upper);
		return Median;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//Max -- PRIVATE -- takes two values and return the biggest // HELPER METHOD FOR MEDIAN FILTER PROCESS!
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private int Max(int v1,int v2)
	{
		if(v1>v2)
			return v1;
		else
			return v2;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//Min -- PRIVATE --- takes two values and return the smallest // HELPER METHOD FOR MEDIAN FILTER PROCESS!
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private int Min(int v1,int v2)
	{
		if(v1<v2)
			return v1;
		else
			return v2;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//applyMedianFilter -- PRIVATE -- main Method which apply the median
	//------------------------------------------------------------------------------------------------------------------------------------------------
	private int applyMedianFilter(int res)
	{
		// filterBuff is a ring of 5 slots. The slot order is not time order once the ring wraps.
		if(filterPosition==filterBuff.length)
			filterPosition=0;
		filterBuff[filterPosition]=res;
		filterPosition++;
		LeftList.clear();
		for(int i=0;i<filterBuff.length;i++)
			LeftList.add(filterBuff[i]);
		// Each pass turns n values into n-2 window results over consecutive triples: 5 values
		// become 3, then 1. Only LeftList.get(0) is returned.
		while(LeftList.size()>2)
		{
			foundList.clear();
			for(int i=0;i+2<LeftList.size();i++)
				foundList.add(MedianFilter(LeftList.get(i),LeftList.get(i+1),LeftList.get(i+2)));
			LeftList.clear();
			LeftList.addAll(foundList);
		}
		return LeftList.get(0);
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//CUSTOM AUTO FOCUS FEATURE FLAG
	//------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean autoFocusON=false;
    //------------------------------------------------------------------------------------------------------------------------------------------------
  	//checkIfScanRegionInScreenBoundaries -- PRIVATE -- checks if the current given region of interest out side given the screen current dimensions or not
  	//------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean checkIfScanRegionInScreenBoundaries(Rect scanRect)
    {
    	// Rect.contains is true only when scanRect is non-empty and lies fully inside
    	// 0..screenwidth x 0..screenheight.
    	boolean withinScreen=false;
    	Rect screenRectangle=new Rect(0, 0, screenwidth, screenheight);
    	if(screenRectangle.contains(scanRect))
    		withinScreen=true;
    	return withinScreen;
    }
  	//------------------------------------------------------------------------------------------------------------------------------------------------
  	//checkIfScanRegionInScreenBoundaries -- PRIVATE -- checks if the current given region of interest out side given image current dimensions or not
  	//------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean checkIfScanRegionInScreenBoundaries(Rect scanRect,int frameWidth,int frameHeight)
    {
    	boolean withinScreen=false;
    	Rect screenRectangle=new Rect(0, 0, frameWidth, frameHeight);
    	if(screenRectangle.contains(scanRect))
    		withinScreen=true;
    	return withinScreen;
    }
  	//------------------------------------------------------------------------------------------------------------------------------------------------
  	//validateScanRegion -- PRIVEATE -- clamps the region of interest to the screen dimensions
  	//------------------------------------------------------------------------------------------------------------------------------------------------
    private void validateScanRegion(Rect scanRect)
    {
    	// Clamps the rectangle in place. This mutates the caller's ROI rectangle.
    	if(scanRect.top<0)
    		scanRect.top=0;
    	if(scanRect.bottom>screenheight)
    		scanRect.bottom=screenheight;
    	if(scanRect.left<0)
    		scanRect.left=0;
    	if(scanRect.right>screenwidth)
    		scanRect.right=screenwidth;
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------
  	//validateScanRegion -- PRIVEATE -- clamps the region of interest to the given frame dimensions
  	//------------------------------------------------------------------------------------------------------------------------------------------------
    private void validateScanRegion(Rect scanRect,int frameWidth,int frameHeight)
    {
    	if(scanRect.top<0)
    		scanRect.top=0;
    	if(scanRect.bottom>frameHeight)
    		scanRect.bottom=frameHeight;
    	if(scanRect.left<0)
    		scanRect.left=0;
    	if(scanRect.right>frameWidth)
    		scanRect.right=frameWidth;
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------
    //QR Sub Methods
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private ArrayList<ROI> RoiList=new ArrayList<ROI>();
    private String QRpreviousResult="";
    //------------------------------------------------------------------------------------------------------------------------------------------------
    //startQR_ROIDecoding_Process -- PRIVATE -- starts qr decoding process according the defined regions of interest
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private void startQR_ROIDecoding_Process(byte[] YUVdata,int[] RGBdata,int width,int height,int dataTypeFlag)
    {
    	String Result=null;
    	boolean isChanged=false;
    	for(int i=0;i<RoiList.size();i++)
    	{
				Result=null;
				//only decoding regions that fit in the rotated camera frame
				Rect r=new Rect(0, 0, height, width);
				if(r.contains(RoiList.get(i).getScanRectangle()))
				{
    				if(dataTypeFlag==YUV_DATA_TYPE)
    					Result=barCodeMatcher.processCropFrame(YUVdata,width, height, RoiList.get(i));
    				else if(dataTypeFlag==RGB_DATA_TYPE)
    					Result=barCodeMatcher.processCropFrame(RGBdata,width, height, RoiList.get(i));
				}
    			else
					Log.e("EADMatcher", "Crop rectangle does not fit within image data.");
				// When no region decodes, only a region that previously had a result counts as
				// changed.
				if(Result==null)
				{
	    			if(RoiList.get(i).foundResult!=null)
	    			{
	    				RoiList.get(i).foundResult=null;
	    				isChanged=true;
	    			}
				}
				else if(RoiList.get(i).foundResult==null)
				{
					RoiList.get(i).foundResult=Result;
					isChanged=true;
				}
				else if(!(RoiList.get(i).foundResult.equals(Result)))
				{
					RoiList.get(i).foundResult=Result;
					isChanged=true;
				}
    	}
    	// The whole list is reported once per frame if any region's result changed, so the
    	// callback sees all regions, not just the changed ones.
    	if(isChanged)
    	{
    		if(qrCallback!=null)
    			qrCallback.onMultipleQRrecognitionResult(RoiList);
    		isChanged=false;
    	}
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------
    //LoadStreamFromString  -- PUBLIC -- Download stream from internet String address
    //------------------------------------------------------------------------------------------------------------------------------------------------
    public InputStream LoadStreamFromString(String URL)
    {
	     InputStream in = null;
	     URI uri = null;
	     try
	     {
	           // A malformed URL leaves uri null, and that null is passed on to
	           // StartHttpGETConnection.
	           uri=new URI(URL);
	     }
	     catch(URISyntaxException e)
	     {}
	     HttpResponse response = mHttpConnector.StartHttpGETConnection(uri);
	     try
	     {
	           // Only HTTP 200 yields a stream. Any other status returns null, and so does any
	           // exception.
	           if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	           {
	                 in = response.getEntity().getContent();
	           }
	     }catch(IllegalStateException e)
	     {
	           return null;
	     }catch(Exception e)
	     {
	           return null;
	     }
	     return in;
    }
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//------------>>>>>>>>>>> PUBLIC API METHODS <<<<<<<<<<<<<--------------
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//setImageRecognitionCallback -- PUBLIC -- define a result callback that the ARmatcher to use to publish the image matching results
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void setImageRecognitionCallback(ARmatcherImageCallBack ImageCallback)
	{
		myImageCallback=ImageCallback;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//setQRRecognitionCallback -- PUBLIC -- define a result callback that the ARmatcher to use to publish the QR decoding results
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void setQRRecognitionCallback(ARmatcherQRCallBack QRCallback)
	{
		qrCallback=QRCallback;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//getCameraViewInstance -- PUBLIC -- get the camera view that the ARmatcher processes
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public FrameLayout getCameraViewInstance()
	{
		return parentLayout;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//enableMedianFilter -- PUBLIC -- enable/disable the median filter for a more robust and accurate found results. (default filter is disabled)
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized void enableMedianFilter(boolean isMedian)
	{
		isMedianFilter=isMedian;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImage -- PUBLIC -- add an image from the application raw resources to the core image match array
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized int addImage(int resourceId)
	{
		InputStream inputStream = mContext.getResources().openRawResource(resourceId);
    	// The resource is scaled to at most IMAGE_MAX_SIZE before its pixels go to the native
    	// engine.
    	Bitmap bmpImage = BitmapAndDataUtilities.getProperSizeBitmap(inputStream,IMAGE_MAX_SIZE);
    	int res=-1;
    	if(bmpImage!=null)
    	{
    		int imageWidth=bmpImage.getWidth();
    		int imageHeight=bmpImage.getHeight();
    		int[] pixels=new int[imageWidth*imageHeight];
    		bmpImage.getPixels(pixels, 0,imageWidth, 0, 0, imageWidth, imageHeight);
    		// The id is reserved before the native add and removed again if the engine rejects the
    		// image, so ids only holds ids the engine accepted.
    		int id=generateAndAddNewId();
    		if(addImageCore(pixels,imageWidth,imageHeight,id))
    			res=id;
    		else
    		{
    			removeId(id);
    			id=-1;
    		}
    	}
    	return res;
	}	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImage -- PUBLIC -- same as the above method plus adding of an id for the image
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized boolean addImage(int resourceId,int uniqueId)
	{
		InputStream inputStream = mContext.getResources().openRawResource(resourceId);
    	Bitmap bmpImage = BitmapAndDataUtilities.getProperSizeBitmap(inputStream,IMAGE_MAX_SIZE);
    	boolean isImageAdded=false;
    	if(bmpImage!=null)
    	{
    		int imageWidth=bmpImage.getWidth();
    		int imageHeight=bmpImage.getHeight();
    		int[] pixels=new int[imageWidth*imageHeight];
    		bmpImage.getPixels(pixels, 0,imageWidth, 0, 0, imageWidth, imageHeight);
    		// A caller-supplied id is used only if no added image already has it, and it is
    		// recorded only after the engine accepts the image.
    		if(checkIfIdUnique(uniqueId))
    		{
    			isImageAdded=addImageCore(pixels,imageWidth,imageHeight,uniqueId);
    			if(isImageAdded)
    				addId(uniqueId);
    		}
    		
    	}
    	return isImageAdded;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImage -- PUBLIC -- Add image from internet location
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized int addImage(String imageURL)
	{
		Bitmap bmpImage=null;
		try
		{
			// Any download or decode failure leaves bmpImage null, and the method then returns -1.
			bmpImage = BitmapFactory.decodeStream(BitmapAndDataUtilities.downloadBitmapFile(imageURL));
		}
		catch(Exception e)
		{}
		int res=-1;
		if(bmpImage!=null)
    	{
    		int imageWidth=bmpImage.getWidth();
    		int imageHeight=bmpImage.getHeight();
    		int[] pixels=new int[imageWidth*imageHeight];
    		bmpImage.getPixels(pixels, 0,imageWidth, 0, 0, imageWidth, imageHeight);
    		int id=generateAndAddNewId();
    		if(addImageCore(pixels,imageWidth,imageHeight,id))
    			res=id;
    		else
    		{
    			removeId(id);
    			id=-1;
    		}
    	}
    	return res;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImage -- PUBLIC -- add image from internet location plus id for it.
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized boolean addImage(String imageURL,int uniqueId)
	{
		
		Bitmap bmpImage=null;
		try
		{
			bmpImage = BitmapFactory.decodeStream(BitmapAndDataUtilities.downloadBitmapFile(imageURL));
		}
		catch(Exception e)
		{}
		boolean isImageAdded=false;
		if(bmpImage!=null)
    	{
    		int imageWidth=bmpImage.getWidth();
    		int imageHeight=bmpImage.getHeight();
    		int[] pixels=new int[imageWidth*imageHeight];
    		bmpImage.getPixels(pixels, 0,imageWidth, 0, 0, imageWidth, imageHeight);
    		if(checkIfIdUnique(uniqueId))
    		{
    			isImageAdded=addImageCore(pixels,imageWidth,imageHeight,uniqueId);
    			if(isImageAdded)
    				addId(uniqueId);
    		}
    	}
    	return isImageAdded;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImage -- PUBLIC -- add Image from bitmap formate;
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized int addImage(Bitmap bmpImage)
	{
		bmpImage = BitmapAndDataUtilities.postScaleBitmapfile(bmpImage, IMAGE_MAX_SIZE);
		int res=-1;
		if(bmpImage!=null)
    	{
    		int imageWidth=bmpImage.getWidth();
    		int imageHeight=bmpImage.getHeight();
    		int[] pixels=new int[imageWidth*imageHeight];
    		bmpImage.getPixels(pixels, 0,imageWidth, 0, 0, imageWidth, imageHeight);
    		int id=generateAndAddNewId();
    		if(addImageCore(pixels,imageWidth,imageHeight,id))
    			res=id;
    		else
    		{
    			removeId(id);
    			id=-1;
    		}
    	}
    	return res;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImage -- PUBLIC -- add image from bitmap plus an id 
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized boolean addImage(Bitmap bmpImage,int uniqueId)
	{
		bmpImage = BitmapAndDataUtilities.postScaleBitmapfile(bmpImage, IMAGE_MAX_SIZE);
		boolean isImageAdded=false;
		if(bmpImage!=null)
    	{
    		int imageWidth=bmpImage.getWidth();
    		int imageHeight=bmpImage.getHeight();
    		int[] pixels=new int[imageWidth*imageHeight];
    		bmpImage.getPixels(pixels, 0,imageWidth, 0, 0, imageWidth, imageHeight);
    		if(checkIfIdUnique(uniqueId))
    		{
    			isImageAdded=addImageCore(pixels,imageWidth,imageHeight,uniqueId);
    			if(isImageAdded)
    				addId(uniqueId);
    		}
    	}
    	return isImageAdded;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//removeImage -- PUBLIC -- remove image form database by the given id.
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized boolean removeImage(int id)
	{
		boolean res=false;
		// The native removal is attempted only for ids this object knows, so an unknown id returns
		// false without touching the engine.
		if(removeId(id))
		{
			res = removeImageCore(id);
		}
		return res;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//processFrame -- PUBLIC -- process data directly coming from the camera in YUV format after surface view preview called back.
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized void processFrame(byte[] YUVdata,int width,int height)
	{
		// The native calls return an array where slots 0–2 are the logged detect/compute/match
		// figures and slot 3 is the matched id, with -1 meaning no match.
		int[] res = new int[5];
		res[3]=-1;
		String result=null;
		if(c23tpr)
		if((bProcess && !eadmotion.isDeviceMoving()) || isCustomMatching)
    	{
			if(matchingType==IMAGE_MATCHER)
			{
				if(imageCropRectangle==null)//no cropping
				{
	    			//calls method to process incoming frame as YUV byte array.
					if(!isFNDataArrayEmpty())
		    			res[3] = processYUVFNFrameCore(YUVdata, width, height);
					if(res[3]==-1)
						res = processYUVFrameCore(YUVdata, width, height);
				}
				else//cropping for native previews
				{
					if(!isFNDataArrayEmpty())
						res[3] = processYUVFNCropFrameCore(YUVdata,width, height,imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
					if(res[3]==-1)
						res = processYUVCropFrameCore(YUVdata,width, height,imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
				}
				startImageCallback(res[3]);
			}
			else if(matchingType==QR_MATCHER)
			{
				if(RoiList.isEmpty())
				{
					// A YUV frame must hold at least the width*height luminance bytes. A shorter
					// frame is skipped and reported as an empty QR result.
					if(YUVdata.length<(width*height))
					{
						Log.e("EADmatcher","Frame size and image data do not match!");
					}
					else
					{
						result=barCodeMatcher.processFrame(YUVdata,width,height);
					}
					if(result!=null)
					{
						startSingleQRCallback(result);
					}
					else
						startSingleQRCallback("");
				}
				else
					startQR_ROIDecoding_Process(YUVdata,null, width, height,YUV_DATA_TYPE);
			}
			else if(matchingType==BOTH_IMAGE_AND_QR_MATCHER)
			{
				if(imageCropRectangle==null)//no cropping
				{
	    			//calls method to process incoming frame as YUV byte array.
					if(!isFNDataArrayEmpty())
		    			res[3] = processYUVFNFrameCore(YUVdata, width, height);
					if(res[3]==-1)
						res = processYUVFrameCore(YUVdata, width, height);
				}
				else//cropping for native previews
				{
					if(!isFNDataArrayEmpty())
						res[3] = processYUVFNCropFrameCore(YUVdata,width, height,imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
					if(res[3]==-1)
						res = processYUVCropFrameCore(YUVdata,width, height,imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
				}
				startImageCallback(res[3]);
				if(RoiList.isEmpty())
				{
					if(YUVdata.length<(width*height))
					{
						Log.e("EADmatcher","Frame size and image data do not match!");
					}
					else
					{
						result=barCodeMatcher.processFrame(YUVdata,width,height);
					}
					if(result!=null)
					{
						startSingleQRCallback(result);
					}
					else
						startSingleQRCallback("");
				}
				else
					startQR_ROIDecoding_Process(YUVdata,null, width, height,YUV_DATA_TYPE);
			}
    	}
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//processFrame -- PUBLIC -- same as the above method except that the frame is passed as RGB pixel data
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized void processFrame(int[] RGBdata,int width,int height)
	{
		int[] res = new int[5];
		res[3]=-1;
		String result=null;
		// Same gating as the YUV version. The RGB QR path has no length check on RGBdata.
		if(c23tpr)
   		if((bProcess && !eadmotion.isDeviceMoving()) || isCustomMatching)
    	{
			//checking for what type of matching the ARMatcher running on
			if(matchingType==IMAGE_MATCHER)
			{
				//Image matching start
	    		if(imageCropRectangle==null)//no cropping
				{
	    			//calls method to process incoming frame as RGB int array.
					if(!isFNDataArrayEmpty())
		    			res[3] = processRGBFNFrameCore(RGBdata, width, height);
					if(res[3]==-1)
						res = processRGBFrameCore(RGBdata, width, height);
				}
				else//cropping for native previews
				{
					if(!isFNDataArrayEmpty())
						res[3] = processRGBFNCropFrameCore(RGBdata,width, height,imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
					if(res[3]==-1)
						res = processRGBCropFrameCore(RGBdata,width, height,imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
				}
				// When the file-data path matched, res is still the local array, and slots 0–2
				// stay 0.
				DebugLogger.PrintLogD("detect: "+res[0]+"  compute: "+res[1]+"  match: "+res[2]+"  id: "+res[3]);
				startImageCallback(res[3]);
			}
			else if(matchingType==QR_MATCHER)
			{
				if(RoiList.isEmpty())
				{
					//QR decoding full Screen matching
					result=barCodeMatcher.processFrame(RGBdata,width, height);
					if(result!=null)
					{
						startSingleQRCallback(result);
					}
					else
						startSingleQRCallback("");
				}
				else
				{
					//QR decoding according to define regions of interest algorithm!
					startQR_ROIDecoding_Process(null,RGBdata, width, height,RGB_DATA_TYPE);
				}
			}
			else if(matchingType==BOTH_IMAGE_AND_QR_MATCHER)
			{
				//Start of image matching process
				if(imageCropRectangle==null)//no cropping
				{
	    			//calls method to process incoming frame as RGB int array.
					if(!isFNDataArrayEmpty())
		    			res[3] = processRGBFNFrameCore(RGBdata, width, height);
					if(res[3]==-1)
						res = processRGBFrameCore(RGBdata, width, height);
				}
				else//cropping for native previews
				{
					if(!isFNDataArrayEmpty())
						res[3] = processRGBFNCropFrameCore(RGBdata,width, height,imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
					if(res[3]==-1)
						res = processRGBCropFrameCore(RGBdata,width, height,imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
				}
				DebugLogger.PrintLogD("detect: "+res[0]+"  compute: "+res[1]+"  match: "+res[2]+"  id: "+res[3]);
				startImageCallback(res[3]);
				//End of image matching process
				//Start of QR matching process
				if(RoiList.isEmpty())
				{
					//QR decoding full Screen matching
					result=barCodeMatcher.processFrame(RGBdata,width, height);
					if(result!=null)
					{
						startSingleQRCallback(result);
					}
					else
						startSingleQRCallback("");
				}
				else
				{
					//QR decoding according to define regions of interest algorithm!
					startQR_ROIDecoding_Process(null,RGBdata, width, height,RGB_DATA_TYPE);
				}
				//End of QR matching process
			}
    	}
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//releaseResources -- PUBLIC -- release resources and destroy all data from the matching database
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void releaseResources()
	{
		emptyImagesCore();
		ids.clear();
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//setImageQuality -- PUBLIC -- set the quality of Matching process
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void setImageQuality(int minQuality)
	{
		setQuality(minQuality);
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//setMatchingType -- PUBLIC -- set the matching type that the ARmatcher supposed to work with
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void setMatchingType(int matchingType) {
		this.matchingType = matchingType;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//start -- PUBLIC -- start the camera stream and add the camera view to the matcher layout
	//------------------------------------------------------------------------------------------------------------------------------------------------
	protected boolean matcherInRunMode=false;
	private CameraPreview advancedCamera;
	public void start()
	{
		// start() does nothing unless registration succeeded, and a second call while running is
		// ignored.
		if(c23tpr)
		{
			if(!matcherInRunMode)
			{
				obtainScreenONlock();
				bProcess=true; 
				// Turning off isCustomMatching means frames passed in by the user are now
				// processed only while the device is steady.
				isCustomMatching=false;
				if(eadmotion!=null)
					eadmotion.start();
				
				advancedCamera = new CameraPreview((Activity)mContext,this,camerawidth,cameraheight);
				
				advancedCamera.init();
				advancedCamera.setParameters(camerawidth,cameraheight,20,1,orientationMode, true);
				CameraSurface cameraSurface=new CameraSurface((Activity)mContext,advancedCamera);
				FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(layoutWidth,layoutHeight,Gravity.CENTER); 
				parentLayout.addView(cameraSurface,frame);
				// The camera surface is already in the layout before the preview starts.
				advancedCamera.start();
				
				// Cleared so the first QR result after a restart is reported again.
				QRpreviousResult="";
				matcherInRunMode=true;
			}
		}
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//stop -- PUBLIC -- stop the matcher camera functionality, and destroy any camera interactivit going within this matcher
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void stop()
	{
		if(matcherInRunMode)
		{
			releaseScreenONlock();
			bProcess=false;
			isCustomMatching=true;
			if(eadmotion!=null)
				eadmotion.stop();
			advancedCamera.stop();
			advancedCamera.deinit();
			advancedCamera = null;
			parentLayout.removeAllViews();
			matcherInRunMode=false;
			// The filter buffer is reset, but previousResult is kept, so after a restart the
			// callback fires only once the result differs from the last one reported.
			for(int i=0;i<filterBuff.length;i++)
				filterBuff[i]=-1;
		}
	}
	
	
	/*-----------------------This Part is for only Imagerecognition Customize------------------*/
	protected Rect imageCropRectangle=null;
	/*------------------------------------------------------------------------------------------------------------------
	setImageCropRect  -  PUPLIC  -  Method To Send the croping rect to the image matching engine
	 ------------------------------------------------------------------------------------------------------------------*/
	public synchronized void setImageCropRect(int xCrop,int yCrop,int widthCrop,int heightCrop)
	{
		//first check if the given dimensions are out of the image dimensions range, if so kick off the out of range part.
			if(yCrop<0)
				yCrop=0;
			if(xCrop<0)
				xCrop=0;
			// Portrait screen coordinates are mapped onto the landscape camera frame: the screen y
			// becomes the frame x, and the screen x is mirrored against cameraheight.
			if(orientationMode==SCREEN_ORIENTATION_PORTRAIT)
			{
				// An overshoot is cut back so the crop ends at the limit. Example: cameraheight
				// 720 with x=600, w=200 gives 800>=720, so w=200-80=120.
				if((xCrop+widthCrop)>=cameraheight)
					widthCrop=widthCrop-Math.abs(cameraheight-(xCrop+widthCrop));
				if((yCrop+heightCrop)>=camerawidth)
					heightCrop=heightCrop-Math.abs(camerawidth-(yCrop+heightCrop));
				// Example: cameraheight 720 with x=100 and w=300 gives frame y=720-100-300=320.
				int transxCrop=(cameraheight-xCrop)-widthCrop;
				if(transxCrop<0)
					transxCrop=0;
				// The Rect holds x, y, width-1 and height-1 in its left, top, right and bottom
				// fields, which is the form the native crop calls take.
				imageCropRectangle= new Rect(yCrop, transxCrop, heightCrop-1, widthCrop-1);
			}
			else if(orientationMode==SCREEN_ORIENTATION_LANDSCAPE)
			{
				if((xCrop+widthCrop)>=camerawidth)
					widthCrop=widthCrop-Math.abs(camerawidth-(xCrop+widthCrop));
				if((yCrop+heightCrop)>=cameraheight)
					heightCrop=heightCrop-Math.abs(cameraheight-(yCrop+heightCrop));
				imageCropRectangle= new Rect(xCrop, yCrop, widthCrop-1, heightCrop-1);
			}
	}
	/*------------------------------------------------------------------------------------------------------------------
	setImageCropRect  -  PUPLIC  -  Method To Send the croping rect to the image matching engine
	 ------------------------------------------------------------------------------------------------------------------*/
	public synchronized void setImageCropRect(int xCrop,int yCrop,int widthCrop,int heightCrop,int matched_FrameWidth,int matched_FrameHeight)
	{
		//check validity of crop rectangle with the given image dimensions
		if((xCrop+widthCrop)>=matched_FrameWidth)
			widthCrop=widthCrop-Math.abs(matched_FrameWidth-(xCrop+widthCrop));
		// Unlike the other overload, negative x or y are not clamped here.
		if((yCrop+heightCrop)>=matched_FrameHeight)
			heightCrop=heightCrop-Math.abs(matched_FrameHeight-(yCrop+heightCrop));
		//send the new rectangle to the image matcher
		imageCropRectangle= new Rect(xCrop, yCrop, widthCrop-1, heightCrop-1);
	}
	/*------------------------------------------------------------------------------------------------------------------
	addRoi  -  PUPLIC  -  Method To Send the scan roi to the QR image matching engine
	 ------------------------------------------------------------------------------------------------------------------*/
	public boolean addRoi(ROI scanRoi)
	{
		boolean isAdded=false;
		if(orientationMode==SCREEN_ORIENTATION_PORTRAIT)
		{
			int xCrop=0,yCrop=0,widthCrop=0,heightCrop=0;
			Rect tempRect=scanRoi.getScanRectangle();
			// A null rectangle is treated as 0,0,0,0, but setScanRectangle below then replaces it.
			// For ROIs the Rect right and bottom hold width and height.
			if(tempRect!=null)
			{
				xCrop=tempRect.left;
				yCrop=tempRect.top;
				widthCrop=tempRect.right;
				heightCrop=tempRect.bottom;
			}
			//transform the correct region from portrait orientation coordinate to landscape orientation coordinate sincethe camera in landscape orientation (makes the full image rotated 90 degrees)
			if((xCrop+widthCrop)>=cameraheight)
				widthCrop=widthCrop-Math.abs(cameraheight-(xCrop+widthCrop));
			if((yCrop+heightCrop)>=camerawidth)
				heightCrop=heightCrop-Math.abs(camerawidth-(yCrop+heightCrop));
			
			// This is the same portrait-to-landscape mapping as in setImageCropRect, except that
			// width and height are stored without the -1.
			int transxCrop=(cameraheight-xCrop)-widthCrop;
			if(transxCrop<0)
				transxCrop=0;
			
			scanRoi.setScanRectangle(new Rect(yCrop, transxCrop, heightCrop, widthCrop));
		}
		// Regions smaller than 100 in either stored right or bottom value are rejected.
		if((scanRoi.getScanRectangle().right>=100) && (scanRoi.getScanRectangle().bottom>=100))
		{
			if(checkIfScanRegionInScreenBoundaries(scanRoi.getScanRectangle()))
			{
				//add new one, if there is not already added one or new Region of interest
				//	does not intersect any another added region of interest.
	        	if(!RoiList.isEmpty())
	        	{
		        	// isAdded is reset on each element and cleared on the first overlap, so a new
		        	// region is added only if it intersects none of the existing ones.
		        	for(int i=0;i<RoiList.size();i++)
		        	{
		        		isAdded=true;
		        		if(Rect.intersects(RoiList.get(i).getScanRectangle(), scanRoi.getScanRectangle()))
		        		{
		        			isAdded=false;
		        			break;
		        		}
		        	}
		    		if(isAdded)
		    		{
		    			RoiList.add(scanRoi);
		    		}
	    		}
		    	else
		    	{
		    		RoiList.add(scanRoi);
		    		isAdded=true;
		    	}
			}
			else
			{
				// A region partly off screen is clamped in place and then goes through the same
				// overlap test.
				validateScanRegion(scanRoi.getScanRectangle()); //to correct the region of interest scanning only in the range of the given user's screen size
				//add new one, if there is not already added one or new Region of interest does not intersect any another added region of interest.
	        	if(!RoiList.isEmpty())
	        	{
		        	for(int i=0;i<RoiList.size();i++)
		        	{
		        		isAdded=true;
		        		if(Rect.intersects(RoiList.get(i).getScanRectangle(), scanRoi.getScanRectangle()))
		        		{
		        			isAdded=false;
		        			break;
		        		}
		        	}
		    		if(isAdded)
		    		{
		    			RoiList.add(scanRoi);
		    		}
	    		}
		    	else
		    	{
		    		RoiList.add(scanRoi);
		    		isAdded=true;
		    	}
			}
		}
		else
		{
			isAdded=false;
		}
		return isAdded;
	}
	/*------------------------------------------------------------------------------------------------------------------
  	 * addRoi  -  PUPLIC  -  Method To Send the scan roi to the QR image matching engine. 
  	 * ------------------------------------------------------------------------------------------------------------------*/
    public boolean addRoi(ROI scanRoi,int matched_FrameWidth,int matched_FrameHeight)
    {
    	boolean isAdded=false;
    	// This overload does no orientation mapping; the rectangle must already be in frame
    	// coordinates.
    	if((scanRoi.getScanRectangle().right>=100) && (scanRoi.getScanRectangle().bottom>=100))
    	{
    		if(checkIfScanRegionInScreenBoundaries(scanRoi.getScanRectangle(),matched_FrameWidth,matched_FrameHeight))//check validity of crop rectangle with the given frame dimensions
    		{
    			//add new one, if there is not already added one or new Region of interest
    			//	does not intersect any another added region of interest.
	        	if(!RoiList.isEmpty())
	        	{
		        	for(int i=0;i<RoiList.size();i++)
		        	{
		        		isAdded=true;
		        		if(Rect.intersects(RoiList.get(i).getScanRectangle(), scanRoi.getScanRectangle()))
		        		{
		        			isAdded=false;
		        			break;
		        		}
		        	}
		    		if(isAdded)
		    		{
		    			RoiList.add(scanRoi);
		    		}
	    		}
		    	else
		    	{
		    		RoiList.add(scanRoi);
		    		isAdded=true;
		    	}
    			
    		}
    		else
    		{
    			validateScanRegion(scanRoi.getScanRectangle(),matched_FrameWidth,matched_FrameHeight);
    			if(!RoiList.isEmpty())
	        	{
		        	for(int i=0;i<RoiList.size();i++)
		        	{
		        		isAdded=true;
		        		if(Rect.intersects(RoiList.get(i).getScanRectangle(), scanRoi.getScanRectangle()))
		        		{
		        			isAdded=false;
		        			break;
		        		}
		        	}
		    		if(isAdded)
		    		{
		    			RoiList.add(scanRoi);
		    		}
	        	}
		    	else
		    	{
		    		RoiList.add(scanRoi);
		    		isAdded=true;
		    	}
    		}
    	}
    	else
    		isAdded=false;
    	return isAdded;
    }
	/*------------------------------------------------------------------------------------------------------------------
  	 * decodeScaledImageFromSD  -  PUPLIC  -  Decoding an image from existing image  in the SD card according to the given max image tolerated size
  	 * ------------------------------------------------------------------------------------------------------------------*/
    public Bitmap decodeScaledImageFromSD(String imagePath, int Max_imageSize)
    {
    	return BitmapAndDataUtilities.decodeScaledImageFromSD(imagePath, Max_imageSize);
    }
	/*------------------------------------------------------------------------------------------------------------------
  	 * decodeScaledImageFromResource  -  PUPLIC  -  Decoding an image from current application resources according to the given max image tolerated size
  	 * ------------------------------------------------------------------------------------------------------------------*/
    public Bitmap decodeScaledImageFromResource(int resourceID,int Max_imageSize)
    {
    	return BitmapAndDataUtilities.decodeScaledImageFromResource(mContext, resourceID, Max_imageSize);
    }
	/*------------------------------------------------------------------------------------------------------------------
  	 * getTrueCameraViewHeight  -  PUPLIC  -  function calculate and return the truth camera view height of the camera based on the given device screen and preference
  	 * ------------------------------------------------------------------------------------------------------------------*/
    public int getTrueCameraViewHeight()
    {
		int trueHeight=0;
		// In portrait the camera's landscape width becomes the view height.
		if(orientationMode==SCREEN_ORIENTATION_PORTRAIT)
			trueHeight=camerawidth;
		else
			trueHeight=cameraheight;
		return trueHeight;
    }
	/*------------------------------------------------------------------------------------------------------------------
  	 * getTrueCameraViewWidth  -  PUPLIC  -  function calculate and return the truth camera view width of the camera based on the given device screen and preference
  	 * ------------------------------------------------------------------------------------------------------------------*/
    public int getTrueCameraViewWidth()
    {
		int trueWidth=0;
		if(orientationMode==SCREEN_ORIENTATION_PORTRAIT)
			trueWidth=cameraheight;
		else
			trueWidth=camerawidth;
		return trueWidth;
    }
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImageFromData -- PUBLIC -- add image data to the core image match array from a SD card location
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized int addImageFromData(String dataSdPath)
	{
		int id=-1;//initalizing true image id (invalid)
		File file=new File(dataSdPath);
		// A missing file returns -1 without touching ids.
		if(file.exists())//returns differet value if image data exists
		{
			id=generateAndAddNewId();
			boolean res = addFNImageCore(dataSdPath, id);
			if(!res)
			{
				removeId(id);
				id=-1;
			}
		}
    	return id;
	}	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImageFromData -- PUBLIC -- same as the above method plus adding of an id for the image
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized boolean addImageFromData(String dataSdPath,int id)
	{
		boolean isImagedataAdded=false;
		// Uniqueness is checked before the file, so a duplicate id fails even if the file exists.
		if(checkIfIdUnique(id))//returns false if id already exists
		{
			File file=new File(dataSdPath);
			if(file.exists())//returns false if image data does not exist
			{
				isImagedataAdded=addFNImageCore(dataSdPath, id);
				if(isImagedataAdded)
					addId(id);
			}
		}
    	return isImagedataAdded;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImageFromDataThroughUrl -- PUBLIC -- add image data to the core image match array from an internet location
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized int addImageFromDataThroughUrl(String url)
	{
		int id=-1;
		if(url!=null)
		{
			//downloading the data with stream
			InputStream in=LoadStreamFromString(url);
			String filepath = getTempDataFilePath();
			// A null stream from a failed download is handed to saveDataToSD, and its result
			// decides whether anything is added.
			boolean success=BitmapAndDataUtilities.saveDataToSD(in,filepath);
			if(success)
			{
				//Now check if the file exists
				File dataFile=new File(filepath);
				if(dataFile.exists())
				{
					//Creating new ID for the image data that is going to be add now
					id=generateAndAddNewId();
					boolean res=addFNImageCore(filepath, id);
					if(!res)
					{
						removeId(id);
						id=-1;
					}
				}
			}
		}
    	return id;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImageFromDataThroughUrl -- PUBLIC -- add image data to the core image match array from an internet location including a given unique id
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized boolean addImageFromDataThroughUrl(String url,int id)
	{
		boolean isImagedataAdded=false;
		if(url!=null)
		{
			//downloading the data with stream
			InputStream in=LoadStreamFromString(url);
			String filepath = getTempDataFilePath();
			boolean success=BitmapAndDataUtilities.saveDataToSD(in,filepath);
			if(success)
			{
				//Now check if the file exists
				if(checkIfIdUnique(id))
				{
					File dataFile=new File(filepath);
					if(dataFile.exists())
					{
						isImagedataAdded=addFNImageCore(filepath, id);
						if(isImagedataAdded)
							addId(id);
					}
				}
			}
		}
    	return isImagedataAdded;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImageFromDataThrougStream -- PUBLIC -- add image data to the core image match array from the given stream
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized int addImageFromDataThrougStream(InputStream stream)
	{
		int id=-1;
		if(stream!=null)
		{
			String filepath = getTempDataFilePath();
			// The data always passes through the shared temporary file. These methods are
			// synchronized, so two adds on the same instance cannot interleave on it.
			boolean success=BitmapAndDataUtilities.saveDataToSD(stream,filepath);
			if(success)
			{
				//Now check if the file exists
				File dataFile=new File(filepath);
				if(dataFile.exists())
				{
					//Creating new ID for the image data that is going to be add now
					id=generateAndAddNewId();
					boolean res = addFNImageCore(filepath, id);
					if(!res)
					{
						removeId(id);
						id=-1;
					}
				}
			}
		}
    	return id;
	}
	//------------------------------------------------------------------------------------------------------------------------------------------------
	//addImageFromDataThroughStream -- PUBLIC -- add image data to the core image match array from the given stream including a given unique id
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public synchronized boolean addImageFromDataThroughStream(InputStream stream,int id)
	{
		boolean isImagedataAdded=false;
		if(stream!=null)
		{
			String filepath = getTempDataFilePath();
			boolean success=BitmapAndDataUtilities.saveDataToSD(stream,filepath);
			if(success)
			{
				//Now check if the file exists
				if(checkIfIdUnique(id))
				{
					File dataFile=new File(filepath);
					if(dataFile.exists())
					{
						isImagedataAdded=addFNImageCore(filepath, id);
						if(isImagedataAdded)
							addId(id);
					}
				}
			}
		}
    	return isImagedataAdded;
	}
}
