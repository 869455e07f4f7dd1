/*
 * Stand-in for the Baidu map SDK's MyLocationConfiguration (the SDK is served by no registry
 * here); the app only declares fields of its LocationMode type.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
	}
}
