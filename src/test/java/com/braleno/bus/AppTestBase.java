package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import busserver.BusServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app as it starts itself, on a database and a server stand-in the test fills. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The file the server stand-in serves at /mywuxidb.db. */
	static final File SERVED = new File(System.getProperty("java.io.tmpdir"), "served-mywuxidb.db");
	/**
	 * Three lines: 1路 甲乙丙丁 both ways, 2路 丙戊己 and 3路 己庚. 丙 is shared by 1路 and 2路,
	 * 己 by 2路 and 3路.
	 */
	static final String[] LINES = {
			"insert into tb_cnbusw values(1,'1路','6:00-22:00'),(2,'2路','6:30-21:00'),(3,'3路','7:00-20:00')",
			"insert into tb_cnbus values(1,0,0,'甲站',10,120.30,31.50),(1,0,1,'乙站',11,120.31,31.51),"
					+ "(1,0,2,'丙站',12,120.32,31.52),(1,0,3,'丁站',13,120.33,31.53),"
					+ "(1,1,0,'丁站',20,120.33,31.53),(1,1,1,'丙站',21,120.32,31.52),"
					+ "(1,1,2,'乙站',22,120.31,31.51),(1,1,3,'甲站',23,120.30,31.50),"
					+ "(2,0,0,'丙站',30,120.32,31.52),(2,0,1,'戊站',31,120.34,31.54),(2,0,2,'己站',32,120.35,31.55),"
					+ "(3,0,0,'己站',40,120.35,31.55),(3,0,1,'庚站',41,120.36,31.56)" };
	protected Application app;
	protected ActivityController<BusMainActivity> main;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "me");
		BusServer.start(SERVED.getPath());
	}

	protected void startServerAgain() throws Exception {
		BusServer.start(SERVED.getPath());
	}

	@After
	public void stopServer() {
		BusServer.stop();
	}

	/** Starts the app past its intro, then fills its database with LINES and sql and resumes. */
	protected BusMainActivity startMain(String... sql) {
		app.getSharedPreferences("ADB_SETTINGS", 0).edit().putBoolean("first", false).commit();
		main = Robolectric.buildActivity(BusMainActivity.class).setup();
		exec(LINES);
		exec(sql);
		main.pause().resume();
		return main.get();
	}

	protected void exec(String... sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/mywuxidb.db", null,
				SQLiteDatabase.OPEN_READWRITE);
		for (String s : sql)
			db.execSQL(s);
		db.close();
	}

	protected String one(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/mywuxidb.db", null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			return android.database.DatabaseUtils.stringForQuery(db, sql, null);
		} finally {
			db.close();
		}
	}

	/** Runs the main looper, with the app's worker threads, until cond holds (10 s at most). */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The activity that from started last, which must be of cls, started from its intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The text the list's adapter shows in row position, looked up under id. */
	protected static String row(ListView list, int position, int id) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) (v.getId() == id ? v : v.findViewById(id))).getText().toString();
	}

	/** Site_lineActivity as the main screen opens it from row of the search results for text. */
	protected Site_lineActivity openFromSearch(String text, int row, int count, String... sql) {
		BusMainActivity a = startMain(sql);
		ListView list = (ListView) a.findViewById(R.id.list_view);
		((android.widget.EditText) a.findViewById(R.id.select_text)).setText(text);
		waitFor(() -> list.getAdapter() instanceof ListViewTwo && list.getAdapter().getCount() == count);
		click(list, row);
		Site_lineActivity s = next(a, Site_lineActivity.class);
		ListView stops = (ListView) s.findViewById(R.id.site_list_view);
		waitFor(() -> stops.getAdapter() != null);
		return s;
	}

	/** The chat with u2 (小王), opened from the main screen's session list. */
	protected User_TalkActivity openChat(String picName) {
		BusMainActivity a = startMain("insert into tb_session values('u2','小王','1','" + picName + "','早','2020-01-01 08:00:00')",
				"insert into tb_session_detail values('u2','u2','早','2020-01-01 08:00:00')");
		ListView sessions = (ListView) a.findViewById(R.id.page_3_pull_down_view);
		waitFor(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 1);
		click(sessions, 0);
		User_TalkActivity t = next(a, User_TalkActivity.class);
		ListView list = (ListView) t.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		return t;
	}

	/** Tells the server stand-in, as another device's UserInfoActivity would, the user's profile. */
	protected static void profile(String id, String username, String sex, File picture) throws Exception {
		java.util.HashMap<String, String> p = new java.util.HashMap<String, String>();
		p.put("id", id);
		if (username != null)
			p.put("username", username);
		if (sex != null)
			p.put("sex", sex);
		assertEquals("OK", UserInfoActivity.uploadSubmit("http://bus.example:9090/UserInfo.aspx", p, picture));
	}

	/** A PNG picture of the given size. */
	protected static File picture(int width, int height) throws Exception {
		File f = File.createTempFile("pic", ".png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** Where the users near me stand: userid at (latitude, longitude), as the app reports it. */
	protected static void position(String userid, double lat, double lng) throws Exception {
		server("/Default.aspx?Attion=6&lat=" + lat + "&lng=" + lng + "&userid=" + userid + "&time="
				+ enc("2026-12-01 08:00:00") + "&loc=&admin=0");
	}

	protected void here(double lat, double lng) {
		android.location.Location loc = new android.location.Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		((BMapApiDemoApp) app).setmNowLocation(loc);
	}

	@SuppressWarnings("unchecked")
	protected static java.util.HashMap<String, String> item(ListView list, int position) {
		return (java.util.HashMap<String, String>) list.getAdapter().getItem(position);
	}

	protected static com.baidu.mapapi.GeoPoint point(double lat, double lng) {
		return new com.baidu.mapapi.GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	protected static String enc(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	protected static void click(ListView list, int position) {
		list.performItemClick(null, position, 0);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A request to the server stand-in, as another device or a bus would send it. */
	protected static String server(String pathAndQuery) throws Exception {
		try (InputStream in = new URL("http://bus-server.example:9090" + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
