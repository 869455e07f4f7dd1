/*
 * Fills new objects from JSON by reflection, matching each JSON key to a field of the same name
 * declared in the class or its direct superclass. The public methods make those fields accessible
 * and pass them to the private json2Object. That method creates the instance and sets each
 * non-static field through setFieldValue.
 */
package com.brivafen.zhihu.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJSON2Object {
	public static <T> List<T> json2List(JSONArray jsons, Class<T> clazz)
			throws JSONException, InstantiationException, IllegalAccessException {
		int length = jsons.length();
		ArrayList<T> list = new ArrayList<T>(length);
		// The field lookup is done once here and reused for every array element.
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
		}
		// Only the immediate superclass is read; fields further up the hierarchy are not filled.
		Field[] superFields = clazz.getSuperclass().getDeclaredFields();
		for (Field field : superFields) {
			field.setAccessible(true);
		}
		for (int i = 0; i < length; i++) {
			T t = json2Object(jsons.getJSONObject(i), fields, superFields,
					clazz);
			list.add(t);
		}
		return list;
	}

	public static <T> T json2Object(JSONObject jsons, Class<T> clazz)
			throws InstantiationException, IllegalAccessException {
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
		}
		Field[] superFields = clazz.getSuperclass().getDeclaredFields();
		for (Field field : superFields) {
			field.setAccessible(true);
		}
	
		return json2Object(jsons, fields, superFields,clazz);
	}
	private static <T> T json2Object(JSONObject jsons,Field[] fields,Field[] superFields,Class<T> clazz)
			throws InstantiationException, IllegalAccessException{


		// Needs a no-argument constructor that newInstance can reach; a failure here goes to the
		// caller.
		T t = clazz.newInstance();
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			// A missing key or a wrong value type is logged and skipped, so the field keeps the
			// value the constructor gave it.
			try {
				setFieldValue(t, field, jsons);
			} catch (JSONException e) {
				Log.i(SimpleJSON2Object.class.getPackage().getName(),
						"json2object", e);
			} catch (Exception e) {
				Log.i(SimpleJSON2Object.class.getPackage().getName(),
						"json2object", e);
			}
		}
		// 父类字段
		for (Field field : superFields) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				setFieldValue(t, field, jsons);
			} catch (JSONException e) {
				Log.i(SimpleJSON2Object.class.getPackage().getName(),
						"json2object", e);
			} catch (Exception e) {
				Log.i(SimpleJSON2Object.class.getPackage().getName(),
						"json2object", e);
			}
		}
		return t;
	}

	private static void setFieldValue(Object o, Field field, JSONObject jsons)
			throws IllegalArgumentException, IllegalAccessException,
			JSONException {

		// The JSON getter is chosen from the field type. Floats are read as double and narrowed.
		// Any other type receives the raw JSON value, which is logged and skipped if it cannot be
		// assigned.
		if (field.getType() == Integer.class || field.getType() == int.class) {
			field.set(o, jsons.getInt(field.getName()));
		} else if (field.getType() == Double.class
				|| field.getType() == double.class) {
			field.set(o, jsons.getDouble(field.getName()));
		} else if (field.getType() == Float.class
				|| field.getType() == float.class) {
			field.set(o, (float) jsons.getDouble(field.getName()));
		} else if (field.getType() == Long.class
				|| field.getType() == long.class) {
			field.set(o, jsons.getLong(field.getName()));
		} else if (field.getType() == String.class) {
			field.set(o, jsons.getString(field.getName()));
		} else if (field.getType() == Boolean.class
				|| field.getType() == boolean.class) {
			field.set(o, jsons.getBoolean(field.getName()));
		} else {
			field.set(o, jsons.get(field.getName()));
		}
	}

}
