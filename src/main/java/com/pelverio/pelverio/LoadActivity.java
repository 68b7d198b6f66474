/*
 * Start-up screen: it starts LockService, runs a weekly update check, and then routes the user to
 * the guide on first launch or to the main tabs afterwards. On later launches it reloads contacts
 * on an AsyncTask and polls the app-wide contact-update flag with a Handler until the task clears
 * it, then moves on to MainTabActivity. The update path has two steps: AsyncGet asks the server
 * for "version,url", and AsyncGetApk then downloads that package into a cache file. The file is
 * kept and handed to the system installer only when its package name and signatures match the
 * installed app.
 */
package com.pelverio.pelverio;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverio.service.LockService;
import com.pelverio.util.AlarmManagerUtil;
import com.pelverio.util.CommonUtil;
import com.pelverio.util.ContactUtil;
import com.pelverio.util.TransitionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LoadActivity extends BaseActivity{
	private static final String Tag = "LoadActivity";
	/**
	 * Created in AsyncGetApk.onPreExecute, and dismissed in onPostExecute if it is still showing.
	 */
	private AlertDialog downloadDialog;
	/**
	 * Set by the download in doInBackground and read in onPostExecute to build the installer URI.
	 */
	private File tmpFile;
	private ProgressBar bar;
	private AlertDialog.Builder alertDialog;
	/**
	 * Running byte total for the progress bar; each published chunk length is added to it.
	 */
	private int count = 0;
	/**
	 * Created only on non-first launches, just before AsyncInitContact runs, which uses it from
	 * its background thread.
	 */
	private ContactUtil Contact;
	private Handler mHandler=new Handler();  
	/**
	 * Polls until the contact task has cleared the update flag. For example, a load that finishes
	 * at 3.5 s is seen by the poll at 4 s (2 s first delay, then 3 s and 4 s).
	 */
	private Runnable runnable=new Runnable(){  
        @Override  
        public void run() {  
            if(!pelverioApp.getInstance().GetContactUpdate()){
            	CommonUtil.log(Tag,"Loading Finish !");
            	TransitionUtil ts = new TransitionUtil();
            	ts.Make(LoadActivity.this, MainTabActivity.class, 2);
            	ts.Execute();
			}
            else{
            	// Re-posts itself every second while the flag is still set.
            	mHandler.postDelayed(runnable, 1000); 
            }
        }};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);
		//启动服务  
		Intent intent = new Intent(getApplicationContext(), LockService.class);
		startService(intent);
		//检查更新
		CheckUpdate();
		//判断用户是否初次登录
		if(GetPreferences().getBoolean("first", true)){
			//首次启动：创建快捷方式并进入引导页
			firstLoad();
		}
		else{
			//发送定时更新广播
			AlarmManagerUtil.sendUpdateBroadcast(this.getApplicationContext());
			//更新通讯录
			Contact = new ContactUtil(this);
			AsyncInitContact asyncContact = new AsyncInitContact();
			asyncContact.execute();
			CommonUtil.log(Tag,"Loading......");
			// The first poll waits 2 s, so the load screen shows for at least that long even when
			// contacts finish sooner.
			mHandler.postDelayed(runnable, 2000);			
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes the pending poll so it cannot fire and start a transition after this activity is
		// gone.
		mHandler.removeCallbacks(runnable);
		mHandler = null;
        runnable = null;
		super.onDestroy();
	}

	/**
	 * The stored "checktime" defaults to the current time, so equality means no time was stored
	 * yet; the time is then recorded without checking. Otherwise the check runs only after more
	 * than 604,800,000 ms (7 days): a time stored 8 days ago gives 691,200,000, which passes.
	 */
	private void CheckUpdate(){
		long cur_time = System.currentTimeMillis();
		//检查是否寄存了当前的updatetime
		long t = GetPreferences().getLong("checktime",cur_time);
		//如果没有，更新
		if(t == cur_time){
			GetEditor().putLong("checktime", cur_time).commit();
		}
		//有的话，判断更新时间跟现在的时间差是否大于七天
		else{
			//如果大于七天才检查更新
			if((cur_time - t) > (7*24*60*60*1000l)){
				// The new time is stored before the request is made, so a failed check still waits
				// another week.
				GetEditor().putLong("checktime", cur_time).commit();
				
				AsyncGet asyncget = new AsyncGet();
				asyncget.execute();
			}	
		}
	}
	
	/**
	 * Shows a progress dialog while the latest version string is fetched, then compares it with
	 * the installed versionName and offers the download only if the server's version is newer.
	 */
	class AsyncGet extends AsyncTask<Integer, Integer, String>{
		@Override  
        protected void onPreExecute() {  
            ProgressDialog(getResources().getString(R.string.update));
        }  
		
		@Override  
        protected String doInBackground(Integer... params) {  
			return GetWebServer().GetLatestVersion();
		}
		
		@Override  
        protected void onPostExecute(String result) {
			DismissProgressDialog();
			// "NET_Err" and "NET_Fail" are error markers. Any other reply must have the form
			// "version,url" with both parts present, or it counts as a failed request.
			if (result.equals("NET_Err"))
				ShowMessage(R.string.net_err);
			else if (result.equals("NET_Fail") || result.split(",").length < 2)
				ShowMessage(R.string.net_fail);
			else {
				//获取服务器最新版本和对应的下载链接
				//格式：版本,下载链接
				try {
					// For "2.1,<link>" the version is "2.1" and Url is everything between the
					// first and second comma.
					String[] info = result.split(",");
					String version = info[0];
					final String Url = info[1];

					//获取当前程序版本信息
					PackageInfo packageInfo = LoadActivity.this.getPackageManager().getPackageInfo(LoadActivity.this.getPackageName(), 0);
					String now = packageInfo.versionName;
					CommonUtil.log(version+"|"+result+"|"+now);
					// Only a later server version offers the download.
					if(compareVersion(version, now) > 0){
						final AlertDialog UpdateDialog = new AlertDialog.Builder(LoadActivity.this)
														.setTitle("更新")
														.setMessage(getResources().getString(R.string.version_2))
														.setPositiveButton("确定", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	// Runs the download with the URL taken from the
																	// server reply.
																	new AsyncGetApk().execute(Url);																								
																}
														})
														.setNegativeButton("取消", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	
																}
														}).create();
						UpdateDialog.show();
					}
					else
						ShowMessage(R.string.version);
				} catch (PackageManager.NameNotFoundException e) {
					CommonUtil.log(e.getMessage());
				}			
			}
        }  
	}
	
	/**
	 * Downloads the package into pelverio.apk in the cache directory. It uses external cache when
	 * storage is mounted, internal cache otherwise. The file is kept only if its signature matches
	 * the installed app.
	 */
	class AsyncGetApk extends AsyncTask<String, Integer, Boolean>{
		/**
		 * Builds and shows the dialog that holds the progress bar, which onProgressUpdate then
		 * fills.
		 */
		@Override  
        protected void onPreExecute() {
			alertDialog = new AlertDialog.Builder(LoadActivity.this);
			View view = LayoutInflater.from(LoadActivity.this).inflate(R.layout.update_2, null);
			alertDialog.setView(view);
			TextView text = (TextView) view.findViewById(R.id.version);
			text.setText(getResources().getString(R.string.version_1));
			bar = (ProgressBar) view.findViewById(R.id.version_bar);
			downloadDialog = alertDialog.show();
        }  
		
		@Override  
        protected Boolean doInBackground(String... parms) {  
			// Returns false with no network, which onPostExecute reports as a network error.
			if(!GetWebServer().isNetworkConnected())
				return false;
			
			HttpURLConnection conn = GetWebServer().WebConnection(parms[0]);
			// The maximum is the reported content length, so the bar is measured in bytes, the
			// same unit as the published chunk sizes.
			bar.setMax(conn.getContentLength());
			downloadDialog.setCanceledOnTouchOutside(false);
			// Uses external cache when storage is mounted, otherwise the app's internal cache.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if(sdCardExist){
			    tmpFile = new File(getExternalCacheDir(), "pelverio.apk");   //创建一个用于保存apk文件的临时文件
			}
			else
			    tmpFile = new File(getCacheDir(), "pelverio.apk");
			
			try (InputStream is = conn.getInputStream(); FileOutputStream os = new FileOutputStream(tmpFile)) {
				tmpFile.createNewFile();
				int len;   //用于存储每次读取的字节数组的长度
				byte[] buffer = new byte[10*1024];  //用于存储每次读取的字节数组数据
				while(true){
					len = is.read(buffer);
					if(len == -1){
						break;
					}			
					// Publishes each chunk's byte count, not a running total; onProgressUpdate
					// adds them up.
					publishProgress(len);
					os.write(buffer, 0, len);
				}
				os.close();
				is.close();
				conn.disconnect();
				// A package name or signature mismatch deletes the file and reports failure, so
				// the installer never opens it.
				if(!hasSameSignature(tmpFile)){
					tmpFile.delete();
					return false;
				}
				return true;
			} 
			catch (IOException e) {
				CommonUtil.log(e.getMessage());
				conn.disconnect();
			}
			return false;
        }  
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			count = count + values[0];
			bar.setProgress(count);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (downloadDialog!=null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}
			if(result){
				  //跳转到系统安装程序，弹出安装界面
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            if(tmpFile!=null){
	                i.setDataAndType(Uri.parse("file://" + tmpFile.getAbsolutePath()), "application/vnd.android.package-archive");
	                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(i);
	                finish();
	            }
	            
			}
			else
				ShowMessage(R.string.net_err);
		}

	} 
	
	/**
	 * 版本号逐段比较，数字段按数值比较（如 1.10 新于 1.9）；返回值同 compareTo
	 */
	static int compareVersion(String version, String now){
		// Compares segment by segment. Purely numeric segments of up to 9 digits are compared as
		// numbers, which stays within int range. Other segments are compared as strings, so "1b"
		// is later than "1a".
		String[] v = version.split("\\."), n = now.split("\\.");
		for(int i = 0; i < v.length && i < n.length; i++){
			int c = v[i].matches("\\d{1,9}") && n[i].matches("\\d{1,9}")
					? Integer.valueOf(v[i]).compareTo(Integer.valueOf(n[i])) : v[i].compareTo(n[i]);
			if(c != 0)
				return c;
		}
		// When every shared segment is equal, more segments means newer: "1.2.1" against "1.2"
		// returns 3 - 2 = 1.
		return v.length - n.length;
	}
	
	private boolean hasSameSignature(File apk){
		PackageManager pm = getPackageManager();
		// Reads the signatures from the downloaded archive itself.
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// No archive info, no signatures, or a different package name all count as a mismatch.
		if(archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element and in order, so both
			// must list the same signatures in the same order.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			CommonUtil.log(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Adds the launcher shortcut only when the launcher does not already list one, then opens
	 * GuidanceActivity.
	 */
	private void firstLoad(){
		//添加应用快捷方式
		if(!isShortcutInstalled())
			shortCut();
		TransitionUtil ts = new TransitionUtil();
		ts.Make(LoadActivity.this, GuidanceActivity.class, 2);
		ts.Execute();
	}
	
	/**
	 * Asks the launcher to create a shortcut named after the app that starts LoadActivity as a
	 * MAIN/LAUNCHER entry.
	 */
	private void shortCut(){
		Intent addIntent=new Intent("com.android.launcher.action.INSTALL_SHORTCUT");    
		
		final Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon); 
		Intent myIntent = new Intent(getApplicationContext(),LoadActivity.class);
		myIntent.setAction(Intent.ACTION_MAIN);    
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
		addIntent.putExtra("duplicate", false);  //不允许重复创建
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,   
	            getResources().getString(R.string.app_name));  
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);  
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);  
		sendBroadcast(addIntent);
	}
	
	/**
	 * Looks up the launcher's settings provider by its READ_SETTINGS permission and queries its
	 * favorites for an entry titled with the app name. Any exception from the query is logged and
	 * leaves the result false.
	 */
	public boolean isShortcutInstalled() {   
        boolean isInstallShortcut = false;  
          
        ContentResolver cr = getContentResolver();   
        String AUTHORITY = getAuthorityFromPermission(getApplicationContext(), "com.android.launcher.permission.READ_SETTINGS");  

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");  
          
        Cursor c = null;  
        try{  
            c = cr.query(CONTENT_URI,   
                    new String[] { "title", "iconResource" }, "title=?",   
                    new String[] { getString(R.string.app_name) }, null);  
        }  
        catch(Exception e) {  
        	CommonUtil.log("home",e.getMessage());  
        }  
        if (c != null && c.getCount() > 0) {// 如果大于零则存在  
            isInstallShortcut = true;  
        	CommonUtil.log("home","已创建");  
        }    
        // The cursor is closed whether or not a row matched.
        if (c != null)
        	c.close();
        return isInstallShortcut;  
    }  
	
	/**
	 * Scans every provider of every installed package and returns the authority of the first one
	 * whose read or write permission equals the given one. It returns null when nothing matches or
	 * when permission is null.
	 */
	static String getAuthorityFromPermission(Context context, String permission){      
        if (permission == null) return null;      
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);      
        if (packs != null) {      
            for (PackageInfo pack : packs) {      
                ProviderInfo[] providers = pack.providers;      
                if (providers != null) {      
                    for (ProviderInfo provider : providers) {      
                        if (permission.equals(provider.readPermission))      
                            return provider.authority;      
                        if (permission.equals(provider.writePermission))      
                            return provider.authority;      
                         }      
                    }      
                }      
            }      
        return null;      
    }  
	
	/**
	 * Loads phone contacts off the UI thread, passes them through SortAndRemoveRepeat and
	 * BanchUpdateContact, then clears the contact-update flag that the load screen's poll is
	 * waiting on.
	 */
	class AsyncInitContact extends AsyncTask<Integer, Integer, Void>{

		@Override
		protected Void doInBackground(Integer... params) {
			CommonUtil.log(Tag,"开始更新通讯录......");
			ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
			Contact.getPhoneContacts(temp);
			temp = Contact.SortAndRemoveRepeat(temp);
			CommonUtil.log(Tag,"通讯录数目："+String.valueOf(temp.size()));
			Contact.BanchUpdateContact(temp, true);
			// Clearing the flag here, on the background thread, lets the poll continue without
			// waiting for onPostExecute.
			pelverioApp.getInstance().SetContactUpdate(false);
			return null;
		}
		
		@Override  
        protected void onPostExecute(Void v) {
			CommonUtil.log(Tag,"通讯录更新完毕！");
			pelverioApp.getInstance().SetContactUpdate(false);
        }		
		
	}
	
}
