/*
 * Stores and reads one value in a named private preferences file. The typed SharedPreferences call
 * is chosen from the value's runtime type when writing, or from the class passed in when reading.
 */
package com.brivafen.zhihu.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
	/**
	 * 
	 * @param context
	 * @param name 保存到的文件名
	 * @param SpName 键
	 * @param valueZ 值
	 */
public static void setSharePreference(Context context,String name,String SpName,Object valueZ){
	 SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	// Only String, Integer, Long and Boolean are written; any other type, or null, stores nothing.
	if(valueZ instanceof String){
		sp.edit().putString(SpName, (String)valueZ).commit();
	}else if(valueZ instanceof Integer){
		sp.edit().putInt(SpName, (Integer)valueZ).commit();
	}else if(valueZ instanceof Long){
		sp.edit().putLong(SpName, (Long)valueZ).commit();
	}else if(valueZ instanceof Boolean){
		sp.edit().putBoolean(SpName, (Boolean)valueZ).commit();
	}	
}

/**
 * 根据传过来的class来判断其对应值的类型
 * @param context
 * @param name
 * @param spName
 * @param clazz 可传进{String.class, int.class,Boolean.class;,long.class}
 * @return
 */
	public static Object getSharePreference(Context context, String name,
			String spName, Class clazz) {
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		// A missing key yields "", 0, 0L or false. A value must be read with the type it was
		// stored as, and any other class returns null.
		if (clazz == String.class) {
			return sp.getString(spName, "");
		} else if (clazz == Integer.class || clazz == int.class) {
			return sp.getInt(spName, 0);
		} else if (clazz == Long.class || clazz == long.class) {
			return sp.getLong(spName, 0L);
		} else if (clazz == Boolean.class || clazz == boolean.class) {
			return sp.getBoolean(spName, false);
		}
		return null;
	}
	
}
