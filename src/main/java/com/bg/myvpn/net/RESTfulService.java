/*
 * Sends the form-encoded POST requests of the app's API calls and folds failures into two
 * AppConstants strings, which callers compare against the returned body.
 */
package com.bg.myvpn.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bg.myvpn.utils.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RESTfulService {

	/**
	 * Posts the form fields to url. Returns the body on HTTP 200, AppConstants.NO_INTERNET when no
	 * network is connected and AppConstants.SERVER_BUSY on any other status or I/O failure.
	 */
	public static String sendHttpRequestbyPost(Context context, String url, List<NameValuePair> params) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Checked first so that an offline device gets NO_INTERNET without any connection attempt.
		if (info == null || !info.isConnected())
			return AppConstants.NO_INTERNET;

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			// Writing the body sends the request; for example, fields user=a b and pass=x go out
			// as user=a+b&pass=x.
			out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is reported as busy, and the body is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return AppConstants.SERVER_BUSY;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return AppConstants.SERVER_BUSY;
		} finally {
			// Disconnects on every path, including the early busy return.
			if (connection != null)
				connection.disconnect();
		}
	}
}
