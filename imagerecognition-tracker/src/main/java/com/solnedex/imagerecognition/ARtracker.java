package com.solnedex.imagerecognition;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.solnedex.callbacks.ARtrackerCornersCallBack;
import com.solnedex.callbacks.ARtrackerProjectionMatrixCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Tracker that runs the matcher and native tracking on each camera frame, sends corners and the
 * projection matrix to callbacks, and drives the GL overlay layer.
 */
public class ARtracker extends ARmatcher {
	
	 /* Tracking modes */
    private static final int O_F_TRACKING = 1; 
    /**************************************************/
    
    private static final int AS_TRACKING = 1;
    private static final int FN_TRACKING = 2; 
    
    /* Matching modes */
    private static final int SF_MATCHING = 1;
    private static final int FN_MATCHING = 2;
	/**************************************************/
	
	
	/**********  Public Variables  ********************/
	/***** Tracking Types *******/
	public static final int TRACKING_TYPE_1 	=  1;
    public static final int TRACKING_TYPE_2 	=  2;
    /**************************************************/
    public static final int MAX_IMAGE_OVERLAY_SIZE = 480; 
	
	/**********  Private Variables  *******************/
	private int matchingMode  = FN_MATCHING;
	private int trackingMode = O_F_TRACKING;
	private int trackingType = TRACKING_TYPE_1;
	/**************************************************/
	
	 private Context context;
	 private ARtrackerCornersCallBack cornersCallBack;
	 private ARtrackerProjectionMatrixCallback projectionMatrixCallback;
	 
	 private GLSurfaceView mGLSurfaceView;
	 private GLLayerView glEngineView = null;
	 private int  screenWidth;
	 private int  screenHeight;

	 private float cornersCorrectionValue = 1.0f;
	 private int orientationMode = SCREEN_ORIENTATION_PORTRAIT;
	 
	 private int[] correctedCorners;
	 private boolean isTablet = false;
	 private float relation_correction_value = 1.0f;
	 private float tablet_displacement_correction_value = 0.0f;
	 private boolean isEnginePausedFlag = false;
	 
	 private ArrayList<ImageOverlay> imageOverlays = new ArrayList<ImageOverlay>();
	 
	 public ARtracker(Activity context ,String api_key,int orientation_mode,int screenWidth,
			 int screenHeight, boolean isAutoFocusIsON, boolean isLoadingAnimationON) {
		  super(context,api_key,orientation_mode,screenWidth,screenHeight, isAutoFocusIsON);
		  this.context = context;
		  imageOverlays.clear();
		  //set defualt matching type 
		  matchingType = IMAGE_MATCHER;
		  
		  //create 3D Engine view
		  glEngineView = new GLLayerView(context, this,isLoadingAnimationON);
		  pause3DEngine();
		  //get the current Orientaion mode of this activity
		  orientationMode  = orientation_mode;
		  //set the actual screen Width and height 
		  this.screenWidth = screenWidth;
		  this.screenHeight= screenHeight;
			//create an array for display corrected corners pass as return value
			correctedCorners = new int[8];
			///************* Get correction values *****************//
			//calcuate correction values
			calculateRelationCorrectionValues(cameraheight);
		 }

