package com.braleno.bus;

/**
 * One bus of a live reply, as busnowHandler reads it from a busnow element.
 */
public class busnow {
	private String mLocation, mTime, mDistance, mId;

	public busnow(String location, String time, String distance, String id) {
		mLocation = location;
		mTime = time;
		mDistance = distance;
		mId = id;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getTime() {
		return mTime;
	}

	public String getDistance() {
		return mDistance;
	}

	public String getId() {
		return mId;
	}
}
