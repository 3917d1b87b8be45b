// Stand-in for the map SDK: told the key state once by BMapManager.init (0, as no key is checked).
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetPermissionState(int state);
}
