/*
 * Sets up the title bar in activity layouts, which must contain the views back, title_text and
 * title_right_button. Each overload resolves string resources and fills in defaults, then ends in
 * the five-argument initHeader. That method wires the back button, sets the title text and
 * optionally shows the right button.
 */
package com.brivafen.zhihu.util;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivafen.zhihu.R;

/**
 * 标题栏控制类
 */
public class TitleViewHandler {

	/**
	 * Uses the int overload with a right button, which resolves the string resource first.
	 */
	public static void initHeader(final Activity activity, int titleResource) {
		initHeader(activity, titleResource, 0, null);
	}
	public static void initHeader(final Activity activity, String titleResource) {
		initHeader(activity, titleResource, 0, null,null);
	}

	public static void initHeader(final Activity activity, int titleResource,
			OnClickListener backButtonOnclickListener) {
		String title_text = activity.getResources().getString(titleResource);
		initHeader(activity, title_text, 0, null, backButtonOnclickListener);
	}
	public static void initHeader(final Activity activity, String titleResource,
			OnClickListener backButtonOnclickListener) {
		initHeader(activity, titleResource, 0, null, backButtonOnclickListener);
	}

	/**
	 * 
	 * @param activity
	 * @param titleResource
	 * @param rightButtonResource
	 *            rightButton图标id
	 * @param rightButtonOnclickListener
	 *            rightButton事件
	 */
	public static void initHeader(final Activity activity, int titleResource,
			int rightButtonResource, OnClickListener rightButtonOnclickListener) {
		String title_text = activity.getResources().getString(titleResource);
		initHeader(activity, title_text, rightButtonResource,
				rightButtonOnclickListener);
	}

	/**
	 * A null back listener here selects the default finish behavior.
	 */
	public static void initHeader(final Activity activity, String title,
			int rightButtonResource, OnClickListener rightButtonOnclickListener) {
		initHeader(activity, title, rightButtonResource,
				rightButtonOnclickListener, null);
	}

	public static void initHeader(final Activity activity,
			String titleResource, int rightButtonResource,
			OnClickListener rightButtonOnclickListener,
			OnClickListener backButtonOnclickListener) {
		// Without a custom listener, back finishes the activity and hides the keyboard for the
		// clicked view.
		if (backButtonOnclickListener == null) {
			activity.findViewById(R.id.back).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							activity.finish();
							// 关闭软键盘
							SoftInputHandler.hideSoftInput(v);
						}
					});
		} else {
			activity.findViewById(R.id.back).setOnClickListener(
					backButtonOnclickListener);
		}

		((TextView) activity.findViewById(R.id.title_text))
				.setText(titleResource);

		// A zero icon id leaves the right button as the layout defines it. A null listener keeps
		// any listener already set on it.
		if (rightButtonResource != 0) {
			ImageView rightButton = (ImageView) activity
					.findViewById(R.id.title_right_button);
			rightButton.setImageResource(rightButtonResource);
			rightButton.setVisibility(View.VISIBLE);
			if (rightButtonOnclickListener != null) {
				rightButton.setOnClickListener(rightButtonOnclickListener);
			}

		}

	}

}
