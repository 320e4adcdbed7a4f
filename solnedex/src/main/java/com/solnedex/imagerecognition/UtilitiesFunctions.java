package com.solnedex.imagerecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

final class UtilitiesFunctions {

	public static Bitmap getImageBitmapFromRawFolder(Context ctx,
			String FileName) {
		Bitmap image = null;
		// On IOException the error is logged and null is returned.
		try {
			InputStream iS = ctx.getAssets().open(FileName);
			image = BitmapFactory.decodeStream(iS);
			iS.close();
		} catch (IOException e) {
			Log.e("SolneDex AR Browser",
					"Error Message: " + e.toString());
		}
		return image;
	}

	public static Drawable getImageDrawableFromRawFolder(Context ctx,
			String FileName) {
		Drawable image = null;
		try {
			InputStream iS = ctx.getAssets().open(FileName);
			image = Drawable.createFromStream(iS, null);
			iS.close();
		} catch (IOException e) {
			Log.e("SolneDex AR Browser",
					"Error Message: " + e.toString());
		}
		return image;
	}

	/**
	 * Rotate a drawable and return it
	 * 
	 * @param Ctx
	 *            the context
	 * @param Id
	 *            - the drawable resource id
	 * @param Degrees
	 *            - the degrees to rotate
	 * @return the rotated image as bitmap drawable
	 */
	public static Drawable getRotatedImageFromID(Context Ctx, int Id,
			int Degrees) {
		Bitmap originalImage = BitmapFactory.decodeResource(Ctx.getResources(), Id);
		Matrix matrix = new Matrix();
		matrix.postRotate(Degrees);
		Bitmap rotatedContourBitmap = Bitmap.createBitmap(originalImage, 0, 0,
				originalImage.getWidth(), originalImage.getHeight(), matrix,
				true);
		// The source bitmap is recycled here, so only the rotated copy is still usable afterwards;
		// with no turn the copy is the source itself, which is kept.
		if (rotatedContourBitmap != originalImage) {
			originalImage.recycle();
		}
		return new BitmapDrawable(rotatedContourBitmap);
	}

	/**
	 * Rotate a image and return it
	 * 
	 * @param Ctx
	 *            the context
	 * @param Image
	 *            - the image to rotate
	 * @param Degrees
	 *            - the degrees to rotate +90,-90,180
	 * @return the rotated image as bitmap drawable
	 */
	public static Drawable getRotatedImageFromBitmap(Context Ctx,
			Bitmap Image, int Degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(Degrees);
		// The input bitmap is not recycled; the caller still owns it.
		Bitmap rotatedImage = Bitmap.createBitmap(Image, 0, 0,
				Image.getWidth(), Image.getHeight(), matrix, true);
		
		return new BitmapDrawable(rotatedImage);
	}

	public static float dpiToPixels(Context ctx, float dpiNumber) {

		// Converts dp to pixels for the display density and rounds to a whole number of pixels.
		// Example: 10 dp at density 1.5 gives 15.
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dpiNumber, ctx.getResources()
						.getDisplayMetrics()));
	}

}
