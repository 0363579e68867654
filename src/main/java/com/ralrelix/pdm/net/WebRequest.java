/*
 * Builds an HTTP POST from an ordered set of string parameters. It can send them form-encoded and
 * parse a JSON answer, send them with one file as multipart, or append them to the stored URL as a
 * query string. postObject and upLoadImg take their own URL and do not use the constructor's. Both
 * open a connection through open, write the body and read the answer through read. read throws for
 * any status other than 200, so these callers then return null.
 */
package com.ralrelix.pdm.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request to the service: a URL and its parameters.
 */
public class WebRequest {
	private String url;
	/**
	 * Insertion order sets the order of the encoded query and of the multipart fields, and setting
	 * a key again replaces its value in place.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public WebRequest(String url) {
		this.url = url;
	}

	public static WebRequest getInstance(String url) {
		return new WebRequest(url);
	}

	public void setParameter(String key, String value) {
		// A null value is stored as an empty string, so encoding never meets null.
		params.put(key, value == null ? "" : value);
	}

	public void setParameter(String key, int value) {
		params.put(key, String.valueOf(value));
	}

	/**
	 * Encodes each key and value in UTF-8 and joins the pairs with &: a=1 and b="x y" give
	 * a=1&b=x+y.
	 */
	private String query() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Posts the parameters form-encoded; the answer parsed, or null on any failure.
	 */
	public JSONObject postObject(String url) {
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body has to be written before read asks for the response code, because asking
			// sends the request.
			OutputStream out = conn.getOutputStream();
			out.write(query().getBytes("UTF-8"));
			out.close();
			// A non-200 status or an answer that is not a JSON object lands in the catch and gives
			// null.
			return new JSONObject(read(conn));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The URL with the parameters as its query.
	 */
	public String guangGaoRequest() {
		// Uses & when the URL already carries a query. With no parameters the result ends in a
		// bare ? or &.
		return url + (url.contains("?") ? "&" : "?") + query();
	}

	/**
	 * Posts the parameters and an image file as multipart; the answer's body, or null.
	 */
	public String upLoadImg(Context context, String url, String file, String name) {
		String boundary = "----pdm" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Each parameter becomes its own text part, sent unencoded as UTF-8, and a
				// fieldname entry is sent too.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
						+ e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			// The file part is named by the fieldname parameter when one is set, and by file
			// otherwise; name is sent as its filename.
			String field = params.containsKey("fieldname") ? params.get("fieldname") : "file";
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(new File(file));
			copy(in, out);
			in.close();
			// The closing boundary with two trailing dashes ends the multipart body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Fifteen seconds to connect and fifteen between reads, so a stalled server ends in the
		// catch and null.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		return conn;
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// Any status other than 200, including other 2xx codes, becomes an exception that carries
		// the code.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		copy(in, bytes);
		in.close();
		// The answer is always decoded as UTF-8, whatever charset the server declares.
		return bytes.toString("UTF-8");
	}

	public static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		// Copies in 8 KB chunks until read reports the end of the stream.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
