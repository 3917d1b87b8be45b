/*
 * Launcher screen. onCreate copies the bundled database into the files dir if it is absent, then
 * shows either the intro gallery or the tab pages. Every database query and network call runs on a
 * new thread and reports back through mHandler by message number, and the handler swaps list
 * adapters on the main thread; refresh, search and find_routes produce these messages.
 * mFetchUserSay reposts itself every 30 s from onCreate until onDestroy. It stores fetched private
 * messages and broadcasts update_user_say, which triggers refresh once the main layout is up.
 */
package com.braleno.bus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The launcher and main screen: installs the database, shows the intro pages on the first start,
 * then the pages home and search, transfer, favourite rooms, chat sessions and settings. While it
 * runs it fetches the messages sent to this device.
 */
public class BusMainActivity extends Activity {
	private final String TAG = "BusMainActivity";
	/**
	 * Preferences file that holds the first-start flag and the gaoshi notice text.
	 */
	private final String Setting_File = "ADB_SETTINGS";
	/**
	 * mPages and mBottons are parallel arrays: button i shows page i and hides the others, so both
	 * need the same length and order.
	 */
	private final int[] mPages = { R.id.page_1, R.id.page_2, R.id.page_3, R.id.page_4, R.id.page_5 };
	private final int[] mBottons = { R.id.botton_1, R.id.botton_2, R.id.botton_3, R.id.botton_4, R.id.botton_5 };
	private String android_id;
	/**
	 * Set only by init_main. refresh must wait for it because before then the list fields are null
	 * and the intro layout is on screen.
	 */
	private boolean mMainShown = false;
	private ListView mListView = null;// 附近线路、最近线路、最近站点或搜索结果
	private EditText mSelectText = null;
	private EditText mStartEdit = null, mEndEdit = null;
	private View mLoadingHuanCheng = null;
	private ListView mListSite = null;// 换乘方案
	private ListView mListRooms = null, mListSessions = null;
	// 0: 开始按钮, 1: 首页、收藏聊天室和私信列表, 2: 搜索结果, 3: 换乘方案
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Each message carries its rows in an Object[] whose slots depend on what; case 0
			// ignores obj.
			Object[] obj = (Object[]) msg.obj;
			switch (msg.what) {
			case 0:
				// Clearing first before switching layouts means every later start skips the intro.
				getSharedPreferences(Setting_File, MODE_PRIVATE).edit().putBoolean("first", false).commit();
				init_main();
				refresh();
				break;
			case 1:
				// Home lists are shown only while the search box is empty, so a refresh that
				// finishes after the user typed does not replace search results. The slots are
				// near, recent lines, recent stops, favourite rooms and sessions, in the order
				// refresh builds them.
				if (mSelectText.getText().length() == 0)
					mListView.setAdapter(new ListViewAdapter(BusMainActivity.this, rows(obj[0]), rows(obj[1]), rows(obj[2])));
				mListRooms.setAdapter(new SimpleAdapter(BusMainActivity.this, rows(obj[3]), R.layout.info,
						new String[] { "busw" }, new int[] { R.id.tx_room_name }));
				mListSessions.setAdapter(new SimpleAdapter(BusMainActivity.this, rows(obj[4]), R.layout.info,
						new String[] { "username", "last_say", "last_time" },
						new int[] { R.id.tx_room_name, R.id.last_say, R.id.tx_time }));
				break;
			case 2:
				// a reply for a text that was since changed is dropped
				if (obj[0].equals(mSelectText.getText().toString()))
					mListView.setAdapter(new ListViewTwo(BusMainActivity.this, rows(obj[1]), rows(obj[2])));
				break;
			case 3:
				mLoadingHuanCheng.setVisibility(View.GONE);
				// An empty result still gets an empty adapter below, so routes from an earlier
				// query disappear.
				if (rows(obj[0]).size() == 0)
					Toast.makeText(BusMainActivity.this, "没有找到换乘线路", 1000).show();
				mListSite.setAdapter(new SimpleAdapter(BusMainActivity.this, rows(obj[0]), R.layout.simplelistviewitem,
						new String[] { "text" }, new int[] { R.id.txitem }));
				break;
			}
		}
	};
	/**
	 * Fires on fetch_user_say's broadcast and is ignored while the intro is showing.
	 */
	private BroadcastReceiver mMessageReceive = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (mMainShown)
				refresh();
		}
	};
	/**
	 * Runs on the main thread and only schedules work. Each network fetch gets its own thread, and
	 * the runnable reposts itself every 30 s until onDestroy removes it, so a slow fetch can
	 * overlap the next one.
	 */
	private Runnable mFetchUserSay = new Runnable() {
		public void run() {
			new Thread() {
				public void run() {
					fetch_user_say();
				}
			}.start();
			mHandler.postDelayed(this, 30000);
		}
	};

	@SuppressWarnings("unchecked")
	private static ArrayList<HashMap<String, String>> rows(Object o) {
		return (ArrayList<HashMap<String, String>>) o;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any query, since every query opens the copied file.
		install_db();
		// The device id is the user id fetch_user_say sends to the chat server.
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// A location handed over in the launching intent replaces the app-wide one.
		take_location(getIntent());
		// Registered here and unregistered in onDestroy, so the two calls stay paired over the
		// activity's life.
		registerReceiver(mMessageReceive, new IntentFilter("update_user_say"));
		// first defaults to true, so a fresh install shows the intro gallery. Its adapter is given
		// mHandler, and message 0 is what switches to the main layout.
		if (getSharedPreferences(Setting_File, MODE_PRIVATE).getBoolean("first", true)) {
			setContentView(R.layout.circle_layout);
			((Gallery) findViewById(R.id.viewflow)).setAdapter(new ImageAdapter(this, mHandler));
		} else {
			init_main();
		}
		// The first fetch runs at once, even while the intro is showing.
		mHandler.post(mFetchUserSay);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent calls would still return the first intent.
		setIntent(intent);
		take_location(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up history, favourites and sessions changed by other screens.
		if (mMainShown)
			refresh();
	}

	@Override
	protected void onDestroy() {
		// Removing the callback ends the 30 s chain; a fetch thread that has already started still
		// runs to its end.
		mHandler.removeCallbacks(mFetchUserSay);
		unregisterReceiver(mMessageReceive);
		super.onDestroy();
	}

	private void take_location(Intent intent) {
		Location loc = (Location) intent.getParcelableExtra("location");
		if (loc != null)
			((BMapApiDemoApp) getApplication()).setmNowLocation(loc);
	}

	// 首次启动时从res/raw安装数据库
	private void install_db() {
		// An existing file is never overwritten here, so only the first start copies the raw
		// resource.
		if (new File(getFilesDir(), "mywuxidb.db").exists())
			return;
		try {
			InputStream is = getResources().openRawResource(R.raw.mywuxidb);
			FileOutputStream os = openFileOutput("mywuxidb.db", MODE_PRIVATE);
			byte[] buffer = new byte[4096];
			// Copies in 4 KB chunks until read reports end of stream.
			for (int count; (count = is.read(buffer)) > 0;)
				os.write(buffer, 0, count);
			is.close();
			os.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Each row becomes a map keyed by column name or alias, which is why other queries write xid
	 * as id. Every value is read as a string. Each call opens and closes its own handle, and any
	 * exception reaches the caller's catch.
	 */
	private ArrayList<HashMap<String, String>> query(String sql, String... args) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = openOrCreateDatabase(getFilesDir() + "/mywuxidb.db", MODE_PRIVATE, null);
		Cursor cur = db.rawQuery(sql, args);
		while (cur.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < cur.getColumnCount(); i++)
				row.put(cur.getColumnName(i), cur.getString(i));
			rows.add(row);
		}
		cur.close();
		db.close();
		return rows;
	}

	private void init_main() {
		// From here on, every findViewById targets the main layout.
		setContentView(R.layout.main);
		mMainShown = true;
		mListView = (ListView) findViewById(R.id.list_view);
		mSelectText = (EditText) findViewById(R.id.select_text);
		mStartEdit = (EditText) findViewById(R.id.startedit);
		mEndEdit = (EditText) findViewById(R.id.endedit);
		mLoadingHuanCheng = findViewById(R.id.loadinghuancheng);
		mListSite = (ListView) findViewById(R.id.listviewsite);
		mListRooms = (ListView) findViewById(R.id.pull_down_view);
		mListSessions = (ListView) findViewById(R.id.page_3_pull_down_view);
		for (int i = 0; i < mBottons.length; i++) {
			// Copied to a final local so that each listener captures its own page index.
			final int page = i;
			findViewById(mBottons[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (int j = 0; j < mPages.length; j++)
						findViewById(mPages[j]).setVisibility(j == page ? View.VISIBLE : View.GONE);
				}
			});
		}
		// 线路行与站点行打开该线路，标题行没有数据
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getAdapter().getItem(position);
				if (item instanceof HashMap)
					open_line((HashMap<String, String>) item);
			}
		});
		mSelectText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Every edit starts a search, including the delete button emptying the field;
				// empty text falls back to refresh.
				search(s.toString());
			}
		});
		findViewById(R.id.select_text_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelectText.setText("");
			}
		});
		findViewById(R.id.title_loc).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BusMainActivity.this, ItemizedOverlayDemo.class);
				// The map screen receives the current location, which may be null.
				intent.putExtra("location", ((BMapApiDemoApp) getApplication()).getmNowLocation());
				start(intent);
			}
		});
		findViewById(R.id.page_4_rl1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start(new Intent(BusMainActivity.this, UserInfoActivity.class));
			}
		});
		findViewById(R.id.page_4_rl2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BusMainActivity.this, Update_db.class);
				intent.putExtra("uri", "http://bus.example:9090/mywuxidb.db");
				start(intent);
			}
		});
		findViewById(R.id.page_4_rl3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start(new Intent(BusMainActivity.this, Zhiqian.class));
			}
		});
		findViewById(R.id.closeupdate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only hides the notice; the next refresh shows it again while gaoshi is still
				// set.
				findViewById(R.id.page_6).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.chaxun).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed because the route queries compare stop names for exact equality with
				// sitename_x.
				find_routes(mStartEdit.getText().toString().trim(), mEndEdit.getText().toString().trim());
			}
		});
		mListSite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BusMainActivity.this, HuanChengDetail.class);
				// Every column of the route row, including the aliases built in find_routes and
				// the text label, becomes a string extra of the same name.
				for (Map.Entry<String, String> e : ((HashMap<String, String>) parent.getAdapter().getItem(position)).entrySet())
					intent.putExtra(e.getKey(), e.getValue());
				// time is then replaced by an int. It comes from the SQL literal 2 or 3, so
				// parseInt always gets "2" or "3".
				intent.putExtra("time", Integer.parseInt(intent.getStringExtra("time")));
				start(intent);
			}
		});
		mListRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> room = (HashMap<String, String>) parent.getAdapter().getItem(position);
				Intent intent = new Intent(BusMainActivity.this, RoomTalkActivity.class);
				// RoomTalkActivity.back returns to this screen for any action other than
				// "special", so "normal" brings the user back here.
				intent.setAction("normal");
				intent.putExtra("id", room.get("id"));
				intent.putExtra("busw", room.get("busw"));
				start(intent);
			}
		});
		mListSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> session = (HashMap<String, String>) parent.getAdapter().getItem(position);
				Intent intent = new Intent(BusMainActivity.this, User_TalkActivity.class);
				intent.setAction("normal");
				// The session id is the other user's id, so it is passed as userid.
				intent.putExtra("userid", session.get("session_id"));
				intent.putExtra("username", session.get("username"));
				intent.putExtra("pic_name", session.get("pic_name"));
				start(intent);
			}
		});
	}

	/**
	 * All forward navigation goes through here so it uses the same left-slide animation.
	 */
	private void start(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	// 记入最近线路后打开线路；站点行还带有方向和站序
	private void open_line(HashMap<String, String> mp) {
		// This format sorts text in time order, which the order by time desc queries in refresh
		// rely on.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		SQLiteDatabase db = openOrCreateDatabase(getFilesDir() + "/mywuxidb.db", MODE_PRIVATE, null);
		// insert or replace can keep one history row per line only if the table has a unique key
		// on id; reopening a line then updates its time.
		db.execSQL("insert or replace into tb_history(id,busw,time) values(?,?,?)",
				new Object[] { mp.get("id"), mp.get("busw"), date });
		db.close();
		Intent intent = new Intent(this, Site_lineActivity.class);
		intent.setAction("BusMainActivity");
		intent.putExtra("id", mp.get("id"));
		intent.putExtra("busw", mp.get("busw"));
		// Only stop rows carry kind (direction) and pm (stop order). Line rows from history or the
		// busw search have no kind column, so get returns null and no kind extra is sent.
		if (mp.get("kind") != null) {
			intent.putExtra("kind", mp.get("kind"));
			intent.putExtra("pm", mp.get("pm"));
		}
		start(intent);
	}

	// 通知栏、首页列表、收藏的聊天室和私信会话
	private void refresh() {
		// The notice shows whenever gaoshi is non-empty.
		String gaoshi = getSharedPreferences(Setting_File, MODE_PRIVATE).getString("gaoshi", "");
		if (!gaoshi.equals("")) {
			((TextView) findViewById(R.id.tx_tishi)).setText(gaoshi);
			findViewById(R.id.page_6).setVisibility(View.VISIBLE);
		}
		new Thread() {
			public void run() {
				try {
					ArrayList<HashMap<String, String>> near = new ArrayList<HashMap<String, String>>();
					// A stop counts as near when its longitude and its latitude each differ by
					// less than 0.005 degrees. At 31.5° N that is a box of about 555 m north to
					// south and 475 m east to west.
					Location loc = ((BMapApiDemoApp) getApplication()).getmNowLocation();
					// 附近: 有站点在当前位置约500米内的线路
					if (loc != null)
						near = query("select distinct xid as id,busw from tb_cnbus,tb_cnbusw where xid=tb_cnbusw.id"
								+ " and abs(xzhandb-?)<0.005 and abs(yzhandb-?)<0.005",
								String.valueOf(loc.getLongitude()), String.valueOf(loc.getLatitude()));
					// All five lists are read on this thread and sent in one message, in the order
					// case 1 of the handler reads them; history, stops and sessions come newest
					// first.
					Message msg = mHandler.obtainMessage(1);
					msg.obj = new Object[] { near, query("select id,busw from tb_history order by time desc"),
							query("select xid as id,kind,pm,busw,sitename_x from tb_history_site order by time desc"),
							query("select id,busw from tb_shoucang"),
							query("select session_id,username,pic_name,last_say,last_time from tb_session order by last_time desc") };
					msg.sendToTarget();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}.start();
	}

	private void search(final String text) {
		if (text.equals("")) {
			refresh();
			return;
		}
		new Thread() {
			public void run() {
				try {
					Message msg = mHandler.obtainMessage(2);
					// The text goes back with its results so the handler can drop replies to stale
					// text. Both queries match substrings, and % or _ typed by the user act as
					// wildcards. For example, 丙 finds every line name containing it and every stop
					// row with it in the name, one row per line and direction, sorted by line,
					// direction and order.
					msg.obj = new Object[] { text, query("select id,busw from tb_cnbusw where busw like ?", "%" + text + "%"),
							query("select xid as id,kind,pm,busw,sitename_x from tb_cnbus,tb_cnbusw"
									+ " where xid=tb_cnbusw.id and sitename_x like ? order by busw,kind,pm", "%" + text + "%") };
					msg.sendToTarget();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Routes of two lines, or only when there is none of three: each line is boarded at a stop
	 * and left at a later stop (greater pm) of the same direction, where the next line is boarded.
	 * The columns are named as HuanChengDetail's extras.
	 */
	private void find_routes(final String start, final String end) {
		// If either field is empty, old routes are cleared and no query runs.
		if (start.equals("") || end.equals("")) {
			Toast.makeText(this, "请输入起点站和终点站", 1000).show();
			mListSite.setAdapter(null);
			return;
		}
		// The spinner is hidden again by case 3 of the handler, which is sent whether or not the
		// queries succeed.
		mLoadingHuanCheng.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				// sitename_x names the stop where the first line is left and the second is
				// boarded.
				String lineA = "a.xid as source_id,wa.busw as source_busw,a.kind as source_kind,a.pm as source_pm,"
						+ "a.sitename_x as source_sitename,b.xid as dest_id,wb.busw as dest_busw,b.kind as dest_kind,"
						+ "b.pm as dest_pm,b.sitename_x as sitename_x";
				String fromAB = " from tb_cnbus a,tb_cnbus a2,tb_cnbus b,tb_cnbus b2,tb_cnbusw wa,tb_cnbusw wb";
				String whereAB = " where a.sitename_x=? and a2.xid=a.xid and a2.kind=a.kind and a2.pm>a.pm"
						+ " and b.sitename_x=a2.sitename_x and b.xid<>a.xid and b2.xid=b.xid and b2.kind=b.kind"
						+ " and b2.pm>b.pm and wa.id=a.xid and wb.id=b.xid";
				ArrayList<HashMap<String, String>> routes = new ArrayList<HashMap<String, String>>();
				try {
					// One row per join combination, so the same pair of lines can appear once for
					// each stop they share.
					routes = query("select 2 as time," + lineA + fromAB + whereAB + " and b2.sitename_x=?", start, end);
					// The three-line query runs only when no two-line route exists; c must differ
					// from both earlier lines.
					if (routes.size() == 0)
						routes = query("select 3 as time," + lineA + ",c.xid as dest_id1,wc.busw as dest_busw1,"
								+ "c.kind as dest_kind1,c.pm as dest_pm1,c.sitename_x as sitename_x1" + fromAB
								+ ",tb_cnbus c,tb_cnbus c2,tb_cnbusw wc" + whereAB
								+ " and c.sitename_x=b2.sitename_x and c.xid<>b.xid and c.xid<>a.xid and c2.xid=c.xid"
								+ " and c2.kind=c.kind and c2.pm>c.pm and wc.id=c.xid and c2.sitename_x=?", start, end);
					// The label shows the first line, the transfer stop and the next line, plus a
					// second transfer on three-line rows. dest_busw1 is null on two-line rows,
					// whose query does not select it.
					for (HashMap<String, String> r : routes)
						r.put("text", r.get("source_busw") + " → " + r.get("sitename_x") + " 换乘 " + r.get("dest_busw")
								+ (r.get("dest_busw1") == null ? "" : " → " + r.get("sitename_x1") + " 换乘 " + r.get("dest_busw1")));
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				// Sent after the catch so the spinner always stops; routes stays empty if the
				// first query throws.
				Message msg = mHandler.obtainMessage(3);
				msg.obj = new Object[] { routes };
				msg.sendToTarget();
			}
		}.start();
	}

	// 取回发给本机的私信，存入会话表后广播update_user_say
	private void fetch_user_say() {
		try {
			// Runs on a worker thread started by mFetchUserSay, with the device id as the user id.
			HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(
					"http://talkserver.example:9090/Default.aspx?Attion=5&userid=" + URLEncoder.encode(android_id)));
			// A non-200 reply stores nothing and sends no broadcast.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return;
			UserSayHandler says = new UserSayHandler();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			xr.setContentHandler(says);
			xr.parse(new InputSource(new StringReader(EntityUtils.toString(httpResponse.getEntity()))));
			// With nothing new there are no writes and no broadcast, so the main lists are not
			// refreshed every 30 s for nothing.
			if (says.getmArrUserSay().isEmpty())
				return;
			SQLiteDatabase db = openOrCreateDatabase(getFilesDir() + "/mywuxidb.db", MODE_PRIVATE, null);
			// Each key is a sender's profile map, and its value holds that sender's messages.
			for (Map.Entry<HashMap<String, String>, ArrayList<HashMap<String, String>>> e : says.getmArrUserSay().entrySet()) {
				HashMap<String, String> user = e.getKey();
				// The sender's id is stored as both session_id and user_id of each message.
				String id = user.get("user_id_source");
				for (HashMap<String, String> say : e.getValue())
					db.execSQL("insert into tb_session_detail(session_id,user_id,what,what_time) values(?,?,?,?)",
							new Object[] { id, id, say.get("what"), say.get("time") });
				// The last message in the server's order becomes the session's preview and its
				// sort time.
				HashMap<String, String> last = e.getValue().get(e.getValue().size() - 1);
				db.execSQL("insert or replace into tb_session(session_id,username,sex,pic_name,last_say,last_time)"
						+ " values(?,?,?,?,?,?)", new Object[] { id, user.get("username"), user.get("sex"),
						user.get("pic_name"), last.get("what"), last.get("time") });
			}
			db.close();
			// mMessageReceive gets this and refreshes the lists on the main thread if the main
			// layout is shown.
			sendBroadcast(new Intent("update_user_say"));
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}
}
