/*
 * Edits the emergency phone number and message that are stored in preferences under phone_key and
 * sms_key. On creation the fields are filled from preferences, and the finish button writes them
 * back before leaving. When the screen is opened with issos set, as SosActivity does when no
 * number is stored, leaving goes on to SosActivity; otherwise it goes back.
 */
package com.pelverio.pelverio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SmsSetActivity extends BaseActivity{

	private Button finishButton;
	private EditText phoneEditText,contentEditText;
	private boolean isSos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_set);
		
		GetHeadBack(R.string.sms_set);
		
		isSos = getIntent().getBooleanExtra("issos", false);

		phoneEditText=(EditText) findViewById(R.id.sms_phone);
		contentEditText=(EditText) findViewById(R.id.sms_msg);
		finishButton=(Button) findViewById(R.id.sms_finish);
		finishButton.setOnClickListener(finishClickListener);		
		SetSosInfo();
	}

	private void SetSosInfo()
	{
		SharedPreferences preferences = GetPreferences();
		// When nothing is stored, the message falls back to the sms_msg resource and the phone
		// number to an empty string.
		String content = preferences.getString("sms_key", getResources().getString(R.string.sms_msg));
		String phone = preferences.getString("phone_key", "");
		phoneEditText.setText(phone);
		contentEditText.setText(content);
	}
	
	private View.OnClickListener finishClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			UpdateSosInfo();
			if(isSos){
				Intent mIntent=new Intent(SmsSetActivity.this,SosActivity.class);
				startActivity(mIntent);
				finish();
			}else
				Back();
			
		}
	};
	
	private void UpdateSosInfo(){
		String sms=contentEditText.getText().toString();
		String phone=phoneEditText.getText().toString();
		SharedPreferences preferences = GetPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("sms_key", sms);
		editor.putString("phone_key", phone);
		// commit writes synchronously, so a SosActivity started right after this reads the new
		// values.
		editor.commit();
	}
}
