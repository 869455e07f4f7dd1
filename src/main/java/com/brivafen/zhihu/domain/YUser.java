/*
 * Contact holder with no logic. Only chatId, name and className can be read back; uid, userType
 * and grade have setters but no getters.
 */
package com.brivafen.zhihu.domain;

/**
 * 通讯录联系人；字段名与联系人 JSON 的键相同，SimpleJSON2Object 按名字填充
 */
public class YUser {
	private int uid;
	private String chatId;
	private String name;
	private int userType;
	private String className;
	private String grade;

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}
}
