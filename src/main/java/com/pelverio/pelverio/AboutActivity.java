package com.pelverio.pelverio;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;

/**
 * 关于页面，显示当前版本号。
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		GetHeadBack(R.string.about_title);
		TextView versionTextView = (TextView) findViewById(R.id.about_version);
		try {
			versionTextView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			CommonUtil.log(e.getMessage());
		}
	}
}
