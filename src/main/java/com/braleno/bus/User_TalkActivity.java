/*
 * Shows a one-to-one chat thread stored in a local SQLite database and lets the user send new
 * lines to a server. The panel also offers buttons to follow or unfollow the other user, open the
 * map, or delete the thread. Init_List_View reads rows on worker threads and hands them to
 * mHandler. Only mHandler appends them to mTalkList and refreshes MyUserSayAdapter on the UI
 * thread. A sent line appears at once with a loading spinner, is posted in the background, and the
 * handler then either stores it in tb_session_detail and tb_session or marks it failed. A
 * broadcast with action "update_user_say" triggers an incremental reload of rows newer than
 * mStrNow.
 */
package com.braleno.bus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class User_TalkActivity extends Activity {
	private TextView mTextTitle;
	private String UserID;
	private String mAttion = "";
	private EditText mWhat;
	private String android_id;
	private ArrayList<Integer> mSendIng = new ArrayList<Integer>();
	/**
	 * what_time of the newest row read so far; while empty, the next read loads the whole thread.
	 */
	private String mStrNow = "";
	private String mSession_ID = "";
	private SQLiteDatabase mSQLiteDatabase = null;// session数据保存
	private final String TAG = "User_TalkActivity";
	private String Setting_File = "ADB_SETTINGS";
	private LoadRemoteImage remoteImage = new LoadRemoteImage();
	private ListView mListView = null;
	/**
	 * Backing list for MyUserSayAdapter. Each map holds the string keys user_id, what, what_time,
	 * is_send and send_faild, and getView expects all five to be present.
	 */
	private ArrayList<HashMap<String, String>> mTalkList = new ArrayList<HashMap<String, String>>();
	/**
	 * Created as a field, so it runs on the main thread. Codes 0 to 3 change mTalkList and the
	 * list view, and codes 4 to 7 only show toasts for the two follow requests.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// First load only: this is where the adapter is created, and cases 1 to 3 cast
				// getAdapter() to MyUserSayAdapter, so they depend on this case having run.
				mTalkList.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				mListView.setAdapter(new MyUserSayAdapter());
				break;
			case 1:
				// The row itself, which a delete may have taken off the list meanwhile.
				HashMap<String, String> sent = (HashMap<String, String>) msg.obj;
				// Setting is_send to "false" hides the row's loading spinner on the next getView.
				sent.put("is_send", "false");
				((MyUserSayAdapter) mListView.getAdapter())
						.notifyDataSetChanged();
				// A sent line is stored only after the server answered OK. session_id is filled
				// with UserID, the same key Init_List_View and deleterecord query on.
				String str_sql = "insert into tb_session_detail(session_id,user_id,what,what_time) values(?,?,?,?)";
				try {
					mSQLiteDatabase.execSQL(str_sql, new Object[] {
							UserID,
							sent.get("user_id"),
							sent.get("what"),
							sent.get("what_time") });
				} catch (Exception e) {
					// Failures are logged and swallowed, and the tb_session update below is still
					// attempted.
					Log.e("SQLLite 5", str_sql+"=====error msg"+e.getMessage());
				}
				// Keeps the session summary in step with the latest line; if no tb_session row
				// exists for this id, the update changes nothing.
				str_sql = "update tb_session set last_say=?,last_time=? where session_id=?";
				try {
					mSQLiteDatabase.execSQL(str_sql, new Object[] {
							sent.get("what"),
							sent.get("what_time"),
							UserID });
				} catch (Exception e) {
					Log.e("SQLLite 6", str_sql+"=====error msg"+e.getMessage());
				}
				break;
			// A failed row stays in the list, and getView paints it with the send_error colour.
			case 2:
				((HashMap<String, String>) msg.obj).put("send_faild", "true");
				((HashMap<String, String>) msg.obj).put("is_send", "false");
				((MyUserSayAdapter) mListView.getAdapter())
						.notifyDataSetChanged();
				break;
			case 3:
				// Rows newer than the last read, appended after those already shown.
				mTalkList.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				((MyUserSayAdapter) mListView.getAdapter())
						.notifyDataSetChanged();
				break;
			case 4:
				Toast.makeText(User_TalkActivity.this, "关注成功,您可以在主页地图上查看好友位置",
						1000).show();
				break;
			case 5:
				Toast.makeText(User_TalkActivity.this, "由于网络原因关注失败！",
						1000).show();
				break;
			case 6:
				Toast.makeText(User_TalkActivity.this, "取消关注成功！", 1000).show();
				break;
			case 7:
				Toast.makeText(User_TalkActivity.this, "由于网络原因取消关注失败！",
						1000).show();
				break;
			}
		}
	};//消息类，说话
	/**
	 * The reload runs on its own thread because Init_List_View queries the database, and the rows
	 * come back to the UI thread as message 3.
	 */
	private BroadcastReceiver MessageReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Thread th = new Thread() {
					@Override
					public void run() {
						mHandler.obtainMessage(3, Init_List_View()).sendToTarget();
					}
				};
				th.start();
			} catch (Exception e) {
				Log.e("error", e.getMessage());
			}
		}
	};

	@Override
	// 返回程序
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent intent;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mAttion.equals("normal")) {
					intent = new Intent(User_TalkActivity.this,
							BusMainActivity.class);
				} else if (mAttion.equals("special2")) {
					intent = new Intent(User_TalkActivity.this,
							RoomTalkActivity.class);
					intent.putExtra("id", RoomID);
					intent.putExtra("busw", Busw);
					intent.setAction("normal");
				} else {
					intent = new Intent(User_TalkActivity.this,
							ItemizedOverlayDemo.class);
					intent.putExtra("location", ((BMapApiDemoApp) getApplication())
							.getmNowLocation());
				}
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// Reads the rows after the last one read; the caller hands them to the UI thread.
	private synchronized ArrayList<HashMap<String, String>> Init_List_View() {
		// synchronized because the initial load and broadcast reloads run on separate threads and
		// both read and advance mStrNow.
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		try {
			// A null or empty UserID yields an empty list and leaves mStrNow unchanged.
			if (UserID != null && !UserID.equals("")) {
				String str_sql = "";
				String[] args;
				// what_time strings use yyyy-MM-dd HH:mm:ss, so comparing them as text orders them
				// by time. A row stamped one second after mStrNow is returned, while one in the
				// same second is not.
				if (mStrNow.equals("")) {
					str_sql = "select user_id,what,what_time from tb_session_detail where session_id = ? order by what_time";
					args = new String[] { UserID };
				} else {
					// Lines from this device are excluded because Send_What has already added them
					// to mTalkList, so reading them back would show them twice.
					str_sql = "select user_id,what,what_time from tb_session_detail where what_time>?"
							+ " and session_id = ?"
							+ " and user_id <> ?"
							+ " order by what_time";
					args = new String[] { mStrNow, UserID,
							String.valueOf(android_id) };
				}
				Cursor cur = mSQLiteDatabase.rawQuery(str_sql, args);
				if (cur != null && cur.moveToFirst()) {
					do {
						HashMap<String, String> mp = new HashMap<String, String>();
						mp.put("user_id", cur.getString(0));
						mp.put("what", cur.getString(1));
						mp.put("what_time", cur.getString(2));
						// Rows read back are treated as settled: no spinner and no failure colour.
						mp.put("is_send", "false");
						mp.put("send_faild", "false");
						// Rows are ordered by time, so after the loop mStrNow holds the newest
						// timestamp read.
						mStrNow = cur.getString(2);
						rows.add(mp);
					} while (cur.moveToNext());
					cur.close();
				} else if (cur != null)
					cur.close();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return rows;
	}

	/**
	 * Returns the external storage root path when media is mounted and null otherwise, so callers
	 * must check for null.
	 */
	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		String stdPic = null;
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
			System.out.println("sd路径是：" + sdDir.toString());
			stdPic = sdDir.toString();
		}
		return stdPic;
	}

	/**
	 * Avatar shown for the other user's lines, chosen in init_view.
	 */
	private Bitmap mBitmap;
	private String Setting_UserPic_Key = "uri";
	/**
	 * Own avatar for this device's lines; it stays unset if decoding fails.
	 */
	private Bitmap mBitmapMe;

	@Override
	// 同步先前保存的位图的资源
	protected void onStart() {
		SharedPreferences preferences = getSharedPreferences(Setting_File, MODE_PRIVATE);
		String url_string = preferences.getString(Setting_UserPic_Key, "");
		try {
			ContentResolver cr = this.getContentResolver();
			InputStream in = cr.openInputStream(Uri.parse(url_string));
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			if (bmp != null) {
				mBitmapMe = UserInfoActivity.convertBitmapPix(bmp, 88, 92);
			}
		} catch (IOException e) {
			Log.e("Exception", e.getMessage(), e);
		}
		super.onStart();
	}

	/**
	 * Deletes the detail rows and then the session row for UserID, and clears the list on screen.
	 * mStrNow is kept, so later incremental reads still fetch only rows newer than it.
	 */
	private void deleterecord() {
		String str_sql = "delete from tb_session_detail where session_id =?";
		try {
			mSQLiteDatabase.execSQL(str_sql, new Object[] { UserID });
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		str_sql = "delete from tb_session where session_id =?";
		try {
			mSQLiteDatabase.execSQL(str_sql, new Object[] { UserID });
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		mTalkList.clear();
		((MyUserSayAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}
	@Override
	//释放资源
	protected void onDestroy() {
		// Undoes the registerReceiver call made in onCreate.
		unregisterReceiver(MessageReceive);
		mSQLiteDatabase.close();
		super.onDestroy();
	}
	@Override
	//创建主函数
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_talk);
		IntentFilter myIntentFilter = new IntentFilter();
		// The action name must match the one used by whatever broadcasts new messages.
		myIntentFilter.addAction("update_user_say");
		registerReceiver(MessageReceive, myIntentFilter);
		mStrNow = "";
		// Opened before init_view, because init_view starts the first read on a worker thread.
		mSQLiteDatabase = this.openOrCreateDatabase(
				getFilesDir() + "/mywuxidb.db", MODE_PRIVATE, null);
		init_view();
	}

	private void init_view() {
		mWhat = (EditText) User_TalkActivity.this.findViewById(R.id.what);
		android_id = Settings.Secure.getString(User_TalkActivity.this
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		mListView = (ListView) findViewById(R.id.listview);
		mTextTitle = (TextView) findViewById(R.id.tx1);
		Intent intent = getIntent();
		// RoomID and Busw are only used to return to RoomTalkActivity when the action is
		// "special2".
		RoomID = intent.getStringExtra("line_id");
		Busw = intent.getStringExtra("line_Name");
		mAttion = intent.getAction();
		mSession_ID = intent.getStringExtra("session_id");
		// The other user's id. It is the session key in the database, id_dest in server calls, and
		// the test in getView for whose avatar a row shows.
		UserID = intent.getStringExtra("userid");
		mTextTitle.setText(intent.getStringExtra("username"));
		String pic_name = intent.getStringExtra("pic_name");
		// The start animation slides the panel down from one own-height above into place, and the
		// end animation slides it back up. fillAfter holds the final position, and the end
		// listener sets GONE so bt2's toggle sees the panel as hidden.
		mSetting_Anim_Start = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		mSetting_Anim_Start.setDuration(200);
		mSetting_Anim_Start.setFillAfter(true);
		mSetting_Anim_End = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		mSetting_Anim_End.setDuration(200);
		mSetting_Anim_End.setFillAfter(true);
		mSetting_Anim_End.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lly.setVisibility(View.GONE);
			}
		});
		lly = (LinearLayout) findViewById(R.id.ll1);
		// Touching the list hides the open panel. Returning false lets the list still scroll.
		this.mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (lly.getVisibility() == View.VISIBLE) {
					lly.startAnimation(mSetting_Anim_End);
				}
				return false;
			}
		});
		ImageButton bt2 = (ImageButton) findViewById(R.id.bt2);
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lly.getVisibility() == View.GONE) {
					lly.setVisibility(View.VISIBLE);
					lly.startAnimation(mSetting_Anim_Start);
				} else {
					lly.startAnimation(mSetting_Anim_End);
				}
			}
		});
		// Sends a GET with Attion=12, with this device as id_source and UserID as id_dest. A 200
		// posts 4, an exception posts 5, and any other status posts nothing, so no toast appears.
		Button guanzhu = (Button) findViewById(R.id.guanzhu);
		guanzhu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Thread th = new Thread() {
					@Override
					public void run() {
						try {
							String uri = "http://talkserver.example:9090/Default.aspx?Attion=12&id_source="
									+ URLEncoder.encode(android_id)
									+ "&id_dest=" + URLEncoder.encode(UserID);
							HttpGet httpRequest = new HttpGet(uri);
							HttpClient httpclient = new DefaultHttpClient();
							HttpResponse httpResponse = httpclient
									.execute(httpRequest);
							if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								mHandler.obtainMessage(4).sendToTarget();
							}
						} catch (Exception e) {
							mHandler.obtainMessage(5).sendToTarget();
						}
						super.run();
					}
				};
				th.start();
			}
		});
		// Opens the map with action "User_TalkActivity" and this chat's user id. Unlike the back
		// button, it does not finish this activity.
		Button frindslocation = (Button) findViewById(R.id.frindslocation);
		frindslocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(User_TalkActivity.this,
						ItemizedOverlayDemo.class);
				intent.putExtra("location",
						((BMapApiDemoApp) getApplication()).getmNowLocation());
				intent.putExtra("userid", UserID);
				intent.setAction("User_TalkActivity");
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		// Same request as guanzhu but with Attion=13, posting 6 on a 200 and 7 on an exception.
		Button quxiaoguanzhu = (Button) findViewById(R.id.quxiaoguanzhu);
		quxiaoguanzhu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Thread th = new Thread() {
					@Override
					public void run() {
						try {
							String uri = "http://talkserver.example:9090/Default.aspx?Attion=13&id_source="
									+ URLEncoder.encode(android_id)
									+ "&id_dest=" + URLEncoder.encode(UserID);
							HttpGet httpRequest = new HttpGet(uri);
							HttpClient httpclient = new DefaultHttpClient();
							HttpResponse httpResponse = httpclient
									.execute(httpRequest);
							if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								mHandler.obtainMessage(6).sendToTarget();
							}
						} catch (Exception e) {
							mHandler.obtainMessage(7).sendToTarget();
						}
						super.run();
					}
				};
				th.start();
			}
		});
		// The delete runs on the UI thread. The toast always appears because deleterecord logs and
		// swallows database errors.
		Button shanchu = (Button) findViewById(R.id.shanchu);
		shanchu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleterecord();
				Toast.makeText(User_TalkActivity.this, "删除成功", 1000).show();
			}
		});
		// Other user's avatar, in order: the local file <sd>/WuXiBus/<pic_name>.jpg; then the
		// text_touxiang drawable if pic_name is null or empty; otherwise a remote download from
		// the server's smallimage folder, falling back to the drawable on error.
		String pt = getSDPath();
		File filepic = null;
		if (pt != null) {
			filepic = new File(pt + File.separator + "WuXiBus" + File.separator
					+ pic_name + ".jpg");
		}
		// filepic is non-null whenever pt is, so testing pt first keeps exists() from being called
		// on null.
		if (pt != null && filepic.exists()) {
			mBitmap = BitmapFactory.decodeFile(filepic.toString());
		} else if (pic_name == null || (pic_name != null && pic_name.equals(""))) {
			mBitmap = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.text_touxiang)).getBitmap();
		} else {
			remoteImage
					.setRemoteImageListener(
							"http://talkserver.example:9090/smallimage/" + pic_name
									+ ".jpg",
							new LoadRemoteImage.OnRemoteImageListener() {
								@Override
								public void onRemoteImage(Bitmap image) {
									// Only the field is set; rows already drawn keep their old
									// image until the list redraws them.
									mBitmap = image;
								}

								@Override
								public void onError(String error) {
									mBitmap = ((BitmapDrawable) getResources()
											.getDrawable(
													R.drawable.text_touxiang))
											.getBitmap();
								}
							});
		}
		Button back = (Button) User_TalkActivity.this.findViewById(R.id.bt1);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (mAttion.equals("normal")) {
					intent = new Intent(User_TalkActivity.this,
							BusMainActivity.class);
				} else if (mAttion.equals("special2")) {
					intent = new Intent(User_TalkActivity.this,
							RoomTalkActivity.class);
					intent.putExtra("id", RoomID);
					intent.putExtra("busw", Busw);
					intent.setAction("normal");
				} else {
					intent = new Intent(User_TalkActivity.this,
							ItemizedOverlayDemo.class);
					intent.putExtra("location", ((BMapApiDemoApp) getApplication())
							.getmNowLocation());
				}

				startActivity(intent);
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);
				finish();
			}
		});
		final Button bt = (Button) User_TalkActivity.this.findViewById(R.id.bt3);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is ignored. Send_What appends the new row synchronously, so this
				// refresh shows it right away with a spinner.
				if (!mWhat.getText().toString().equals("")) {
					Send_What();
					((MyUserSayAdapter) mListView.getAdapter())
							.notifyDataSetChanged();
				}
			}
		});
		Thread th = new Thread() {
			@Override
			public void run() {
				mHandler.obtainMessage(0, Init_List_View()).sendToTarget();
			}
		};
		th.start();
	}//初始化页面
	/**
	 * Text of the last line sent. Send_What ignores input identical to it: "hi" then "hi" sends
	 * once, while "hi", "ok", "hi" sends all three.
	 */
	private String mWhatStr = "";
	private void Send_What() {
		//发送文字
		if (!mWhatStr.equals(mWhat.getText().toString())) {
			mWhatStr = mWhat.getText().toString();
			// Same format as the stored what_time, so lexical ordering in Init_List_View and
			// parsing in getView both work.
			DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = format1.format(new Date());
			// The handler marks this same map object, so the right row updates even if the list
			// has changed meanwhile.
			final HashMap<String, String> mp = new HashMap<String, String>();
			mp.put("user_id", android_id);
			mp.put("what", mWhatStr);
			mp.put("what_time", date);
			mp.put("is_send", "true");
			mp.put("send_faild", "false");
			mTalkList.add(mp);
			mWhat.setText("");
			final int pos = mTalkList.size() - 1;
			Thread th = new Thread() {
				@Override
				public void run() {
					try {
						// Multipart POST with three UTF-8 text parts: sender device id, recipient
						// UserID and the text.
						HttpPost post = new HttpPost(
								"http://talkserver.example:9090/usersay.aspx");
						HttpClient httpClient = new DefaultHttpClient();
						MultipartEntity entity = new MultipartEntity();
						entity.addPart("user_id_source", new StringBody(
								android_id, Charset.forName("UTF-8")));
						entity.addPart("user_id_dest", new StringBody(UserID,
								Charset.forName("UTF-8")));
						entity.addPart("what", new StringBody(mp.get("what"), Charset
								.forName("UTF-8")));
						post.setEntity(entity);
						HttpResponse response = httpClient.execute(post);
						/* 若状态码为200 ok */
						int stateCode = response.getStatusLine().getStatusCode();
						StringBuffer sb = new StringBuffer();
						// The body is read only on a 200. Any other status leaves sb empty, which
						// counts as a failure below.
						if (stateCode == HttpStatus.SC_OK) {
							HttpEntity result = response.getEntity();
							if (result != null) {
								InputStream is = result.getContent();
								BufferedReader br = new BufferedReader(
										new InputStreamReader(is));
								String tempLine;
								while ((tempLine = br.readLine()) != null) {
									sb.append(tempLine);
								}
							}
						}
						// Releases the connection whether or not the body was read.
						post.abort();
						// readLine drops line breaks and the lines are joined, so a body of "OK"
						// plus a newline passes, but "OK", newline, "OK" becomes "OKOK" and fails.
						if (sb.toString().equals("OK")) {
							Message msg = mHandler.obtainMessage(1, mp);
							msg.arg1 = pos;
							msg.sendToTarget();
						} else {
							Message msg = mHandler.obtainMessage(2, mp);
							msg.arg1 = pos;
							msg.sendToTarget();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Network or parsing errors mark the row failed the same way as a non-OK
						// reply.
						mHandler.obtainMessage(2, mp).sendToTarget();
					}
				}
			};
			th.start();
		}
	}
	private String RoomID = "";
	private String Busw = "";
	private LinearLayout lly = null;
	private TranslateAnimation mSetting_Anim_Start = null;
	private TranslateAnimation mSetting_Anim_End = null;

	/**
	 * Reads mTalkList directly, so notifyDataSetChanged must only run on the UI thread after the
	 * list changes.
	 */
	class MyUserSayAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTalkList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTalkList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHoder holder = null;
				// Recycled rows reuse the ViewHoder kept in the view's tag instead of looking
				// views up again.
				if (convertView == null) {
					convertView = LayoutInflater.from(User_TalkActivity.this)
							.inflate(R.layout.user_say_detail, null);
					holder = new ViewHoder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ViewHoder) convertView.getTag();
				}
				// Rows from UserID are the other user's and get mBitmap and the title name; every
				// other row counts as this device's and is labelled "我".
				if (mTalkList.get(position).get("user_id").equals(UserID)) {
					holder.get_img2().setImageBitmap(mBitmap);
					holder.get_tx_name().setText(mTextTitle.getText());
				} else {
					holder.get_img2().setImageBitmap(mBitmapMe);
					holder.get_tx_name().setText("我");
				}
				if (mTalkList.get(position).get("send_faild").equals("true")) {
					holder.get_rl().setBackgroundResource(R.color.send_error);
				} else {
					holder.get_rl().setBackgroundResource(R.color.send_nomal);
				}
				// The loading image's background is an AnimationDrawable, started while is_send is
				// "true" and stopped otherwise.
				if (mTalkList.get(position).get("is_send").equals("false")) {
					holder.get_img_loading().setVisibility(View.GONE);
					AnimationDrawable am = (AnimationDrawable) holder
							.get_img_loading().getBackground();
					am.stop();
				} else {
					holder.get_img_loading().setVisibility(View.VISIBLE);
					AnimationDrawable am = (AnimationDrawable) holder
							.get_img_loading().getBackground();
					am.start();
				}
				// A line from today shows only its time and older lines show only their date. The
				// space is at index 10, so today gives " HH:mm:ss" with the leading space kept,
				// while an older day gives "yyyy-MM-dd".
				String str2 = mTalkList.get(position).get("what_time");
				SimpleDateFormat sdf1 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date d = sdf1.parse(str2);
				Date d2 = new Date();
				if (d.getMonth() == d2.getMonth()
						&& d.getYear() == d2.getYear()
						&& d.getDate() == d2.getDate()) {
					str2 = str2.substring(str2.indexOf(" "), str2.length());
				} else {
					str2 = str2.substring(0, str2.indexOf(" "));
				}
				holder.get_tx_time_page2().setText(str2);
				holder.get_last_say().setText(mTalkList.get(position).get("what"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			return convertView;
		}
	}//适配器
}
