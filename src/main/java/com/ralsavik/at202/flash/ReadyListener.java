/*
 * DeviceInfo calls this once each time its ready flag changes from false to true.
 */
package com.ralsavik.at202.flash;

public interface ReadyListener {
	void onDeviceInfoReady();
}
