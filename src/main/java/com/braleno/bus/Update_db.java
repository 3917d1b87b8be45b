/*
 * An activity that, after the user confirms, downloads the file at the "uri" intent extra on a
 * worker thread and swaps it in as the database file. The worker streams the response into a
 * private temporary file, renames it over the database, and posts message 0 for success or 1 for
 * failure. The handler then updates the views and the isStart and isFinish flags. Those flags
 * decide what a later tap on either button does.
 */
package com.braleno.bus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Update_db extends Activity{
	private Button bt_sure=null;
	private Button bt_cancl=null;
	private String mUri=null;
	private ProgressBar bar=null;
	private TextView text=null;
	private boolean isFinish=false;
    private boolean isStart=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.update_db);
		mUri=this.getIntent().getStringExtra("uri");
		bar=(ProgressBar) this.findViewById(R.id.pross);
		bt_cancl=(Button) this.findViewById(R.id.bt_cancl);
		bt_sure=(Button) this.findViewById(R.id.bt_sure);
		text=(TextView) this.findViewById(R.id.tx_att);
		bt_cancl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel is ignored while a download is running, so the activity cannot close
				// mid-transfer.
				if (isStart) {
					return;
				}
				Update_db.this.finish();
			}
		});
		bt_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				text.setVisibility(View.INVISIBLE);
				bar.setVisibility(View.VISIBLE);
				// One tap starts the download when idle or after a failure. A tap during a running
				// download does nothing beyond the visibility changes above, and a tap after
				// success closes the screen.
				if (!isStart&&!isFinish) {
					isStart=true;
					final Thread t=new Thread(){
						@Override
						public void run() {
							HttpClient httpclient = new DefaultHttpClient();
							InputStream is = null;
							FileOutputStream os = null;
							try {
								HttpGet httpRequest = new HttpGet(mUri);
								HttpResponse httpResponse = httpclient.execute(httpRequest);
								if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								is = httpResponse.getEntity().getContent();
								// Written beside the database, which is replaced only once the whole file has come.
								os=Update_db.this.openFileOutput("mywuxidb.db.tmp", MODE_PRIVATE);
								byte[] buffer = new byte[1024];
								int count = 0;
								while (true) {
									count = is.read(buffer);
									// read returns -1 at end of stream, which ends the copy loop.
									if(count<=0){
										break;
									}
									os.write(buffer,0,count);
								}
								is.close();
								os.close();
								// If the rename fails, the database is left as it was and failure
								// is reported.
								mHandler.obtainMessage(getFileStreamPath("mywuxidb.db.tmp").renameTo(getFileStreamPath("mywuxidb.db")) ? 0 : 1).sendToTarget();
							}else{
								   mHandler.obtainMessage(1).sendToTarget();
							}
							} catch (Exception e) {
								 // An exception from the request, the file open or the copy loop
								 // reports failure without touching the database file.
								 mHandler.obtainMessage(1).sendToTarget();
							} finally {
								// These closes release the streams when an exception skipped the
								// ones above, and errors raised while closing are dropped.
								try {
									if (os != null) os.close();
									if (is != null) is.close();
								} catch (Exception e) {
								}
								httpclient.getConnectionManager().shutdown();
							}
						}
					};
					t.start();
				}else{
					if (isFinish) {
						Update_db.this.finish();
					}
				}
			}
		});
	}
/**
 * The handler is built during activity construction on the main thread, so dispatchMessage runs
 * there and can touch the views posted from the worker.
 */
private Handler mHandler=new Handler(){
	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 0:
			isStart=false;
			isFinish=true;
			text.setVisibility(View.VISIBLE);
			bar.setVisibility(View.INVISIBLE);
			text.setText("更新完成");
			break;
		// Resetting both flags lets the next confirm tap start a fresh download.
		case 1:
			isStart=false;
			isFinish=false;
			text.setVisibility(View.VISIBLE);
			bar.setVisibility(View.INVISIBLE);
			text.setText("更新失败");
			bt_sure.setText("重试");
			break;
		default:
			break;
		}
	}
 };
}
