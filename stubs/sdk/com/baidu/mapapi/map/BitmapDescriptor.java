/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (the SDK is served by no registry here); the
 * app only declares fields of this type.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
