/*
 * Serializable holder for one location record: coordinates, parent fields and a timestamp, all
 * kept as strings.
 */
package com.brivafen.zhihu.domain;

import java.io.Serializable;

/**
 * 定位信息
 */
public class GpslocationT implements Serializable {

	public String id;
	public String parentname;
	public String parentid;
	public String lng;
	public String lat;
	public String createdTime;

}
