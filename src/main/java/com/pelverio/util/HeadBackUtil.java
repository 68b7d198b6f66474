/*
 * Looks up the title text, back icon and logo views in an activity's current layout, sets the
 * title, and attaches one click listener to both icons. init must run after the activity has set a
 * content view containing these ids, and before setBackPath, which uses the fields that init
 * fills.
 */
package com.pelverio.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverio.pelverio.R;

/*设定界面标题栏的标题，并设置返回按钮的监听
 * 
 */
public class HeadBackUtil {
	
	public LinearLayout Layout ;
	public TextView headTitle ;
	public ImageView backImage, logoImage ;
	public Activity parent ;
    
    public HeadBackUtil(Activity ac){
    	parent = ac ;
    }
    
    public void init(String text){
        this.init();
        headTitle.setText(text);
    }
    public void init(int TitleID){
        this.init();
        headTitle.setText(TitleID);
    }
    /**
     * findViewById returns null when the current layout lacks an id.
     */
    public void init(){
        
        headTitle = (TextView) parent.findViewById(R.id.head_back_title);
        backImage = (ImageView) parent.findViewById(R.id.head_ic_back);
        logoImage = (ImageView) parent.findViewById(R.id.head_back_logo);
    }
    
    public void setBackPath(View.OnClickListener listener){	
    	//返回监听
    	backImage.setOnClickListener(listener);
    	// The same listener is attached to the logo, so tapping the logo behaves like tapping
    	// back.
    	logoImage.setOnClickListener(listener);
    }

    

}
