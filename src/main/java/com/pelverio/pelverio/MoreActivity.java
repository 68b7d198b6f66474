/*
 * Lists the entries of the more string array and turns a tap into a screen change or an update
 * check. The check runs AsyncGet, which asks the web server for the latest version as a
 * comma-separated version and download address and compares it with the installed versionName. If
 * the server version is newer and the user confirms, AsyncGet starts AsyncGetApk. AsyncGetApk
 * downloads the package into a cache file while reporting progress, keeps it only if isOwnUpdate
 * accepts it, then opens the system installer and closes this screen. The fields before
 * AsyncGetApk carry state between its steps: onPreExecute sets them, the background and progress
 * steps use them, and onPostExecute reads the file.
 */
package com.pelverio.pelverio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;
import com.pelverio.util.TransitionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MoreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		GetHeadBack(R.string.more);

		ListView listView = (ListView) findViewById(R.id.more_list);
		String[] itemStrings = getResources().getStringArray(R.array.more);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < itemStrings.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item", itemStrings[i]);
			list.add(map);
		}
		// Each array entry becomes a one-key map shown in R.id.moreitem, so list positions follow
		// the order of R.array.more.
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.more_item, new String[] { "item" }, new int[] { R.id.moreitem });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TransitionUtil ts = new TransitionUtil();
			ts.IsFinishFrom(false);
			// The cases depend on that order: 0, 2, 3 and 4 open screens, while 1 runs the update
			// check instead of a transition.
			switch (position) {
			case 0:
				ts.Make(MoreActivity.this, SmsSetActivity.class);
				ts.Execute();
				break;
			case 1:
				new AsyncGet().execute();
				break;
			case 2:
				ts.Make(MoreActivity.this, AdviseActivity.class);
				ts.Execute();
				break;
			case 3:
				ts.Make(MoreActivity.this, HelpOtherActivity.class);
				ts.Execute();
				break;
			case 4:
				ts.Make(MoreActivity.this, AboutActivity.class);
				ts.Execute();
				break;
			default:
				break;
			}
		}
	};

	/** 获取更新信息 */
	class AsyncGet extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			ProgressDialog(getResources().getString(R.string.update));
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Whatever string the web service returns is handed on unparsed to onPostExecute.
			return GetWebServer().GetLatestVersion();
		}

		@Override
		protected void onPostExecute(String result) {
			DismissProgressDialog();
			// The two sentinels are checked first. Any other reply needs at least two
			// comma-separated fields, so a single-field reply counts as a failure, while a reply
			// of 3.1,x gives version 3.1 and address x.
			if (result.equals("NET_Err")) {
				ShowMessage(R.string.net_err);
			} else if (result.equals("NET_Fail") || result.split(",").length < 2) {
				ShowMessage(R.string.net_fail);
			} else {
				try {
					String[] info = result.split(",");
					final String version = info[0];
					final String Url = info[1];

					// Reading the installed versionName can throw NameNotFoundException, which is
					// only logged, so no message is shown in that case.
					String now = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					CommonUtil.log(version + "|" + result + "|" + now);

					// A positive compareVersion result means the server version is newer. Equal or
					// older versions only show R.string.version.
					if (LoadActivity.compareVersion(version, now) > 0) {
						AlertDialog UpdateDialog = new AlertDialog.Builder(MoreActivity.this).setTitle("更新")
								.setMessage(getResources().getString(R.string.version_2))
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										new AsyncGetApk().execute(Url);
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create();
						UpdateDialog.show();
					} else {
						ShowMessage(R.string.version);
					}
				} catch (PackageManager.NameNotFoundException e) {
					CommonUtil.log(e.getMessage());
				}
			}
		}

	}

	/** 检查安装包是否为本应用且签名一致 */
	private boolean isOwnUpdate(File apk) {
		// Reads the archive's package name and signatures without installing it. A file that
		// cannot be parsed, or that names another package, is rejected at once.
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (info == null || !getPackageName().equals(info.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null && own.signatures != null) {
				// The signature arrays are compared element by element in order.
				return Arrays.equals(info.signatures, own.signatures);
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Running byte total for the progress bar, reset in onPreExecute so a second download starts
	 * from zero.
	 */
	private int count = 0;
	private ProgressBar bar;
	private AlertDialog.Builder alertDialog;
	private AlertDialog downloadDialog;
	private File tmpFile;

	/** 下载最新版本 */
	class AsyncGetApk extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			count = 0;
			alertDialog = new AlertDialog.Builder(MoreActivity.this);
			View view = LayoutInflater.from(MoreActivity.this).inflate(R.layout.update_2, null);
			alertDialog.setView(view);

			TextView textView = (TextView) view.findViewById(R.id.version);
			textView.setText(getResources().getString(R.string.version_1));

			bar = (ProgressBar) view.findViewById(R.id.version_bar);

			downloadDialog = alertDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (!GetWebServer().isNetworkConnected()) {
				return false;
			}

			HttpURLConnection conn = GetWebServer().WebConnection(params[0]);
			// The progress maximum is the server's content length, which the byte counts summed in
			// onProgressUpdate move toward.
			bar.setMax(conn.getContentLength());
			downloadDialog.setCanceledOnTouchOutside(false);
			// The file goes to the external cache when storage is mounted and to the internal
			// cache otherwise. Either way, a later download overwrites the same file name.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				tmpFile = new File(getExternalCacheDir(), "pelverio.apk");
			} else {
				tmpFile = new File(getCacheDir(), "pelverio.apk");
			}

			try (InputStream input = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tmpFile)) {
				tmpFile.createNewFile();
				byte[] buffer = new byte[1024 * 10];
				int len = 0;
				while (true) {
					len = input.read(buffer);
					if (len == -1)
						break;
					// Each chunk's length is published before the chunk is written, and
					// onProgressUpdate adds it to count on the UI thread.
					publishProgress(len);
					fos.write(buffer, 0, len);
				}
				fos.close();
				input.close();
				conn.disconnect();
			} catch (IOException e) {
				CommonUtil.log(e.getMessage());
				conn.disconnect();
				return false;
			}
			// A downloaded file that fails the package and signature check is deleted and reported
			// as a failure.
			if (!isOwnUpdate(tmpFile)) {
				tmpFile.delete();
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Example: chunks of 10240 and 3000 bytes move the bar to 10240 and then to 13240.
			count += values[0];
			bar.setProgress(count);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}

			if (result) {
				// The installer is opened in a new task, and this screen is finished after it
				// starts.
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (tmpFile != null) {
					i.setDataAndType(Uri.parse("file://" + tmpFile.getAbsolutePath()), "application/vnd.android.package-archive");

					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
				}
			} else {
				// Every false result, whether from no network, an I/O error or a rejected file,
				// shows the same net_err message.
				ShowMessage(R.string.net_err);
			}
		}

	}
}
