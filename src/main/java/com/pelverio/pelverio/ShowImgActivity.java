/*
 * Shows the image whose URI arrives as the intent data, and returns to MainTabActivity with
 * back_tag 3, either through the back transition or through the back label.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverio.util.TransitionUtil;

public class ShowImgActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_img);
		
		TransitionUtil ts = new TransitionUtil();
		ts.Make(this, MainTabActivity.class, 1, "back_tag", 3);
		SetBackTransition(ts);
		
		ImageView imageView=(ImageView) findViewById(R.id.show_img);
		Uri uri=getIntent().getData();
		// Without intent data, the image view keeps whatever its layout gives it.
		if(uri!=null){
			imageView.setImageURI(uri);
		}
		TextView textView=(TextView) findViewById(R.id.show_img_back);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Going back starts a new MainTabActivity instead of finishing this activity.
				Intent mIntent=new Intent(ShowImgActivity.this,MainTabActivity.class);
				mIntent.putExtra("back_tag", 3);
				startActivity(mIntent);
			}
		});
	}

}
