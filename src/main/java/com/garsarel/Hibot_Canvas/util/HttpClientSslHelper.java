package com.garsarel.Hibot_Canvas.util;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Clients for the https server. Certificates are checked against the platform's trusted CAs,
 * with host name verification.
 */
public class HttpClientSslHelper {

	/**
	 * An HttpClient that speaks https on the given port (and plain http on 80); a URL that names
	 * its own port uses that one.
	 */
	public static HttpClient getSslSocketFactoryHttp(Context context, int port) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// http uses port 80 whenever the URL names none.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
		// The thread-safe manager lets one client run requests from several threads at once.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(schemeRegistry));
	}

	public static HttpsURLConnection getHttpsURLConnection(Context context, String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// openConnection() makes no connection yet. An http URL gives a plain HttpURLConnection,
		// which is refused here instead of failing at the cast.
		if (!(connection instanceof HttpsURLConnection)) {
			throw new IOException("not an https url: " + url);
		}
		return (HttpsURLConnection) connection;
	}
}
