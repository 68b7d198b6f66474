/*
 * Sends the help text in an SMS through SosUtil with the typed number or text as message, and then
 * confirms on screen.
 */
package com.pelverio.pelverio;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverio.util.SosUtil;

public class HelpOtherActivity extends BaseActivity {

	private EditText editText;
	private TextView submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_other);
		GetHeadBack(R.string.help_other);
		editText = (EditText) findViewById(R.id.other_tel);
		submit = (TextView) findViewById(R.id.send);
		submit.setOnClickListener(sendClickListener);
	}

	private android.view.View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String msg = editText.getText().toString();
			// The field is cleared before sending, so the message string is captured first.
			editText.setText("");
			// No state listener is passed because no call is tracked here; the confirmation below
			// is shown right after the call returns.
			new SosUtil(HelpOtherActivity.this,null).sendSms(getResources().getString(R.string.help), msg, false);
			ShowMessage(R.string.other_4);
		}
	}; // end inline onclicklistener
}