	 /**
		 * @param | YUVdata | represnt the camera frame buffer
		 * @param | width | represent the image frame width processed 
		 * @param | height | represent the image frame height processed 
		 */
		@SuppressWarnings( "null" )
		@Override
		public synchronized void processFrame(byte[] YUVdata,  int width, int height){
			 boolean isOkToTrack  =false;
			 // Frames are handled only while c23tpr is set; otherwise the call does nothing.
			 if (c23tpr){
				//check if matching mode is active and if active start matching mothod
				if (matchingType == BOTH_IMAGE_AND_QR_MATCHER || matchingType == QR_MATCHER){
					int tempmatchingType = matchingType;
					// The parent decodes QR codes only: the image is matched by the tracking below,
					// so BOTH_IMAGE_AND_QR_MATCHER is switched to QR_MATCHER for the call and
					// restored afterwards.
					matchingType = QR_MATCHER; // since matching occure is parent class set the matching type to same value as the function is 
					// calling from at current matching type before executing proccessFrame
					super.processFrame(YUVdata, width, height);
					// return the matching type to the last selected value
					matchingType = tempmatchingType;
				}
				// Both image matching types track the frame, which matches the image too.
				if(matchingType == BOTH_IMAGE_AND_QR_MATCHER || matchingType == IMAGE_MATCHER){
					if (trackingType == TRACKING_TYPE_1){
						// Tracking type 1 needs data loaded by the matcher; with none, tracking is
						// skipped and a message is logged for every frame.
						if (isSFImageArrayEmpty()){
							isOkToTrack = false;
							Log.i("SOLNEDEX_MSG", "Can't track !. No suitable dat for Type 1 was found !");
						}else{
							isOkToTrack = true;
						}
					}else if (trackingType == TRACKING_TYPE_2){
						// Tracking type 2 has its own data set and is checked the same way.
						if (isFNDataArrayEmpty()){
							isOkToTrack = false;
							Log.i("SOLNEDEX_MSG", "Can't track !. No suitable dat for Type 2 was found !");
						}else{
							isOkToTrack = true;
						} 
					}
					//in case the there data for the requested tracking type then start the tracking process by 
					//caling the processMatchAndTrackFrame method
					if (isOkToTrack){
						processMatchAndTrackFrame(YUVdata, width, height);
					}
				}
			}
		}
		
