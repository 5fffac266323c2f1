/*
 * Keeps the push and chat services alive from a foreground service. onCreate starts a background
 * thread that polls every five seconds through isServiceRunning and, when either service class is
 * absent from the running list, restarts it through the matching guard stub; onDestroy interrupts
 * that thread to end the loop. onStartCommand promotes the service to the foreground with an
 * ongoing notification that opens EBrowserActivity, and returns START_STICKY so the system
 * recreates it after it is killed. onBind hands out the push guard stub.
 */
package com.ObsaLor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.jpush.android.service.PushService;

import com.easemob.chat.EMChatService;
import com.quasanor.app.R;

import java.util.List;

import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class FWTService extends Service {
	private String TAG = getClass().getName();
	private String pushServiceName = "cn.jpush.android.service.PushService";
	private String chatServiceName = "com.easemob.chat.EMChatService";
	private String Process_Name = "com.quasanor.app";
	private Thread watchdog;

	@Override
	public void onCreate() {
		// Watchdog: every 5 seconds, until the service is destroyed, restart the push and chat services if they are gone
		watchdog = new Thread() {
			@Override
			public void run() {
				// The loop has no exit condition of its own; the only way out is the interrupt
				// from onDestroy, which makes sleep throw. If the interrupt lands while the checks
				// are running, the flag stays set and the next sleep throws at once.
				while (true) {
					try {
						Thread.sleep(5000);
						boolean pushRunning = isServiceRunning(FWTService.this, pushServiceName);
						boolean chatRunning = isServiceRunning(FWTService.this, chatServiceName);
						if (!pushRunning) {
							Log.i(TAG, "重新启动服务1: " + pushServiceGuard);
							// The guard fields are initialized in the constructor before onCreate
							// starts this thread, so they are never null here.
							pushServiceGuard.startService();
						}
						if (!chatRunning) {
							Log.i(TAG, "重新启动服务2: " + chatServiceGuard);
							chatServiceGuard.startService();
						}
					} catch (InterruptedException e1) {
						return;
					} catch (RemoteException e) {
						// A failed restart is only logged; the loop keeps going and retries on the
						// next round.
						e.printStackTrace();
					}
				}

			}
		};
		watchdog.start();
	}

	@Override
	public void onDestroy() {
		watchdog.interrupt();
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = new Notification(EUExUtil.getResDrawableID("icon"), getString(R.color.TextColorBlack),
				System.currentTimeMillis());
		PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(this, EBrowserActivity.class), 0);
		notification.setLatestEventInfo(this, "房网通", "正在后台运行", pendingintent);
		this.startForeground(273, notification);
		return START_STICKY;
	}

	/**
	 * Binder stub whose methods start and stop PushService within this process; the watchdog calls
	 * its startService directly.
	 */
	private fwtGuard_1 pushServiceGuard = new fwtGuard_1.Stub() {
		@Override
		public void stopService() throws RemoteException {
			Intent i = new Intent(FWTService.this, PushService.class);
			FWTService.this.stopService(i);
		}

		@Override
		public void startService() throws RemoteException {
			Intent i = new Intent(FWTService.this, PushService.class);
			FWTService.this.startService(i);
		}

	};
	/**
	 * Same shape as pushServiceGuard but for EMChatService; only the watchdog uses it, and onBind
	 * never returns it.
	 */
	private fwtGuard_1 chatServiceGuard = new fwtGuard_1.Stub() {
		@Override
		public void stopService() throws RemoteException {
			Intent i = new Intent(FWTService.this, EMChatService.class);
			FWTService.this.stopService(i);
		}

		@Override
		public void startService() throws RemoteException {
			Intent i = new Intent(FWTService.this, EMChatService.class);
			FWTService.this.startService(i);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return (IBinder) pushServiceGuard;
	}

	public boolean isServiceRunning(Context context, String serviceName) {
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services reported are examined, so a target beyond that count
		// reads as not running and gets restarted.
		List<ActivityManager.RunningServiceInfo> lists = am.getRunningServices(30);
		for (ActivityManager.RunningServiceInfo info : lists) {
			Log.i("Service服务", "" + info.service.getClassName());
			// The match is on the exact fully qualified class name, which is why the name fields
			// hold full package paths. The loop does not stop on a match, so every entry is still
			// logged.
			if (info.service.getClassName().equals(serviceName)) {
				isRunning = true;
			}
		}
		Log.i("isRunning：", "" + isRunning);
		return isRunning;
	}

	/**
	 * Compares exact process names from the running app process list; returns false when none
	 * match.
	 */
	public static boolean isProessRunning(Context context, String proessName) {
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : lists) {
			if (info.processName.equals(proessName)) {
				Log.i("Service进程", "" + info.processName);
				isRunning = true;
			}
		}
		return isRunning;
	}

}
