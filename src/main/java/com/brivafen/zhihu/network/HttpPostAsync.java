/*
 * AsyncTask that sends a POST in the background and reports to a CallBack on the main thread.
 * doInBackground expects the URL string and the request body as its two arguments. It reports
 * through publishProgress as a status code paired with either the response text or an error
 * string. onProgressUpdate, which AsyncTask runs on the main thread, routes that pair to onSuccess
 * or onFailure.
 */
package com.brivafen.zhihu.network;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/***
 * 
 * @desc 后台发送 POST 请求，并在主线程回调结果
 */
public class HttpPostAsync<T> extends AsyncTask<Object, Object, Object> {

	private static final int SUCCESS = 1;
	private static final int FAILURE = 0;

	private CallBack<T> callBack;

	public HttpPostAsync(CallBack<T> callBack) {
		this.callBack = callBack;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			// A fresh client per request, with a 5000 ms socket read timeout.
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost((String) arg0[0]);
			StringEntity entity = new StringEntity(arg0[1].toString(), "UTF-8");
			post.setEntity(entity);
			client.getParams().setIntParameter("http.socket.timeout", 5 * 1000);
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// Only HTTP 200 counts as success; for example, 404 yields onFailure with the message
			// text followed by 404.
			if (status == 200) {
				// The body is passed on as a String, so callers should use T = String.
				String result = EntityUtils.toString(response.getEntity());
				publishProgress(SUCCESS, result);
			} else {
				System.out.println("返回码 " + status);
				publishProgress(FAILURE, "网络请求失败" + status);
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message can be null, and it is passed through unchanged.
			publishProgress(FAILURE, e.getMessage());
		}
		// The result is unused, because outcomes are delivered through progress updates.
		return null;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		int status = (Integer) values[0];
		switch (status) {
		case SUCCESS:
			callBack.onSuccess((T) values[1]);
			break;
		case FAILURE:
			callBack.onFailure((String) values[1]);
			break;
		default:
			break;
		}
	}

}
