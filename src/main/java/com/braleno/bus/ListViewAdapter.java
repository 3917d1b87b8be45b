/*
 * Feeds a list with three sections, each led by a header row: nearby lines, recent line searches
 * and recent site searches. The count is the three list sizes plus 3. With N nearby lines and L
 * recent lines, position 0 is a header, 1 to N are nearby lines, N+1 is a header, N+2 to N+L+1 are
 * recent lines, and N+L+2 is a header followed by the sites. For N=2, L=1 and 2 sites, the count
 * is 8: header, 2 lines, header, 1 line, header, 2 sites.
 */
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

public class ListViewAdapter extends BaseAdapter
{
	private ArrayList<HashMap<String, String>> mNearLines=new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mLastLines=new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mLastSites=new ArrayList<HashMap<String, String>>();
	private Context mContext=null;
	private final String TAG="ListViewAdapter";
	public ListViewAdapter(Context context,ArrayList<HashMap<String, String>> nlines,
			ArrayList<HashMap<String, String>> llines,ArrayList<HashMap<String, String>> lsites){
		this.mContext=context;
		this.mNearLines=nlines;
		mLastLines=llines;
		mLastSites=lsites;
	}
	 public int  getNearLinesSize(){
		 return mNearLines.size();
	 }
	 public int getmLastLinesSize(){
		 return mLastLines.size();
	 }
	 public int getmLastSitesSize(){
		 return mLastSites.size();
	 }
	public int getCount() {
		return mNearLines.size()+mLastLines.size()+mLastSites.size()+3;
	}

	public Object getItem(int position) {
		 // Header positions return an empty string rather than a map, so callers must check the
		 // type before casting.
		 if(position==0||(position-1)==mNearLines.size()||(position-2)==(mNearLines.size()+mLastLines.size())){return "";}
		   else
    	    if(position-1<mNearLines.size())
    	    {
    			return mNearLines.get(position-1);
    	    }else{
    	    	if(position-2<(mNearLines.size()+mLastLines.size())){
    	    		// Subtracts the two headers before it. With N=2, position 4 maps to index 0.
    	    		return mLastLines.get(position-mNearLines.size()-1-1);
    	    	}else
    	       return mLastSites.get(position-mNearLines.size()-1-1-1-mLastLines.size());
    	    }
	}

	/**
	 * Always 0, so row ids carry no information.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
          try{
        	  // Reused rows keep their holder in the view tag, so every branch below resets
        	  // background, size and colour.
        	  ViewHoder holder = null;
        	  if (convertView== null) 
        	  {
        		  convertView = LayoutInflater.from(mContext).inflate(R.layout.list_view_item, null);
        		  holder =new ViewHoder(convertView);
        		  convertView.setTag(holder);
        	  }else{
        		  holder = (ViewHoder) convertView.getTag();
        	  }
        	  TextView text=holder.get_view();
        	  LinearLayout layout=holder.get_ly();
        	  if(position==0){
        		  layout.setBackgroundResource(R.drawable.list_view_item_tiele);
    			  text.setText("附近公交线路");
    			  text.setTextSize(20);
    			  text.setTextColor(Color.WHITE);
    		  }else if((position-1)==mNearLines.size())
    		  {
    			  text.setTextSize(20);
    			  layout.setBackgroundResource(R.drawable.list_view_item_tiele);
        		  text.setText("最近线路搜索");     		
        		  text.setTextColor(Color.WHITE);
    		  }else
    			  if((position-2)==(mLastLines.size()+mNearLines.size()))
    			  {
    				  text.setTextSize(20);
    				  layout.setBackgroundResource(R.drawable.list_view_item_tiele);
            		  text.setText("最近站点搜索");       		
            		  text.setTextColor(Color.WHITE);  
    			  }else{
    				   // Data rows alternate backgrounds by position parity.
    				   if(position%2==1)
    		           {
    		    	       layout.setBackgroundResource(R.drawable.item_bk1);
    		    	       text.setTextColor(Color.BLACK);
    		           }
    		           else
    		           {
    		    	       layout.setBackgroundResource(R.drawable.item_bk2);
    		    	       text.setTextColor(Color.BLACK);
    		           }
    				   if(position-1<mNearLines.size())
    		    	    {
    		    	    	text.setTextSize(25);
    		    		    HashMap<String, String> tmp=mNearLines.get(position-1);
    		    		    text.setText(tmp.get("busw"));
    		    	    }else{
    		    	    	if(position-2<(mNearLines.size()+mLastLines.size()))
    		    	    	{
    		    	    		text.setTextSize(25);
    		    	    		HashMap<String, String> tmp=mLastLines.get(position-mNearLines.size()-1-1);
    		    	    		text.setText(tmp.get("busw"));
    		    	    	}else{
    		    	    		text.setTextSize(20);
    		    	    		HashMap<String, String> mp=mLastSites.get(position-mNearLines.size()-1-1-1-mLastLines.size());
    		    	    		// A kind of "0" gives one direction label and any other value
    		    	    		// gives the other. The row shows busw, direction and site name.
    		    	    		text.setText(mp.get("busw")+","+(mp.get("kind").equals("0")?"上行":"下行")+","
    		    	    				+mp.get("sitename_x"));
    		    	    	}
    		    	    }
    			  }
          }catch (Exception e) {
        	  Log.e(TAG, e.toString()); 
		}
		return convertView;
	}

}
