/*
 * Instance() hands out one shared object. Its init must run before any request, since request puts
 * mServerUrl in front of the path; SetLoginNameAndToken stores the headers used by later calls.
 * Each public call builds a body, either a map or a data object, and requestAsyn starts a new
 * thread that runs request and posts the outcome to the handler. request serializes the body with
 * Gson and turns HTTP errors, IO failures and bad JSON into a BusinessException each, so handlers
 * see only two kinds of message.
 */
package cn.lorreno.babypic.civil;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.lorreno.babypic.R;
import cn.lorreno.babypic.civil.data.BabyInfo;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.civil.data.UserInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's calls to its server: JSON over HTTP POST, with the login name and token as headers. Each
 * ...Asyn call runs off the main thread and answers its handler with what == 1 and the result in obj,
 * or what == 0 and a BusinessException in obj.
 */
public class Business {
	private static Business mInstance = null;
	private final Gson mGson = new Gson();
	private String mServerUrl;
	/**
	 * Empty until SetLoginNameAndToken runs, so the code and login calls made before login send
	 * empty headers.
	 */
	private String mLoginName = "";
	private String mLoginToken = "";

	/**
	 * Synchronized so two threads calling it at once can't each build their own instance.
	 */
	public static synchronized Business Instance() {
		if (mInstance == null) {
			mInstance = new Business();
		}
		return mInstance;
	}

	/** The server's address is a setting: the string resource server_url. */
	public void init(Context context) {
		mServerUrl = context.getString(R.string.server_url);
	}

	public void SetLoginNameAndToken(String name, String token) {
		mLoginName = name;
		mLoginToken = token;
	}

	public void SendIdentifyingCodeAsyn(String phone, Handler handler) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("phone", phone);
		// A null result type means success delivers obj as null and the response body is never
		// parsed.
		requestAsyn("code", body, null, handler);
	}

	public void PhoneNumberLoginAsyn(String phone, String code, Handler handler) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("phone", phone);
		body.put("code", code);
		requestAsyn("login", body, UserInfo.class, handler);
	}

	public void GetBabyListAsyn(Handler handler) {
		// The anonymous TypeToken subclass keeps the generic ArrayList<BabyInfo> type, which Gson
		// needs to build BabyInfo elements rather than maps.
		requestAsyn("baby/list", new HashMap<String, Object>(),
				new TypeToken<ArrayList<BabyInfo>>() {}.getType(), handler);
	}

	public void CreateBabyAsyn(BabyInfo babyInfo, Handler handler) {
		// The BabyInfo itself is the body, so Gson sends its non-null fields, including
		// headpicdata when it is set.
		requestAsyn("baby/create", babyInfo, BabyInfo.class, handler);
	}

	public void EditBabyAsyn(BabyInfo babyInfo, Handler handler) {
		requestAsyn("baby/edit", babyInfo, BabyInfo.class, handler);
	}

	/** Newest first; lastId -1 asks for the newest count threads, otherwise those with id <= lastId. */
	public void GetThreadListAsyn(long babyId, int count, long lastId, Handler handler) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("babyId", babyId);
		body.put("count", count);
		body.put("lastId", lastId);
		requestAsyn("thread/list", body,
				new TypeToken<ArrayList<ThreadInfoDetail>>() {}.getType(), handler);
	}

	/** Each thumb is Base64 JPEG data or a URL the server already serves. */
	public void SendThreadAsyn(ThreadInfoDetail info, Handler handler) {
		requestAsyn("thread/send", info, ThreadInfoDetail.class, handler);
	}

	public void DeleteThreadAsyn(long threadId, Handler handler) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("threadId", threadId);
		requestAsyn("thread/delete", body, null, handler);
	}

	private void requestAsyn(final String path, final Object body, final Type resultType,
			final Handler handler) {
		// Each call gets its own thread, so calls run at the same time and their answers may
		// arrive in any order.
		new Thread() {
			@Override
			public void run() {
				// obtainMessage ties the message to this handler, so sendMessage delivers it on
				// the handler's thread, not on this worker.
				Message msg = handler.obtainMessage();
				try {
					msg.obj = request(path, body, resultType);
					msg.what = 1;
				} catch (BusinessException e) {
					msg.obj = e;
					msg.what = 0;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Object request(String path, Object body, Type resultType) throws BusinessException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
			// 5 s to connect and 20 s to read the answer; a timeout is an IOException and becomes
			// a 网络错误 message.
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(20 * 1000);
			// With output enabled, writing the body turns the request into a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("LoginName", mLoginName);
			conn.setRequestProperty("LoginToken", mLoginToken);
			OutputStream out = conn.getOutputStream();
			// For example, a DeleteThreadAsyn(42) body goes out as {"threadId":42}.
			out.write(mGson.toJson(body).getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The error stream can be null when the server sent no body; then, or when the
				// JSON has no "error" field, the message falls back to the status code, e.g.
				// 服务器错误：500.
				InputStream err = conn.getErrorStream();
				JsonObject error = (err == null) ? null
						: mGson.fromJson(new InputStreamReader(err, "UTF-8"), JsonObject.class);
				throw new BusinessException((error != null && error.has("error"))
						? error.get("error").getAsString() : "服务器错误：" + code);
			}
			InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			// With a null type the response stream is opened but not read.
			return (resultType == null) ? null : mGson.fromJson(reader, resultType);
		} catch (IOException e) {
			// The BusinessException thrown above is not an IOException, so it passes through these
			// catches unchanged. A non-JSON error body lands in the JsonParseException catch
			// below.
			throw new BusinessException("网络错误：" + e.getMessage());
		} catch (JsonParseException e) {
			throw new BusinessException("数据错误：" + e.getMessage());
		} finally {
			// Runs on every path, including the throws, so the connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
