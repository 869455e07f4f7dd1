/*
 * Stand-in for the Baidu location SDK's LocationClientOption (the SDK is served by no registry
 * here): whether to use GPS and how often to locate, in milliseconds.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
