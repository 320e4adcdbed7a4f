package com.solnedex.imagerecognition;

import android.content.Context;
import android.util.Log;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

/**
 * Runs HTTP GET requests for the matchers, through the proxy the system properties name, if any.
 */
class HttpConnector {

	private final static String TAG = "SOLNEDEX";
	private Context mContext;

	public HttpConnector(Context context) {
		mContext = context;
	}

	/**
	 * @return the response, or null when no response came
	 */
	public HttpResponse StartHttpGETConnection(URI uri) {
		try {
			return HttpClients.createSystem().execute(new HttpGet(uri));
		} catch (Exception e) {
			Log.e(TAG, "HTTP GET failed: " + e);
			return null;
		}
	}
}
