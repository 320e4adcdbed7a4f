package com.solnedex.imagerecognition;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Translucent GL layer drawn above the camera view; shows the overlay texture for the tracked
 * image, or a loading animation while that texture is missing.
 */
public class GLLayerView extends GLSurfaceView implements GLSurfaceView.Renderer{
	
	//set objects
	 protected static final int BITMAP 			= 1;
	 protected static final int RESOURCE_ID 		= 2;
	 protected static final int ASSETS_PATH 		= 3;
	 private static final int ANIMATION_FRAME_TIMEOUT = 350;
	 
     private Context mContext;
     private PowerManager.WakeLock wakeLock;
     //flag that tell to delete an overlay texture from the EGL context
     private boolean isToDeleteGLTexture = false;
     protected int imagePoolIndex = -1;
     protected int imageIndexCurrentlyTracked = -1;
     protected int preveusimageIndexTracked = -2;
     protected boolean isToDrawRectangle   = false;
     //HasMap that hold images tracked textures with corrospanding IDs
     private HashMap<Integer, Integer> TrackedOverlays;
     private boolean isToUpdateGLTextures = false;
     
     private float x1;
	 private float y1;
	 private float x2 ;
	 private float y2 ;
	 private float x3;
	 private float y3;
	 private float x4 ;
	 private float y4 ;
	 
	 private ARtracker trackerInstance;
	 
	 //animation
	 boolean isAllowAnimation = false,isAnimationLoaded = false;
	 private ArrayList<Integer> animationTextures = new ArrayList<Integer>();
	 private int currentAnimationframe=0;
	 private long lastAnimationFrameTick = 0;
	 
	 public GLLayerView(Context context,ARtracker tracker,boolean loadingAnimation) {
	        super(context);
	        //engine set
	        trackerInstance = tracker;
	        isAllowAnimation  =loadingAnimation;
	        TrackedOverlays = new HashMap<Integer, Integer>();
	        mContext = context;
	        setEGLContextClientVersion(2);
	        // RGBA8888 with a 16-bit depth buffer and no stencil; the alpha channel lets the
	        // camera view show through.
	        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
	        setRenderer(this);
	        //set the view background transparent
	        getHolder().setFormat(PixelFormat.TRANSLUCENT);
	        obtainScreenONlock();
	        //reset corners data
	        y4 = 0;
	 		x4 = 0;
	 		y3 = 0;
	 		x3 = 0;
	 		y2 = 0;
	 		x2 = 0;
	 		y1 = 0;
	 		x1 = 0;
	 		// Keeps this surface above the camera preview.
	 		setZOrderOnTop(true);
	        
	 }
	 
	 @Override
		public boolean onTouchEvent(MotionEvent event) {
			// Consumes every touch so none reach the views underneath.
			return true;
		}

	 private void obtainScreenONlock(){
		 PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		 // Dim wake lock keeps the screen on while the view is resumed; onPause gives it back and
		 // onResume takes it again.
		 wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AR LAB" );  
		 if (!wakeLock.isHeld()){
			 wakeLock.acquire(); 
		 }
	 }
	 
	 private void releaseScreenONlock(){
		 if (wakeLock.isHeld()){
			 wakeLock.release();
		 }
	 }

	 @Override
	 public void onPause() {
		 super.onPause();
		 releaseScreenONlock();
	 }

	 @Override
	 public void onResume() {
		 super.onResume();
		 if (!wakeLock.isHeld()){
			 wakeLock.acquire();
		 }
	 }
	 
	 @Override
	 public void onDetachedFromWindow() {
			//release the drawing cache
			super.onDetachedFromWindow();
			destroyDrawingCache();	
	 }
	 