		 /** 
		 * @param | frameBytes | represent the camera frame buffer
		 * @param | frameWidth | represent the image frame width processed 
		 * @param | frameHeight | represent the image frame height processed 
		 */
		private void processMatchAndTrackFrame(byte[]frameBytes,int frameWidth,int frameHeight){
			// Stays -1 when nothing is found; -1 later resets the GL corners and stops the
			// overlay.
			int res= -1;
			int[] tempCorners = null;
			///////////////////////////
			if (imageCropRectangle == null){ // if there is no crop rectangle then track on all the screen
				res = processYUVTrackingFrame(frameBytes, frameWidth, frameHeight, matchingMode, trackingMode);
				//get curren found image corner and calcuate the projection matrix
				if (cornersCallBack!= null){
					// Corners are fetched only when a corners callback is set, so without one
					// neither the callback nor the GL layer gets new corners.
					tempCorners = getCorners(relation_correction_value,tablet_displacement_correction_value,0,0);
				}
			}else{ // if there was a crop rectangle then track only the cropped area
				res = processYUVTrackingCropedFrame(frameBytes, frameWidth, frameHeight, matchingMode, trackingMode,
						imageCropRectangle.left,imageCropRectangle.top,imageCropRectangle.right,imageCropRectangle.bottom);
				//get curren found image corner and calcuate the projection matrix
				if (cornersCallBack!= null){
					//correct corners positions
					if (isTablet){
						// On tablets the crop offset is scaled by the same ratio as the corners,
						// so both are in screen pixels.
						tempCorners = getCorners(relation_correction_value,tablet_displacement_correction_value,
								(int)(imageCropRectangle.left * relation_correction_value),
								(int)(imageCropRectangle.top * relation_correction_value));
					}else{
						tempCorners = getCorners(relation_correction_value,tablet_displacement_correction_value,imageCropRectangle.left,imageCropRectangle.top);
					}
				}
			}
			//start alert for found image Id if there is one
			startImageCallback(res);
			//////////////////////////
			//start the corner callback and send the current corner values
			if (cornersCallBack!= null && tempCorners != null){
				//check what is the current phone orientation mode 
				if (orientationMode == SCREEN_ORIENTATION_PORTRAIT){
					// Portrait swaps x and y and mirrors the new x across the screen width.
					// Example: width 480 and corner (100, 30) give (450, 100).
					correctedCorners[0] = screenWidth - tempCorners[1];
					correctedCorners[1] = tempCorners[0];
					correctedCorners[2] =screenWidth - tempCorners[3];
					correctedCorners[3] =tempCorners[2];
					correctedCorners[4] =screenWidth - tempCorners[5];
					correctedCorners[5] =tempCorners[4];
					correctedCorners[6] =screenWidth - tempCorners[7];
					correctedCorners[7] =tempCorners[6];
					cornersCallBack.onImageCornersChanged(correctedCorners);
				}else if(orientationMode == SCREEN_ORIENTATION_LANDSCAPE){
							// Landscape passes the native corners through unchanged; any other
							// mode sends no callback.
							cornersCallBack.onImageCornersChanged(tempCorners); //use corners as is without correction
				}
				//set request parmeters into the tracking layer
				if (!isEnginePausedFlag && glEngineView != null){
					//assard the current tracked image id into the GL layer
					glEngineView.imageIndexCurrentlyTracked  = res; 
					// The GL layer uses the opposite mapping of the callbacks: swap only in
					// portrait, mirror x only in landscape.
					if (res   != -1){ // tracking and found image at current frame
						if(orientationMode == SCREEN_ORIENTATION_PORTRAIT){
							glEngineView.setUpdatedCorners(
									 tempCorners[1],
									 tempCorners[0],
									 tempCorners[3],
									 tempCorners[2],
									 tempCorners[5],
									 tempCorners[4],
									 tempCorners[7],
									 tempCorners[6]); 
						}else if(orientationMode == SCREEN_ORIENTATION_LANDSCAPE){
							glEngineView.setUpdatedCorners(
									 (float)screenWidth - (float)tempCorners[0],
									 tempCorners[1],
									 (float)screenWidth - (float)tempCorners[2],
									 tempCorners[3],
									 (float)screenWidth - (float)tempCorners[4],
									 tempCorners[5],
									 (float)screenWidth - (float)tempCorners[6],
									 tempCorners[7]);      
						}
					}else{ // NOT TRACKING AT CURRENT FRAME RESET RECTANGLE BUFFERS TO 0
						// All-zero corners clear the drawn rectangle while nothing is tracked.
						glEngineView.setUpdatedCorners(0, 0, 0, 0, 0, 0, 0, 0);
					}
				}
			}
			//start  Projection matrix callback if needed
			if (projectionMatrixCallback!= null){
				// Called for every tracked frame, whether or not an image was found.
				projectionMatrixCallback.onProjectionMatrixChanged(getProjectionMatrix());
			}
		}
		
		
		//Engine life cycle
		private synchronized void pause3DEngine(){
			// The paused flag is set only when the view exists, so frame handling stops pushing
			// corners to a paused view.
			if (glEngineView != null){
				glEngineView.onPause();
				isEnginePausedFlag = true;
			}
			
		}
		
		private synchronized void resume3DEngine(){
			if (glEngineView != null){
				glEngineView.onResume();
				isEnginePausedFlag = false;
			}
			
		}
		
		//************ Utilities methods *****************************///
		private void calculateRelationCorrectionValues(int frameHeight){
			// The ratio is changed only when the screen side is larger than the frame height;
			// otherwise the last value (1.0 at start) remains. Example: width 720 and frame height
			// 480 give 1.5.
			if (orientationMode == SCREEN_ORIENTATION_PORTRAIT){
				if (screenWidth > frameHeight){
					relation_correction_value = (float)screenWidth/(float)frameHeight;
				}
			}else if (orientationMode == SCREEN_ORIENTATION_LANDSCAPE){
				if (screenHeight > frameHeight){
					relation_correction_value = (float)screenHeight/(float)frameHeight;
				}
			}
			///////// Add tablet correction ///
			if(isTablet){
				// Tablet shift is 10.4% of screen width. Example: 1280 gives 133.12.
				tablet_displacement_correction_value = (screenWidth * 10.4f)/100;
			}else{
				tablet_displacement_correction_value = 0.0f;
			}
			///////////////////////////////
		}
		
