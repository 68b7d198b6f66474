/*
 * Keeps a log of user operations in the default SharedPreferences and uploads it as JSON.
 * saveUserAction appends "operation,time" records to the "userA" string and counts them in
 * "userACount". createUserActionJson turns the first batch of records into JSON, and AsyncUpload
 * sends it off the main thread. When the reply's type is 1, the upload deletes exactly the records
 * it sent. Saving and trimming both lock on UserActionUtil.class, so records saved while an upload
 * is in flight survive the trim.
 */
package com.pelverio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelverio.pelverio.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActionUtil {
	private static final String Tag = "UserActionUtil";

	public static synchronized void saveUserAction(Context ctx, String op) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());

		String time = formatter.format(curDate);

		int num = settings.getInt("userACount", 0);
		String userA = settings.getString("userA", "");

		// Records are joined by '*', but every fiftieth record (count 50, 100, ...) starts with
		// ';', which groups the log into batches. op must not contain ',', '*' or ';', because
		// these are the separators.
		if (num == 0) {
			userA = op + "," + time;
		} else if (num >= 50 && num % 50 == 0) {
			userA = userA + ";" + op + "," + time;
		} else {
			userA = userA + "*" + op + "," + time;
		}
		editor.putString("userA", userA);
		editor.putInt("userACount", num + 1);
		editor.commit();

		CommonUtil.log(Tag, "store:" + settings.getString("userA", ""));

	}

	/***
	 * 上传用户行为,成功后只删去已上传的记录,上传时新记的行为留到下次
	 */
	public void uploadUserAction(Context ctx) {
		new AsyncUpload().execute(ctx);

	}

	public static String createUserActionJson(Context ctx) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx.getApplicationContext());

		String tmp = settings.getString("userA", "");
		if (tmp.equals("")) {
			return null;
		} else {
			// Only the batch before the first ';' is sent. For example, "a,t1*b,t2;c,t3" yields
			// count 2 with operations a and b.
			String[] userActions_N = tmp.split(";");
			String[] userActions = userActions_N[0].split("[*]");
			int len = userActions.length;

			StringBuilder sb = new StringBuilder();
			sb.append("{\"count\":");
			sb.append(len);
			sb.append(",\"list\":[");
			for (int i = 0; i < len; i++) {
				String[] record = userActions[i].split(",");
				sb.append("{\"Operation\":");
				sb.append("\"" + record[0] + "\"");
				sb.append(",\"OperationTime\":");
				sb.append("\"" + record[1] + "\"");
				sb.append("}");
				if (i != len - 1)
					sb.append(",");

			}
			sb.append("]}");
			return sb.toString();
		}

	}

	class AsyncUpload extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			// Returns null when there is no network, and an empty string in every other case.
			if (!CommonUtil.isNetworkConnected(params[0]))
				return null;
			String json = createUserActionJson(params[0]);
			if (json == null) {
				CommonUtil.log(Tag, "json is null");
				return "";
			}
			String url = "http://api.example/API/AddUserOperationRecord.php?IMEI="
					+ HomeActivity.id + "&operation=" + json;
			WebServerUtil server = new WebServerUtil(params[0]);
			String result = server.WebRequest(url);
			CommonUtil.log(Tag, "url:" + url);
			CommonUtil.log(Tag, "result" + result);
			if (result != null) {
				try {
					JSONObject mjs = new JSONObject(result);
					int ret = mjs.getInt("type");
					if (ret == 1) synchronized (UserActionUtil.class) {
						int sent = new JSONObject(json).getInt("count");
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(params[0]
										.getApplicationContext());
						SharedPreferences.Editor editor = settings.edit();
						String userA = settings.getString("userA", "");
						CommonUtil.log(Tag, "all:" + userA);
						if (userA.equals(""))
							return "";
						// The limit sent + 1 splits off exactly the sent records and leaves the
						// rest, separators intact, in the last element. With sent 2, "a*b*c;d"
						// gives "a", "b", "c;d", and "c;d" is kept.
						String[] rest = userA.split("[*;]", sent + 1);
						editor.putString("userA", rest.length > sent ? rest[sent] : "");
						// Subtracting sent instead of resetting to zero keeps the count in step
						// with records saved during the upload.
						editor.putInt("userACount", settings.getInt("userACount", 0) - sent);
						editor.commit();

						CommonUtil.log(Tag,
								"all_1:" + settings.getString("userA", ""));
						return "";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return "";
		}

	}
}
