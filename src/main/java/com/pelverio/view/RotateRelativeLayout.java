/*
 * A RelativeLayout that treats a rightward drag on page 0 as a slide-to-unlock gesture.
 * ACTION_DOWN records where and when the touch starts. ACTION_MOVE adds accepted rightward steps
 * into countX, which moves the view by translationX above Honeycomb or by a canvas matrix in
 * onDraw otherwise. ACTION_UP sends page-switch, snap-back or unlock messages to the Handler given
 * to setHandler.
 */
package com.pelverio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelverio.pelverio.MainActivity;

public class RotateRelativeLayout extends RelativeLayout {
	private static String TAG = "RotateRelativeLayout";
	private int preX = 0;
	private int countX = 0;
	private int start;
	private int initX = 0;
	private Context mContext;
	private long startTime;
	private long endTime;
	private Handler mHandler;
	private boolean canRotate;
	/**
	 * Static, so each constructor overwrites it with the same SDK level; the strict comparison
	 * means Honeycomb itself uses the matrix path.
	 */
	private static int version;
	public RotateRelativeLayout(Context context) {
		super(context);
		mContext = context;
		version = Build.VERSION.SDK_INT;
		if(version > Build.VERSION_CODES.HONEYCOMB){
			canRotate = true;
		} else {
			canRotate = false;
		}
	}

	public RotateRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		version = Build.VERSION.SDK_INT;
		if(version > Build.VERSION_CODES.HONEYCOMB){
			canRotate = true;
		} else {
			canRotate = false;
		}
	}

	public RotateRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		version = Build.VERSION.SDK_INT;
		if(version > Build.VERSION_CODES.HONEYCOMB){
			canRotate = true;
		} else {
			canRotate = false;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		switch (action) {
        case MotionEvent.ACTION_DOWN:
        	if(canRotate){
        		// Starts from the current translation so the drag offset is added to where the
        		// view already sits.
        		initX = (int)getTranslationX();
        	} else {
        		initX = 0;
        	}
        	start = x;
        	preX = x;
        	countX = 0;
        	startTime = event.getEventTime();
			break;
        case MotionEvent.ACTION_MOVE:
        	// Only steps over 5 px rightward count, and growth stops once countX reaches 50; steps
        	// of 20 px give 20, 40, 60, then stop. preX moves only on accepted steps, so small
        	// moves add up until they pass 5.
        	if(x - preX > 5 && countX < 50 ){
        		if(MainActivity.curPage == 0){
	        		countX += (x - preX);
	        		if(canRotate){
	        			setTranslationX(initX + countX);
	        		}
	        		invalidate();
	        		preX = x;
        		}
        	}
			break;
        case MotionEvent.ACTION_UP:
        	// A net left swipe on page 0 or right swipe on page 1 asks for a page change.
        	if((MainActivity.curPage == 0) && ((x - start) < 0)){
        		mHandler.sendEmptyMessage(MainActivity.MSG_LEFT);
        	} else if((MainActivity.curPage == 1) && (x - start > 0)){
        		mHandler.sendEmptyMessage(MainActivity.MSG_RIGHT);
        	} else if(MainActivity.curPage == 0){
        		if(canRotate){
        			setTranslationX(initX);
        		}
        		invalidate();
        	}
        	if(MainActivity.curPage == 0){
	        	endTime = event.getEventTime();
	        	// Pixels per second: a 300 px drag in 150 ms gives 300*1000/150 = 2000, above the
	        	// 1500 threshold.
	        	long speed = (x - start) * 1000 / (endTime - startTime);
	        	if(countX > 45 || speed > 1500){
	        		Toast.makeText(mContext, "解锁成功", Toast.LENGTH_SHORT).show();
	        		virbate();
	        		mHandler.sendEmptyMessage(MainActivity.MSG_LOCK_SUCESS);
	        	}
	        	countX = 0;
        	}
			break;
		}
		// Consuming ACTION_DOWN is what makes the later MOVE and UP events arrive here.
		return true;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The invalidate() calls in onTouchEvent trigger this redraw with the current countX.
		if(!canRotate) {
			Matrix matrix = new Matrix();
	        matrix.setTranslate(countX, 0);
	        canvas.setMatrix(matrix);
		} 
        super.onDraw(canvas);
    }
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	private void virbate(){
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE); // 调用震动
		vibrator.vibrate(200);   // 启动震动
	}
}
