/*
 * Runs plug-ins under Robolectric the way the engine and Android would. The constructor registers
 * the contacts provider, opens the activity and page, and reads plug-in names and classes from
 * res/xml/plugin.xml; plugin() then creates each plug-in once by reflection. run() turns one line
 * into a sleep, a contact insert, a push broadcast or a plug-in method call, then always calls
 * android(). android() idles the main looper, starts and stops services, republishes the running
 * list, and prints toasts and started activities.
 */
package com.quasanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import cn.jpush.android.api.JPushInterface;

import com.android.providers.contacts.ContactsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

/**
 * The host of the plug-ins under Robolectric: the engine's part (the activity, the page, the registry
 * res/xml/plugin.xml, one plug-in object per name, method calls with String[] arguments) and Android's
 * part (services started and stopped, toasts, started activities, foreground notifications), each printed.
 */
public class Host {
	public final EBrowserActivity activity;
	public final EBrowserView page;
	private final Map<String, String> registry = new HashMap<String, String>();
	private final Map<String, EUExBase> plugins = new HashMap<String, EUExBase>();
	/**
	 * Controllers of the services that are currently started, keyed by class name; a service is
	 * created on its first start and removed when it is stopped, and insertion order sets the
	 * order of the running list.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	/**
	 * Number of toasts already printed, so that each later pass starts after them.
	 */
	private int toasts;
	/**
	 * Start id given to each onStartCommand, counting up across all services.
	 */
	private int startId;

	public Host() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Undecodable image bytes then make BitmapFactory return null instead of a blank bitmap,
		// so plug-ins see unreadable files as failures.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		activity = Robolectric.setupActivity(EBrowserActivity.class);
		page = new EBrowserView(activity);
		XmlResourceParser xml = activity.getResources().getXml(R.xml.plugin);
		// Walks every tag in the document; only plugin elements count, and a repeated name keeps
		// the class it was given last.
		for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
			if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
				registry.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "class"));
			}
		}
	}

	public EUExBase plugin(String name) throws Exception {
		if (!plugins.containsKey(name)) {
			// Needs a registered name and a public (Context, EBrowserView) constructor; with an
			// unknown name, registry.get returns null and Class.forName fails.
			plugins.put(name, (EUExBase) Class.forName(registry.get(name))
					.getConstructor(Context.class, EBrowserView.class).newInstance(activity, page));
		}
		return plugins.get(name);
	}

	/** Runs one line of a calls file, waiting up to 5 seconds for each thread that a call starts. */
	public void run(String line) throws Exception {
		// Splits off only the first word, so the rest, JSON or a number, keeps its spaces.
		String[] words = line.trim().split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		long sleepMillis = 0;
		// Blank lines and # lines return before android(), so they don't run the looper.
		if (words[0].isEmpty() || words[0].startsWith("#")) {
			return;
		} else if (words[0].equals("sleep")) {
			// Seconds become milliseconds; the loop at the end repeats android() every 50 ms until
			// that much time has passed.
			sleepMillis = Long.parseLong(rest.trim()) * 1000;
		} else if (words[0].equals("contact")) {
			JSONArray contact = new JSONArray(rest);
			ContentValues values = new ContentValues();
			values.put(Contacts.DISPLAY_NAME, contact.getString(0));
			values.put(Phone.NUMBER, contact.getString(1));
			activity.getContentResolver().insert(Contacts.CONTENT_URI, values);
		} else if (words[0].equals("push")) {
			JSONObject message = new JSONObject(rest);
			// The category is the package name, and the broadcast is sent with the JPUSH_MESSAGE
			// permission, so only receivers holding that permission get it.
			Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(activity.getPackageName());
			intent.putExtra(JPushInterface.EXTRA_TITLE, message.optString("title"));
			intent.putExtra(JPushInterface.EXTRA_MESSAGE, message.optString("message"));
			intent.putExtra(JPushInterface.EXTRA_EXTRA, message.optString("extras"));
			activity.sendBroadcast(intent, Manifest.permission.JPUSH_MESSAGE);
		} else {
			// For example "uexFwt.FGetM" becomes the plug-in name "uexFwt" and the method "FGetM".
			String[] call = words[0].split("\\.", 2);
			// getString gives every argument as text, so a number in the JSON array arrives as its
			// digits.
			JSONArray json = new JSONArray(rest.isEmpty() ? "[]" : rest);
			String[] args = new String[json.length()];
			for (int i = 0; i < args.length; i++) {
				args[i] = json.getString(i);
			}
			EUExBase plugin = plugin(call[0]);
			// Threads alive before the call are recorded so that only the threads the call starts
			// are joined.
			Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			// The cast to Object passes args as the single String[] parameter instead of spreading
			// it out as varargs.
			plugin.getClass().getMethod(call[1], String[].class).invoke(plugin, (Object) args);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread)) {
					// Waits at most 5 seconds per new thread; a thread still running after that is
					// left running.
					thread.join(5000);
				}
			}
		}
		// android() runs at least once even without a sleep, so each call's effects are handled
		// before run returns.
		for (long end = System.currentTimeMillis() + sleepMillis; ; Thread.sleep(50)) {
			android();
			if (System.currentTimeMillis() >= end) {
				break;
			}
		}
	}

	/** Android's part between calls. */
	@SuppressWarnings("unchecked")
	public void android() throws Exception {
		// Pending main-looper work, such as broadcasts, runs first, so services started by it are
		// seen in this same pass.
		ShadowLooper.idleMainLooper();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			// A service that is already started only gets another onStartCommand, as Android does
			// on a repeated start.
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
				System.out.println("service started: " + name);
			}
			Service service = services.get(name).withIntent(intent).startCommand(0, ++startId).get();
			// Read after each start, so a startForeground made in onStartCommand gets printed.
			Notification notification = shadowOf(service).getLastForegroundNotification();
			if (notification != null) {
				System.out.println("foreground notification: " + notification.extras.get(Notification.EXTRA_TITLE)
						+ " / " + notification.extras.get(Notification.EXTRA_TEXT));
			}
		}
		for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
			// A stop request for a service this Host never started is ignored.
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
				System.out.println("service stopped: " + intent.getComponent().getClassName());
			}
		}
		// The ActivityManager's service list is replaced with exactly the services kept here,
		// which is what getRunningServices then returns to the tests.
		List<RunningServiceInfo> running = new ArrayList<RunningServiceInfo>();
		for (String name : services.keySet()) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = new ComponentName(activity, name);
			running.add(info);
		}
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
			System.out.println("activity started: " + intent);
		}
	}
}