		//************ PUBLIC METHODS  *****************************///
		 
		/** 
	     * Set the CallBack class for the 2D Image transformation corner
	     * to get a calbcak on transformation corner changes to  2D detected image  
	     * 
	     */
	    public void setTrackingCornersCallBack(ARtrackerCornersCallBack cornersCallBack){
	    	this.cornersCallBack = cornersCallBack;
	    }
	    
	    /** 
	     * Set the CallBack class for the transformation matrix of the 2D Image
	     * to get a calbcak on transformation  projection matrix of the tracked image  
	     * 
	     */
	    public void setTrackingMatrixCallBack(ARtrackerProjectionMatrixCallback matrixCallback){
	    	this.projectionMatrixCallback  = matrixCallback;
	    }
	    
	    /** 
	     * Set corner tablet correction this method auto correct the corner for tablets that sometimes the the 
	     * corners are drawing at un correct position on tablet devices
	     * 
	     */
	    public void setTabletCornersCorrection(boolean isCorrectionON){
	    	isTablet = isCorrectionON;
	    	// Correction values depend on isTablet, so they are recalculated here.
	    	calculateRelationCorrectionValues(cameraheight);
	    }
	    
	    /** 
	     * set Tracking type 
	     * ( this method also set the matching type this allow to switch automatically to each
	     * tracking type with its relative matching type)
	     * @param |trackingType| can be set with 
	     * ARtracker.TRACKING_TYPE_1
	     * ARtracker.TRACKING_TYPE_2
	     */
	    public void setTrackingType(int trackingType){
	    	this.trackingType = trackingType;
	    	// Any other value changes trackingType but leaves both modes as they were.
	    	if (trackingType == TRACKING_TYPE_1){
	    		matchingMode  = SF_MATCHING;
	    		trackingMode  = AS_TRACKING;
	    	}else if (trackingType == TRACKING_TYPE_2){
	    		matchingMode  = FN_MATCHING;
	    		trackingMode  = FN_TRACKING;
	    	}
	    }
	    
	    /**
	     * set an image that will de overlayed on tracked image 
	     * @param |matchedImageID| the id of the matched image
	     * @param |trackedImageOverlay| Bitmap to overlay 
	     */
	    public void setTrackedImageOverlay(int matchedImageID,Bitmap trackedImageOverlay){
	    	//scale the image to max allowed size and perform use addOverlayBitmapToLoadList method
	    	Bitmap scaledImage = BitmapAndDataUtilities.postScaleBitmapfile(trackedImageOverlay, MAX_IMAGE_OVERLAY_SIZE);
	    	// A failed scale adds nothing and leaves the GL textures alone.
	    	if (scaledImage != null){
	    		addOverlayBitmapToLoadList(matchedImageID, scaledImage);
	    		setUpdateGLtextures();   
	    	}
	    	
	    }
	    
	    /**
	     * set an image from resources that will de overlayed on tracked image 
	     * @param |matchedImageID| the id of the matched image
	     * @param |resourceId| the resource ID of the image
	     * the image is scaled to at most MAX_IMAGE_OVERLAY_SIZE
	     */
	    public void setTrackedImageOverlay(int matchedImageID,int resourceId){
	    	//get the resized bitmap
	    	Bitmap bmp = BitmapAndDataUtilities.decodeScaledImageFromResource(context,resourceId, MAX_IMAGE_OVERLAY_SIZE);
			if (bmp != null){
				 addOverlayBitmapToLoadList(matchedImageID, bmp);
				 setUpdateGLtextures();
			}
    	
	    }
	    
