/*
 * Shows a custom-styled dialog with a title, content text and two buttons, sized to 80% of the
 * screen width. The left button always dismisses the dialog through onClick. The right button does
 * nothing until setConfirmButton gives it text and a listener, and that listener must close the
 * dialog itself if it should close.
 */
package com.brivafen.zhihu.util;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivafen.zhihu.R;

/**
 * 左右两个按钮的提示框，左边为取消按钮，右边为自定义按钮
 */
public class DoubleButtonDialog extends Dialog implements
		View.OnClickListener {

	private Button cancelButton;
	private Button confirmButton;

	private TextView titleView;
	private TextView contentView;

	public DoubleButtonDialog(Activity context) {

		super(context, R.style.custom_dialog);

		super.setContentView(R.layout.dialog_double_button);

		DisplayMetrics dm = new DisplayMetrics();

		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;

		if (screenWidth > 0) {
			WindowManager.LayoutParams params = super.getWindow()
					.getAttributes();
			// For example, a 1080-pixel-wide screen gives a dialog 864 pixels wide.
			params.width = screenWidth * 80 / 100;
			super.getWindow().setAttributes(params);
		}

		super.setCancelable(true);

		// Views are looked up after setContentView, because before that the dialog has no content
		// to search.
		cancelButton = (Button) super.findViewById(R.id.dialog_double_button_cancel);
		cancelButton.setOnClickListener(this);
		confirmButton = (Button) super
				.findViewById(R.id.dialog_double_button_confirm);
		titleView = (TextView) super
				.findViewById(R.id.dialog_double_button_title);
		contentView = (TextView) super
				.findViewById(R.id.dialog_double_button_content);
	}

	@Override
	public void onClick(View view) {

		// Only the cancel button is registered with this listener.
		cancel();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes into the layout's title view instead of the window title.
		titleView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	public void setContent(String content) {
		contentView.setText(content);
	}

	public void setCancelButtonText(String text) {
		cancelButton.setText(text);
	}

	public void setConfirmButton(String text, View.OnClickListener listener) {
		confirmButton.setText(text);
		confirmButton.setOnClickListener(listener);
	}

}
