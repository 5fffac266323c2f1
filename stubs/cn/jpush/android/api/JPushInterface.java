// Stand-in for the JPush client SDK (served only as an AAR bound to the JPush server, which can't be had):
// a registration id made on this device, tags checked by JPush's documented rules and kept on it.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String KEY_REGISTRATION_ID = "registration_id";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		if (!prefs(context).contains(KEY_REGISTRATION_ID)) {
			prefs(context).edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "")).commit();
		}
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * Tags are checked here and the callback runs at once on the calling thread, whereas JPush's
	 * SDK sends them to its server and answers asynchronously.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		int code = 0;
		for (String tag : tags) {
			if (!tag.matches("[A-Za-z0-9_\\u4e00-\\u9fa5@!#$&*+=.|]+")) {
				code = 6005;
			} else if (tag.getBytes(StandardCharsets.UTF_8).length > 40) {
				code = 6006;
			}
		}
		if (code == 0) {
			prefs(context).edit().putStringSet("tags", tags).commit();
		}
		callback.gotResult(code, alias, tags);
	}
}
