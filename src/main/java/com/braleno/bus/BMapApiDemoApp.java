/*
 * Keeps the state the screens share. The device's latest location is seeded in onCreate from each
 * provider's last known fix, then replaced by a listener, and activities can overwrite it with a
 * location passed in an intent. getMp reads the installed database on demand and groups its stops
 * by coordinate, so a stop served by several lines ends up under one key.
 */
package com.braleno.bus;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKGeneralListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: the map manager the map screens share, the device's latest location and the
 * stops of the database by position.
 */
public class BMapApiDemoApp extends Application {
	private final String TAG = "BMapApiDemoApp";
	BMapManager mBMapMan = null;
	// the map key: the project has none
	String mStrKey = "";
	/**
	 * Null until a provider reports a fix or setmNowLocation is called; BusMainActivity.refresh
	 * checks for null before using it.
	 */
	private Location mNowLocation = null;

	/**
	 * A non-zero permission state is logged as a refused key; zero is taken as granted and
	 * ignored.
	 */
	static class MyGeneralListener implements MKGeneralListener {
		public void onGetPermissionState(int state) {
			if (state != 0)
				Log.e("BMapApiDemoApp", "map key refused: " + state);
		}
	}

	/**
	 * Only onLocationChanged acts: each update replaces the shared location, and the three status
	 * callbacks do nothing.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mNowLocation = location;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Network is asked before GPS, so when both have a last known fix the GPS one wins because
		// it is assigned last. Each provider has its own try, so a missing or refused provider is
		// logged and the other is still registered.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null)
					mNowLocation = last;
				// Updates at most every 60 s, with no minimum distance.
				lm.requestLocationUpdates(provider, 60000, 0, mLocationListener);
			} catch (Exception e) {
				Log.e(TAG, provider + ": " + e.getMessage());
			}
		}
	}

	public Location getmNowLocation() {
		return mNowLocation;
	}

	public void setmNowLocation(Location location) {
		mNowLocation = location;
	}

	/**
	 * Every stop of the database by position (microdegrees), one map per line and direction
	 * passing there.
	 */
	public HashMap<GeoPoint, ArrayList<HashMap<String, String>>> getMp() {
		HashMap<GeoPoint, ArrayList<HashMap<String, String>>> mp = new HashMap<GeoPoint, ArrayList<HashMap<String, String>>>();
		try {
			// Opened read-only from the copy BusMainActivity.install_db places in the files dir;
			// if the open or query throws, the error is logged and the map built so far (empty if
			// the open failed) is returned.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(getFilesDir() + "/mywuxidb.db", null,
					SQLiteDatabase.OPEN_READONLY);
			Cursor cur = db.rawQuery("select xid,busw,kind,pm,sitename_x,yzhandb,xzhandb from tb_cnbus,tb_cnbusw"
					+ " where xid=tb_cnbusw.id and yzhandb<>? and xzhandb<>?", new String[] { "", "" });
			while (cur.moveToNext()) {
				// Columns 5 and 6 (yzhandb as latitude, xzhandb as longitude) become microdegrees,
				// e.g. 31.52 becomes 31520000, truncated by the int cast. Grouping rows under one
				// key depends on GeoPoint's equals and hashCode.
				GeoPoint pt = new GeoPoint((int) (cur.getDouble(5) * 1E6), (int) (cur.getDouble(6) * 1E6));
				ArrayList<HashMap<String, String>> lines = mp.get(pt);
				if (lines == null) {
					lines = new ArrayList<HashMap<String, String>>();
					mp.put(pt, lines);
				}
				HashMap<String, String> line = new HashMap<String, String>();
				line.put("id", cur.getString(0));
				line.put("busw", cur.getString(1));
				line.put("kind", cur.getString(2));
				line.put("pm", cur.getString(3));
				line.put("sitename_x", cur.getString(4));
				line.put("near", "");
				lines.add(line);
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return mp;
	}
}
