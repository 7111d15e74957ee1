/*
 * Static HTTPS helpers: JSON POSTs to the app backend, an image upload that falls back to a second
 * endpoint, a form-encoded upload, and a PUT of raw PNG bytes. Each HttpsURLConnection method
 * writes the whole body before reading the status. A 200 reply is read into a string by
 * changeInputStream, while other replies go through errorBody and are returned, read and dropped,
 * or replaced by the fallback call. Errors are caught and printed, so callers get null, "" or
 * false rather than an exception. Android forbids network calls on the main thread, so these must
 * be called from a worker thread.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtile {

	private static final String ip = "www.walkapp.example";
	private static final String galvotec = "API";
	/**
	 * Paths given to getHtmlByPost are appended directly to this base, so they need to start with
	 * "/".
	 */
	private static final String head = "https://" +ip +"/" +galvotec;

	/** The backend's address: the setting walkii.api where a run or test gives one, else head. */
	private static String head() {
		return System.getProperty("walkii.api", head);
	}

	/**
	 * Serialises postMap with Gson, formatting dates as "yyyy-MM-dd HH:mm:ss", and POSTs it to
	 * head()+url. Returns the body for any status the connection reaches, or null on an I/O
	 * failure.
	 */
	public static String getHtmlByPost(String url, HashMap postMap,Context ctx) {
		Gson mGson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();
		// This writes into the caller's map, and any existing "token" entry is replaced.
		postMap.put("token", tokenHandler.getToke(ctx));
		String json = mGson.toJson(postMap);
		try {
			url = head() + url;
			URL postUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) postUrl.openConnection();
			// A timeout surfaces as an IOException, so a stalled server makes this method return
			// null.
			conn.setConnectTimeout(10 * 1000);// 設置連線逾時為10秒
			conn.setReadTimeout(10 * 1000);// 設置讀取逾時為10秒
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Charsert", "UTF-8");
				// The header becomes "Bearer APP_" plus the token, or "Bearer APP_undefined" when
				// getToke returns null.
				String toke =tokenHandler.getToke(ctx);
			if(toke==null)
				conn.setRequestProperty("Authorization","Bearer "+"APP_undefined");
			else
				conn.setRequestProperty("Authorization","Bearer "+"APP_"+toke);
			conn.setUseCaches(false);// 不允許使用緩存
			conn.setDoInput(true);
			// setDoOutput must be true before getOutputStream can be used to send a body.
			conn.setDoOutput(true);// 發送POST請求必須設設置允許輸出
			// 開始攥寫資料的動作
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(out, "UTF-8"));
			writer.write(json);
			// Closing the writer flushes the buffered JSON; this must happen before
			// getResponseCode, which completes the request.
			writer.close();
			out.close();

			// Only exactly 200 takes this branch. A 201 or 204 falls to the else branch, where the
			// body is still returned, so callers cannot tell success from failure by the return
			// value alone.
			if (conn.getResponseCode() == 200) {
					return changeInputStream(conn.getInputStream());
			}else{
					BufferedReader ers = new BufferedReader(new InputStreamReader(errorBody(conn),"UTF-8"));
					int ch;
					StringBuilder sb2 = new StringBuilder();
					// The body is read one char at a time until -1, so the whole error text is
					// collected.
					while ( (ch=ers.read()) > -1) {
							sb2.append((char)ch);
					}
					return sb2.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Like the map overload, but the caller supplies the JSON string and no token or Authorization
	 * header is added.
	 */
	public static String getHtmlByPost(String url, String json) {
		try {
			url = head() + url;
			URL postUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) postUrl.openConnection();
			conn.setConnectTimeout(10 * 1000);// 設置連線逾時為10秒
			conn.setReadTimeout(10 * 1000);// 設置讀取逾時為10秒
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setUseCaches(false);// 不允許使用緩存
			conn.setDoInput(true);
			conn.setDoOutput(true);// 發送POST請求必須設設置允許輸出
			// 開始攥寫資料的動作
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(out, "UTF-8"));
			writer.write(json);
			writer.close();
			out.close();

			if (conn.getResponseCode() == 200) {
				return changeInputStream(conn.getInputStream());
			}else{
				BufferedReader ers = new BufferedReader(new InputStreamReader(errorBody(conn),"UTF-8"));
				int ch;
				StringBuilder sb2 = new StringBuilder();
				while ( (ch=ers.read()) > -1) {
					sb2.append((char)ch);
				}
				return sb2.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A form-encoded POST of "image" and "key" made with the Apache HTTP client. The body is
	 * returned for any status, or null if anything throws.
	 */
	public static String image4(String url, String imgur, String image_string){
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Authorization", "Client-ID " + imgur);
		String result = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("image", image_string));
			nameValuePairs.add(new BasicNameValuePair("key", imgur));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost,localContext);
			HttpEntity entity = response.getEntity();
			result = EntityUtils.toString(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Sends a JSON body with the image and key. A 200 reply is returned as text; any other status
	 * triggers one attempt through backupImgupload, whose result is returned. An I/O failure
	 * returns "".
	 */
	public static String uploadimagetoImgur(String url, String imgur, String image_string){
		try {
			// The url argument is replaced by this fixed endpoint (its host: the setting walkii.imgur
			// where given).
			url = System.getProperty("walkii.imgur", "https://imgur-apiv3.p.rapidapi.com") + "/3/image?8888";
			URL postUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) postUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");

			conn.setRequestProperty("Authorization","Client-ID " + imgur);
			conn.setRequestProperty("x-rapidapi-key","YOUR_RAPIDAPI_KEY");
			conn.setUseCaches(false);// 不允許使用緩存
			conn.setDoInput(true);
			conn.setDoOutput(true);// 發送POST請求必須設設置允許輸出
			// 開始攥寫資料的動作
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			HashMap map = new HashMap();
			map.put("image", image_string);
			map.put("key", imgur);
			String json = new Gson().toJson(map);
			writer.write(json);
			writer.close();
			out.close();

			if (conn.getResponseCode() == 200) {
				return changeInputStream(conn.getInputStream());
			}else{
				BufferedReader ers = new BufferedReader(new InputStreamReader(errorBody(conn),"UTF-8"));
				int ch;
				StringBuilder sb2 = new StringBuilder();
				while ( (ch=ers.read()) > -1) {
					sb2.append((char)ch);
				}
				// The backup's string, not the error body, becomes this method's result.
				return backupImgupload(url, imgur, image_string); //backup API
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Posts the same JSON body to the backup host. It returns the body only on 200, and "" for any
	 * other status or failure; there is no further fallback.
	 */
	public static String backupImgupload(String url, String imgur, String image_string){
		try {
			url = System.getProperty("walkii.imgur.backup", "https://api.imgur.com") + "/3/upload.json";
			URL postUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) postUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");

			conn.setRequestProperty("Authorization","Client-ID " + imgur);
			conn.setRequestProperty("x-rapidapi-key","YOUR_RAPIDAPI_KEY");
			conn.setUseCaches(false);// 不允許使用緩存
			conn.setDoInput(true);
			conn.setDoOutput(true);// 發送POST請求必須設設置允許輸出
			// 開始攥寫資料的動作
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			HashMap map = new HashMap();
			map.put("image", image_string);
			map.put("key", imgur);
			String json = new Gson().toJson(map);
			writer.write(json);
			writer.close();
			out.close();

			if (conn.getResponseCode() == 200) {
				return changeInputStream(conn.getInputStream());
			}else{
				BufferedReader ers = new BufferedReader(new InputStreamReader(errorBody(conn),"UTF-8"));
				int ch;
				StringBuilder sb2 = new StringBuilder();
				while ( (ch=ers.read()) > -1) {
					sb2.append((char)ch);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * PUTs the bytes as image/png to /v3/images/ plus the URL-encoded userName; for example "a b"
	 * encodes to "a+b". Returns true only on status 200.
	 */
	public static boolean uploadImageToAWS(byte[] byteArray, String userName){
		try {
			String url = System.getProperty("walkii.upload", "https://upload.walkapp.example") + "/v3/images/" +  URLEncoder.encode(userName, "UTF-8");
			URL postUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) postUrl.openConnection();
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Content-Type", "image/png");
			conn.setUseCaches(false);// 不允許使用緩存
			conn.setDoInput(true);
			conn.setDoOutput(true);// 發送PUT請求必須設置允許輸出
			// 開始攥寫資料的動作
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

			// The raw bytes go straight to the connection stream, not through the character
			// writer.
			out.write(byteArray);
			writer.close();
			out.close();

			if (conn.getResponseCode() == 200)
				return true;
			else{
				BufferedReader ers = new BufferedReader(new InputStreamReader(errorBody(conn),"UTF-8"));
				int ch;
				StringBuilder sb2 = new StringBuilder();
				while ( (ch=ers.read()) > -1) {
					sb2.append((char)ch);
				}
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The body of a reply whose status is not 200: its error stream, or its input stream where there
	 * is none (a status below 400 has no error stream).
	 */
	private static InputStream errorBody(HttpsURLConnection conn) throws IOException {
		InputStream error = conn.getErrorStream();
		return error != null ? error : conn.getInputStream();
	}

	/**
	 * Copies the stream in 1 KB chunks and decodes the bytes with the platform default charset. If
	 * a read fails, it returns "" and drops any bytes already read.
	 */
	private static String changeInputStream(InputStream inputStream) {
		String jsonString = "";
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, len);
			}
			jsonString = new String(outputStream.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}


	/**
	 * POSTs the image and key as JSON to the full url given. It waits only 3 s for a reply,
	 * against 10 s in the backend calls. Returns the body for any status, or null on an I/O
	 * failure.
	 */
	public static String image9(String url, String imgur, String image_string){
		try {
			HashMap map = new HashMap();
			map.put("image", image_string);
			map.put("key", imgur);
			String json = new Gson().toJson(map);

			URL postUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) postUrl.openConnection();
			conn.setConnectTimeout(10 * 1000);// 設置連線逾時為10秒
			conn.setReadTimeout(3 * 1000);// 設置讀取逾時為3秒
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/json");
			conn.setRequestProperty("Charsert", "UTF-8");


			conn.setUseCaches(false);// 不允許使用緩存
			conn.setDoInput(true);
			conn.setDoOutput(true);// 發送POST請求必須設設置允許輸出
			// 開始攥寫資料的動作
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.write(json);
			writer.close();
			out.close();

			if(conn.getResponseCode()==200){
				return changeInputStream(conn.getInputStream());
			}else{
				BufferedReader ers = new BufferedReader(new InputStreamReader(errorBody(conn),"UTF-8"));
				int ch;
				StringBuilder sb2 = new StringBuilder();
				while ( (ch=ers.read()) > -1) {
					sb2.append((char)ch);
				}
				return sb2.toString();
			}

	    }catch(IOException e){
	        e.printStackTrace();
	    }
	  return null;
	}
}