	 @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		 // Find the APK file path
		 	String apkFilePath = null;
			ApplicationInfo appInfo = null;
			PackageManager packMgmr = mContext.getPackageManager();
			try {
				// Asset loading needs this package's APK path; without it the renderer cannot
				// continue, so it throws.
				appInfo = packMgmr.getApplicationInfo("com.solnedex", 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
			apkFilePath = appInfo.sourceDir;
			EngineJNILib.initAPK(apkFilePath);
	 }
		
	 @Override
	 public void onSurfaceChanged(GL10 gl, int width, int height) {	 
	     EngineJNILib.init(width, height);
	     //start loading data
	     if (!isAnimationLoaded && isAllowAnimation){
				// Animation frames are loaded once, after the native engine is initialized for the
				// surface.
				loadAnimationsTextures();
				isAnimationLoaded = true;
		 }
	 }
	 
	 @Override
	 public void onDrawFrame(GL10 gl) {
		 //check if is need to delete GL buffer
     	//delete texture
     	if (isDeleteGLtexture()){
     		//check if there is a texture ID for this bitmap Image array also from safe reason check that this ID >-1
     		if (imagePoolIndex != -1 && TrackedOverlays.containsKey(imagePoolIndex)){
     			int[]  textureId = new int[1];
     			textureId[0] = TrackedOverlays.get(imagePoolIndex);
     			GLES20.glDeleteTextures(1, textureId, 0);
 	     		// The id stays in the map with -1, which marks it as having no texture.
 	     		TrackedOverlays.put(imagePoolIndex, -1);
 	     		
     		} 	     		
     		//set the flag as done
     		setDeleteGLtexture(false);
     	}
     	 //check if there images that should be loaded into EGL context
         if (isUpdateGLTextures()){
         	//get Overlay images array and iterate all images that flag setUpdate locally
         	ArrayList<ARtracker.ImageOverlay> overlays = trackerInstance.getOverlaysArray();
         	// The tracker adds overlays from other threads under the same lock.
         	synchronized (overlays){
         		for (int i =0;i < overlays.size();i++){
         			if (overlays.get(i).isToUpdate){
         				//check if there was a texture that already bind to this ID if so first delete it from GL context
         				if (TrackedOverlays.containsKey(overlays.get(i).imagePoolID)){
         					// An old texture for the same pool id is freed before the new one is
         					// loaded, so GL memory does not leak.
         					int textureId = TrackedOverlays.get(overlays.get(i).imagePoolID);
         					EngineJNILib.deleteGLtexture(textureId);
         					TrackedOverlays.put(overlays.get(i).imagePoolID, -1);
         				}
         				int nTextureID = -1;
         				//check if there is a byteArray to bind from
         				if (overlays.get(i).imagebyteArray != null)
             			 	nTextureID = EngineJNILib.loadGLTextureFromData(overlays.get(i).imagebyteArray,overlays.get(i).imagebyteArray.length,"png","Image"+i);
             			if (nTextureID != -1){
             				TrackedOverlays.put(overlays.get(i).imagePoolID, nTextureID); //save new texture ID that will be associated for the ARPool Id
             				// Bound again at the next frame, even for the image tracked now.
             				preveusimageIndexTracked = -2;
             				// Bytes are dropped only after a successful upload; on failure the entry
             				// is still cleared from updates and is not retried.
             				overlays.get(i).imagebyteArray = null;
             			}
         				overlays.get(i).isToUpdate = false;
         			}
         		}
         	}
         	//set the flag as done 
         	setUpdateGLtextures(false);
         }
         //check if an image is currently tracked
         if (imageIndexCurrentlyTracked !=  -1){
         	//check if there is Texture bind to this mathching image index
         	Integer id = TrackedOverlays.get(imageIndexCurrentlyTracked);
         	if (id != null){
         		// The texture is bound only when the tracked id changes, not on every frame.
         		if (preveusimageIndexTracked != imageIndexCurrentlyTracked){
         			//safe check that ID showld be != -1
         			if (id.intValue() != -1){
         				EngineJNILib.setTextureToOpenGL(id);
         				
         			} 
         			// Set even when the id is -1, so a deleted texture is not bound again until
         			// another image is tracked.
         			preveusimageIndexTracked = imageIndexCurrentlyTracked;
         		}
         		
         	}else{//if there is no texture ID display the loading animation
         		if (!animationTextures.isEmpty()){
             		   //wrap around to the first animation frame
             		   if (currentAnimationframe > animationTextures.size() - 1){
             			   currentAnimationframe = 0;
             		   }
             		   //check difftime
             		   long timeTick = System.currentTimeMillis();
             		   // Advances one animation frame at most every ANIMATION_FRAME_TIMEOUT ms (350
             		   // ms).
             		   if (timeTick -lastAnimationFrameTick > ANIMATION_FRAME_TIMEOUT ){
             			   EngineJNILib.setTextureToOpenGL(animationTextures.get(currentAnimationframe));
             			   // The animation replaced the bound overlay, so the next textured image
             			   // binds its own again.
             			   preveusimageIndexTracked = -2;
             			   lastAnimationFrameTick  = timeTick;
             			   currentAnimationframe++;
             		   }
             	   }
         	}
         	//set the draw rectangle as true
             isToDrawRectangle = true;
         } else {
        	//set the draw rectangle as false
        	isToDrawRectangle = false;
         }
         // Called every frame; the rectangle is drawn only while an image is tracked. The corners
         // are read under the lock that the tracking thread writes them with.
         synchronized (this){
         	EngineJNILib.step(x1,y1,x2,y2,x3,y3,x4,y4,isToDrawRectangle);
         }
	 }
	 
	 
	 /**
	  * Written by the tracking thread and read by the GL thread in onDrawFrame.
	  */
	 synchronized void setUpdatedCorners(float x1,float y1,float x2,float y2,float x3,float y3,float x4,float y4){
			this.x1 = x1;
	 		this.y1 = y1;
	 		this.x2 = x2;
	 		this.y2 = y2;
	 		this.x3 = x3;
	 		this.y3 = y3;
	 		this.x4 = x4;
	 		this.y4 = y4;
	 }
	 
	 
	 synchronized void  setDeleteGLtexture(boolean isToDelete){
		 this.isToDeleteGLTexture = isToDelete;
	 }
	 
	 synchronized boolean isDeleteGLtexture(){
		 return this.isToDeleteGLTexture;
	 }
	 
	 synchronized void setDrawGLRectangle(boolean isToDraw){
		 isToDrawRectangle  = isToDraw;
	 }
	 
	 synchronized void setUpdateGLtextures(boolean flag){
		 this.isToUpdateGLTextures = flag;
	 }
	 
	 synchronized boolean isUpdateGLTextures(){
		return isToUpdateGLTextures;
	 }
	 
	 private synchronized void loadAnimationsTextures(){
	    	Bitmap bitmap  = UtilitiesFunctions.getImageBitmapFromRawFolder(mContext,"Data/Loading/loading_01.png");
	   		loadBitmapToGlBuffer(bitmap,"AnimationImage1");
	   		bitmap  = UtilitiesFunctions.getImageBitmapFromRawFolder(mContext,"Data/Loading/loading_02.png");
	   		loadBitmapToGlBuffer(bitmap,"AnimationImage2");
	   		bitmap  = UtilitiesFunctions.getImageBitmapFromRawFolder(mContext,"Data/Loading/loading_03.png");
	   		loadBitmapToGlBuffer(bitmap,"AnimationImage3");
	   		bitmap  = UtilitiesFunctions.getImageBitmapFromRawFolder(mContext,"Data/Loading/loading_04.png");
	   		loadBitmapToGlBuffer(bitmap,"AnimationImage4");
	   		bitmap  = UtilitiesFunctions.getImageBitmapFromRawFolder(mContext,"Data/Loading/loading_05.png");
	   		loadBitmapToGlBuffer(bitmap,"AnimationImage5");
	   		bitmap  = UtilitiesFunctions.getImageBitmapFromRawFolder(mContext,"Data/Loading/loading_06.png");
	   		loadBitmapToGlBuffer(bitmap,"AnimationImage6");
	 }
	 /**
	  * The bitmap is recycled after encoding; a failed upload is skipped, so there may be fewer
	  * than six animation frames.
	  */
	 private void loadBitmapToGlBuffer(Bitmap bmp,String name){
		 if (bmp != null){
				//get image byte
				 ByteArrayOutputStream stream = new ByteArrayOutputStream();
				 bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				 byte[] byteArray = stream.toByteArray();
				 bmp.recycle();
				 int nTextureID = EngineJNILib.loadGLTextureFromData(byteArray,byteArray.length,"png",name);
				 if (nTextureID  != -1){
					 animationTextures.add(nTextureID);
				 }
		 }
	 }

}
