// Stand-in for the chat SDK's service: a plain Service.
package com.easemob.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EMChatService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
