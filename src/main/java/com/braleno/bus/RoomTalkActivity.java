/*
 * Chat room of one line. onCreate reads the line id and name and the launching action from the
 * intent, then loads the posts on a worker thread. load_records fetches the XML feed, parses it
 * with Records and hands the rows to mHandler for display. Sending a post calls the server on
 * another thread and reloads the posts after an OK reply, or posts message 1 for a toast. Tapping
 * a post opens a private chat with its author, and back uses the launching action to decide
 * whether to restart the main screen.
 */
package com.braleno.bus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The chat room of one line: its posts from the server, posting, and a post's author opens the
 * private chat.
 */
public class RoomTalkActivity extends Activity {
	private final String TAG = "RoomTalkActivity";
	private final String mHost = "http://talkserver.example:9090/Default.aspx";
	/**
	 * The launching action; back skips restarting the main screen only when it is "special".
	 */
	private String mAttion = "";
	private String mId, mBusw, android_id;
	private ListView mListView = null;
	private EditText mWhat = null;
	// 0: 帖子已取回, 1: 发送失败
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The list is replaced on every load, including the reload after each successful
				// post.
				mListView.setAdapter(new SimpleAdapter(RoomTalkActivity.this,
						(ArrayList<HashMap<String, String>>) msg.obj, R.layout.user_say_detail,
						new String[] { "username", "what", "what_time" },
						new int[] { R.id.tx_name, R.id.last_say, R.id.tx_time }));
				break;
			case 1:
				Toast.makeText(RoomTalkActivity.this, "发送失败", 1000).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_talk);
		// The device id is the poster's user id on the server.
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Intent intent = getIntent();
		mAttion = intent.getAction() == null ? "" : intent.getAction();
		mId = intent.getStringExtra("id");
		mBusw = intent.getStringExtra("busw");
		((TextView) findViewById(R.id.tx1)).setText(mBusw);
		mWhat = (EditText) findViewById(R.id.what);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> record = (HashMap<String, String>) parent.getAdapter().getItem(position);
				Intent intent = new Intent(RoomTalkActivity.this, User_TalkActivity.class);
				// The action and the line extras tell the private chat which room it was opened
				// from.
				intent.setAction("special2");
				intent.putExtra("line_id", mId);
				intent.putExtra("line_Name", mBusw);
				intent.putExtra("userid", record.get("userid"));
				intent.putExtra("username", record.get("username"));
				intent.putExtra("pic_name", record.get("pic_name"));
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		findViewById(R.id.bt1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		findViewById(R.id.bt3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String what = mWhat.getText().toString();
				if (what.equals(""))
					return;
				// The field is cleared at once; a failed send only shows the toast.
				mWhat.setText("");
				new Thread() {
					public void run() {
						// Success means the body is exactly OK; any other body, a non-200 status
						// or an exception (get then returns "") counts as failure.
						if (get("?Attion=4&line_id=" + URLEncoder.encode(mId) + "&userid=" + URLEncoder.encode(android_id)
								+ "&what=" + URLEncoder.encode(what)).equals("OK"))
							load_records();
						else
							mHandler.obtainMessage(1).sendToTarget();
					}
				}.start();
			}
		});
		// The first load runs off the main thread because get blocks on the network.
		new Thread() {
			public void run() {
				load_records();
			}
		}.start();
	}

	private String get(String query) {
		try {
			// Returns the UTF-8 body on a 200 reply and an empty string otherwise, so callers
			// never see null or an exception.
			HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(mHost + query));
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
		return "";
	}

	private void load_records() {
		Records records = new Records();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			xr.setContentHandler(records);
			// An empty or malformed reply makes the parser throw; the error is logged and whatever
			// Records collected is still sent.
			xr.parse(new InputSource(new StringReader(get("?Attion=3&line_id=" + URLEncoder.encode(mId)))));
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
		// Sent from a worker thread; the handler was created on the main thread and applies the
		// rows there.
		Message msg = mHandler.obtainMessage(0);
		msg.obj = records.getMp();
		msg.sendToTarget();
	}

	// 从线路页进入时直接返回，其它来源回到主页
	private void back() {
		// Any other action, including "normal" from the main screen and an empty one, restarts
		// BusMainActivity with the right-slide animation before finishing.
		if (!mAttion.equals("special")) {
			startActivity(new Intent(this, BusMainActivity.class));
			overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so it takes the same path as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
