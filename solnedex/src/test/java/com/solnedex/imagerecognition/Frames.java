package com.solnedex.imagerecognition;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.robolectric.Robolectric;

/**
 * Pictures, frames and servers for the tests of both SDK builds.
 */
final class Frames {

	static final int W = 64, H = 48;

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** ARGB pixels of a picture: 0 a horizontal ramp, 1 a vertical ramp, 2 a checkerboard. */
	static int[] picture(int kind, int w, int h) {
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Grey runs from 0 to below 255 on the ramps; for example, x 63 of 64 gives 251.
				// The checkerboard alternates 0 and 255 in 8-pixel squares.
				int g = kind == 0 ? x * 255 / w : kind == 1 ? y * 255 / h : ((x / 8 + y / 8) % 2) * 255;
				px[y * w + x] = 0xff000000 | (g << 16) | (g << 8) | g;
			}
		return px;
	}

	static Bitmap bitmap(int[] px, int w, int h) {
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	/** A YUV420 frame whose luminance is the picture's grey. */
	static byte[] yuv(int[] px, int w, int h) {
		// For 64x48 this is 4608 bytes: 3072 of luminance followed by 1536 of chroma.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++)
			frame[i] = (byte) (px[i] & 0xff);
		for (int i = w * h; i < frame.length; i++)
			frame[i] = (byte) 128;
		return frame;
	}

	static byte[] png(int[] px, int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap(px, w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The stand-in engine's image-data format: a binary greyscale PGM. */
	static byte[] pgm(int[] px, int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = ("P5\n" + w + " " + h + "\n255\n").getBytes();
		out.write(header, 0, header.length);
		for (int p : px)
			out.write(p & 0xff);
		return out.toByteArray();
	}

	/** A server on 127.0.0.1 that serves body at path, and 404 elsewhere. */
	static HttpServer serve(String path, byte[] body) throws IOException {
		// Port 0 lets the system pick a free port; url reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals(path);
			// A length of -1 sends no body; 0 would mean a chunked response.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** A private member of the SDK, as only a test reads it. */
	static Object field(Object owner, String name) {
		// Walks up the superclasses because getDeclaredField sees only fields declared on that
		// exact class.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError("no field " + name);
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	/** Draws a QR code of the text, side pixels wide, into the ARGB picture at x, y. */
	static int[] withCode(int[] px, int w, String text, int x, int y, int side) throws Exception {
		// x + side must not exceed w and y + side must stay within the picture; otherwise rows
		// spill into the next line or run past the array.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		for (int j = 0; j < side; j++)
			for (int i = 0; i < side; i++)
				px[(y + j) * w + x + i] = code.get(i, j) ? 0xff000000 : 0xffffffff;
		return px;
	}
}
