/*
 * Shows the zhiqian layout with two buttons, and either button closes the activity by calling
 * finish. Neither handler sets a result, so both choices end the screen the same way.
 */
package com.braleno.bus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Zhiqian extends Activity{

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.zhiqian);
		
		
		Button b1=(Button) this.findViewById(R.id.queding);//确定
		b1.setOnClickListener(new Button.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Zhiqian.this.finish();
			}
		});
		
		Button b2=(Button) this.findViewById(R.id.cancle);//取消
		b2.setOnClickListener(new Button.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Zhiqian.this.finish();
			}
		});
	}
}