	    /**
	     * set an image from  url that will de overlayed on tracked image 
	     * @param |matchedImageID| the id of the matched image
	     * @param |url| remote url of the image
	     */
	    public void setTrackedImageOverlay(int matchedImageID,String url){
	    	// Download and decoding run off the UI thread; the engine is resumed once it finishes.
	    	LoadAndAddImageFromURL loader= new LoadAndAddImageFromURL(url, matchedImageID);
	    	loader.execute();
	    }
	    
	    /*
	     * remove the overlay image texture of the given image id
	     */
	    public void removeTrackedImageOverlay(int imageId){
	    	//call the Engine to delete the Texture from Memory
	    	if (glEngineView != null){
	    		// Index and flag are read on the GL thread at the next frame; two calls before
	    		// that frame delete only the last id.
	    		glEngineView.imagePoolIndex = imageId;
				glEngineView.setDeleteGLtexture(true);
	    	}
	    }
	    
	    @Override
	    public void start() {
	    	super.start();
	    	// The GL view is added and resumed only when overlays exist; overlays added later are
	    	// started by the URL loader, not here.
	    	if (glEngineView!= null && !imageOverlays.isEmpty() && glEngineView.getParent() == null){
					parentLayout.addView(glEngineView);
					resume3DEngine();
	    	}
	    }
	    
	    
	    @Override
	    public void stop() {
	    	super.stop();
	    	if (glEngineView !=null){
				pause3DEngine();
	    	}
	    }
	    
	    
 //********************* Private classes ****************************************///
	    
	    //set image overlay class
	    class ImageOverlay{
	    	byte[] imagebyteArray  = null;
	    	public boolean isToUpdate = true;
	    	public int imagePoolID  = -1;
	    }
	    
	    
	    private class LoadAndAddImageFromURL extends AsyncTask<Void, Void, Void>{
	    	private String url;
	    	private int imageId;
	    	public LoadAndAddImageFromURL(String imageUrl,int matchedImageID) {
	    		this.url = imageUrl;
	    		this.imageId = matchedImageID;
			}
	    	
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) {
				//get the resized bitmap
		    	Bitmap bmp = null;
		    	if (BitmapAndDataUtilities.isHasSDCard()){
		    		 // Every download uses one fixed file name, so loads running at the same time
		    		 // share the file.
		    		 String tempFilePath = Environment.getExternalStorageDirectory() + File.separator  + "tempImage.png";
		    		 InputStream inputStream = BitmapAndDataUtilities.downloadBitmapFile(url);
		    		 if (inputStream != null){
		    			//save the file to the sd card
		    			if(BitmapAndDataUtilities.saveDataToSD(inputStream, tempFilePath)){
		    				//decode bitmap from sd and resize it
		    				bmp = BitmapAndDataUtilities.decodeScaledImageFromSD(tempFilePath,MAX_IMAGE_OVERLAY_SIZE);
		    				//add the item to pool
		    				if (bmp != null)
		    					addOverlayBitmapToLoadList(imageId, bmp);
		    				//!!!!! delete the temp file
		    				File file = new File(tempFilePath);
					    	if (file.exists()){
					    		file.delete();
					    	}
		    				
		    			}
		    			// The texture update flag is set even when saving fails, so pending
		    			// overlays still upload.
		    			setUpdateGLtextures();
		    		 }
		    	//in case there is no sd card
		    	}else{
		    		InputStream inputStream = BitmapAndDataUtilities.downloadBitmapFile(url);
		    		if (inputStream != null){
		    			bmp = BitmapAndDataUtilities.getProperSizeBitmap(inputStream,MAX_IMAGE_OVERLAY_SIZE);
		    			if (bmp != null)
		    				addOverlayBitmapToLoadList(imageId, bmp);
		    		setUpdateGLtextures();
		    		}
		    	}
		    	return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the download; while the tracker runs, the engine
				// resumes if any overlay exists, even one from an earlier load. Otherwise start()
				// shows it.
				if (!imageOverlays.isEmpty() && matcherInRunMode){
					// A running tracker that had no overlays at start() shows the GL view now.
					if (glEngineView != null && glEngineView.getParent() == null){
						parentLayout.addView(glEngineView);
					}
					resume3DEngine(); // start the engine
				}
			}
	    }
	    
