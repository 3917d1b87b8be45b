/*
 * Wraps one inflated view and hands out its child widgets on demand. Each getter looks up its
 * child by id under the view given to the constructor the first time it is called, stores it in a
 * field, and returns the stored widget afterwards. Because every lookup goes through parentView,
 * the constructor must receive the view whose layout contains these ids.
 */
package com.braleno.bus;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHoder {

	
	
	/**
	 * Each widget field starts null and is filled by its getter; if findViewById finds no view
	 * with that id, the field stays null and the lookup runs again on the next call.
	 */
	private ImageView img2 = null;
	private TextView tx_name = null;
	private TextView tx_room_name = null;
	private TextView last_say = null;
	private TextView tx_time = null;
	private ImageView img_loading= null;
	private ImageView img_pic= null;
	private RelativeLayout rl=null;
	private TextView item_id=null;
	private TextView tx_busw=null;
	private TextView tx_near=null;
	private TextView sitename_x=null;
	
	
	
	
	
	private LinearLayout l1=null;
	
	
	
	public LinearLayout get_ly(){
		if(l1==null){
			// The cast throws ClassCastException if the view with this id is not a LinearLayout;
			// the same holds for the cast in every other getter.
			l1=(LinearLayout)this.parentView.findViewById(R.id.item_l1);
		}		
		 return l1;
	}
	
	
	
	public TextView get_sitename_x(){
		if(sitename_x==null){
			sitename_x=(TextView)this.parentView.findViewById(R.id.sitename_x);
		}		
		 return sitename_x;
	}
	
	public TextView get_tx_near(){
		if(tx_near==null){
			tx_near=(TextView)this.parentView.findViewById(R.id.tx_near);
		}		
		 return tx_near;
	}
	public TextView get_tx_busw(){
		if(tx_busw==null){
			tx_busw=(TextView)this.parentView.findViewById(R.id.tx_busw);
		}		
		 return tx_busw;
	}
	/**
	 * Reads R.id.item_id into item_id, while get_tx_time_page2 is the getter that reads
	 * R.id.tx_time.
	 */
	public TextView get_view(){
		if(item_id==null){
			item_id=(TextView)this.parentView.findViewById(R.id.item_id);
		}		
		 return item_id;
	}
	
	
	public ImageView get_img_loading(){
		if(img_loading==null){
			img_loading=(ImageView)this.parentView.findViewById(R.id.img_loading);
		}		
		 return img_loading;
	}
	
	public ImageView get_img_pic(){
		if(img_pic==null){
			img_pic=(ImageView)this.parentView.findViewById(R.id.img_pic);
		}		
		 return img_pic;
	}
	
	
 public RelativeLayout get_rl(){
	 if(rl==null){
		 rl=(RelativeLayout)this.parentView.findViewById(R.id.rl);
	 }
	 	
	 return  rl;
	 }
	public TextView get_tx_time_page2(){
		if(tx_time==null){
			tx_time=(TextView)this.parentView.findViewById(R.id.tx_time);
		}		
		 return tx_time;
	}
	
	public TextView get_tx_room_name(){
		if(tx_room_name==null){
			tx_room_name=(TextView)this.parentView.findViewById(R.id.tx_room_name);
		}		
		 return tx_room_name;
	}
	public ImageView get_img2(){
		if(img2==null){
			img2=(ImageView)this.parentView.findViewById(R.id.img2);
		}		
		 return img2;
	}
	public TextView get_tx_name(){
		if(tx_name==null){
			tx_name=(TextView)this.parentView.findViewById(R.id.tx_name);
		}		
		 return tx_name;
	}
	public TextView get_last_say(){
		if(last_say==null){
			last_say=(TextView)this.parentView.findViewById(R.id.last_say);
		}		
		 return last_say;
	}


	/**
	 * This is the root that all getters search. It is set once in the constructor and never
	 * replaced, so the cached children always belong to it.
	 */
	private View parentView;
	public ViewHoder(View v)
	{
		parentView = v;
	}
	
	
	
	
	
	
}
