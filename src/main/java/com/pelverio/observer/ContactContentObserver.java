package com.pelverio.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelverio.pelverio.pelverioApp;

/**
 * 监听通讯录变化。BaseActivity在程序转入后台时注册；通讯录一有变化就标记联系人需要重新加载。
 */
public class ContactContentObserver extends ContentObserver {
	private pelverioApp App;

	public ContactContentObserver(Handler handler, pelverioApp app) {
		super(handler);
		App = app;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		App.SetContactUpdate(true);
	}
}
