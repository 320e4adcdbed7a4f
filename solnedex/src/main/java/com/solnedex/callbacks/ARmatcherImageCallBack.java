/*
 * Single-method listener interface that is handed an int index as its result.
 */
package com.solnedex.callbacks;

public interface ARmatcherImageCallBack
{

	public abstract void onImageRecognitionResult(int index);

}
