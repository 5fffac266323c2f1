/*
 * Drives the uexJGPush plug-in through Host and checks what reaches the page, where the last entry
 * of host.page.scripts is the callback of the latest call. running() reads the service list that
 * Host.android() publishes to the ActivityManager shadow after every call, so service starts and
 * stops show up only after Host.run. The tests cover the foreground FWTService and its
 * notification, the registration id and network status, tag checks answered by JPushInterface's
 * rules, custom messages passed on by JPushReceiver, the threads FWTService starts, and the
 * fwtGuard_1 binder.
 */
package com.ObsaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quasanor.app.Host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMainTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	/**
	 * Callback of the most recent call; it throws if no script has reached the page yet.
	 */
	private String last() {
		return host.page.scripts.get(host.page.scripts.size() - 1);
	}

	private List<String> running() {
		List<String> names = new ArrayList<String>();
		ActivityManager am = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
		// 30 only caps the number of entries; Host publishes one entry per service it is keeping.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(30)) {
			names.add(info.service.getClassName());
		}
		return names;
	}

	@Test
	public void creatingStartsTheForegroundServiceAndStopServiceStopsIt() throws Exception {
		host.run("uexJGPush.getRegID []");
		assertTrue(running().contains(FWTService.class.getName()));
		NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the foreground notification FWTService is expected to post under id 273.
		Notification notification = shadowOf(nm).getNotification(273);
		assertEquals("房网通", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("正在后台运行", notification.extras.getString(Notification.EXTRA_TEXT));
		host.run("uexJGPush.stopService []");
		assertFalse(running().contains(FWTService.class.getName()));
	}

	@Test
	public void registrationIdAndNetworkStatus() throws Exception {
		host.run("uexJGPush.getRegID []");
		String first = last();
		// The id must consist of word characters only, and the second call below must return the
		// same id rather than a fresh one.
		assertTrue(first, first.matches("javascript:uexJGPush.cbgetRegID\\('\\w+'\\);"));
		host.run("uexJGPush.getRegID []");
		assertEquals(first, last());
		host.run("uexJGPush.getPushStatus []");
		// Status '0' while the network is connected; once the active network is set to null, the
		// status must become '1'.
		assertEquals("javascript:uexJGPush.cbgetPushStatus('0');", last());
		shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.run("uexJGPush.getPushStatus []");
		assertEquals("javascript:uexJGPush.cbgetPushStatus('1');", last());
	}

	@Test
	public void setPushTagAnswersTheTagCheck() throws Exception {
		// Chinese characters, '_' and '@' are allowed; the space in "bad tag" breaks the allowed
		// pattern (6005), and the long tag is over 40 UTF-8 bytes at three bytes per character
		// (6006).
		host.run("uexJGPush.setPushTag [\"北京_vip@2026\"]");
		assertEquals("javascript:uexJGPush.cbsetTag('0');", last());
		host.run("uexJGPush.setPushTag [\"bad tag\"]");
		assertEquals("javascript:uexJGPush.cbsetTag('6005');", last());
		host.run("uexJGPush.setPushTag [\"房房房房房房房房房房房房房房\"]");
		assertEquals("javascript:uexJGPush.cbsetTag('6006');", last());
		// A setPushTag call with no argument must add no callback at all, not even an error code.
		int count = host.page.scripts.size();
		host.run("uexJGPush.setPushTag []");
		assertEquals(count, host.page.scripts.size());
	}

	@Test
	public void customMessagesReachThePageWhileInForeground() throws Exception {
		// The plug-in is created before any push line, because push lines only send the broadcast
		// and the plug-in must already exist to turn it into cbPushInfo.
		host.plugin("uexJGPush");
		host.run("push {\"title\":\"新房源\",\"message\":\"it's\",\"extras\":\"{\\\"id\\\":42}\"}");
		// JSON extras are embedded as an object, while non-JSON extras such as 'plain' stay a
		// string; quotes, including the apostrophe in it's, are backslash-escaped to fit the
		// single-quoted call.
		assertEquals("javascript:uexJGPush.cbPushInfo('{\\\"title\\\":\\\"新房源\\\",\\\"msg\\\":\\\"it\\'s\\\",\\\"extras\\\":{\\\"id\\\":42}}');", last());
		host.run("push {\"title\":\"t\",\"message\":\"m\",\"extras\":\"plain\"}");
		assertEquals("javascript:uexJGPush.cbPushInfo('{\\\"title\\\":\\\"t\\\",\\\"msg\\\":\\\"m\\\",\\\"extras\\\":\\\"plain\\\"}');", last());
		// With the static flag cleared, the receiver drops the message, so the count stays at the
		// two earlier callbacks.
		PushMain.isForeground = false;
		host.run("push {\"title\":\"t\",\"message\":\"away\",\"extras\":\"\"}");
		assertEquals(2, host.page.scripts.size());
	}

	@Test
	public void watchdogRestartsPushAndChatServicesUntilStopped() throws Exception {
		// Threads that exist before the plug-in is created are recorded, so that only threads
		// started afterwards are checked.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		host.plugin("uexJGPush");
		// sleep 6 keeps Host running android() every 50 ms for six seconds, which gives the
		// services time to be restarted.
		host.run("sleep 6");
		assertTrue(running().toString(), running().containsAll(List.of("cn.jpush.android.service.PushService", "com.easemob.chat.EMChatService")));
		host.run("uexJGPush.stopService []");
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only new threads whose class name starts with FWTService's (the class itself or
			// nested ones) are checked; each must end within a second of stopService.
			if (!before.contains(thread) && thread.getClass().getName().startsWith(FWTService.class.getName())) {
				thread.join(1000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void binderStartsAndStopsPushService() throws Exception {
		// FWTService is built directly and reached through the fwtGuard_1 interface, without Host,
		// so started and stopped services stay in the application shadow's queues for this test to
		// read.
		fwtGuard_1 guard = fwtGuard_1.Stub.asInterface(Robolectric.buildService(FWTService.class).create().get().onBind(new Intent()));
		List<String> started = new ArrayList<String>();
		guard.startService();
		// Drains every start request, since the guard may start more services than the push
		// service.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			started.add(i.getComponent().getClassName());
		}
		assertTrue(started.toString(), started.contains("cn.jpush.android.service.PushService"));
		guard.stopService();
		assertEquals("cn.jpush.android.service.PushService", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
