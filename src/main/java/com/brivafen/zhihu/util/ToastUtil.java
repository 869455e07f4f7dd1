/*
 * Shows a short toast with the given text on the given context.
 */
package com.brivafen.zhihu.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void makeText(Context context, String content) {
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}
}
