/*
 * Plain holder for one child tied to a bracelet. The getters and setters only store and return
 * values, with no checks. major, useTime and safe are also public fields, so code can set them
 * directly or through the setters.
 */
package com.brivafen.zhihu.domain;

/**
 * 孩子：手环（major）对应的孩子信息，缓存在 childer 表
 */
public class Children {
	/**
	 * Local row id. BraceleMainActivity looks children up by major, not by this id.
	 */
	private int id;
	private String name;
	private String age;
	private String birthday;
	private String avatar;
	private String contacts;
	private String telphone;
	/**
	 * Temperature and distance are kept as strings, so they must be parsed before any arithmetic.
	 */
	private String temperature;
	private String distance;
	private String mac;
	private String master;
	/**
	 * sex is numeric, while age and birthday are kept as text.
	 */
	private int sex;
	public String major;
	public String useTime;
	/** "1" 看护中，"2" 不看护；没有人切换过的孩子默认看护 */
	public String safe = "1";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContacts() {
		return contacts;
	}

	public void setContacts(String contacts) {
		this.contacts = contacts;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMaster() {
		return master;
	}

	public void setMaster(String master) {
		this.master = master;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getMajor() {
		return major;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public String getUseTime() {
		return useTime;
	}

	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}

	public String getSafe() {
		return safe;
	}

	public void setSafe(String safe) {
		this.safe = safe;
	}
}
