/*
 * Stand-in for the Baidu location SDK's listener interface (the SDK is served by no registry here).
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
