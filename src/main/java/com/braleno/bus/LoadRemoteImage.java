/*
 * Fetches one URL per call on a new thread and decodes the body into a Bitmap. Exactly one
 * callback is then posted to the main looper: onRemoteImage on success, otherwise onError with the
 * HTTP status line, a not-an-image note or the exception message.
 */
package com.braleno.bus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads an image on a worker thread and hands the Bitmap, or an error text, to the listener
 * on the main thread.
 */
public class LoadRemoteImage {
	public interface OnRemoteImageListener {
		void onRemoteImage(Bitmap image);

		void onError(String error);
	}

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whatever thread calls
	 * setRemoteImageListener.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public void setRemoteImageListener(final String url, final OnRemoteImageListener listener) {
		new Thread() {
			public void run() {
				Bitmap bmp = null;
				String error = null;
				try {
					HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(url));
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bmp == null)
							error = "not an image: " + url;
					} else {
						error = httpResponse.getStatusLine().toString();
					}
				} catch (Exception e) {
					// String.valueOf turns a null exception message into "null", so onError is
					// never passed null.
					error = String.valueOf(e.getMessage());
				}
				final Bitmap image = bmp;
				final String message = error;
				mHandler.post(new Runnable() {
					public void run() {
						if (image != null)
							listener.onRemoteImage(image);
						else
							listener.onError(message);
					}
				});
			}
		}.start();
	}
}
