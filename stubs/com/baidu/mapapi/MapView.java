// Stand-in for the map SDK's map view (a renderer, not rebuilt): a plain ViewGroup that keeps
// the zoom, the centre and the overlays, and holds popup views added with MapView.LayoutParams.
// Nothing is drawn; a tap is given to the overlays by point through tap(GeoPoint).
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public class MapController {
		private int mZoom = 12;
		private GeoPoint mCenter;

		public int setZoom(int zoom) {
			return mZoom = zoom;
		}

		public void setCenter(GeoPoint center) {
			mCenter = center;
		}

		public GeoPoint getCenter() {
			return mCenter;
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int TOP_LEFT = 51;
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mController.mZoom;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setDrawOverlayWhenZooming(boolean on) {
	}

	/** A tap on the map at a point: each overlay, topmost first, until one takes it. */
	public boolean tap(GeoPoint point) {
		for (int i = mOverlays.size() - 1; i >= 0; i--)
			if (mOverlays.get(i).onTap(point, this))
				return true;
		return false;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}
}
