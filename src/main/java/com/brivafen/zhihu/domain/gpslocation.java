/*
 * Minimal holder for one longitude and latitude pair, both kept as strings.
 */
package com.brivafen.zhihu.domain;

/**
 * 经纬度
 */
public class gpslocation {

	public String lng;
	public String lat;
	public gpslocation() {
		super();
	}
	
}
