/*
 * Plain holder with no logic. AccountJobsTest compares getId() with the major of an added child
 * and getName() with that child's name.
 */
package com.brivafen.zhihu.domain;

/**
 * 手环名称：本地保存的手环（major 作为 id）、服务器的 sid 和孩子的名字
 */
public class SHName {
	private int id;
	private int sid;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
