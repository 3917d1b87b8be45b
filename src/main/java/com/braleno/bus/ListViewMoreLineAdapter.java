/*
 * Shows the lines that pass a site, one row per map, each with site name, busw and an optional
 * near text. getItem returns the map itself, which ItemizedOverlayDemo reads id, busw, kind and pm
 * from when a row is clicked.
 */
package com.braleno.bus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewMoreLineAdapter extends BaseAdapter
{
     private ArrayList<HashMap<String, String>> mArr=null;
     private Context mContext;
	 public ListViewMoreLineAdapter(ArrayList<HashMap<String, String>> arr,Context context){
		 mArr=arr;
		 mContext=context;
	 }
	public int getCount() {
		return mArr.size();
	}
	public Object getItem(int position) {
		return mArr.get(position);
	}
	public long getItemId(int position) {
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
        try{
        	 ViewHoder holder = null;
       	     if (convertView== null) 
       	     {
       		  convertView = LayoutInflater.from(mContext).inflate(R.layout.list_site_more_line, null);
       		  holder =new ViewHoder(convertView);
       		  // If tagging fails, the freshly inflated row is returned unfilled.
       		  try{ convertView.setTag(holder);}catch (Exception e) {
				return convertView;
				}
       	     }else{
       		  holder = (ViewHoder) convertView.getTag();
       	     }
       	   HashMap<String, String> msp=mArr.get(position);
       	   holder.get_sitename_x().setText(msp.get("sitename_x"));
       	   holder.get_tx_busw().setText(msp.get("busw"));
		   // Each map needs a "near" key. An empty value hides the near text, and any other value
		   // shows it.
		   if(!msp.get("near").equals("")){
			   holder.get_tx_near().setText(msp.get("near"));
			   holder.get_tx_near().setVisibility(View.VISIBLE);
		   }else{
			   holder.get_tx_near().setVisibility(View.GONE);
		   }    
        }catch (Exception e) {
		}
		return convertView;
	}

}
