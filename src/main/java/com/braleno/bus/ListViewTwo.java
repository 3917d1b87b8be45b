package com.braleno.bus;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewTwo  extends BaseAdapter{
	/**
	 * Both lists start empty, but the constructor replaces them with the caller's lists, so later
	 * changes to those lists show up here.
	 */
	private ArrayList<HashMap<String, String>>mLastLines = new ArrayList<HashMap<String,String>>();
	private ArrayList<HashMap<String, String>>mLastSites = new ArrayList<HashMap<String,String>>();
	private Context mContext = null;
	private final String TAG = "ListViewTwo";
	
	public ListViewTwo(Context context,ArrayList<HashMap<String, String>>llines,ArrayList<HashMap<String, String>> lsites)
	{
		this.mContext = context;
		this.mLastLines = llines;
		this.mLastSites = lsites;
	}
	/**
	 * The second header sits at position getmLastLinesSize()+1.
	 */
	public int getmLastLinesSize()
	{
		return this.mLastLines.size();
	}
	public int getmLastSitesSize()
	{
		return this.mLastSites.size();
	}
	// one header row for lines and one for sites
	public int getCount() {
		return this.mLastLines.size()+this.mLastSites.size()+2;
	}

	public Object getItem(int position) {
		// Headers give an empty string. Line rows use position-1. Site rows use position-2-lines,
		// so with 3 lines position 5 gives site 0.
		if(position==0||position-1==this.mLastLines.size())
		{
			return "";
		}else if(position-1<this.mLastLines.size())
		{
			return this.mLastLines.get(position-1);
		}else
		{
			return this.mLastSites.get(position-2-this.mLastLines.size());
		}
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	public View getView(int position,View view,ViewGroup parent)
	{
		try{
		ViewHoder hold=null;
		TextView text=null;
		LinearLayout l1=null;
		// A new row is inflated only when there is no recycled view. Its holder is kept as the
		// tag, so a recycled view must have come from this method.
		if(view==null)
		{
			view = LayoutInflater.from(this.mContext).inflate(R.layout.list_view_item, null);
			hold = new ViewHoder(view);
			view.setTag(hold);
		}else
		{
			hold = (ViewHoder)view.getTag();
		}
		text = hold.get_view();
		l1 = hold.get_ly();
		
		if(position==0)
		{
			l1.setBackgroundResource(R.drawable.list_view_item_tiele);
			text.setText("公交线路");
			text.setTextSize(20);
			text.setTextColor(Color.WHITE);
		}else if(position-1==this.mLastLines.size())
		{
			text.setTextSize(20);
			l1.setBackgroundResource(R.drawable.list_view_item_tiele);
			text.setText("公交站点");
			text.setTextColor(Color.WHITE);
		}else{	
			// Odd and even item positions alternate the background. The text size set here is
			// overwritten below by the section's own size.
			if(position%2==1)
			{
				l1.setBackgroundResource(R.drawable.item_bk1);
				text.setTextSize(25);
				text.setTextColor(Color.BLACK);
			}else{
				l1.setBackgroundResource(R.drawable.item_bk2);
				text.setTextColor(Color.BLACK);
			}
			if(position-1<this.mLastLines.size())
			{
				text.setTextSize(25);
				text.setText(this.mLastLines.get(position-1).get("busw"));
			}else{
				text.setTextSize(18);
				// The site index is position minus the line count minus both headers.
				HashMap<String, String>mp = this.mLastSites.get(position-this.mLastLines.size()-2);
				// A "kind" of "0" picks the first direction label, and any other value picks the
				// second; the three parts are joined with commas.
				text.setText(mp.get("busw")+","+(mp.get("kind").equals("0")?"上行":"下行")+","+mp.get("sitename_x"));
			}
		}
		}catch(Exception e)
		{
			// Any exception while filling the row, such as a site map without "kind", is only
			// logged, and the row is returned partly set.
			Log.e(TAG,e.getMessage());
		}
		return view;
	}
}
