package com.pelverio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelverio.service.InitService;
import com.pelverio.util.UserActionUtil;

/**
 * 接收AlarmManagerUtil每天18:00发出的广播：重新整理短信会话并上传用户行为。
 */
public class UpdateSMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.pelverio.util.updateSms".equals(intent.getAction())) {
			context.startService(new Intent(context, InitService.class));
			new UserActionUtil().uploadUserAction(context);
		}
	}
}
