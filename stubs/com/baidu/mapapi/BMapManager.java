// Stand-in for the map SDK's engine manager (the real SDK is a renderer and is not served):
// it checks no key, and starts and stops nothing.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		if (listener != null)
			listener.onGetPermissionState(0);
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}
}
