/*
 * Builds the connection that UIL uses to fetch each image URL.
 */
package com.garsarel.Hibot_Canvas.util;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image downloader for UIL that opens https images through HttpClientSslHelper; everything else
 * goes the base class's way.
 */
public class SecureImageDownloader extends BaseImageDownloader {

	public SecureImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		if (!url.regionMatches(true, 0, "https://", 0, 8)) {
			return super.createConnection(url, extra);
		}
		// The URL is encoded with the base class's allowed characters, as the base class does, so
		// spaces and similar characters are escaped while the URL's structure is kept.
		HttpURLConnection connection = HttpClientSslHelper.getHttpsURLConnection(context, Uri.encode(url, ALLOWED_URI_CHARS));
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}
}
