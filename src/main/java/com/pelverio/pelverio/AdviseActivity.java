/*
 * Collects a feedback message and an optional contact and submits them to the server helper
 * inherited from BaseActivity. Clicking submit checks the message is non-empty, then starts
 * AsyncAddUserMessage. That task shows a blocking progress dialog, joins the two fields, sends
 * them off the UI thread, and maps the server's reply string to a toast, closing the screen only
 * on success.
 */
package com.pelverio.pelverio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 用户反馈
 */
public class AdviseActivity extends BaseActivity {
	private TextView submitButton;
	private EditText contentEditText, contactEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advise);
		GetHeadBack(R.string.advise);

		contentEditText = (EditText) findViewById(R.id.advise_msg);
		contactEditText = (EditText) findViewById(R.id.advise_c);
		submitButton = (TextView) findViewById(R.id.submit);
		// The listener field is set by its initializer before onCreate runs, so it is already
		// non-null here.
		submitButton.setOnClickListener(submitClickListener);
	}

	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only an exactly empty message is rejected; a message of spaces is still submitted.
			if (!contentEditText.getText().toString().equals("")) {
				new AsyncAddUserMessage().execute();
			} else {
				ShowMessage(R.string.advise_empty);
			}
		}
	};

	/**
	 * 提交并返回
	 */
	class AsyncAddUserMessage extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialog("正在提交请求");
		}

		@Override
		protected String doInBackground(Integer... params) {
			String Message = contentEditText.getText().toString();
			String contact = contactEditText.getText().toString();
			// The contact is appended after a "|" only when given, e.g. "slow" and "12345" become
			// "slow|12345", and "slow" alone stays "slow".
			if (!contact.equals("")) {
				Message += "|" + contact;
			}
			return GetWebServer().AddUserMessage(Message);
		}

		@Override
		protected void onPostExecute(String result) {
			DismissProgressDialog();
			/**
			 * 连接状态
			 */
			if (result.equals("NET_Err")) {
				ShowMessage(R.string.net_err);
			} else if (result.equals("NET_Fail")) {
				ShowMessage(R.string.net_fail);
			} else if (result.equals("1")) {
				ShowMessage(R.string.advise_s);
				// The screen closes only after a successful submit, so after a failure the typed
				// text stays for a retry.
				AdviseActivity.this.finish();
			} else {
				ShowMessage(R.string.net_fail);
			}
			super.onPostExecute(result);
		}
	}
}
