/*
 * Listener that is handed a double array holding a projection matrix on each change.
 */
package com.solnedex.callbacks;

public interface ARtrackerProjectionMatrixCallback
{

    public void onProjectionMatrixChanged(double[] matrix);
}
