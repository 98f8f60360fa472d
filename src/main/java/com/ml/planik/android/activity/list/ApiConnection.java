/*
 * Sends one HTTP request per instance to a JSON web API and returns the reply as text, JSON, an
 * integer or a copied byte stream. The constructor opens the connection and, below API level 22,
 * forces TLS 1.2 through the Play Services security provider and a wrapping socket factory.
 * Callers may then set headers, method and timeouts, and write a body through write or
 * getOutputStream, which share one lazily opened output stream. Last they call readResponse or
 * copyResponseTo, which close that body before reading. The static helpers syncData,
 * verifyPurchase and sendCrashReport follow this order with a JSON body.
 */
package com.ml.planik.android.activity.list;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import app.core.StreamUtils;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.ml.planik.android.PlanikApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a connection to custom API.
 */
public class ApiConnection {

	/**
	 * Fixed for the life of the instance. Headers, method and timeouts must be set before the body
	 * is opened or the response is read, because HttpURLConnection rejects request properties once
	 * it has connected.
	 */
	private final HttpURLConnection connection;
	/**
	 * Stays null until the first write or getOutputStream call. The read methods use a non-null
	 * value as the sign that a request body must be flushed and closed first.
	 */
	private OutputStream output;

	/**
	 * @param endpoint API endpoint, eg "sync"
	 * @param context used to enable TLS1.2 before API level 22
	 * @throws IOException if connection cannot be established
	 */
	public ApiConnection(String endpoint, Context context) throws IOException {
		// The endpoint is appended to the base URL as is, so the base must end with a slash; with
		// "sync" the request goes to the base followed by "sync".
		this(new URL(System.getProperty("planner.api", "https://planner.example/android/") + endpoint), context);
	}

	/**
	 * @param url URL to endpoint to connect
	 * @param context used to enable TLS1.2 before API level 22
	 * @throws IOException if connection cannot be established
	 */
	public ApiConnection(URL url, Context context) throws IOException {
		// Skipped when context is null. Both Play Services failures show a toast and are rethrown
		// as IOException, so callers handle them like any connection failure.
		if (context != null && Build.VERSION.SDK_INT < 22) {
			try {
				ProviderInstaller.installIfNeeded(context);
			} catch (GooglePlayServicesRepairableException e) {
				showToast(context, "Please update GooglePlayServices");
				throw new IOException("Missing TLS 1.2");
			} catch (GooglePlayServicesNotAvailableException e) {
				showToast(context, "GooglePlayServices unavailable");
				throw new IOException("Missing TLS 1.2");
			}
		}

		this.connection = (HttpURLConnection) url.openConnection();
		// The cast assumes an https URL; an http URL makes it fail inside the try, and the catch
		// turns that into the same IOException.
		if (Build.VERSION.SDK_INT < 22) {
			try {
				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				// Null arguments select the default key managers, trust managers and random
				// source.
				sc.init(null, null, null);
				((HttpsURLConnection) this.connection).setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
			} catch (Exception e) {
				if (context != null) {
					showToast(context, "Cannot enable TLS 1.2");
				}
				throw new IOException("Missing TLS 1.2");
			}
		}
	}

