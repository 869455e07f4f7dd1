/*
 * Lazily created singleton that turns an API method name and a parameter map into one JSON request
 * and posts it asynchronously. doPost builds an object of the form
 * {"client":"1","method":method,"parameters":{...}} and hands it with NetConfig.BASEURL to a new
 * HttpPostAsync. That task runs on a shared fixed pool, and the supplied CallBack receives the
 * outcome.
 */
package com.brivafen.zhihu.network;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * @desc 连接管理
 */
public class HnHttp {
	/**
	 * Only instance, created on first getInstance call.
	 */
	private static HnHttp hnHttp;
	/**
	 * Shared by every post, so at most DEFAULTSIZE requests run at once and later ones queue.
	 */
	private ExecutorService defaultExecutor;
	private static final int DEFAULTSIZE = 3;

	private static final String CLIENT = "client";
	private static final String METHOD = "method";

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized HnHttp getInstance() {
		if (hnHttp == null) {
			hnHttp = new HnHttp();
		}
		return hnHttp;
	}

	private HnHttp() {
		init();
	}

	private void init() {
		if (defaultExecutor == null)
			defaultExecutor = Executors.newFixedThreadPool(DEFAULTSIZE);
	}

	/**
	 * parameters must be non-null, since its key set is iterated; values go into the JSON object
	 * as given.
	 */
	public <T> void doPost(String method, Map<String, Object> parameters,
			CallBack<T> callBack) {

		if (TextUtils.isEmpty(method)) {
			throw new NullPointerException("method is null");
		}

		JSONObject objParent = new JSONObject();
		JSONObject objParent_json = new JSONObject();
		try {
			objParent.put(CLIENT, "1");
			objParent.put(METHOD, method);

			for (String key : parameters.keySet()) {
				objParent_json.put(key, parameters.get(key));
			}
			objParent.put("parameters", objParent_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println(objParent.toString());
		// A new task per call, because an AsyncTask can be executed only once.
		HttpPostAsync<T> postAsync = new HttpPostAsync<T>(callBack);
		postAsync.executeOnExecutor(defaultExecutor, NetConfig.BASEURL,
				objParent);
	}
}
