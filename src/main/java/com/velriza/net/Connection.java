/*
 * Static helpers for HTTP requests and for starting AsyncTasks. getURLContent runs a GET over
 * HTTPS, optionally adding a stored token as a query parameter, and returns the body with gzip
 * responses decompressed. postMethod sends a URL-encoded form body built by getPostDataString
 * (DELETE sends none) and returns the body only on HTTP 200, otherwise an empty string.
 * postMultiPart streams a multipart/form-data body through insertParameter for text fields and
 * insertFile for one image file, and throws on any non-200 status. BOUNDARY is generated once per
 * class load and shared by every multipart request.
 */
package com.velriza.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.velriza.obj.ChatMessage;
import com.velriza.obj.Comment;
import com.velriza.obj.ToDo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class Connection {
	public static final String TAG = "PrayerApp";
	public static final boolean LOGGING = false;

	public static final String SERVER_IP = "https://api.prayerapp.example";
	public static final String METHOD_POST = "POST";

	/**
	 * Milliseconds; all three request methods use it for both the connect and the read timeout, so
	 * a stalled server fails after 30 seconds per phase.
	 */
	private static final int timeout = 30000;
	// the MIME boundary token
	private static final String BOUNDARY = UUID.randomUUID().toString();
	private static final String twoHyphens = "--";
	// the line terminator
	private static final String lineEnd = "\n";

	public Connection() {
	}

	/**
	 * With null settings the URL is sent unchanged; otherwise the stored Token is appended as the
	 * first query parameter, after a '?'.
	 */
	public static String getURLContent(String surl, SharedPreferences settings) throws Exception {
		BufferedReader in = null;

		if (settings != null)
			surl += "?token=" + settings.getString("Token", null);

		URL url = new URL(surl);
		// The cast means surl must be an https URL; a plain http connection is not an
		// HttpsURLConnection and fails here with a ClassCastException.
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setDoInput(true);
		con.setRequestMethod("GET");
		con.setRequestProperty("Accept-Encoding", "gzip");
		con.setRequestProperty("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)");
		con.setUseCaches(false);
		con.setAllowUserInteraction(false);
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setRequestProperty("Connection", "Keep-Alive");

		con.connect();

		StringBuilder sb = new StringBuilder();

		try {
			InputStream ins = new BufferedInputStream(con.getInputStream());
			// Because Accept-Encoding is set explicitly, the response is not decompressed
			// automatically, so the header is checked and the stream wrapped here.
			String enc = con.getHeaderField("Content-Encoding");
			if (enc != null && enc.equalsIgnoreCase("gzip")) {
				ins = new GZIPInputStream(ins);
			}

			in = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
			String line;

			// readLine drops line terminators and each line gets '\n' back, so a body of "a\r\nb"
			// comes back as "a\nb\n".
			while ((line = in.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
		} finally {
			// in stays null when getInputStream throws, for example on an error status; then only
			// disconnect runs and the exception reaches the caller.
			if (in != null) {
				in.close();
			}
			con.disconnect();
		}

		return sb.toString();
	}

	/**
	 * Failures are printed and swallowed, so the caller gets an empty string for a network error,
	 * a non-200 status or a failed write alike.
	 */
	public static String postMethod(String surl, HashMap<String, String> data, String method, SharedPreferences settings) throws Exception {
		URL url = new URL(surl);
		StringBuilder sb = new StringBuilder();

		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		try {
			con.setRequestMethod(method);

			con.setDoInput(true);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			// Zero selects the default chunk size, so the body streams without a known
			// Content-Length. DELETE has no body to stream.
			if (!"DELETE".equals(method)) con.setChunkedStreamingMode(0);
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setRequestProperty("Connection", "close");

			int responseCode = 0;

			if (method != null && !method.equals("DELETE")) {
				con.setDoOutput(true);

				OutputStream outs = new BufferedOutputStream(con.getOutputStream());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outs, "UTF-8"));
				// With chunked streaming set above, these bytes go out as chunks as they are
				// written rather than after the whole body is buffered.
				writer.write(getPostDataString(data));

				writer.flush();
				writer.close();
				outs.close();
			} else
				con.connect();

			// If reading the status fails, responseCode stays 0 and the body is not read.
			try {
				responseCode = con.getResponseCode();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (responseCode == HttpsURLConnection.HTTP_OK) {
				// Unlike getURLContent this uses the platform default charset and joins lines
				// without separators, so "a\nb" comes back as "ab".
				BufferedReader in = new BufferedReader(
						new InputStreamReader(con.getInputStream()));

				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				in.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			con.disconnect();
		}

		return sb.toString();
	}

	/**
	 * When both "image" and "photo" are set, only the "image" value is parsed into uri, and
	 * isPhoto stays false.
	 */
	public static String postMultiPart(String surl, HashMap<String, String> data, String method, Context context) throws Exception {
		Boolean isImage = false;
		Boolean isPhoto = false;

		Uri uri = null;

		if (data.get("image") != null) {
			if (data.get("image") != null)
				uri = Uri.parse(data.get("image"));

			isImage = true;
		} else if (data.get("photo") != null) {
			if (data.get("photo") != null)
				uri = Uri.parse(data.get("photo"));

			isPhoto = true;
		}

		File file = null;

		if (uri != null) {
			// The map value is used directly as a filesystem path.
			file = new File(uri.toString());
		}

		HttpURLConnection conn = null;

		try {
			URL url = new URL(surl);
			conn = (HttpURLConnection) url.openConnection();

			// Allow Inputs & Outputs
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			// Set the request method
			conn.setRequestMethod(method);

			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + BOUNDARY);
			conn.setRequestProperty("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)");
			conn.setRequestProperty("Accept-Encoding", "");

			String key;
			String value;

			// getOutputStream opens the connection, so every request property must be set before
			// this line.
			DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
			Iterator<?> it = data.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
				value = pairs.getValue();
				key = pairs.getKey();

				// Round-tripping through getBytes and UTF-8 leaves the text unchanged when the
				// default charset is UTF-8, as it is on Android.
				if (key != null && !key.equals("image") && !key.equals("photo")) {
					String serverCompatibleKey = new String(key.getBytes(), "UTF-8");
					String serverCompatibleValue = new String(value.getBytes(), "UTF-8");
					insertParameter(outputStream, serverCompatibleKey, serverCompatibleValue);
				} else if (file != null) {
					if (isImage) {
						insertFile(outputStream, "image", file);
					} else if(isPhoto) {
						insertFile(outputStream, "photo", file);
					}
				}

				// Entries are removed as they are written, so the caller's map is empty after the
				// loop.
				it.remove();
			}

			// send multipart form data necesssary after file data...
			outputStream.writeBytes(twoHyphens + BOUNDARY + twoHyphens + lineEnd);

			outputStream.flush();
			outputStream.close();

			int responseCode = conn.getResponseCode();
			// The finally block still disconnects after this throw.
			if (responseCode != HttpsURLConnection.HTTP_OK) {
				throw new Exception(String.format(
						"Received the response code %d from the URL %s",
						responseCode, url));
			}

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int bytesRead;

			while ((bytesRead = is.read(b)) != -1) {
				bos.write(b, 0, bytesRead);
			}

			byte[] bytes = bos.toByteArray();
			bos.close();
			is.close();
			// Decoded with the platform default charset.
			return new String(bytes);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * writeBytes keeps only the low byte of each char in key; the value is written as UTF-8.
	 */
	private static void insertParameter(DataOutputStream dataOS, String key,
										String value) throws IOException {
		dataOS.writeBytes(twoHyphens + BOUNDARY + lineEnd);
		dataOS.writeBytes("content-disposition: form-data; name=\"" + key + "\"" + lineEnd);
		dataOS.writeBytes(lineEnd);
		dataOS.write(value.getBytes("UTF-8"));
		dataOS.writeBytes(lineEnd);
	}

	/**
	 * The part is always labelled image/jpeg and ".jpg" is added to the file name as is, so
	 * "pic.png" is sent as "pic.png.jpg".
	 */
	private static void insertFile(DataOutputStream dataOS, String key, File file) throws IOException {
		dataOS.writeBytes(twoHyphens + BOUNDARY + lineEnd);
		dataOS.writeBytes("content-disposition: form-data; name=\"" + key + "\"; filename=\""
				+ file.getName() + ".jpg\"" + lineEnd);
		dataOS.writeBytes("Content-Type: image/jpeg;" + lineEnd);
		dataOS.writeBytes(lineEnd);
		dataOS.write(getBytesFromFile(file));
		dataOS.writeBytes(lineEnd);
	}

	/**
	 * The array is sized from file.length() cast to int; if the file is missing or unreadable the
	 * exception is printed and the array is returned as allocated, all zeros.
	 */
	private static byte[] getBytesFromFile(File file) {
		int size = (int) file.length();
		byte[] bytes = new byte[size];
		try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(
					file));
			buf.read(bytes, 0, bytes.length);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bytes;
	}

	/**
	 * Null keys and values become empty strings and both are URL-encoded, so {"a b": "x&y"} gives
	 * "a+b=x%26y"; pairs follow HashMap iteration order, not insertion order.
	 */
	private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}

			String key = entry.getKey();
			if (key == null) key = "";

			String value = entry.getValue();
			if (value == null) value = "";

			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value, "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is chosen
	 * to let tasks run in parallel; older versions fall back to execute.
	 */
	public static void executeAsyncTask(AsyncTask asyncTask, String... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	public static void executeAsyncTaskToDo(AsyncTask asyncTask, ToDo... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	/**
	 * Same dispatch as executeAsyncTask, typed for ChatMessage parameters.
	 */
	public static void executeAsyncTaskChatMessage(AsyncTask asyncTask, ChatMessage... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	/**
	 * Same dispatch as executeAsyncTask, typed for Comment parameters.
	 */
	public static void executeAsyncTaskPrayComment(AsyncTask asyncTask, Comment... params) {


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}
}
