/*
 * Holds a settable count and a map from a string key to lists of string-keyed records.
 */
package com.braleno.bus;

import java.util.ArrayList;
import java.util.HashMap;

public class UserSay {
	private int mConut=0;
	private HashMap<String,ArrayList<HashMap<String,String>>> mArrUserSay=new HashMap<String,ArrayList<HashMap<String,String>>>();
	public int getmConut() {
		return mConut;
	}
	public void setmConut(int mConut) {
		this.mConut = mConut;
	}
	public void Insert_into_key(String user_id_source)
	{
		
	}
}
