/*
 * Listener that is passed an int array of corner values whenever they change.
 */
package com.solnedex.callbacks;

public interface ARtrackerCornersCallBack
{

    public void onImageCornersChanged(int[] corners);
}
