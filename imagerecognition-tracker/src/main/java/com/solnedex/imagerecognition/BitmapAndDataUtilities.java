package com.solnedex.imagerecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap decoding, scaling, download and storage helpers of ARmatcher and ARtracker.
 */
final class BitmapAndDataUtilities {

	/**
	 * Decodes the stream with a power-of-two sample size that brings its larger side near max,
	 * then scales it to at most max. Closes the stream.
	 */
	static Bitmap getProperSizeBitmap(InputStream inputStream, int max) {
		try {
			// The whole stream is read into memory first because decodeScaledData decodes the same
			// bytes twice, once for bounds and once for pixels.
			return decodeScaledData(readAll(inputStream), max);
		} catch (IOException e) {
			// A read error gives null; readAll has already closed the stream by then.
			return null;
		}
	}

	/**
	 * @return the bitmap scaled down so that neither side is over max, or null for null
	 */
	static Bitmap postScaleBitmapfile(Bitmap bitmap, int max) {
		if (bitmap == null)
			return null;
		int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (larger <= max)
			return bitmap;
		float ratio = (float) max / larger;
		// Math.max(1, ...) keeps each side at least one pixel, so very long, thin images still
		// scale. For 1000x800 and max 400 the ratio is 0.4, giving 400x320.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * ratio)),
				Math.max(1, (int) (bitmap.getHeight() * ratio)), true);
	}

	static Bitmap decodeScaledImageFromResource(Context context, int resId, int max) {
		try {
			return getProperSizeBitmap(context.getResources().openRawResource(resId), max);
		} catch (Exception e) {
			return null;
		}
	}

	static Bitmap decodeScaledImageFromSD(String path, int max) {
		File file = new File(path);
		// A missing file gives null without opening anything.
		if (!file.exists())
			return null;
		try {
			return getProperSizeBitmap(new FileInputStream(file), max);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the stream of the file at the URL, or null when it cannot be had
	 */
	static InputStream downloadBitmapFile(String url) {
		if (url == null)
			return null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			return conn.getInputStream();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the stream to the file at path and closes it.
	 *
	 * @return false for a null stream or a failed write
	 */
	static boolean saveDataToSD(InputStream in, String path) {
		if (in == null)
			return false;
		try {
			byte[] data = readAll(in);
			// The file is opened only after the whole stream is read, so a failed read creates no
			// file.
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static boolean isHasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static Bitmap decodeScaledData(byte[] data, int max) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// This pass reads only the size into o and allocates no pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		int scale = 1;
		if (o.outHeight > max || o.outWidth > max) {
			// The exponent is log2(larger / max), rounded to the nearest integer, so the decoded
			// side can end up above or below max. For larger 1000 and max 256: log2(3.9) is 1.97,
			// rounding gives 2 and scale 4, so 250 is decoded. For max 400: log2(2.5) is 1.32,
			// giving scale 2 and 500 decoded, which postScaleBitmapfile then brings down to 400.
			scale = (int) Math.pow(2, (int) Math.round(Math.log(max / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// If the bytes cannot be decoded, the null result passes through postScaleBitmapfile as
		// null.
		return postScaleBitmapfile(BitmapFactory.decodeByteArray(data, 0, data.length, o2), max);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
