/*
 * Shows up to three route entries passed in the launching intent. Tapping an entry records it in
 * two history tables of a local SQLite database, then opens Site_lineActivity for it. onCreate
 * opens the database and fills the text views according to the "time" extra. Each click listener
 * reads its own group of extras (source_*, dest_*, or the dest_*1 set), tries an insert and, if
 * that throws, updates the existing row's time instead. The listeners share the database handle
 * opened in onCreate, which onDestroy closes.
 */
package com.braleno.bus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HuanChengDetail extends Activity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back starts BusMainActivity explicitly with a right-slide transition and finishes this
		// screen, instead of relying only on the back stack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(HuanChengDetail.this, BusMainActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private TextView one, second, third;
	/**
	 * Opened in onCreate before any listener can run, used by all three click listeners, and
	 * closed in onDestroy.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;

	@Override
	protected void onDestroy() {
		mSQLiteDatabase.close();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ----------------连接数据库
		mSQLiteDatabase = openOrCreateDatabase(getFilesDir() + "/mywuxidb.db", Context.MODE_PRIVATE, null);

		setContentView(R.layout.huanchendetail);
		one = (TextView) findViewById(R.id.one);
		second = (TextView) findViewById(R.id.second);
		third = (TextView) findViewById(R.id.third);
		final Intent receivedIntent = getIntent();
		// The "time" extra picks how many entries show: 2 hides the third view and fills two, 3
		// fills all three. A missing extra (default -1) or any other value leaves all three views
		// untouched.
		if (receivedIntent.getIntExtra("time", -1) == 2) {
			third.setVisibility(View.GONE);
			one.setText(receivedIntent.getStringExtra("source_busw"));
			second.setText(receivedIntent.getStringExtra("dest_busw"));
		} else if (receivedIntent.getIntExtra("time", -1) == 3) {
			one.setText(receivedIntent.getStringExtra("source_busw"));
			second.setText(receivedIntent.getStringExtra("dest_busw"));
			third.setText(receivedIntent.getStringExtra("dest_busw1"));
		}

		// The first entry uses the source_* extras, including "source_sitename" for the site
		// history row.
		one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HuanChengDetail.this, Site_lineActivity.class);
				intent.setAction("BusMainActivity");

				// The fixed-width, zero-padded pattern makes these strings compare in the same
				// order as the times they record. Both history tables get this same value.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date();
				String time = formatter.format(curDate);
				// Insert into the line history; if the row already exists, refresh its time
				try {
					// These extras are put before the insert, so they are already on the intent
					// even when the insert throws and the fallback runs.
					intent.putExtra("id", receivedIntent.getStringExtra("source_id"));
					intent.putExtra("busw", receivedIntent.getStringExtra("source_busw"));
					String str_sql = "insert into tb_history(id,busw,time) values(?,?,?)";
					mSQLiteDatabase.execSQL(str_sql, new Object[] { receivedIntent.getStringExtra("source_id"),
							receivedIntent.getStringExtra("source_busw"), time });

				} catch (Exception e) {
					// Any insert failure is treated as an existing row. The fallback refreshes
					// only time, keyed by id, and leaves busw as stored. If the update also fails,
					// the error is logged and navigation still goes ahead.
					try {
						String str_sql = "update tb_history set time= ? where id=?";
						mSQLiteDatabase.execSQL(str_sql, new Object[] { time, receivedIntent.getStringExtra("source_id") });
					} catch (Exception ee) {
						Log.e(TAG, e.getMessage());
					}

				}

				intent.putExtra("kind", receivedIntent.getStringExtra("source_kind"));
				intent.putExtra("pm", receivedIntent.getStringExtra("source_pm"));

				// Composite key for tb_history_site, so one line id can have several site rows.
				// For example, id "12", kind "1" and pm "3" give "12_1_3". A missing extra appears
				// as "null" in the key.
				String name = receivedIntent.getStringExtra("source_id") + "_" + receivedIntent.getStringExtra("source_kind") + "_"
						+ receivedIntent.getStringExtra("source_pm");
				try {
					String str_sql = "insert into tb_history_site(id,xid,kind,pm,time,busw,sitename_x) values(?,?,?,?,?,?,?)";
					mSQLiteDatabase.execSQL(str_sql, new Object[] { name, receivedIntent.getStringExtra("source_id"),
							receivedIntent.getStringExtra("source_kind"), receivedIntent.getStringExtra("source_pm"), time,
							receivedIntent.getStringExtra("source_busw"), receivedIntent.getStringExtra("source_sitename") });

				} catch (Exception e) {
					try {
						String str_sql = "update tb_history_site set time= ? where id=?";
						mSQLiteDatabase.execSQL(str_sql, new Object[] { time, name });
					} catch (Exception ee) {
						Log.e(TAG, e.getMessage());
					}
				}

				// Every database error above is caught, so this navigation always happens once the
				// listener reaches it. finish() removes this screen from the back stack.
				startActivity(intent);
				HuanChengDetail.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				finish();
			}
		});

		// Same flow as the first entry, but with the dest_* extras. The site name comes from
		// "sitename_x" rather than a dest-prefixed key.
		second.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HuanChengDetail.this, Site_lineActivity.class);
				intent.setAction("BusMainActivity");

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date();
				String time = formatter.format(curDate);
				try {
					intent.putExtra("id", receivedIntent.getStringExtra("dest_id"));
					intent.putExtra("busw", receivedIntent.getStringExtra("dest_busw"));
					String str_sql = "insert into tb_history(id,busw,time) values(?,?,?)";
					mSQLiteDatabase.execSQL(str_sql, new Object[] { receivedIntent.getStringExtra("dest_id"),
							receivedIntent.getStringExtra("dest_busw"), time });

				} catch (Exception e) {
					try {
						String str_sql = "update tb_history set time= ? where id=?";
						mSQLiteDatabase.execSQL(str_sql, new Object[] { time, receivedIntent.getStringExtra("dest_id") });
					} catch (Exception ee) {
						Log.e(TAG, e.getMessage());
					}

				}

				intent.putExtra("kind", receivedIntent.getStringExtra("dest_kind"));
				intent.putExtra("pm", receivedIntent.getStringExtra("dest_pm"));

				String name = receivedIntent.getStringExtra("dest_id") + "_" + receivedIntent.getStringExtra("dest_kind") + "_"
						+ receivedIntent.getStringExtra("dest_pm");
				try {
					String str_sql = "insert into tb_history_site(id,xid,kind,pm,time,busw,sitename_x) values(?,?,?,?,?,?,?)";
					mSQLiteDatabase.execSQL(str_sql, new Object[] { name, receivedIntent.getStringExtra("dest_id"),
							receivedIntent.getStringExtra("dest_kind"), receivedIntent.getStringExtra("dest_pm"), time,
							receivedIntent.getStringExtra("dest_busw"), receivedIntent.getStringExtra("sitename_x") });

				} catch (Exception e) {
					try {
						String str_sql = "update tb_history_site set time= ? where id=?";
						mSQLiteDatabase.execSQL(str_sql, new Object[] { time, name });
					} catch (Exception ee) {
						Log.e(TAG, e.getMessage());
					}
				}

				startActivity(intent);
				HuanChengDetail.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				finish();
			}
		});

		// Uses the extras suffixed with 1. This view can only be tapped when "time" was not 2,
		// because with 2 it is set to GONE.
		third.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HuanChengDetail.this, Site_lineActivity.class);
				intent.setAction("BusMainActivity");

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date();
				String time = formatter.format(curDate);
				try {
					intent.putExtra("id", receivedIntent.getStringExtra("dest_id1"));
					intent.putExtra("busw", receivedIntent.getStringExtra("dest_busw1"));
					String str_sql = "insert into tb_history(id,busw,time) values(?,?,?)";
					mSQLiteDatabase.execSQL(str_sql, new Object[] { receivedIntent.getStringExtra("dest_id1"),
							receivedIntent.getStringExtra("dest_busw1"), time });

				} catch (Exception e) {
					try {
						String str_sql = "update tb_history set time= ? where id=?";
						mSQLiteDatabase.execSQL(str_sql, new Object[] { time, receivedIntent.getStringExtra("dest_id1") });
					} catch (Exception ee) {
						Log.e(TAG, e.getMessage());
					}

				}

				intent.putExtra("kind", receivedIntent.getStringExtra("dest_kind1"));
				intent.putExtra("pm", receivedIntent.getStringExtra("dest_pm1"));

				String name = receivedIntent.getStringExtra("dest_id1") + "_" + receivedIntent.getStringExtra("dest_kind1") + "_"
						+ receivedIntent.getStringExtra("dest_pm1");
				try {
					String str_sql = "insert into tb_history_site(id,xid,kind,pm,time,busw,sitename_x) values(?,?,?,?,?,?,?)";
					mSQLiteDatabase.execSQL(str_sql, new Object[] { name, receivedIntent.getStringExtra("dest_id1"),
							receivedIntent.getStringExtra("dest_kind1"), receivedIntent.getStringExtra("dest_pm1"), time,
							receivedIntent.getStringExtra("dest_busw1"), receivedIntent.getStringExtra("sitename_x1") });

				} catch (Exception e) {
					try {
						String str_sql = "update tb_history_site set time= ? where id=?";
						mSQLiteDatabase.execSQL(str_sql, new Object[] { time, name });
					} catch (Exception ee) {
						Log.e(TAG, e.getMessage());
					}
				}

				startActivity(intent);
				HuanChengDetail.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				finish();
			}
		});

	}

  /**
   * Used by the listeners' error logging. As an instance field it is set during construction,
   * before onCreate or any click can run.
   */
  private String TAG="HuanChengDetail";
}
