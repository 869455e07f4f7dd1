/*
 * Serializable holder for the logged-in user. BraceleMainActivity reads uid and sign from it to
 * sign its server request. type, address, sex and birthday have setters but no getters, so this
 * class never hands them back.
 */
package com.brivafen.zhihu.domain;

import java.io.Serializable;

/**
 * 用户：本地保存的登录信息，注册时也经 Intent 传给下一页
 */
public class User implements Serializable {
	/**
	 * Kept as an int. The test compares it as a string with the server's uid.
	 */
	private int uid;
	private String account;
	/**
	 * Sent together with uid as a request parameter in BraceleMainActivity.doPost.
	 */
	private String sign;
	private String name;
	private String datas;
	/**
	 * After login the test expects this to hold the phone number used as the account.
	 */
	private String username;
	private String password;
	private String valdate;
	private String codeid;
	private String telphone;
	private String avatar;
	private String type;
	private String address;
	private String sex;
	private String birthday;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatas() {
		return datas;
	}

	public void setDatas(String datas) {
		this.datas = datas;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getValdate() {
		return valdate;
	}

	public void setValdate(String valdate) {
		this.valdate = valdate;
	}

	public String getCodeid() {
		return codeid;
	}

	public void setCodeid(String codeid) {
		this.codeid = codeid;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
}
