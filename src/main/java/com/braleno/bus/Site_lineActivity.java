/*
 * Shows the stops of one bus line in both directions, loaded from a local SQLite database, and
 * asks a web service where the next buses are for a chosen stop. A loader thread fills mUpSites
 * and mDownSites and posts message 0 to mHandler. Taps on a stop row, a map popup or a row of the
 * other-lines list start background HTTP requests; their parsed answers come back as message 2 or
 * 3, and message 4 reports an exception. The worker threads only store a parsed answer in mNowSite
 * or mNowSite2 and post a message; the handler on the main thread then writes the row fields and
 * swaps the map overlays. The flag mUpOrDown records which of the two lists is on screen, and the
 * row indexes used for searching are read against it.
 */
package com.braleno.bus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Site_lineActivity extends MapActivity {
	/**
	 * Title text view inside the map popup, written by OverItemT.onTap; being static, one value is
	 * shared by every instance of this activity.
	 */
	static TextView text = null;
	/**
	 * Popup bubble added to the map in onCreate; hidden until a marker is tapped, and hidden again
	 * by any other tap on the map.
	 */
	static View mPopView = null;
	/**
	 * Map view; whether it is visible decides if message 2 also redraws the markers and what the
	 * back key closes first.
	 */
	static MapView mMapView = null;
	/**
	 * Device identifier sent as the Key parameter of every realtime bus request.
	 */
	private String android_id;
	/**
	 * Direction label shown above the map, only while the map is visible.
	 */
	private TextView mTows;
	/**
	 * Overlay with the live bus positions; message 2 removes it and adds a new one each time
	 * instead of updating it.
	 */
	private OverItemT mBusNow = null;
	/**
	 * Overlay with all stops of the shown direction, built in mode 0 so tapping a popup searches
	 * that stop.
	 */
	private OverItemT overitem = null;
	/**
	 * Overlay with a single marker for the stop being queried, built in mode 1 so its popup starts
	 * no search.
	 */
	private OverItemT selectpostion = null;
	private final String TAG = "Site_lineActivity";
	/**
	 * Launch extras: line id, line name, and kind and pm of a stop to search at once. mKind and
	 * mPm are later rewritten by each search and by the direction toggle to the kind and pm last
	 * used.
	 */
	private String mLineName = "", mKind = "", mPm = "", mId = "";
	/**
	 * Opened in onCreate and closed in onDestroy; used by the main thread and by the loader and
	 * other-lines worker threads.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	/**
	 * Also holds the stop name while the other-lines list is shown, and SearchBus(int) stores that
	 * text as sitename_x in the stop history.
	 */
	private TextView mTitle = null;// 线路名称
	private ListView mList_view_site = null;
	/**
	 * Loading layer: shown before each background job and hidden by the handler; while visible it
	 * blocks taps on the stop list and the direction toggle.
	 */
	private LinearLayout mLyLoading = null;
	/**
	 * Shows mShijian, the text read from tb_cnbusw together with the stops.
	 */
	private TextView title_tx_1 = null;
	/**
	 * True while mUpSites is the shown list and false while mDownSites is; a search sends kind 0
	 * for the first and kind 1 for the second.
	 */
	private boolean mUpOrDown = false;
	/**
	 * URL built by the latest SearchBus() call; its worker thread reads this field when it runs.
	 */
	private String mGetUrl = "";
	/**
	 * Parsed realtime answer for the selected stop of this line; set by a worker thread, read by
	 * message 2, and reset to null when the direction is toggled.
	 */
	private busnowHandler mNowSite = null;
	/**
	 * Name of the SharedPreferences file that keeps a non-empty gaoshi text from the server.
	 */
	private String Setting_File = "ADB_SETTINGS";
	/**
	 * Parsed realtime answer for one row of the other-lines list, read by message 3.
	 */
	private busnowHandler mNowSite2 = null;
	/**
	 * Stops of kind 0 in pm order; each map holds sitename_x, pm, site_search_index, xzhandb and
	 * yzhandb from the database plus the display fields imgbus and time.
	 */
	private ArrayList<HashMap<String, String>> mUpSites = new ArrayList<HashMap<String, String>>();
	/**
	 * Stops of kind 1, with the same keys as mUpSites.
	 */
	private ArrayList<HashMap<String, String>> mDownSites = new ArrayList<HashMap<String, String>>();
	/**
	 * Starts at -1; once a stop is chosen it points into whichever list mUpOrDown marks as shown.
	 */
	private int site_view_select_index = -1;// 站点list中的索引
	private RelativeLayout mRlerror = null;// 出错弹出层
	/**
	 * mShijian holds the shijian column of the line row and is put into title_tx_1 by message 0.
	 */
	private String mShijian = "", mString2 = "";

	/**
	 * List adapter for one direction's stops; it reads the same row maps the handler edits, so the
	 * handler changes rows in place and then only calls notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> mArr;

		public MyAdapter(ArrayList<HashMap<String, String>> arr) {
			// The adapter keeps a reference to the given list, so rows changed in mUpSites or
			// mDownSites show up here.
			mArr = arr;
		}

		public int getCount() {
			return mArr.size();
		}

		public Object getItem(int position) {
			return mArr.get(position);
		}

		public long getItemId(int position) {
			// Always 0; the click handlers work from the position and never from this id.
			return 0;
		}

		/**
		 * Binds one stop row: imgbus picks the icon, time fills the note line, and the more button
		 * opens the other lines that pass through this stop. An exception while binding is
		 * swallowed and the view is returned as it stands.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				Viewhoder holder = null;
				final HashMap<String, String> mp = mArr.get(position);
				// Recycled row views carry their Viewhoder in the tag, so the child lookups are
				// done only once per row view.
				if (convertView == null) {
					convertView = LayoutInflater.from(Site_lineActivity.this)
							.inflate(R.layout.list_site_item, null);
					holder = new Viewhoder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (Viewhoder) convertView.getTag();
				}
				// imgbus "1" marks the queried stop, "2" marks a stop where a bus is, and any
				// other value hides the icon.
				if (mp.get("imgbus").equals("1")) {
					holder.get_ImageView().setImageResource(
							R.drawable.current_stop);
					holder.get_ImageView().setVisibility(View.VISIBLE);
				} else if (mp.get("imgbus").equals("2")) {
					holder.get_ImageView().setImageResource(
							R.drawable.bus_arrival);
					holder.get_ImageView().setVisibility(View.VISIBLE);
				} else {
					holder.get_ImageView().setVisibility(View.GONE);
				}
				// An empty time hides the note line entirely instead of showing a blank line.
				if (mp.get("time").equals("")) {
					holder.get_view().setVisibility(View.GONE);
				} else {
					holder.get_view().setVisibility(View.VISIBLE);
					holder.get_view().setText(mp.get("time"));
				}
				holder.get_sitename_x().setText(mp.get("sitename_x"));
				// A new listener is set on each bind so a recycled row always opens the stop at
				// its current position.
				holder.get_more().setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The loading layer stays until message 1 arrives; the title switches to
						// the stop name, which SearchBus(int) later writes into the stop history.
						mLyLoading.setVisibility(View.VISIBLE);
						mTitle.setText(mArr.get(position).get("sitename_x"));
						try {
							// The database queries run off the main thread; init_more_lines hands
							// its result back as message 1.
							Thread init_morelines = new Thread() {
								public void run() {
									HashMap<String, String> mp = mArr.get(position);
									init_more_lines(mp);
									super.run();
								}
							};
							init_morelines.start();
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
						}
					}
				});
			} catch (Exception e) {
			}
			return convertView;
		}
	}

	/**
	 * Caches the child views of one row; each getter looks its view up on first use and returns
	 * the cached one afterwards.
	 */
	class Viewhoder {
		private TextView tx_time,sitename_x;
		private ImageView img_bus;
		private Button bt_more;
		private View parentView;

		public Viewhoder(View view) {
			parentView = view;
		}

		public TextView get_sitename_x() {
			if (sitename_x == null) {
				sitename_x = (TextView) parentView.findViewById(R.id.sitename_x);
			}
			return sitename_x;
		}

		public TextView get_view() {
			if (tx_time == null) {
				tx_time = (TextView) parentView.findViewById(R.id.tx_time);
			}
			return tx_time;
		}

		public ImageView get_ImageView() {
			if (img_bus == null) {
				img_bus = (ImageView) parentView.findViewById(R.id.img_bus);
			}
			return img_bus;
		}

		public Button get_more() {
			if (bt_more == null) {
				bt_more = (Button) parentView.findViewById(R.id.bt_more);
			}
			return bt_more;
		}
	}

	// 接受其它线程传来的消息
	private Handler mHandler = new Handler() {
		// Applies background results on the main thread: 0 shows a direction's stop list, 1 shows
		// the lines through a stop, 2 places the live buses for the chosen stop, 3 fills one row
		// of the other-lines list, and 4 shows the error layer. An exception is logged and the
		// rest of that message is skipped.
		public void handleMessage(Message msg) {
			try {
				busnow tempbusnow;
				int i = 0, site_search_index, distence;
				boolean find, cur;
				Drawable marker;
				HashMap<String, String> mp = null;
				switch (msg.what) {
				// A request ended in an exception; the error layer replaces the loading layer.
				case 4:
					mLyLoading.setVisibility(View.GONE);
					mRlerror.setVisibility(View.VISIBLE);
					break;
				// Only the first bus of mNowSite2 is used, and only the row at msg.arg1 is
				// changed; the loop just finds that row.
				case 3:
					mLyLoading.setVisibility(View.GONE);
					ListViewMoreLineAdapter my = (ListViewMoreLineAdapter) mList_view_site
							.getAdapter();
					for (int i1 = 0; i1 < my.getCount(); i1++) {
						if (i1 == msg.arg1) {
							// With no distance only the location text is shown; otherwise the note
							// reads time, location and distance, e.g. time T, location L and
							// distance 3 give "于T到达:L,距离:3站".
							if (mNowSite2.getBusList().get(0).getDistance()
									.equals("")) {
								((HashMap<String, String>) (my.getItem(i1)))
										.put(
												"near",
												mNowSite2.getBusList()
														.get(0).getLocation());
							} else {
								((HashMap<String, String>) (my.getItem(i1)))
										.put(
												"near",
												"于"
														+ mNowSite2
																.getBusList()
																.get(0).getTime()
														+ "到达:"
														+ mNowSite2
																.getBusList()
																.get(0)
																.getLocation()
														+ ",距离:"
														+ mNowSite2
																.getBusList()
																.get(0)
																.getDistance()
														+ "站");
							}
						}
					}
					my.notifyDataSetChanged();
					break;
				case 2:// 更新公交位置
					mLyLoading.setVisibility(View.GONE);
					// mNowSite is null before the first answer and after a direction toggle, so
					// this message then only hides the loading layer.
					if (mNowSite != null) {
						MyAdapter my1 = (MyAdapter) mList_view_site
								.getAdapter();
						// The selected row of the shown list; its site_search_index is the base
						// for every bus position computed below.
						HashMap<String, String> selectedSite = (HashMap<String, String>) my1
								.getItem(site_view_select_index);
						// The markers are rebuilt only while the map is visible; opening the map
						// sends this message again so they are drawn then.
						if (mMapView.getVisibility() == View.VISIBLE) {
							ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
							mp = new HashMap<String, String>();
							// The queried stop's coordinates come from the shown list at the
							// selected index.
							if (mUpOrDown) {
								mp.put("xzhandb", mUpSites.get(site_view_select_index)
										.get("xzhandb"));
								mp.put("yzhandb", mUpSites.get(site_view_select_index)
										.get("yzhandb"));
							} else {
								mp
										.put("xzhandb", mDownSites.get(
												site_view_select_index).get(
												"xzhandb"));
								mp
										.put("yzhandb", mDownSites.get(
												site_view_select_index).get(
												"yzhandb"));
							}
							mp.put("sitename_x", "当前查询位置");
							arr.add(mp);
							marker = getResources().getDrawable(
									R.drawable.current_stop_2);
							marker.setBounds(0, 0, marker
									.getIntrinsicWidth(), marker
									.getIntrinsicHeight());// 图片加载
							// Old overlays are removed before new ones are added, so markers do
							// not pile up across searches.
							if (selectpostion != null)
								mMapView.getOverlays().remove(selectpostion);
							selectpostion = new OverItemT(marker,
									Site_lineActivity.this, mHandler, arr, 1);
							mMapView.getOverlays().add(selectpostion);
							arr = new ArrayList<HashMap<String, String>>();
							// One bus: either a text-only answer or a count of stops before the
							// queried stop.
							if (mNowSite.getBusList().size() == 1) {
								tempbusnow = mNowSite.getBusList().get(0);
								// No distance means the server gave only a text; the marker is put
								// on the first stop of the shown list and labelled with that text.
								if (tempbusnow.getDistance().equals("")) {
									mp = new HashMap<String, String>();
									if (mUpOrDown) {
										mp.put("xzhandb", mUpSites.get(0).get(
												"xzhandb"));
										mp
												.put("yzhandb", mUpSites.get(0).get(
														"yzhandb"));
									} else {
										mp.put("xzhandb", mDownSites.get(0).get(
												"xzhandb"));
										mp.put("yzhandb", mDownSites.get(0).get(
												"yzhandb"));
									}
									mp.put("sitename_x", tempbusnow.getLocation());
									arr.add(mp);
								} else {
									// distence is the number of stops the bus is before the
									// queried stop. A value of 0 or less opens the error layer;
									// text that is not a number throws and is logged by the outer
									// catch.
									distence = Integer.parseInt(tempbusnow
											.getDistance());
									if (distence > 0) {
										mp = new HashMap<String, String>();
										// When the bus is further back than the start of the shown
										// list, it is sought by site_search_index in both lists.
										// Example: selected index 1 with site_search_index 21 and
										// distance 3: 1 - 3 < 0, so the row whose
										// site_search_index is 18 is looked up.
										if (site_view_select_index - distence < 0) {
											find = false;
											if (mUpOrDown)
												site_search_index = Integer
														.parseInt(mUpSites.get(
																site_view_select_index)
																.get(
																		"site_search_index"))
														- distence;
											else
												site_search_index = Integer
														.parseInt(mDownSites
																.get(
																		site_view_select_index)
																.get(
																		"site_search_index"))
														- distence;
											// mDownSites is searched first and mUpSites only if
											// nothing matched; if neither matches, the entry keeps
											// no coordinates and OverItemT leaves it off the map.
											for (i = 0; i < mDownSites.size(); i++) {
												if (Integer
														.parseInt(mDownSites
																.get(i)
																.get(
																		"site_search_index")) == site_search_index) {
													find = true;
													mp
															.put(
																	"xzhandb",
																	mDownSites
																			.get(
																					i)
																			.get(
																					"xzhandb"));
													mp
															.put(
																	"yzhandb",
																	mDownSites
																			.get(
																					i)
																			.get(
																					"yzhandb"));
													// The label names the direction by the first stop of
													// the list other than the one the match came from,
													// then the arrival time and the stop count.
													mp
															.put(
																	"sitename_x",
																	"方向:"
																			+ mUpSites
																					.get(
																							0)
																					.get(
																							"sitename_x")
																			+ "到站时间: "
																			+ mNowSite
																					.getBusList()
																					.get(
																							0)
																					.getTime()
																			+ ",距离:"
																			+ mNowSite
																					.getBusList()
																					.get(
																							0)
																					.getDistance()
																			+ "站");
													break;
												}
											}
											if (!find) {
												for (i = 0; i < mUpSites.size(); i++) {
													if (Integer
															.parseInt(mUpSites
																	.get(i)
																	.get(
																			"site_search_index")) == site_search_index) {
														find = true;
														mp
																.put(
																		"xzhandb",
																		mUpSites
																				.get(
																						i)
																				.get(
																						"xzhandb"));
														mp
																.put(
																		"yzhandb",
																		mUpSites
																				.get(
																						i)
																				.get(
																						"yzhandb"));
														mp
																.put(
																		"sitename_x",
																		"方向:"
																				+ mDownSites
																						.get(
																								0)
																						.get(
																								"sitename_x")
																				+ "到站时间: "
																				+ mNowSite
																						.getBusList()
																						.get(
																								0)
																						.getTime()
																				+ ",距离:"
																				+ mNowSite
																						.getBusList()
																						.get(
																								0)
																						.getDistance()
																				+ "站");
														break;
													}
												}
											}
										} else {
											// Otherwise the bus is on the shown list, distence
											// rows before the queried stop; e.g. selected index 5
											// and distance 2 give row 3.
											if (mUpOrDown) {
												mp
														.put(
																"xzhandb",
																mUpSites
																		.get(
																				site_view_select_index
																						- distence)
																		.get(
																				"xzhandb"));
												mp
														.put(
																"yzhandb",
																mUpSites
																		.get(
																				site_view_select_index
																						- distence)
																		.get(
																				"yzhandb"));
												mp
														.put(
																"sitename_x",
																"方向:"
																		+ mDownSites
																				.get(
																						0)
																				.get(
																						"sitename_x")
																		+ "到站时间: "
																		+ mNowSite
																				.getBusList()
																				.get(
																						0)
																				.getTime()
																		+ ",距离:"
																		+ mNowSite
																				.getBusList()
																				.get(
																						0)
																				.getDistance()
																		+ "站");
											} else {
												mp
														.put(
																"xzhandb",
																mDownSites
																		.get(
																				site_view_select_index
																						- distence)
																		.get(
																				"xzhandb"));
												mp
														.put(
																"yzhandb",
																mDownSites
																		.get(
																				site_view_select_index
																						- distence)
																		.get(
																				"yzhandb"));
												mp
														.put(
																"sitename_x",
																"方向:"
																		+ mUpSites
																				.get(
																						0)
																				.get(
																						"sitename_x")
																		+ "到站时间: "
																		+ mNowSite
																				.getBusList()
																				.get(
																						0)
																				.getTime()
																		+ ",距离:"
																		+ mNowSite
																				.getBusList()
																				.get(
																						0)
																				.getDistance()
																		+ "站");
											}
										}
										// The entry is added even when no row matched; without
										// coordinates it simply gets no marker.
										arr.add(mp);
									} else {
										mRlerror.setVisibility(View.VISIBLE);
									}
								}
							} else if (mNowSite.getBusList().size() == 2) {
								tempbusnow = mNowSite.getBusList().get(0);
								distence = Integer.parseInt(tempbusnow
										.getDistance());
								if (distence > 0) {
									mp = new HashMap<String, String>();
									if (site_view_select_index - distence < 0) {
										find = false;
										if (mUpOrDown)
											site_search_index = Integer
													.parseInt(mUpSites.get(
															site_view_select_index)
															.get(
																	"site_search_index"))
													- distence;
										else
											site_search_index = Integer
													.parseInt(mDownSites.get(
															site_view_select_index)
															.get(
																	"site_search_index"))
													- distence;
										for (i = 0; i < mDownSites.size(); i++) {
											if (Integer .parseInt(mDownSites
													.get(i).get("site_search_index")) == site_search_index) {
												find = true;
												mp.put("xzhandb", mDownSites.get(i)
														.get("xzhandb"));
												mp.put("yzhandb", mDownSites.get(i)
														.get("yzhandb"));
												mp
														.put(
																"sitename_x",
																"方向:"
																		+ mUpSites
																				.get(
																						0)
																				.get(
																						"sitename_x")
																		+ "到站时间: "
																		+ mNowSite
																				.getBusList()
																				.get(
																						0)
																				.getTime()
																		+ ",距离:"
																		+ mNowSite
																				.getBusList()
																				.get(
																						0)
																				.getDistance()
																		+ "站");
												break;
											}
										}
										if (!find) {
											for (i = 0; i < mUpSites.size(); i++) {
												if (Integer .parseInt(mUpSites
														.get(i).get("site_search_index")) == site_search_index) {
													find = true;
													mp.put("xzhandb", mUpSites.get(i)
															.get("xzhandb"));
													mp.put("yzhandb", mUpSites.get(i)
															.get("yzhandb"));
													mp
															.put(
																	"sitename_x",
																	"方向:"
																			+ mDownSites
																					.get(
																							0)
																					.get(
																							"sitename_x")
																			+ "到站时间: "
																			+ mNowSite
																					.getBusList()
																					.get(
																							0)
																					.getTime()
																			+ ",距离:"
																			+ mNowSite
																					.getBusList()
																					.get(
																							0)
																					.getDistance()
																			+ "站");
													break;
												}
											}
										}
									} else {
										if (mUpOrDown) {
											mp.put("xzhandb", mUpSites.get(
													site_view_select_index
															- distence).get(
													"xzhandb"));
											mp.put("yzhandb", mUpSites.get(
													site_view_select_index
															- distence).get(
													"yzhandb"));
											mp
													.put(
															"sitename_x",
															"方向:"
																	+ mDownSites
																			.get(
																					0)
																			.get(
																					"sitename_x")
																	+ "到站时间: "
																	+ mNowSite
																			.getBusList()
																			.get(
																					0)
																			.getTime()
																	+ ",距离:"
																	+ mNowSite
																			.getBusList()
																			.get(
																					0)
																			.getDistance()
																	+ "站");
										} else {
											mp.put("xzhandb", mDownSites.get(
													site_view_select_index
															- distence).get(
													"xzhandb"));
											mp.put("yzhandb", mDownSites.get(
													site_view_select_index
															- distence).get(
													"yzhandb"));
											mp
													.put(
															"sitename_x",
															"方向:"
																	+ mUpSites
																			.get(
																					0)
																			.get(
																					"sitename_x")
																	+ "到站时间: "
																	+ mNowSite
																			.getBusList()
																			.get(
																					0)
																			.getTime()
																	+ ",距离:"
																	+ mNowSite
																			.getBusList()
																			.get(
																					0)
																			.getDistance()
																	+ "站");
										}
									}
									arr.add(mp);
								} else {
									mRlerror.setVisibility(View.VISIBLE);
								}
								// The second bus goes through the same steps with its own distance
								// and time.
								tempbusnow = mNowSite.getBusList().get(1);
								distence = Integer.parseInt(tempbusnow
										.getDistance());
								if (distence > 0) {
									mp = new HashMap<String, String>();
									if (site_view_select_index - distence < 0) {
										find = false;
										if (mUpOrDown)
											site_search_index = Integer
													.parseInt(mUpSites.get(
															site_view_select_index)
															.get(
																	"site_search_index"))
													- distence;
										else
											site_search_index = Integer
													.parseInt(mDownSites.get(
															site_view_select_index)
															.get(
																	"site_search_index"))
													- distence;
										for (i = 0; i < mDownSites.size(); i++) {
											if (Integer .parseInt(mDownSites
													.get(i).get("site_search_index")) == site_search_index) {
												find = true;
												mp.put("xzhandb", mDownSites.get(i)
														.get("xzhandb"));
												mp.put("yzhandb", mDownSites.get(i)
														.get("yzhandb"));
												mp
														.put(
																"sitename_x",
																"方向:"
																		+ mUpSites
																				.get(
																						0)
																				.get(
																						"sitename_x")
																		+ "到站时间: "
																		+ mNowSite
																				.getBusList()
																				.get(
																						1)
																				.getTime()
																		+ ",距离:"
																		+ mNowSite
																				.getBusList()
																				.get(
																						1)
																				.getDistance()
																		+ "站");
												break;
											}
										}
										if (!find) {
											for (i = 0; i < mUpSites.size(); i++) {
												if (Integer .parseInt(mUpSites
														.get(i).get("site_search_index")) == site_search_index) {
													find = true;
													mp.put("xzhandb", mUpSites.get(i)
															.get("xzhandb"));
													mp.put("yzhandb", mUpSites.get(i)
															.get("yzhandb"));
													mp
															.put(
																	"sitename_x",
																	"方向:"
																			+ mDownSites
																					.get(
																							0)
																					.get(
																							"sitename_x")
																			+ "到站时间: "
																			+ mNowSite
																					.getBusList()
																					.get(
																							1)
																					.getTime()
																			+ ",距离:"
																			+ mNowSite
																					.getBusList()
																					.get(
																							1)
																					.getDistance()
																			+ "站");
													break;
												}
											}
										}
									} else {
										if (mUpOrDown) {
											mp.put("xzhandb", mUpSites.get(
													site_view_select_index
															- distence).get(
													"xzhandb"));
											mp.put("yzhandb", mUpSites.get(
													site_view_select_index
															- distence).get(
													"yzhandb"));
											mp
													.put(
															"sitename_x",
															"方向:"
																	+ mDownSites
																			.get(
																					0)
																			.get(
																					"sitename_x")
																	+ "到站时间: "
																	+ mNowSite
																			.getBusList()
																			.get(
																					1)
																			.getTime()
																	+ ",距离:"
																	+ mNowSite
																			.getBusList()
																			.get(
																					1)
																			.getDistance()
																	+ "站");
										} else {
											mp.put("xzhandb", mDownSites.get(
													site_view_select_index
															- distence).get(
													"xzhandb"));
											mp.put("yzhandb", mDownSites.get(
													site_view_select_index
															- distence).get(
													"yzhandb"));
											mp
													.put(
															"sitename_x",
															"方向:"
																	+ mUpSites
																			.get(
																					0)
																			.get(
																					"sitename_x")
																	+ "到站时间: "
																	+ mNowSite
																			.getBusList()
																			.get(
																					1)
																			.getTime()
																	+ ",距离:"
																	+ mNowSite
																			.getBusList()
																			.get(
																					1)
																			.getDistance()
																	+ "站");
										}
									}
									arr.add(mp);
								} else {
									mRlerror.setVisibility(View.VISIBLE);
								}
							}
							// All bus entries share one overlay in mode 1, so tapping a bus marker
							// only shows its popup.
							marker = getResources().getDrawable(
									R.drawable.bus_arrival_2);
							marker.setBounds(0, 0, marker
									.getIntrinsicWidth(), marker
									.getIntrinsicHeight());// 图片加载
							if (mBusNow != null)
								mMapView.getOverlays().remove(mBusNow);
							mBusNow = new OverItemT(marker,
									Site_lineActivity.this, mHandler, arr, 1);
							mMapView.getOverlays().add(mBusNow);
							// invalidate makes the map redraw with the swapped overlays right
							// away.
							if (mMapView.getVisibility() == View.VISIBLE)
								mMapView.invalidate();
						}
						// The list rows are updated whether or not the map is shown.
						if (mNowSite.getBusList().size() == 1) {
							tempbusnow = mNowSite.getBusList().get(0);
							// Text-only answer: the queried row gets icon 1 and the text, and
							// every other row is cleared.
							if (tempbusnow.getDistance().equals("")) {
								// 只有到站时间
								for (int i1 = 0, count = my1.getCount(); i1 < count; i1++) {
									mp = (HashMap<String, String>) my1.getItem(i1);
									if (i1 == site_view_select_index) {
										mp.put("imgbus", "1");
										mp.put("time", tempbusnow
												.getLocation());
									} else {
										mp.put("imgbus", "0");
										mp.put("time", "");
									}
								}
							} else {
								distence = Integer.parseInt(tempbusnow
										.getDistance());
								if (distence > 0) {
									cur = false;
									// cur tells whether the bus lies inside the shown list: true
									// when the first row's site_search_index is at most the bus's
									// computed index. Example: first row 10, selected row 15,
									// distance 3 give target 12, so cur is true and the row with
									// 12 gets icon 2; with distance 7 the target is 8, cur is
									// false and only the selected row is marked.
									mp = (HashMap<String, String>) my1.getItem(0);
									site_search_index = Integer
											.parseInt(selectedSite
													.get("site_search_index"))
											- distence;
									if (Integer.parseInt(mp
											.get("site_search_index")) <= site_search_index)
										cur = true;
									for (i = 0; i < my1.getCount(); i++) {
										mp = (HashMap<String, String>) my1.getItem(i);
										// The queried row always gets icon 1; its text only
										// differs by whether the bus lies in this list.
										if (i == site_view_select_index
												&& !cur) {
											mp.put("imgbus", "1");
											mp.put("time", "距离本站: "
													+ tempbusnow.getDistance()
													+ "站");
										} else if (i == site_view_select_index) {
											mp.put("imgbus", "1");
											mp.put("time", "最近一班距离本站: "
													+ tempbusnow.getDistance()
													+ "站");
										} else if (Integer.parseInt(mp
												.get("site_search_index")) == site_search_index
												&& cur) {
											mp.put("time", "到站时间: "
													+ tempbusnow.getTime()
													+ ",距离:"
													+ tempbusnow.getDistance()
													+ "站");
											mp.put("imgbus", "2");
										} else {
											mp.put("imgbus", "0");
											mp.put("time", "");
										}
									}
								} else {
									mRlerror.setVisibility(View.VISIBLE);
								}
							}
						} else if (mNowSite.getBusList().size() == 2) {
							// With two buses, cur comes from the first bus and also decides
							// whether the second bus's row is marked.
							tempbusnow = mNowSite.getBusList().get(0);
							distence = Integer.parseInt(tempbusnow
									.getDistance());
							if (distence > 0) {
								cur = false;
								mp = (HashMap<String, String>) my1.getItem(0);
								site_search_index = Integer.parseInt(selectedSite
										.get("site_search_index"))
										- distence;
								// Stop index of the second bus, found the same way from its own
								// distance.
								int site_search_index2 = Integer.parseInt(selectedSite
										.get("site_search_index"))
										- Integer
												.parseInt(mNowSite
														.getBusList().get(1)
														.getDistance());
								if (Integer.parseInt(mp
										.get("site_search_index")) <= site_search_index)
									cur = true;
								for (i = 0; i < my1.getCount(); i++) {
									mp = (HashMap<String, String>) my1.getItem(i);
									if (i == site_view_select_index && !cur) {
										mp.put("imgbus", "1");
										mp.put("time", "距离本站: "
												+ tempbusnow.getDistance()
												+ "站");
									} else if (i == site_view_select_index) {
										mp.put("imgbus", "1");
										mp.put("time", "距离本站: "
												+ tempbusnow.getDistance()
												+ "站");
									} else if (Integer.parseInt(mp
											.get("site_search_index")) == site_search_index
											&& cur) {
										mp.put("time", "到站时间: "
												+ tempbusnow.getTime() + ",距离:"
												+ tempbusnow.getDistance()
												+ "站");
										mp.put("imgbus", "2");
									} else if (Integer.parseInt(mp
											.get("site_search_index")) == site_search_index2
											&& cur) {
										mp.put("time", "到站时间: "
												+ mNowSite.getBusList()
														.get(1).getTime()
												+ ",距离:"
												+ mNowSite.getBusList()
														.get(1).getDistance()
												+ "站");
										mp.put("imgbus", "2");
									} else {
										mp.put("imgbus", "0");
										mp.put("time", "");
									}
								}
							} else {
								mRlerror.setVisibility(View.VISIBLE);
							}
						} else {
							mRlerror.setVisibility(View.VISIBLE);
						}
						// Rows were changed in place, so the adapter is only told to redraw.
						my1.notifyDataSetChanged();
					}
					break;
				case 1:// 显示经过该站点的其它线路
					mLyLoading.setVisibility(View.GONE);
					// msg.obj is the list built by init_more_lines. With this adapter set, item
					// taps go to SearchBus(int) and the back key or title back button send message
					// 0 to return to the stop list.
					ArrayList<HashMap<String, String>> arr = (ArrayList<HashMap<String, String>>) msg.obj;
					mList_view_site.setAdapter(new ListViewMoreLineAdapter(arr,
							Site_lineActivity.this));
					break;
				case 0: // 设置线路站点list信息
					mLyLoading.setVisibility(View.GONE);
					// mKind is null only when the launch intent had no kind and no search or
					// toggle has happened yet; once set, returning from the other-lines list also
					// takes this branch, showing that kind's list and searching the stop at mPm
					// again.
					if (mKind != null) {
						// Kind "0" ends with mUpSites shown and kind "1" with mDownSites; the flag
						// is first set to the opposite because the next lines flip it.
						if (mKind.equals("0"))
							mUpOrDown = false;
						else
							mUpOrDown = true;
						if (!mUpOrDown) {
							mUpOrDown = true;
							mList_view_site.setAdapter(new MyAdapter(mUpSites));
						} else {
							mUpOrDown = false;
							mList_view_site.setAdapter(new MyAdapter(
									mDownSites));
						}
						// mPm is used directly as the row index, e.g. pm "4" selects the fifth row
						// of the shown list.
						site_view_select_index = Integer.parseInt(mPm);
						mList_view_site.setSelection(site_view_select_index);
						SearchBus();
					} else {
						// Without a kind the list follows the updown extra: false, from "0", shows
						// mUpSites, and true shows mDownSites.
						if (!mUpOrDown) {
							mList_view_site.setAdapter(new MyAdapter(mUpSites));
							mUpOrDown = true;
						} else {
							mList_view_site
									.setAdapter(new MyAdapter(mDownSites));
							mUpOrDown = false;
						}
					}
					title_tx_1.setText(mShijian);
					mTitle.setText(mLineName);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		mSQLiteDatabase.close();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The database is opened first because init_view, called below, starts the loader thread
		// that queries it.
		mSQLiteDatabase = openOrCreateDatabase(getFilesDir()
				+ "/mywuxidb.db", SQLiteDatabase.OPEN_READWRITE, null);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_view);
		// Device id used as the Key parameter in request URLs.
		android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		Intent intent = getIntent();
		mId = intent.getStringExtra("id");
		mAttion = intent.getAction();
		mLineName = intent.getStringExtra("busw");
		mKind = intent.getStringExtra("kind");
		mPm = intent.getStringExtra("pm");
		// updown only matters while mKind is null; message 0 then shows mUpSites for "0" and
		// mDownSites for any other value.
		if (intent.getStringExtra("updown") != null)
			if (intent.getStringExtra("updown").equals("0"))
				mUpOrDown = false;// 上行
			else
				mUpOrDown = true;// 下行
		// Starts the loader thread. Its message 0 is handled only after onCreate returns, because
		// the handler runs on this main thread's queue, so the map set up below is ready by then.
		init_view();
		BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
		// One map manager lives on the application object and is created only once; later
		// instances of this screen reuse it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		// 如果使用地图SDK，请初始化地图Activity
		super.initMapActivity(app.mBMapMan);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		// 设置启用内置的缩放控件
		mMapView.setDrawOverlayWhenZooming(true);
		mMapView.getController().setZoom(14);
		// Without a known location the map keeps its default center.
		if (app.getmNowLocation() != null)
			// 用给定的经纬度构造一个GeoPoint，单位是微度 (度 * 1E6)
			mMapView.getController().setCenter(
					new GeoPoint((int) (app.getmNowLocation()
							.getLatitude() * 1E6), (int) (app
							.getmNowLocation().getLongitude() * 1E6)));
		// The popup is added once at the top left, hidden, and moved to a marker's point by
		// OverItemT.onTap.
		mPopView = super.getLayoutInflater().inflate(R.layout.popview_line,
				null);
		mMapView.addView(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.TOP_LEFT));
		mPopView.setVisibility(View.GONE);
		// The location overlay is switched on in onResume and off in onPause.
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
		text = (TextView) mPopView.findViewById(R.id.image);
	}

	@Override
	protected void onPause() {
		// Stops location, compass and the shared map manager while the screen is not in front;
		// onResume starts them again.
		BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		if (app.mBMapMan != null) {
			app.mBMapMan.stop();
		}
		super.onPause();
	}

	/**
	 * Created in onCreate; onResume and onPause use it, so they rely on onCreate having run first.
	 */
	private MyLocationOverlay mLocationOverlay = null;

	@Override
	protected void onResume() {
		BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		app.mBMapMan.start();
		super.onResume();
	}

	/**
	 * Action of the launch intent; the back key and the title back button use it to pick where to
	 * go when leaving.
	 */
	private String mAttion = "";

	// 初始化线路站点
	private void init_lines_site() {
		// Runs on the loader thread: fills mUpSites with kind 0 and mDownSites with kind 1 stops
		// of line mId in pm order, reads the line's shijian, then posts message 0. The lists are
		// only appended to, so this must run once per activity; if a query throws, the error is
		// logged and message 0 is not sent.
		try {
			String str_sql = "select sitename_x,pm,site_search_index,xzhandb,yzhandb  from tb_cnbus where kind=0 and xid = ?"
					+ " order by pm";
			Cursor cur = mSQLiteDatabase.rawQuery(str_sql, new String[] { mId });
			HashMap<String, String> tmp;
			// An empty result leaves the list empty; the cursor is closed in either case.
			if (cur != null && cur.moveToFirst()) {
				do {
					tmp = new HashMap<String, String>();
					tmp.put("sitename_x", cur.getString(0));
					tmp.put("pm", cur.getString(1));
					tmp.put("site_search_index", cur.getString(2));
					// Every row starts with imgbus "0" and an empty time, so getView always finds
					// both keys.
					tmp.put("imgbus", "0");
					tmp.put("time", "");
					tmp.put("xzhandb", cur.getString(3));
					tmp.put("yzhandb", cur.getString(4));
					mUpSites.add(tmp);
				} while (cur.moveToNext());
				cur.close();
			} else if (cur != null)
				cur.close();
			//获取shijian
			str_sql = "select shijian from tb_cnbusw where id = ?";
			cur = mSQLiteDatabase.rawQuery(str_sql, new String[] { mId });
			if (cur != null && cur.moveToFirst()) {
				mShijian = cur.getString(0);
				cur.close();
			} else if (cur != null)
				cur.close();
			str_sql = "select sitename_x,pm,site_search_index,xzhandb,yzhandb from tb_cnbus where kind=1 and xid = ?"
							+ " order by pm";
			cur = mSQLiteDatabase.rawQuery(str_sql, new String[] { mId });
			if (cur != null && cur.moveToFirst()) {
				do {
					tmp = new HashMap<String, String>();
					tmp.put("sitename_x", cur.getString(0));
					tmp.put("pm", cur.getString(1));
					tmp.put("site_search_index", cur.getString(2));
					tmp.put("imgbus", "0");
					tmp.put("time", "");
					tmp.put("xzhandb", cur.getString(3));
					tmp.put("yzhandb", cur.getString(4));
					mDownSites.add(tmp);
				} while (cur.moveToNext());
				cur.close();
			} else if (cur != null)
				cur.close();
			mHandler.obtainMessage(0).sendToTarget();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Required by MapActivity; this screen draws no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Back unwinds one layer per press: the error layer, the other-lines list, the loading layer,
	 * then the map; only when none is open does it leave the screen. Each early return skips
	 * super.onKeyDown, so that press only closes the one layer.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mRlerror.getVisibility() == View.VISIBLE) {
					mRlerror.setVisibility(View.GONE);
					return false;
				} else if (mList_view_site.getAdapter() instanceof ListViewMoreLineAdapter) {
					mHandler.obtainMessage(0).sendToTarget();
					return false;
				} else if (mLyLoading.getVisibility() == View.VISIBLE) {
					mLyLoading.setVisibility(View.GONE);
					return false;
				} else if (mMapView.getVisibility() == View.VISIBLE) {
					mMapView.setVisibility(View.GONE);
					mTows.setVisibility(View.GONE);
					mList_view_site.setVisibility(View.VISIBLE);
					return false;
				}else{
					Intent intent;
					// The launch action picks the way out: back to ItemizedOverlayDemo, a plain
					// finish for HuanChengDetail, otherwise the main screen with the current
					// location.
					if(mAttion.equals("ItemizedOverlayDemo")){
						intent = new Intent(this,ItemizedOverlayDemo.class);
					}else if(mAttion.equals("HuanChengDetail")){
						finish();
						return super.onKeyDown(keyCode, event);
					}else{
						BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
						intent = new Intent(this,BusMainActivity.class);
						intent.putExtra("location", app.getmNowLocation());
					}
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// 初始化界面
	private void init_view() {
		// 获取标题部分
		mTitle = (TextView) findViewById(R.id.line_name);// 线路名称
		mList_view_site = (ListView) findViewById(R.id.site_list_view);
		mLyLoading = (LinearLayout) findViewById(R.id.lyloading);
		title_tx_1 = (TextView) findViewById(R.id.title_tx_1);
		mRlerror = (RelativeLayout) findViewById(R.id.rlerror);
		mTows = (TextView)findViewById(R.id.tows);
		// 点击了地图
		ImageButton siteMap = (ImageButton) findViewById(R.id.site_map);
		// Opening the map rebuilds the stop markers for the shown list, swaps the list for the
		// map, and sends message 2 so the last answer's bus markers are drawn too.
		siteMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Drawable marker = getResources().getDrawable(
						R.drawable.map_marker);
				marker.setBounds(0, 0, marker
						.getIntrinsicWidth(), marker.getIntrinsicHeight());// 图片加载
				if (overitem != null)
					mMapView.getOverlays().remove(overitem);
				// The label shows the last stop of the shown list, if it has any. Mode 0 lets a
				// popup tap start a search for that stop.
				if (mUpOrDown){
					overitem = new OverItemT(marker, Site_lineActivity.this,mHandler, mUpSites, 0);
					if (!mUpSites.isEmpty())
						mTows.setText("方向:"+mUpSites.get(mUpSites.size()-1).get("sitename_x"));
				}
				else{
					overitem = new OverItemT(marker, Site_lineActivity.this, mHandler, mDownSites, 0);
					if (!mDownSites.isEmpty())
						mTows.setText("方向:"+mDownSites.get(mDownSites.size()-1).get("sitename_x"));
				}
				mMapView.getOverlays().add(overitem);
				mMapView.setVisibility(View.VISIBLE);
				mTows.setVisibility(View.VISIBLE);
				mList_view_site.setVisibility(View.GONE);
				mTitle.setText(mLineName);
				mHandler.obtainMessage(2).sendToTarget();
			}
		});
		// 收藏
		Button siteAction = (Button) findViewById(R.id.site_shoucang);
		// Toggles the favorite for this line: an existing tb_shoucang row with id mId is deleted,
		// otherwise a row with the id and line name is inserted.
		siteAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					String str_sql = "select id,busw from tb_shoucang where id=?";
					Cursor cur = mSQLiteDatabase.rawQuery(str_sql, new String[] { mId });
					if (cur != null && cur.moveToFirst()) {
						str_sql = "delete from tb_shoucang where id=?";
						mSQLiteDatabase.execSQL(str_sql, new Object[] { mId });
						Toast.makeText(Site_lineActivity.this, "已取消本车聊天室收藏", 1000)
								.show();
						cur.close();
					} else {
						if (cur != null)
							cur.close();
						String str_sql1 = "insert into tb_shoucang(id,busw) values(?,?)";
						Toast.makeText(Site_lineActivity.this, "本车聊天室收藏成功", 1000)
								.show();
						mSQLiteDatabase.execSQL(str_sql1, new Object[] { mId, mLineName });
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		});
		// 进入论坛
		ImageButton siteForum = (ImageButton) findViewById(R.id.site_luntan);
		siteForum.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Site_lineActivity.this,
						RoomTalkActivity.class);
				intent.putExtra("id", mId);
				intent.putExtra("busw", mLineName);
				intent.setAction("special");
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		Button m_bt_close = (Button) findViewById(R.id.btclose);
		m_bt_close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mRlerror.setVisibility(View.GONE);
			}
		});
		ImageButton myStore = (ImageButton) findViewById(R.id.title_back);
		// Title back button: closes the map or returns from the other-lines list first, otherwise
		// leaves the screen the same way as the back key; unlike the back key it does not close
		// the error or loading layers.
		myStore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mMapView.getVisibility() == View.VISIBLE) {
					mMapView.setVisibility(View.GONE);
					mTows.setVisibility(View.GONE);
					mList_view_site.setVisibility(View.VISIBLE);
				} else if (mList_view_site.getAdapter() instanceof ListViewMoreLineAdapter) {
					mHandler.obtainMessage(0).sendToTarget();
				} else {
					Intent intent;
					if(mAttion.equals("ItemizedOverlayDemo")){
						intent = new Intent(Site_lineActivity.this,ItemizedOverlayDemo.class);
					}else if(mAttion.equals("HuanChengDetail")){
						finish();
						return ;
					}else{
						BMapApiDemoApp app = (BMapApiDemoApp) getApplication();
						intent = new Intent(Site_lineActivity.this,BusMainActivity.class);
						intent.putExtra("location", app.getmNowLocation());
					}
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
					finish();
				}
			}
		});
		ImageButton mBtBack = (ImageButton) findViewById(R.id.site_back);
		// Switches direction, ignored while loading or when mDownSites is empty. It swaps the
		// adapter, records the new kind, drops both realtime answers and the bus and query
		// markers; on a visible map it rebuilds the stop markers and sends message 2, which with
		// mNowSite null only hides the loading layer.
		mBtBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTitle.setText(mLineName);
				if (mLyLoading.getVisibility() != View.VISIBLE
						&& mDownSites.size() != 0) {
					if (!mUpOrDown) {
						mList_view_site.setAdapter(new MyAdapter(mUpSites));
						mKind = "0";
					} else {
						mList_view_site.setAdapter(new MyAdapter(mDownSites));
						mKind = "1";
					}
					// Flipped after the adapter is set, so mUpOrDown again names the list on
					// screen.
					mUpOrDown = !mUpOrDown;
					mNowSite = null;
					mNowSite2 = null;
					if (mBusNow != null) {
						mMapView.getOverlays().remove(mBusNow);
					}
					if (selectpostion != null)
						mMapView.getOverlays().remove(selectpostion);
					if (mMapView.getVisibility() == View.VISIBLE) {
						if (mPopView.getVisibility() == View.VISIBLE)
							mPopView.setVisibility(View.GONE);
						Drawable marker = getResources().getDrawable(
								R.drawable.map_marker);
						marker.setBounds(0, 0, marker
								.getIntrinsicWidth(), marker
								.getIntrinsicHeight());// 图片加载
						if (overitem != null)
							mMapView.getOverlays().remove(overitem);
						if (mUpOrDown){
							overitem = new OverItemT(marker, Site_lineActivity.this,mHandler, mUpSites, 0);
							// Here the label uses the first stop of the other list, while the map
							// button uses the last stop of the shown list.
							mTows.setText("方向:"+mDownSites.get(0).get("sitename_x"));
						}
						else{
							overitem = new OverItemT(marker, Site_lineActivity.this,mHandler, mDownSites, 0);
							mTows.setText("方向:"+mUpSites.get(0).get("sitename_x"));
						}
						mMapView.getOverlays().add(overitem);
						mHandler.obtainMessage(2).sendToTarget();
					}
				}
			}
		});
		// Loads the stop lists off the main thread; the result comes back as message 0.
		Thread init_lines_site = new Thread() {
			public void run() {
				init_lines_site();
				super.run();
			}
		};
		init_lines_site.start();
		// On the stop list, taps are ignored while the loading or error layer is up; on the
		// other-lines list a tap searches the line of that row.
		mList_view_site.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (parent.getAdapter() instanceof MyAdapter) {
					if (mLyLoading.getVisibility() == View.VISIBLE
							|| mRlerror.getVisibility() == View.VISIBLE) {
					} else {
						site_view_select_index = position;
						SearchBus();
					}
				} else {
					SearchBus(position);
				}
			}
		});
	}

	/**
	 * Looks up the live buses for one row of the other-lines list: records the visit in tb_history
	 * and tb_history_site, shows the loading layer, and fetches on a worker thread that stores the
	 * parse in mNowSite2 and posts message 3 with the row position, or message 4 on an exception.
	 */
	private void SearchBus(int pos){
		final ListViewMoreLineAdapter my = (ListViewMoreLineAdapter) mList_view_site
				.getAdapter();
		final HashMap<String, String> mp = (HashMap<String, String>) my.getItem(pos);
		// The request carries the row's line id, kind and pm plus the device id.
		final String url = "http://bus-server.example:9090/Default.aspx?Attion=2&Lid="
				+ mp.get("id") + "&Lkind=" + mp.get("kind") + "&Lpm="
				+ mp.get("pm")+"&Key="+android_id;
		DateFormat format1 = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		String date = format1.format(new Date());
		// If the insert throws, the existing history row for this line gets the new time instead.
		try{
			String str_sql = "insert into tb_history(id,busw,time)"
					+ " values(?,?,?)";
			mSQLiteDatabase.execSQL(str_sql, new Object[] { mp.get("id"), mp.get("busw"), date });
		}catch(Exception e){
			try {
				String str_sql = "update tb_history set time= ? where id=?";
				mSQLiteDatabase.execSQL(str_sql, new Object[] { date, mp.get("id") });
			} catch (Exception e2) {
				Log.e(TAG, e.getMessage());
			}
		}
		String key = mp.get("id") + "_" + mp.get("kind") + "_" + mp.get("pm");
		try {
			String str_sql = "insert into tb_history_site(id,xid,kind,pm,time,busw,sitename_x)"
					+ " values(?,?,?,?,?,?,?)";
			mSQLiteDatabase.execSQL(str_sql, new Object[] { key, mp.get("id"),
					mp.get("kind"), mp.get("pm"), date,
					mp.get("busw"), String.valueOf(mTitle.getText()) });
		} catch (Exception e) {
			try {
				String str_sql = "update tb_history_site set time= ? where id=?";
				mSQLiteDatabase.execSQL(str_sql, new Object[] { date, key });
			} catch (Exception e2) {
				Log.e(TAG, e.getMessage());
			}
		}
		mLyLoading.setVisibility(View.VISIBLE);
		Thread threadSearchBus = new Thread() {
			public void run() {
				try {
					Log.d(TAG, "start search");
					HttpGet httpRequest = new HttpGet(url);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					// Only a 200 answer is parsed and reported; for any other status no message is
					// sent.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String strResult = EntityUtils.toString(httpResponse.getEntity());
						mNowSite2 = parserXMl(strResult);
						// A non-empty gaoshi text is kept in the settings file under the key
						// "gaoshi".
						if (mNowSite2.getGaoshi() != null
								&& !mNowSite2.getGaoshi().equals("")) {
							SharedPreferences settings = getSharedPreferences(Setting_File, MODE_PRIVATE);
							SharedPreferences.Editor edit = settings.edit();
							edit.putString("gaoshi", mNowSite2.getGaoshi());
							edit.commit();
						}
						Log.v(TAG, strResult);
						Message msg = mHandler.obtainMessage(3);
						// arg1 tells message 3 which row of the other-lines list to fill.
						msg.arg1 = pos;
						msg.sendToTarget();
					}
					Log.d(TAG, "end search");
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					mHandler.obtainMessage(4).sendToTarget();
				}
				super.run();
			}
		};
		threadSearchBus.start();
	}
	/**
	 * Looks up the live buses for the row at site_view_select_index of the shown list, so that
	 * index must be valid for it. It sets mPm and mKind to that row's pm and the list's kind,
	 * records tb_history_site, and fetches on a worker thread that stores mNowSite and posts
	 * message 2, or message 4 on an exception.
	 */
	private void SearchBus() {
		HashMap<String, String> mp;
		if (mUpOrDown) {// 上行
			mp = mUpSites.get(site_view_select_index);
		} else {
			mp = mDownSites.get(site_view_select_index);
		}
		mPm = mp.get("pm");
		// mDownSites is queried as kind 1 and mUpSites as kind 0, matching the kind each list was
		// loaded with.
		if (!mUpOrDown) {
			mGetUrl = "http://bus-server.example:9090/Default.aspx?Attion=2&Lid=" + mId
					+ "&Lkind=" + 1 + "&Lpm=" + mPm+"&Key="+android_id;
			mKind = "1";
		} else {
			mGetUrl = "http://bus-server.example:9090/Default.aspx?Attion=2&Lid=" + mId
					+ "&Lkind=" + 0 + "&Lpm=" + mPm+"&Key="+android_id;
			mKind = "0";
		}
		DateFormat format1 = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		String date = format1.format(new Date());
		// Same id_kind_pm key as the other-lines search, so both searches update one history row
		// per stop.
		String key = mId + "_" + mKind + "_" + mPm;
		try {
			String str_sql = "insert into tb_history_site(id,xid,kind,pm,time,busw,sitename_x) values(?,?,?,?,?,?,?)";
			mSQLiteDatabase.execSQL(str_sql, new Object[] { key, mId, mKind,
					mPm, date, mLineName, mp.get("sitename_x") });
		} catch (Exception e) {
			try {
				String str_sql = "update tb_history_site set time= ? where id=?";
				mSQLiteDatabase.execSQL(str_sql, new Object[] { date, key });
			} catch (Exception e1) {
				Log.e(TAG, e.getMessage());
			}
		}
		mLyLoading.setVisibility(View.VISIBLE);
		Thread thread_getbus = new Thread() {
			public void run() {
				try {
					Log.d("Site_lineActivity", "start search");
					HttpGet httpRequest = new HttpGet(mGetUrl);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String strResult = EntityUtils.toString(httpResponse.getEntity());
						mNowSite = parserXMl(strResult);
						if (mNowSite.getGaoshi() != null
								&& !mNowSite.getGaoshi().equals("")) {
							SharedPreferences settings = getSharedPreferences(Setting_File, MODE_PRIVATE);
							SharedPreferences.Editor edit = settings.edit();
							edit.putString("gaoshi", mNowSite.getGaoshi());
							edit.commit();
						}
						Log.v(TAG, strResult);
						mHandler.obtainMessage(2).sendToTarget();
					}
					Log.d("Site_lineActivity", "end search");
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					mHandler.obtainMessage(4).sendToTarget();
				}
				super.run();
			}
		};
		thread_getbus.start();
	}

	/**
	 * Parses the server XML with a namespace-aware SAX reader into a new busnowHandler. Parse
	 * errors are printed and the handler is still returned with whatever it had collected, so
	 * callers always get a non-null result.
	 */
	private busnowHandler parserXMl(String xmlStr) {
		busnowHandler nowbus = new busnowHandler();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(nowbus);
			xmlReader.parse(new InputSource(new StringReader(xmlStr)));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nowbus;
	}

	// 查询经过该站点的其它线路及其终点站
	private void init_more_lines(HashMap<String, String> mp) {
		// Runs on a worker thread: finds every line and direction that has a stop with this name,
		// then reads each one's last stop into sitename_x. near starts empty and is filled by
		// message 3. The list goes out as message 1; on an exception nothing is posted.
		try {
			ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
			String str_sql = "select xid,busw,pm,tb_cnbus.kind from tb_cnbus,tb_cnbusw where xid=tb_cnbusw.id and sitename_x=?";
			Cursor cur = mSQLiteDatabase.rawQuery(str_sql,
					new String[] { String.valueOf(mp.get("sitename_x")) });
			HashMap<String, String> tmp;
			if (cur != null && cur.moveToFirst()) {
				do {
					tmp = new HashMap<String, String>();
					tmp.put("id", cur.getString(0));
					tmp.put("busw", cur.getString(1));
					tmp.put("pm", cur.getString(2));
					tmp.put("kind", cur.getString(3));
					tmp.put("sitename_x", "");
					tmp.put("near", "");
					arr.add(tmp);
				} while (cur.moveToNext());
				cur.close();
			}
			for (int i = 0; i < arr.size(); i++) {
				// Ordering by pm descending makes the first row the final stop of that line in
				// that direction.
				String str_sql1 = "select sitename_x from tb_cnbus where kind="
						+ arr.get(i).get("kind") + " and xid="
						+ arr.get(i).get("id") + " order by pm desc";
				Cursor cur1 = mSQLiteDatabase.rawQuery(str_sql1, null);
				if (cur1 != null && cur1.moveToFirst()) {
					arr.get(i).put("sitename_x", cur1.getString(0));
					cur1.close();
				}
			}
			Message msg = mHandler.obtainMessage(1);
			msg.obj = arr;
			msg.sendToTarget();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Map overlay built from stop row maps; a row becomes a marker only if both xzhandb and
	 * yzhandb are present and non-empty, and mode decides whether tapping the popup starts a
	 * search.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		// 用来存放地图上的覆盖物
		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		// The list row of each marker, as rows without coordinates get none.
		private List<Integer> mRows = new ArrayList<Integer>();
		private Drawable marker;
		private Context mContext;
		private int mode = 0;// 0表示点击气泡时查询公交，1表示不查询
		private Handler mHandler = null;

		public OverItemT(Drawable marker, Context context, Handler handler,
				ArrayList<HashMap<String, String>> mList, int mo) {
			super(boundCenterBottom(marker));
			mode = mo;
			mHandler = handler;
			this.marker = marker;
			mContext = context;
			// 用给定的经纬度构造GeoPoint，单位是微度 (度 * 1E6)
			// 构造OverlayItem的三个参数依次为：item的位置，标题文本，文字片段
			for (int i = 0; i < mList.size(); i++) {
				HashMap<String, String> mp = mList.get(i);
				if (mp.get("yzhandb") != null && mp.get("xzhandb") != null
						&& !mp.get("yzhandb").equals("")
						&& !mp.get("xzhandb").equals("")) {
					// yzhandb is read as the latitude and xzhandb as the longitude, both in
					// degrees scaled to microdegrees, e.g. 31.5 becomes 31500000.
					GeoPoint ge = new GeoPoint((int) (Double.parseDouble(mp
							.get("yzhandb")) * 1E6), (int) (Double
							.parseDouble(mp.get("xzhandb")) * 1E6));
					mGeoList.add(new OverlayItem(ge, mp.get("sitename_x"), ""));
					// Example: if row 1 lacks coordinates, rows 0, 2 and 3 become markers 0, 1 and
					// 2 and mRows holds 0, 2, 3.
					mRows.add(i);
				}
			}

			populate(); // createItem(int)方法构造item。一旦有了数据，在调用其它方法前，首先调用这个方法
		}

		public List<OverlayItem> getmGeoList() {
			return mGeoList;
		}

		public void setmGeoList(List<OverlayItem> mGeoList) {
			this.mGeoList = mGeoList;
		}

		// 自己添加方法
		public void updateOverlay() {
			// 在绘图前，通知ItemizedOverlay，检测是否有更新项
			populate();
		}

		// 覆写ItemizedOverlay类的draw方法，在地图上绘制标识
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			boundCenterBottom(marker);
		}

		// 以下两个方法必须覆写
		@Override
		protected OverlayItem createItem(int i) {
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		// 覆盖物单击事件，弹出气泡
		protected boolean onTap(final int i) {
			// Focuses the tapped marker, moves the shared popup so its bottom centre sits on the
			// marker's point, and shows the marker's title.
			setFocus(mGeoList.get(i));
			// 处理弹出的气泡
			GeoPoint pt = mGeoList.get(i).getPoint();
			// 更新气泡位置,并使之显示
			mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, pt, MapView.LayoutParams.BOTTOM_CENTER));
			mPopView.setVisibility(View.VISIBLE);
			text.setText(mGeoList.get(i).getTitle());
			// The listener is replaced on each tap, so the popup always acts on the last tapped
			// marker.
			mPopView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// In mode 0 the marker's list row is searched by SearchBus.
					if (mode == 0) {
						site_view_select_index = mRows.get(i);
						SearchBus();
					}
				}
			});
			return true;
		}

		// MapView的单击事件
		public boolean onTap(GeoPoint point, MapView mapView) {
			// 隐藏弹出的气泡
			mPopView.setVisibility(View.GONE);
			// The popup is hidden before the superclass handles the tap, so a tap on empty map
			// closes it.
			return super.onTap(point, mapView);
		}
	}
}
