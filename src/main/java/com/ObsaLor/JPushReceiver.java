/*
 * Passes JPush custom messages on to the page side. A JPush message broadcast that arrives while
 * the static PushMain.isForeground flag is set is sent again as a PushMain.MESSAGE_RECEIVED_ACTION
 * broadcast, with the title, message and extras copied under PushMain's keys.
 */
package com.ObsaLor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 接收极光推送的自定义消息，页面在前台时转发给PushMain.MessageReceiver
 */
public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions, and messages that arrive while the flag is cleared, are dropped and never
		// queued for later.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && PushMain.isForeground) {
			Intent msgIntent = new Intent(PushMain.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(PushMain.KEY_TITLE, intent.getStringExtra(JPushInterface.EXTRA_TITLE));
			msgIntent.putExtra(PushMain.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			msgIntent.putExtra(PushMain.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			context.sendBroadcast(msgIntent);
		}
	}
}
