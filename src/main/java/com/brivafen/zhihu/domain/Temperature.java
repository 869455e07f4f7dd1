/*
 * Plain holder pairing one body temperature reading with its recording time as text.
 */
package com.brivafen.zhihu.domain;

/**
 * 体温
 */
public class Temperature {

	public double temperature; //体温
	public String createdTime; //记录时间

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public Temperature() {
		super();
	}

	/**
	 * Sets both fields at once. The no-argument constructor leaves temperature at 0.0 and
	 * createdTime null.
	 */
	public Temperature(double temperature, String createdTime) {
		super();
		this.temperature = temperature;
		this.createdTime = createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	
	
}
