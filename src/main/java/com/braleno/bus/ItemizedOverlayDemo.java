/*
 * Shows a map centred on a passed-in location, with a marker overlay built from application data,
 * two hidden popup views and a my-location overlay. A background thread then fetches nearby users
 * over HTTP and adds them as a second overlay. Work crosses threads only through mHandler. Message
 * 1 comes from the fetch thread. A message 2 list of lines gets site names from the local SQLite
 * database on a worker thread and comes back as message 0, which swaps the map for a list. Message
 * 3 recentres the map. Picking a list row records it in two history tables and opens the line
 * screen.
 */
package com.braleno.bus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ItemizedOverlayDemo extends MapActivity 
{
	/**
	 * Set to true while the nearby-user fetch thread runs. While it is true, the back key and back
	 * button do not finish the activity, although BusMainActivity may still be started.
	 */
	private boolean isGet=false;
	private final String TAG="ItemizedOverlayDemo";
	private int iZoom=0;
	private OverItemT overitem=null;
	private ListView mListLineView=null;//可指向的所有线路的list
	private TextView mTitle=null;
	private SQLiteDatabase mSQLiteDatabase =null;
	/**
	 * Read as the list title in message 0 and written as sitename_x into tb_history_site when a
	 * list row is clicked.
	 */
	static String text;//记录站点名字，用于历史记录
	private LinearLayout mLoading=null;
	/**
	 * Both popups are inflated in onCreate, added to the map view at top-left and hidden there.
	 */
	static View mPopView = null; 
	static View mPopView2 = null; 
	static MapView mMapView = null;			
	private NearUserHandler mUserNear=null;
	private String mUserID="";
	/**
	 * Set to an empty string when the intent has no action, so the equals checks in the back
	 * handling never see null.
	 */
	private String mAttion="";//通过该地图的来源活动，由其决定返回的活动选择
	/**
	 * Created as a field, so it binds to the thread that constructs the activity. Views are
	 * touched only in its cases, never in the worker threads.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 2://请求所有该站点所有线路名字
				// Each map must carry "id" and "kind". Entries with no matching tb_cnbus row are
				// dropped from the result.
				ArrayList<HashMap<String, String>> source=(ArrayList<HashMap<String, String>> )msg.obj;
				// The loading panel stays visible and the map unfocusable until message 0 arrives.
				// Focus comes back through the back key or back button.
				mLoading.setVisibility(View.VISIBLE);
				mMapView.setFocusable(false);
				new Thread(){
					public void run(){
						try{
							ArrayList<HashMap<String, String>> tmp=new ArrayList<HashMap<String, String>>();
							for(int i=0;i<source.size();i++)
							{
								HashMap<String, String> mp_tmp=source.get(i);
								String a1=mp_tmp.get("id");
								String a2=mp_tmp.get("kind");
								// Only the first row in descending pm order is used. For rows with
								// pm 3 and 7, the site name of the pm 7 row is attached.
								String str_sql="select "+"sitename_x"+" from "+"tb_cnbus"+" where xid=?"+
								      " and kind=?"+" order by pm desc";
								Cursor cur=mSQLiteDatabase.rawQuery(str_sql, new String[]{a1, a2});
								if(cur!=null&&cur.moveToFirst()){
									// The clone is shallow, so the maps in the source list are
									// left without the sitename_x key.
									HashMap<String, String> tmpp=(HashMap<String, String>)mp_tmp.clone();
								    tmpp.put("sitename_x", cur.getString(0));
								    tmp.add(tmpp);
								    cur.close();
								} else if (cur != null)
									cur.close();
							}
							// The enriched list goes back to the handler's thread as message 0,
							// because this worker must not touch views.
							if(mHandler!=null)
							{
								Message mssg=mHandler.obtainMessage(0);
							    mssg.obj=tmp;
							    mssg.sendToTarget();
							}
							super.run();
						}catch (Exception e) {
						}
					}
				}.start();
				break;
			case 0://事先从数据库摘取后，存入list，在listview中显示出来
				// The map is hidden while the list is shown. Back restores it and resets the
				// title.
				mMapView.setVisibility(View.GONE);
				mLoading.setVisibility(View.GONE);
				ArrayList<HashMap<String, String>> ar = (ArrayList<HashMap<String, String>> )msg.obj;
				mTitle.setText(text);
				mListLineView.setAdapter(new ListViewMoreLineAdapter(ar, ItemizedOverlayDemo.this));
				mListLineView.setVisibility(View.VISIBLE);
				
				break;
			case 1://显示自己和其附近的所有者
				// Relies on mUserNear being assigned before message 1 is sent, which Get_NearUser
				// does. Mode 1 and the nearby-user list distinguish this overlay from the mode 0
				// one built in onCreate.
				Drawable marker=getResources().getDrawable(R.drawable.current_stop);  
				marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
				overitem=new OverItemT(marker, ItemizedOverlayDemo.this,mHandler,1,mUserNear.getmNear(),mUserID);
				ItemizedOverlayDemo.mMapView.getOverlays().add(overitem);
				ItemizedOverlayDemo.mMapView.invalidate();
				Toast.makeText(ItemizedOverlayDemo.this, "附近人加载完毕", 1000).show();
				break;
			case 3:
				// msg.obj must be a GeoPoint, or the cast throws.
				mMapView.getController().setCenter((GeoPoint)msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
};

	/**
	 * The handler is returned even when parsing throws, holding whatever it collected before the
	 * error. Exceptions are only printed.
	 */
	private NearUserHandler parserXMl(String xmlStr)//解析附近的人的XML数据
	{
		NearUserHandler nowbus=new NearUserHandler();
		try{
			SAXParserFactory spf=SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp=spf.newSAXParser();

			XMLReader xr=sp.getXMLReader();
			xr.setContentHandler(nowbus);
			xr.parse(new InputSource(new StringReader(xmlStr)));		
		}catch(SAXException e){
			e.printStackTrace();
		}catch (ParserConfigurationException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		} 
		return nowbus;
	}
	//获取附近的人
	private void Get_NearUser(String  strLoc)
	{
		 // Called from the background thread started in onCreate, because the GET blocks. It sends
		 // latitude and longitude from the application's current location, the device's Android ID
		 // as userid, the current time, loc and the stored admin flag (default "0"). Only a 200
		 // response is parsed and announced as message 1. Other statuses do nothing, exceptions
		 // are logged, and the client is closed in every case.
		 AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
		 try {
			 SharedPreferences settings=getSharedPreferences(Setting_File, MODE_PRIVATE);

			 String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
			 DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
			 String date = format1.format(new Date());
			 String uri = "http://bus-service.example:9090/Default.aspx?Attion=6&lat="+URLEncoder.encode(Double.toString(((BMapApiDemoApp)this.getApplication()).
						getmNowLocation().getLatitude()))
						+"&lng="+URLEncoder.encode(Double.toString(((BMapApiDemoApp)this.getApplication()).getmNowLocation().getLongitude()))
							+"&userid="+ URLEncoder.encode(android_id)
					+"&time="+ URLEncoder.encode(date)+"&loc="+URLEncoder.encode(strLoc)
					+"&admin="+settings.getString("admin", "0");
		 
			HttpGet httpRequest = new HttpGet(uri);		
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{  
				String strResult = EntityUtils.toString(httpResponse.getEntity());  
				mUserNear=parserXMl(strResult);
				if(mHandler!=null)
					mHandler.obtainMessage(1).sendToTarget();
			}	  

		} catch (Exception e) {

			Log.e(TAG, e.getMessage()); 
		} finally {
			httpclient.close();
		}

	}
	 /**
	  * Back with the list visible restores the map and title and returns false without calling
	  * super. Otherwise BusMainActivity is started unless the action was "User_TalkActivity", and
	  * the activity finishes unless a fetch is running. For action "User_TalkActivity" with isGet
	  * false, it simply finishes. While isGet is true, every key returns false before reaching
	  * super.
	  */
	 @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {

	       if (event.getAction()==KeyEvent.ACTION_DOWN){

	           switch(keyCode){
	           case KeyEvent.KEYCODE_BACK:
	        	   if(mListLineView.getVisibility()==View.VISIBLE)
	        	   {
	        		    mMapView.setVisibility(View.VISIBLE);
	       			    mListLineView.setVisibility(View.GONE);
	       			    mMapView.setFocusable(true);
	       			    mTitle.setText("地图");
	        		   return false;
	        	   }
	        	   else{
	        		    if(!mAttion.equals("User_TalkActivity"))
	      			    {
	        			    Intent  intent =new Intent(ItemizedOverlayDemo.this ,BusMainActivity.class);
	   					    startActivity(intent);
	   				        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	      			     }
						if(isGet==true)
						{
							return false;
						}
					    this.finish();
	        	   }
	           }
	       }
		   if(isGet==true)
		   {
			   return false;
		   }
	        return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		// The database lives in the app's files directory and is closed in onDestroy.
		mSQLiteDatabase =openOrCreateDatabase(getFilesDir()+"/mywuxidb.db", MODE_PRIVATE, null);
		mTitle=(TextView)this.findViewById(R.id.title);
		ImageButton mbtnBack=(ImageButton)this.findViewById(R.id.title_back);
		mbtnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(mListLineView.getVisibility()==View.VISIBLE)
				{
					mMapView.setVisibility(View.VISIBLE);
	    			mListLineView.setVisibility(View.GONE);
					mTitle.setText("地图");
					mMapView.setFocusable(true);
				}
				else{
					if(!mAttion.equals("User_TalkActivity"))
    			    {
    				 Intent  intent =new Intent(ItemizedOverlayDemo.this ,BusMainActivity.class);
    					startActivity(intent);
    				overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    			    }
					if(isGet==true)
					{
						return ;
					}
					finish();
				}
			}
		});
		mLoading=(LinearLayout)this.findViewById(R.id.lyloading);
		mListLineView=(ListView)this.findViewById(R.id.site_list_view);
		// Opens Site_lineActivity with the row's id, busw, kind and pm, after recording the choice
		// in both history tables.
		mListLineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListViewMoreLineAdapter my=(ListViewMoreLineAdapter)parent.getAdapter();
				HashMap<String, String> msp=(HashMap<String, String>)my.getItem(position);
				Intent i = new Intent(ItemizedOverlayDemo.this,Site_lineActivity.class); 
				i.setAction("ItemizedOverlayDemo");
				i.putExtra("id", msp.get("id"));
				i.putExtra("busw", msp.get("busw"));
				i.putExtra("kind", msp.get("kind"));
				i.putExtra("pm", msp.get("pm"));
				DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
				String date = format1.format(new Date());
				try{
					// If the insert throws, an update of the time for that id is tried instead. A
					// second failure is only logged.
					String str_sql="insert into "+"tb_history"+"(id,busw,time)"+" values("+"?"+
					",?,?)";
				mSQLiteDatabase.execSQL(str_sql, new Object[]{msp.get("id"), msp.get("busw"), date});
				}catch (Exception e) {
					  try {  
						  String str_sql="update "+"tb_history"	+" set time=?"+" where id=?";
							mSQLiteDatabase.execSQL(str_sql, new Object[]{date, msp.get("id")});
					 } catch (Exception e2) { 
						 Log.e(TAG, e.getMessage());   
					}  
				}
				
				// Key for the site history row. For id "12", kind "0" and pm "5" it is "12_0_5".
				String key=msp.get("id")+"_"+msp.get("kind")+"_"+msp.get("pm");
				try{
					String str_sql="insert into "+"tb_history_site"+"(id,xid,kind,pm,time,busw,sitename_x)"+" values("
					+"?,?,?,?,?,?,?)";
					mSQLiteDatabase.execSQL(str_sql, new Object[]{key, msp.get("id"), msp.get("kind"),
							msp.get("pm"), date, msp.get("busw"), text});
				}catch (Exception e) {
					try {  
						String str_sql="update "+"tb_history_site"	+" set time=?"+" where id=?";
						mSQLiteDatabase.execSQL(str_sql, new Object[]{date, key});
				 } catch (Exception e2) {  
					 Log.e(TAG, e.getMessage());
				 }  
				}
				startActivity(i);
				ItemizedOverlayDemo.this.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			}
		});
		// The manager is shared through the application object and created and initialised only
		// once. It is started before initMapActivity is given it.
		BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
		if (app.mBMapMan == null) 
		{
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		super.initMapActivity(app.mBMapMan);
		mMapView =(MapView)findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		Intent intent=getIntent();
		Location loc=(Location)intent.getParcelableExtra("location");
		mUserID=intent.getStringExtra("userid");
		// Defaults to "nothing" when no userid extra is passed.
		if(mUserID==null){mUserID="nothing";}
		if(loc!=null)
		{
			// GeoPoint takes microdegrees. Latitude 31.5 becomes 31500000.
			GeoPoint pt =new GeoPoint((int)(loc.getLatitude()*1E6),(int)(loc.getLongitude()*1E6));//将坐标转换为地理坐标  
			mMapView.getController().setCenter(pt); 
		}
		mAttion=intent.getAction();
		if(mAttion==null)
		{
			mAttion="";
		}
		mMapView.getController().setZoom(17);
		//获取应用于 Android 的可绘制对象。

		Drawable marker=getResources().getDrawable(R.drawable.map_marker);  
		
		//为 Drawable要显示到的 Marker的 bundle（边界）定义大小。

		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		// Mode 0 overlay over the application's map data. It is given mHandler, so messages it
		// sends are handled above.
		overitem=new OverItemT(marker, this,mHandler,0,app.getMp(),mUserID); 
		mMapView.getOverlays().add(overitem);
	
		mPopView2 = super.getLayoutInflater().inflate(R.layout.popview_line, null); 
		mPopView = super.getLayoutInflater().inflate(R.layout.popview, null); 
		mMapView.addView(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,  
				null, MapView.LayoutParams.TOP_LEFT));
		mMapView.addView(mPopView2,new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,  
				null, MapView.LayoutParams.TOP_LEFT)); 
		mPopView.setVisibility(View.GONE); 
		mPopView2.setVisibility(View.GONE); 
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
		iZoom=mMapView.getZoomLevel();
		// isGet brackets the fetch. Get_NearUser catches its own exceptions, so the flag is reset
		// after a failed request.
		new   Thread(){
			public void run(){
				try{
					isGet=true;
					Get_NearUser("");
				     isGet=false;
				}catch (Exception e) {
				}
			}
		}.start();
	}
	@Override
   protected void onDestroy() {
		mSQLiteDatabase.close();
	    super.onDestroy();
   }
	 @Override  
  protected void onPause() {  
	  // Location updates, compass and the map manager are paused here and restarted in onResume.
	  // onResume does no null check, so it relies on onCreate having created the manager.
	  BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
		 mLocationOverlay.disableMyLocation();  
		 mLocationOverlay.disableCompass(); 
		 if (app.mBMapMan != null) {
			 app.mBMapMan.stop();
		 }
		 super.onPause();  
   }  
	@Override
   protected void onResume() {
        BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
        mLocationOverlay.enableMyLocation();
        mLocationOverlay.enableCompass();
        app.mBMapMan.start();

        super.onResume();
   }

  @Override
  protected boolean isRouteDisplayed() {
     return false;
 }

	/**
	 * Preferences file from which Get_NearUser reads the "admin" flag.
	 */
	private final String Setting_File="ADB_SETTINGS";
	private MyLocationOverlay mLocationOverlay = null;	 
}
