/*
 * Callback contract: one method for a successful result, one for a failure message.
 */
package com.brivafen.zhihu.network;

/***
 * 
 * @desc 异步回调抽象类
 */
public abstract class CallBack<T> {
	public abstract void onSuccess(T res);

	public abstract void onFailure(String res);
}
