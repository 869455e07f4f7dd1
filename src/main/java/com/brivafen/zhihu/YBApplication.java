/*
 * Keeps the logged-in user's uid and sign on the application object. Only setters exist here, so
 * nothing in this class reads them back.
 */
package com.brivafen.zhihu;

import android.app.Application;

/**
 * 应用：登录后记下当前用户的 uid 和 sign
 */
public class YBApplication extends Application {
	private int uid;
	private String sign;

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
