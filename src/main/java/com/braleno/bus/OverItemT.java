/*
 * Map overlay whose markers come from one of two inputs, picked by mode at construction. Mode 0
 * takes a map from GeoPoint to site rows and makes one marker per point, titled with the first
 * row's "sitename_x". Any other mode takes a list of user maps and makes one marker per user.
 * Tapping a marker moves and fills a popup view held in static fields of ItemizedOverlayDemo, and
 * sets click listeners that either send message 2 with that point's site rows to the handler or
 * open User_TalkActivity. User pictures are read from a WuXiBus folder on external storage, or
 * downloaded and saved there.
 */
package com.braleno.bus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class OverItemT extends ItemizedOverlay<OverlayItem>
{
	
	private HashMap<GeoPoint, ArrayList<HashMap<String, String>>> mp = new HashMap<GeoPoint, ArrayList<HashMap<String, String>>>();
	private ArrayList<HashMap<String,Object>>mp2 = new ArrayList<HashMap<String,Object>>();
	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	private Drawable marker;
	private Context mContext;
	private Handler mHandler;
	private int mode = 0;
	private LoadRemoteImage remoteImage;
	
	public List<OverlayItem> getmGeoList() {
		return mGeoList;
	}
	public void setmGeoList(List<OverlayItem> mGeoList) {
		this.mGeoList = mGeoList;
	}
	public OverItemT(Drawable marker, Context context,Handler handler,int mode,Object obj,String userid)
	{
		// boundCenterBottom anchors the marker image at its bottom centre on each point.
		super(boundCenterBottom(marker));
		int show = -1;
		this.mode = mode;
		this.mHandler = handler;
		this.marker = marker;
		this.mContext = context;
		remoteImage = new LoadRemoteImage();
		// obj is cast by mode, so passing the wrong type for the mode throws ClassCastException.
		if(mode==0)
		{
			this.mp = (HashMap<GeoPoint, ArrayList<HashMap<String, String>>>)obj;
			Iterator iter = mp.entrySet().iterator(); 
			while (iter.hasNext()) { 
				Map.Entry<GeoPoint, ArrayList<HashMap<String, String>>> entry = (Map.Entry) iter.next(); 
				GeoPoint key = entry.getKey(); 
				ArrayList<HashMap<String, String>> ar = entry.getValue(); 
				// Each point's list must hold at least one row. Marker order follows HashMap
				// iteration, so in this mode the popup looks rows up by point rather than by
				// index.
				mGeoList.add(new OverlayItem(key, ar.get(0).get("sitename_x"), ""));
			} 
		}else{
			this.mp2 = (ArrayList<HashMap<String, Object>>)obj;
			for(int i=0;i<this.mp2.size();i++)
			{
				HashMap<String, Object> tmp = this.mp2.get(i);
				// Marker i matches mp2 entry i, and onTap relies on this to read the user fields.
				// The snippet holds the userid, or "" when it is absent.
				this.mGeoList.add(new OverlayItem((GeoPoint)tmp.get("loc"), "用户:"+tmp.get("username")+",最后一次上线时间:"+tmp.get("time"), tmp.get("userid")==null?"":tmp.get("userid").toString()));
				// For a matching user, message 3 carries that user's location to the handler. If
				// several users match, the last one is the one opened.
				if(tmp.get("userid").equals(userid))
				{
					show = i;
					if(this.mHandler!=null)
					{
						Message mgs = this.mHandler.obtainMessage(3);
						mgs.obj = tmp.get("loc");
						mgs.sendToTarget();
					}
				}
			}
		}
		// populate must run after mGeoList is filled and before onTap, because the overlay reads
		// its markers through size and createItem.
		populate();
		// open the popup of the given user, if found
		if(show!=-1)
		{
			onTap(show);
		}
	}
	private String getSDPath() { 
		String sdDir = null; 
		// Returns null when external storage is not mounted, and callers then skip the file cache.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) { 
        	File sde = Environment.getExternalStorageDirectory();
        	System.out.println("sd路径是：" + sde.toString());
            sdDir = sde.toString();
        } 
        return sdDir; 
    } 
	/**
	 * Builds base/WuXiBus/<picName>.jpg and returns it only if its canonical path stays inside
	 * that folder. A name that resolves elsewhere, or a canonicalisation IOException, gives null.
	 */
	private File getPicFile(String base, Object picName) {
		File dir = new File(base+File.separator+"WuXiBus");
		File file = new File(dir, picName+".jpg");
		try {
			if (file.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator)) {
				return file;
			}
		} catch (IOException e) {
		}
		return null;
	}
	public void updateOverlay()
	{
		// Call after changing mGeoList so the overlay re-reads its markers.
		this.populate();
	}
	@Override 
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		super.draw(canvas, mapView, shadow);
		boundCenterBottom(marker);
	}
	@Override
	protected OverlayItem createItem(int i) 
	{
		return mGeoList.get(i);
	}
	@Override
	public int size() 
	{
		return mGeoList.size();
	}
	
	@Override
	protected boolean onTap(final int i)
	{
		setFocus(mGeoList.get(i));
		GeoPoint pt = mGeoList.get(i).getPoint();
		if(mode==0)
		{
			ItemizedOverlayDemo.mMapView.updateViewLayout(ItemizedOverlayDemo.mPopView2, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,pt, MapView.LayoutParams.BOTTOM_CENTER));
			ItemizedOverlayDemo.mPopView2.setVisibility(View.VISIBLE);
			TextView text = (TextView) ItemizedOverlayDemo.mPopView2.findViewById(R.id.image);
			text.setText(this.mGeoList.get(i).getTitle());
		}else{
			ItemizedOverlayDemo.mMapView.updateViewLayout(ItemizedOverlayDemo.mPopView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,pt, MapView.LayoutParams.BOTTOM_CENTER));
			ItemizedOverlayDemo.mPopView.setVisibility(View.VISIBLE);
			TextView usename = (TextView) ItemizedOverlayDemo.mPopView.findViewById(R.id.username);
			TextView usesex = (TextView) ItemizedOverlayDemo.mPopView.findViewById(R.id.sex);
			final ImageView img = (ImageView)ItemizedOverlayDemo.mPopView.findViewById(R.id.bmp);
			TextView time = (TextView)ItemizedOverlayDemo.mPopView.findViewById(R.id.time);
			
			usename.setText((String)this.mp2.get(i).get("username"));
			time.setText((String)this.mp2.get(i).get("time"));
			// A sex of "1" selects the second label, and any other value selects the first.
			if(!this.mp2.get(i).get("sex").toString().equals("1"))
			{
				usesex.setText("男");
			}else{
				usesex.setText("女");
			}
			String path  = this.getSDPath();
			File filepic = null;
			if(path!=null)
			{
				filepic = getPicFile(path, mp2.get(i).get("pic_name"));
			}
			// use the cached picture on the SD card, otherwise download and cache it
			if(path!=null&&filepic!=null&&filepic.exists())
			{
				Bitmap bmp = BitmapFactory.decodeFile(filepic.toString());
				Drawable dr = new BitmapDrawable(bmp);
				img.setBackgroundDrawable(dr);
			}else if(mp2.get(i).get("pic_name")!=null&&!mp2.get(i).get("pic_name").equals("")&&mp2.get(i).get("pic")==null)
			{
				this.remoteImage.setRemoteImageListener("http://images.example:9090/smallimage/"+mp2.get(i).get("pic_name")+".jpg", new LoadRemoteImage.OnRemoteImageListener() {
					
					public void onError(String error) {
						
					}
					
					public void onRemoteImage(Bitmap image) {
						try{
							String pt = getSDPath();
							if(pt!=null)
							{
								// mkdir creates only the last folder level, which the file write
								// below needs.
								File file = new File(pt+File.separator+"WuXiBus"+File.separator);
								if(!file.exists())
								{
									file.mkdir();
								}
								File target = getPicFile(pt, mp2.get(i).get("pic_name"));
								if(target!=null)
								{
									ByteArrayOutputStream baos = new ByteArrayOutputStream();  
									FileOutputStream outStream = new FileOutputStream(target);
									try {
										// The bitmap is encoded as JPEG at quality 80 into memory
										// and then written. The file stream is closed even if the
										// write fails.
										image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
										outStream.write(baos.toByteArray());
									} finally {
										outStream.close();
									}
								}
							}
							// The picture is shown even when it could not be saved, and any
							// exception in this callback is ignored.
							img.setBackgroundDrawable(new BitmapDrawable(image));
						}catch(Exception e)
						{
							
						}
					}
				});
			}
		}

		// Listeners are set again on every tap so they capture the tapped index i. Both listeners
		// are set whatever the mode, and each checks mode itself.
		ItemizedOverlayDemo.mPopView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				if(mode==0)
				{
					if(mHandler!=null)
					{
						Message msg = mHandler.obtainMessage(2);
						ArrayList<HashMap<String, String>>source = mp.get(mGeoList.get(i).getPoint());
						msg.obj = source;
						msg.sendToTarget();
					}
				}else{
					Intent intent = new Intent(mContext,User_TalkActivity.class);
					intent.putExtra("userid", (String)mp2.get(i).get("userid"));
					intent.putExtra("username", (String)mp2.get(i).get("username"));
					intent.putExtra("pic_name", (String)mp2.get(i).get("pic_name"));
					intent.setAction("special");
					mContext.startActivity(intent);
					((Activity)mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});

		// In mode 0 this also stores the marker title in the static ItemizedOverlayDemo.text
		// before sending the site rows.
		ItemizedOverlayDemo.mPopView2.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				if(mode==0)
				{
					ItemizedOverlayDemo.text = mGeoList.get(i).getTitle();
					if(mHandler!=null)
					{
						Message msg = mHandler.obtainMessage(2);
						ArrayList<HashMap<String, String>>source = mp.get(mGeoList.get(i).getPoint());
						msg.obj = source;
						msg.sendToTarget();
					}
				}
			}
		}
	);
		// Returning true marks the tap as handled.
		return true;
	}
	
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) 
	{
		// Hides the popup for this mode before the tap goes to the superclass, so a tap on the map
		// closes it.
		if(mode==0)
		{
			ItemizedOverlayDemo.mPopView2.setVisibility(View.GONE);
		}else{
			ItemizedOverlayDemo.mPopView.setVisibility(View.GONE);
		}
		return super.onTap(point, mapView);
	}
}
