/*
 * Shows the text from the "content" intent extra in a single TextView on the msg_detail_big layout
 * and closes the screen when that text is tapped.
 */
package com.pelverio.pelverio;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class MessageBigActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_detail_big);
		
		TextView mTextView = (TextView) findViewById(R.id.msg_detail_text);
		mTextView.setText(getIntent().getStringExtra("content"));
		
		mTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
}
