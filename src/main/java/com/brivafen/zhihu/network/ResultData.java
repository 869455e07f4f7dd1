/*
 * Wraps a server reply parsed as JSON, whose "result" field holds a numeric status string,
 * "message" holds text, and "data" holds an object or an array.
 */
package com.brivafen.zhihu.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * @desc 接受到的数据
 */
public class ResultData {

	private JSONObject object;

	/**
	 * Value of getResult that marks a successful reply.
	 */
	public static final int SUCCESS = 0;

	public ResultData(String backlogJsonStr) throws JSONException {
		backlogJsonStr.replace("\\", "");
		System.out.println("result----------" + backlogJsonStr);
		object = new JSONObject(backlogJsonStr);
	}

	public int getResult() throws JSONException {
		// "result" is read as a string, so "0" becomes 0, while a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(object.getString("result"));
	}

	public String getMessage() throws JSONException {
		return object.getString("message");
	}

	public JSONObject getJSONObject() throws JSONException {
		return object.getJSONObject("data");
	}

	/**
	 * Reads the same "data" key as getJSONObject, so only the accessor that matches its actual
	 * shape succeeds.
	 */
	public JSONArray getJSONArray() throws JSONException {
		return object.getJSONArray("data");
	}

}
