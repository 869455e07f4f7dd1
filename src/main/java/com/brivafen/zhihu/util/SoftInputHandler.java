/*
 * Hides the soft keyboard for a given view.
 */
package com.brivafen.zhihu.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘
 */
public class SoftInputHandler {
	/**
	 * 关闭 view 所在窗口的软键盘
	 */
	public static void hideSoftInput(View view) {
		InputMethodManager im = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view must be attached to a window, because its window token tells the input method
		// which window's keyboard to close.
		im.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