//********************* Matching JNI  ****************************************///
		private native	int processYUVTrackingFrame(byte[] data, int width, int height, int matchingMode, int trackingMode);
		private native	int processYUVTrackingCropedFrame(byte[] data, int width, int height, int matchingMode,
				int trackingMode,int left,int top,int right,int bottom);
		private native	double[] getProjectionMatrix();
		private native	int[] getCorners(float relation_correction_value,float tablet_displacement_correction_value,int movex,int movey);
		
//	********************************************************************************///
		
		
		
		
 //********************* TRACKING AREA *********************************************///
		
		//Private helper method that add image bitmap to ArrayList to be added as GL texture to the 3D engine
		private void addOverlayBitmapToLoadList(int imageID,Bitmap overlayImage){
			// The GL thread reads the list under the same lock, while this runs on the UI or the
			// loader thread.
			synchronized (imageOverlays){
				//check if aleady there is a texture that bind to this matched 
				int index  = checkIfOverlayToImageExist(imageID);
				// An id already in the list has its bytes replaced and is marked for upload again, so
				// each id has one entry.
				if (index  != -1){
					//get image byte
					 ByteArrayOutputStream stream = new ByteArrayOutputStream();
					 overlayImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
					 byte[] byteArray = stream.toByteArray();
					 // The bitmap passed in is recycled here, so callers must not use it after the
					 // call.
					 overlayImage.recycle();
					 //add byteArray to container for later loading on the Render class
					 imageOverlays.get(index).imagebyteArray = byteArray;
					 imageOverlays.get(index).isToUpdate = true;
				}else{
					//get image byte
					 ByteArrayOutputStream stream = new ByteArrayOutputStream();
					 overlayImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
					 byte[] byteArray = stream.toByteArray();
					 overlayImage.recycle();
					//create new image overlay instance
					 ImageOverlay imageOverlay  = new ImageOverlay();
					 //add byteArray to container for later loading on the Render class
					 imageOverlay.imagebyteArray = byteArray;
					 imageOverlay.imagePoolID = imageID;
					 imageOverlay.isToUpdate = true;
					 //add the overlay item to container
					 imageOverlays.add(imageOverlay);
				}
			}
		}
		
		//Private helper method that  check if image overlay aleady exist 
		private int checkIfOverlayToImageExist(int imagePoolId){
			int res = -1;
			//check if the ArrayList is empty is empty return -1
			if (!imageOverlays.isEmpty()){
				for (int i =0; i < imageOverlays.size(); i++){
					if(imageOverlays.get(i).imagePoolID == imagePoolId){
						res = i;// the matched image aleady bind to texture
						break;
					}
				}
			}
			// Returns the first index with this pool id, or -1 if there is none.
			return res;
		}
		
		//set the update GL texture flag
		 private synchronized void setUpdateGLtextures(){
			 if (glEngineView != null){
				 glEngineView.setUpdateGLtextures(true);
			 }
		 }
		 
		 //Get the current overlay array list 
		 synchronized ArrayList<ImageOverlay> getOverlaysArray(){
			 // Returns the live list, not a copy; the GL thread iterates it and changes its
			 // entries.
			 return imageOverlays;
		 }
//////////////////////////////////////////////////////////////////////////////// ///
		

// 		//*****************************************************///
		
		public void releaseResources(){
			super.releaseResources();
			//delete GL buffer ID
			EngineJNILib.releaseGLresources();
			
			// Runs after the native GL resources are released.
			System.gc();
		}

}
