/*
 * Turns server JSON into flat lists. jsonToUsers expands class groups into YUser objects, and
 * getListStringForDatas pulls one string field from each object of a named array. Both log parse
 * errors and return whatever was collected before the error.
 */
package com.brivafen.zhihu.util;

import com.brivafen.zhihu.domain.YUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonToList {
	public static final String DATAS_CLASS = "class";
	public static final String DATAS_CHILDREN = "children";

	public static List<YUser> jsonToUsers(JSONArray array) {
		List<YUser> lists = new ArrayList<YUser>();
		try {
			// Each element is expected as
			// {"class":{"name","grade"},"list":[{"uid","chatId","name","userType"}]}. Every user
			// in a group receives that group's class name and grade.
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = (JSONObject) array.opt(i);
				JSONObject classObject = o.getJSONObject(DATAS_CLASS);
				String className = classObject.getString("name");
				String grade = classObject.getString("grade");
				JSONArray listArray = o.getJSONArray("list");
				for (int j = 0; j < listArray.length(); j++) {
					JSONObject jObject = (JSONObject) listArray.opt(j);
					YUser user = new YUser();
					user.setClassName(className);
					user.setGrade(grade);
					user.setUid(jObject.getInt("uid"));
					user.setChatId(jObject.getString("chatId"));
					user.setName(jObject.getString("name"));
					user.setUserType(jObject.getInt("userType"));
					lists.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lists;
	}

	/**
	 * 
	 * 
	 * @param json
	 *            json字符串
	 * @param type
	 *            type 获取到json并获取其值得key
	 * @param arrayType
	 *            获取jsonobject的key的值
	 * @return
	 */
	public static List<String> getListStringForDatas(String json, String type,
			String arrayType) {
		List<String> lists = new ArrayList<String>();
		try {
			// Example: {"items":[{"id":"a"},{"id":"b"}]} with type "items" and arrayType "id"
			// yields ["a","b"]. If a later entry lacks the key, the list stops at the entries
			// before it.
			JSONObject object = new JSONObject(json);
			JSONArray array = object.getJSONArray(type);
			for (int i = 0; i < array.length(); i++) {
				JSONObject j = (JSONObject) array.opt(i);
				lists.add(j.getString(arrayType));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return lists;

	}

}
