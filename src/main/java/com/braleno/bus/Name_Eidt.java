/*
 * Activity that edits a name passed in as the "name" extra and returns it to the caller. The
 * title_loc button finishes with RESULT_OK and the edited text under "name". The title_info button
 * and the Back key finish with RESULT_CANCELED.
 */
package com.braleno.bus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

public class Name_Eidt extends Activity{
	private EditText mEdit = null;
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_CANCELED with an empty intent, the same as the title_info button, so
		// the caller gets no name.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED, new Intent());
			this.finish();
		}
		// After finishing, the key is still passed to the superclass.
		return super.onKeyDown(keyCode, event);
	}
	private void init_view()
	{
		mEdit = (EditText)findViewById(R.id.e_name);
		ImageButton ibnt = (ImageButton) findViewById(R.id.title_info);
		ibnt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
		ImageButton ibtn = (ImageButton) findViewById(R.id.title_loc);
		ibtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent();  
		        mIntent.putExtra("name", mEdit.getText().toString());
		        setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nameeidt);
		// init_view must run before the extra is shown, because it is what assigns mEdit.
		init_view();
		Intent it = this.getIntent();
		mEdit.setText(it.getStringExtra("name"));
	}
}
