/*
 * Supplies three page views, one per drawable in ids, for an adapter-backed widget. Each page gets
 * its background from the matching entry. Only the last page shows the start button, and tapping
 * it sends message 0 to the Handler passed at construction, so the owner decides what follows.
 */
package com.braleno.bus;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class ImageAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private Handler mHandler;

	// Background drawables of the pages, one per item
	private static final int[] ids = { R.drawable.p11, R.drawable.p22, R.drawable.p33 };

	public ImageAdapter(Context context, Handler mHandler) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mHandler = mHandler;
	}

	@Override
	public int getCount() {
		// The page count is fixed by the drawable array, so adding a drawable adds a page.
		return ids.length;
	}

	@Override
	public Object getItem(int position) {
		// There is no separate data model: the item and its id are the position itself.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused, so everything below must reset every per-page property.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.image_item, null);
		}

		RelativeLayout ll1 = (RelativeLayout) convertView.findViewById(R.id.ll1);
		ll1.setBackgroundResource(ids[position]);
		// Visibility is set in both branches. Otherwise a recycled view from the last page would
		// keep a visible, clickable button on another page.
		if (position == ids.length - 1) {
			ImageButton img = (ImageButton) convertView.findViewById(R.id.startfell);
			img.setVisibility(View.VISIBLE);
			// Only the last page shows the start button
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mHandler.obtainMessage(0).sendToTarget(); // notify the handler with message 0
				}
			});
		} else {
			ImageButton img = (ImageButton) convertView.findViewById(R.id.startfell);
			img.setVisibility(View.GONE);
		}
		return convertView;
	}
}
