/*
 * Adds a contact from a name and phone form, with the phone optionally prefilled from the "phone"
 * extra. Submit accepts the form only when both fields are non-empty and then runs
 * SaveContactTask. On a background thread, that task saves the contact and re-reads the device
 * contacts. It then sorts and de-duplicates them, batch-updates the stored copy and marks contacts
 * as updated app-wide. A non-cancelable spinner covers the work, and the screen closes when the
 * task returns.
 */
package com.pelverio.pelverio;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverio.util.ContactUtil;
import com.pelverio.util.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAddActivity extends BaseActivity {
	private EditText nameEditText, phoneEditText;
	private TextView submitTextView;
	/**
	 * Created in onPreExecute and nulled in onDestroy; onPostExecute uses it to tell whether the
	 * activity is still alive.
	 */
	ProgressDialog m_dialogLoading;//载入圈圈
	private ContactUtil Contact;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_new);
		
		GetHeadBack(R.string.add);
		
		Contact = new ContactUtil(ContactAddActivity.this);
		
		submitTextView = (TextView) findViewById(R.id.contact_new_submit);
		submitTextView.setOnClickListener(SubmitClick);

		nameEditText = (EditText) findViewById(R.id.contact_new_name);
		phoneEditText = (EditText) findViewById(R.id.contact_new_phone);
		// Optional; without the extra the phone field starts empty.
		String phone = getIntent().getStringExtra("phone");
		if (phone != null)
			phoneEditText.setText(phone);
	}

	// 提交按钮点击事件
	private View.OnClickListener SubmitClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Only an empty string is rejected, so a name of spaces passes.
			if ("".equals(nameEditText.getText().toString())) {
				Toast.makeText(ContactAddActivity.this, "请输入联系人姓名",
						Toast.LENGTH_SHORT).show();
			} else if ("".equals(phoneEditText.getText().toString())) {
				Toast.makeText(ContactAddActivity.this, "请输入联系人电话",
						Toast.LENGTH_SHORT).show();
			} else {
				new SaveContactTask().execute();
				
				// Set as soon as the task is queued, before the save has finished.
				DbHelper.SHOULDRELOADCALL = true;
			}

		}
	};
	
	class SaveContactTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			//保存联系人
			Contact.AddContact(nameEditText.getText().toString(),phoneEditText.getText().toString());
			
			//获取并更新联系人
			ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String,Object>>();
			// Re-read after the add so the new contact is part of the list sent to the batch
			// update.
			Contact.getPhoneContacts(temp);//从本地读取最新的联系人
			temp = Contact.SortAndRemoveRepeat(temp);
			Contact.BanchUpdateContact(temp,true);//更新联系人
			
			pelverioApp.getInstance().SetContactUpdate(true);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The dialog is created in onPreExecute, so the activity closes only after the
			// background save returns; after onDestroy it is null and the task leaves the
			// activity alone.
			if(m_dialogLoading != null)
			{
				m_dialogLoading.dismiss();//结束等待圈圈
				finish();
			}
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; setCancelable(false) keeps the user
			// from dismissing it while the save runs.
			m_dialogLoading = new ProgressDialog(ContactAddActivity.this);
			m_dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_dialogLoading.setMessage("正在保存联系人");
			m_dialogLoading.setCancelable(false);
			m_dialogLoading.show();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog does not outlive its window; nulling it makes a late
		// onPostExecute skip finish().
		if (m_dialogLoading != null) {
			m_dialogLoading.dismiss();
			m_dialogLoading = null;
		}
		super.onDestroy();
	}
}