	/**
	 * Send crash report to the server. Do not throw any exceptions.
	 * @param stacktrace stacktrace to send
	 * @param appVersionCode app version
	 * @param context a context
	 * @return response or null if connection error
	 */
	public static String sendCrashReport(String stacktrace, int appVersionCode, Context context) {
		// Every failure, including JSON and encoding errors, ends in the catch and yields null, so
		// this helper never throws.
		try {
			ApiConnection con = new ApiConnection("crash", context);
			JSONObject data = new JSONObject();
			data.put("stacktrace", stacktrace);
			data.put("os", Build.VERSION.SDK_INT);
			data.put("manufacturer", Build.MANUFACTURER);
			data.put("model", Build.MODEL);
			data.put("version", appVersionCode);
			data.put("shop", "g");
			data.put("package", context.getPackageName());
			con.write(data.toString().getBytes("UTF8"));
			return con.readResponse();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The constructor can run off the main thread, so the toast is posted to a Handler on the main
	 * looper.
	 */
	private static void showToast(final Context context, final String msg) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Because readResponse also returns error-stream bodies, a JSON error reply from the server is
	 * parsed and returned here instead of raising an exception.
	 */
	private JSONObject readJson() throws IOException, JSONException {
		return new JSONObject(readResponse());
	}

	private void setTimeouts(int connectTimeoutMs, int readTimeoutMs) {
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
	}

	public static JSONObject syncData(JSONObject data, Context context) throws IOException,
			JSONException {
		ApiConnection con = new ApiConnection("sync", context);
		// Connect timeout is 10 s and read timeout is 30 s. Unlike the other helpers, failures
		// propagate to the caller.
		con.setTimeouts(10000, 30000);
		con.write(data.toString().getBytes("UTF8"));
		return con.readJson();
	}

	/**
	 * Sends the given purchase to the server.
	 * @param sku product sku
	 * @param token receipt information
	 * @param context a context
	 * @return server response as a number, -1 on any error.
	 */
	public static int verifyPurchase(String sku, String token, Context context) {
		try {
			ApiConnection con = new ApiConnection("purchase", context);
			// Short timeouts of 2 s to connect and 4 s to read.
			con.setTimeouts(2000, 4000);
			JSONObject data = new JSONObject();
			data.put("shop", "g");
			data.put("sku", sku);
			data.put("token", token);
			data.put("version", PlanikApplication.versionCode);
			con.write(data.toString().getBytes("UTF8"));
			// The whole body must be a plain integer, so "1" gives 1; any other text throws
			// NumberFormatException, which the catch turns into -1.
			return Integer.valueOf(con.readResponse());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Enabling output on the first write makes HttpURLConnection send a POST unless another method
	 * was set. Later writes append to the same stream.
	 */
	private void write(byte[] data) throws IOException {
		if (output == null) {
			connection.setDoOutput(true);
			output = connection.getOutputStream();
		}
		output.write(data);
	}

	/**
	 * Uses the same lazy opening as write, so bytes from both paths go into one request body.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (output == null) {
			connection.setDoOutput(true);
			output = connection.getOutputStream();
		}
		return output;
	}

	/**
	 * Closing the body completes the request. getInputStream throws on error status codes, and the
	 * catch then falls back to the error stream so the server's error text is still returned.
	 * Lines are joined without separators, so a body of "a", newline, "b" comes back as "ab".
	 */
	public String readResponse() throws IOException {
		if (output != null) {
			output.flush();
			output.close();
		}
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			// connection failed, check if there is any response
			if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				throw e;
			} else {
				in = connection.getErrorStream();
				if (in == null) {
					throw e;
				}
			}
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		reader.close();
		return builder.toString();
	}

	/**
	 * Response selection matches readResponse, but raw bytes are copied. The caller's stream is
	 * closed here even when copying fails.
	 */
	public void copyResponseTo(OutputStream out) throws IOException {
		if (output != null) {
			output.flush();
			output.close();
		}
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			// connection failed, check if there is any response
			if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				throw e;
			} else {
				in = connection.getErrorStream();
				if (in == null) {
					throw e;
				}
			}
		}
		try {
			StreamUtils.copy(in, out);
			out.flush();
			in.close();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Login and password are joined with a colon and Base64-encoded without line breaks. getBytes
	 * uses the platform default charset.
	 */
	public void setBasicAuth(String login, String password) {
		String credentials = login + ":" + password;
		connection.setRequestProperty("Authorization", "Basic "+Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
	}

	public void setContentType(String contentType) {
	connection.setRequestProperty("Content-Type", contentType);
}

	public void setHeader(String header, String value) {
		connection.setRequestProperty(header, value);
	}

	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	public void uploadStream(InputStream is) throws IOException {
		StreamUtils.copy(is, getOutputStream());
	}

	/**
	 * Body text is always sent as UTF-8.
	 */
	public void writeString(String value) throws IOException {
		write(value.getBytes("UTF8"));
	}

	/**
	 * Wraps the default SSL socket factory. Every socket it creates is limited to TLS 1.2 before
	 * the connection uses it.
	 */
	private static class Tls12SocketFactory extends SSLSocketFactory {
		private static final String[] TLS_PROTOCOLS = {"TLSv1.2"};
		final SSLSocketFactory delegate;

		private Tls12SocketFactory(SSLSocketFactory base) {
			this.delegate = base;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}

		@Override public Socket createSocket(Socket s, String host, int port, boolean autoClose)
				throws IOException {
			return enableTls12(delegate.createSocket(s, host, port, autoClose));
		}

		@Override public Socket createSocket(String host, int port) throws IOException {
			return enableTls12(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(
				String host,
				int port,
				InetAddress localHost,
				int localPort) throws IOException {
			return enableTls12(delegate.createSocket(host, port, localHost, localPort));
		}

		@Override public Socket createSocket(InetAddress host, int port) throws IOException {
			return enableTls12(delegate.createSocket(host, port));
		}

		@Override public Socket createSocket(
				InetAddress address,
				int port,
				InetAddress localAddress,
				int localPort) throws IOException {
			return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
		}

		/**
		 * Sockets that are not SSL sockets are returned unchanged.
		 */
		private Socket enableTls12(Socket socket) {
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
			}
			return socket;
		}
	}
}
