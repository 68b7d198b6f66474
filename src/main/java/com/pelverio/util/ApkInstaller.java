/*
 * Offers, once per process, to download and install an APK. install shows a full-width confirm
 * dialog and reports the choice to the caller's Handler (2 for OK, 3 for cancel). On OK,
 * processInstall opens a progress dialog and starts AsyncGetApk. The task streams the file to
 * external storage and feeds byte counts to the progress bar; on success it hands the file to the
 * package installer, and on failure it shows the network error message.
 */
package com.pelverio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverio.pelverio.R;
import com.pelverio.pelverio.pelverioApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** apk安装包 */
public class ApkInstaller {
	private ProgressBar bar;
	private Activity mActivity;
	private AlertDialog.Builder alertDialog;
	private AlertDialog downloadDialog;
	private Handler mHandler;
	/**
	 * Total bytes received so far; onProgressUpdate adds each chunk to it.
	 */
	private int count = 0;
	public ApkInstaller(Activity activity) {
		mActivity = activity;
	}
	
	public void install(Handler handler){
		// isFirst is cleared before the dialog appears, so later calls in the same process return
		// at once, even if the user cancelled.
		if(!pelverioApp.isFirst)
			return;
		pelverioApp.isFirst = false;
		mHandler = handler;
		final Dialog dialog = new Dialog(mActivity, R.style.dialog);
		View alertDialogView = mActivity.getLayoutInflater().inflate(R.layout.superman_alertdialog, null);
		dialog.setContentView(alertDialogView);
		Button okButton =(Button) alertDialogView.findViewById(R.id.ok);
		Button cancelButton =(Button) alertDialogView.findViewById(R.id.cancel);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(2);
				String url = "http://iss.openspeech.cn/s/"; // apk文件下载路径
				String assetsApk = "SpeechService.apk"; // apk安装包名称
				dialog.dismiss();  
				processInstall(mActivity, url , assetsApk);
				
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(3);
				dialog.dismiss();
			}
		});
		dialog.show();
		
		// 设置dialog的宽度为当前手机屏幕的宽度
        WindowManager windowManager = mActivity.getWindowManager();  
        Display display = windowManager.getDefaultDisplay();  
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
        // Width is set after show() and takes the display width in pixels, so the dialog spans the
        // screen.
        lp.width = display.getWidth();
        
        dialog.getWindow().setAttributes(lp);
	}

	/**
	 * 处理安装流程，下载apk文件
	 * 
	 * @param context
	 */
	private void processInstall(final Context context, final String localUrl,final String assetsApk) {
		alertDialog = new AlertDialog.Builder(mActivity);
		View view = LayoutInflater.from(mActivity).inflate(R.layout.update_2, null);
		alertDialog.setView(view);
		((TextView)view.findViewById(R.id.version)).setText("正在下载...");
		bar = (ProgressBar)view.findViewById(R.id.version_bar);
		downloadDialog = alertDialog.show();
		new AsyncGetApk().execute(localUrl,assetsApk);
	}	
	/**
	 * Set by doInBackground and read by onPostExecute; stays null when the network check fails
	 * before a file is chosen.
	 */
	File tmpFile = null;
	
	class AsyncGetApk extends AsyncTask<String, Integer , Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// No connection yields false, which onPostExecute turns into the network error
			// message.
			if(!CommonUtil.isNetworkConnected(mActivity)) return false;
			WebServerUtil webServerUtil = new WebServerUtil(mActivity);
			final HttpURLConnection connection = webServerUtil.WebConnection(params[0]);
			
			int length = connection.getContentLength();
			// The progress bar's maximum is the reported content length, so progress counts bytes
			// against it.
			bar.setMax(length);
			downloadDialog.setCanceledOnTouchOutside(false);
			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File dir = new File(sdPath, "ybb");
			if(!dir.exists()) dir.mkdir();
			File subDir = new File(dir, "download");
			if(!subDir.exists()) subDir.mkdir();
			tmpFile = new File(subDir, params[1]);
			try (InputStream inputStream = connection.getInputStream(); FileOutputStream fileOutputStream = new FileOutputStream(tmpFile)) {
				tmpFile.createNewFile();
				byte[] buf = new byte[10 * 1024];
				int len = 0;
				while (true) {
					len = inputStream.read(buf);
					if (len == -1)
						break;
					// Each read's byte count is published. For a 25,600-byte file read as 10,240,
					// 10,240 and 5,120 bytes, progress goes 10,240, 20,480, 25,600.
					publishProgress(len);
					fileOutputStream.write(buf, 0, len);
				}
				fileOutputStream.close();
				inputStream.close();
				connection.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				connection.disconnect();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			count += values[0];
			bar.setProgress(count);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(downloadDialog!=null&&downloadDialog.isShowing())
				downloadDialog.dismiss();
			
			if(result){
				Intent i = new Intent(Intent.ACTION_VIEW);
				if(tmpFile!=null){
					i.setDataAndType(Uri.parse("file://"+tmpFile.getAbsolutePath()), "application/vnd.android.package-archive");
					
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mActivity.startActivity(i);
				}
			}else{
				CommonUtil.showMsg(mActivity, mActivity.getResources().getString(R.string.net_err));
			}
		}
		
	}
	
}
