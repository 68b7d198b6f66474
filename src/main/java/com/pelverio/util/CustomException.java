/*
 * Handles uncaught exceptions for the whole process. getInstance creates the single instance on
 * first use, and init stores the context and installs it as the default handler, so init must run
 * before any crash or the toast and upload get a null context. On a crash the handler turns the
 * stack trace into text and logs it. It then shows a toast and uploads the report on a new looper
 * thread, waits five seconds, exits the app and kills the process.
 */
package com.pelverio.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelverio.pelverio.pelverioApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomException implements Thread.UncaughtExceptionHandler {
	private static Context mContext;
	private static CustomException customException;
	private final static String TAG = "exception";

	private CustomException() {
	}

	public void init(Context context) {
		mContext = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static CustomException getInstance() {
		if (null == customException) {
			customException = new CustomException();
		}
		return customException;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A null throwable ends the process at once, with no report.
		if (null == ex) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
		String rtn = GetErrorInfo(ex);
		Log.e(TAG, rtn);
		handleException(rtn);
		try {
			// The five-second pause gives the toast and upload thread time to run before the
			// process is killed.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			CommonUtil.log(e.getMessage());
		}
		pelverioApp.getInstance().exit(1);
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * Prints the stack trace into a StringWriter and returns it as text, or "" if flushing or
	 * closing throws.
	 */
	private String GetErrorInfo(Throwable ex) {
		String rtn = "";
		// 获取printWriter
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// 获得错误的堆栈信息
		ex.printStackTrace(printWriter);
		printWriter.flush();
		try {
			writer.flush();
			// 获得错误信息
			rtn = writer.toString();
			printWriter.close();
			writer.close();
		} catch (IOException e2) {
			CommonUtil.log(TAG, e2.getMessage());
		}
		return rtn;
	}

	private void handleException(final String rtn) {
		new Thread() {
			@Override
			public void run() {
				// The new thread needs its own Looper for Toast and AsyncTask to work off the main
				// thread, and loop keeps it alive until the process is killed.
				Looper.prepare();
				Toast.makeText(mContext, "非常抱歉,程序出现异常,即将退出!",
						Toast.LENGTH_LONG).show();
				new MyAsync().execute(rtn);
				Looper.loop();
			}
		}.start();
	}

	private class MyAsync extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... postData) {
			try {
				// Sends the OS release, SDK level, device model, app version name and trace; if
				// the package lookup fails, the error is logged and nothing is sent.
				WebServerUtil serverUtil = new WebServerUtil(
						mContext);
				String now = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0).versionName;

				serverUtil.AddException(android.os.Build.VERSION.RELEASE,
						String.valueOf(android.os.Build.VERSION.SDK_INT),
						android.os.Build.MODEL, now, postData[0]);

			} catch (PackageManager.NameNotFoundException e) {
				CommonUtil.log(e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

		}
	}
}
