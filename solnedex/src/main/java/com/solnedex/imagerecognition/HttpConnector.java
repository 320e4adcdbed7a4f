package com.solnedex.imagerecognition;

import android.content.Context;
import android.util.Log;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Runs HTTP GET requests for the matchers, through the proxy the system properties name, if any.
 * Plain HTTP only: the platform's own org.apache.http.conn.ssl classes stand before httpclient's,
 * whose SSL socket factory then cannot load.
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
			// A new client and a single-connection manager are built on every call.
			// useSystemProperties picks up the proxy settings. Only the "http" scheme is
			// registered, so an https URI throws and ends in the catch below.
			return HttpClientBuilder.create().useSystemProperties()
					.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
					.build().execute(new HttpGet(uri));
		} catch (Exception e) {
			// Any failure comes here, whether scheme, connection or I/O, and the caller only sees
			// null.
			Log.e(TAG, "HTTP GET failed: " + e);
			return null;
		}
	}
}
