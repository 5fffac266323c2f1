/*
 * Bridges JPush to JavaScript in the web view. Constructing a PushMain starts FWTService, marks
 * the page as foreground, registers a receiver for MESSAGE_RECEIVED_ACTION and initializes JPush;
 * clean() must run later to unregister that receiver. Script calls arrive as String[] parameter
 * methods and answer by calling uexJGPush functions through onCallback. Received messages become a
 * JSON string, are escaped for a single-quoted JavaScript literal by toJsString, and are passed to
 * cbPushInfo.
 */
package com.ObsaLor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class PushMain extends EUExBase {
	public static final String MESSAGE_RECEIVED_ACTION = "com.ObsaLor.MESSAGE_RECEIVED_ACTION";
	// **************************键常量******************* //
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_STATUS = "status";

	private MessageReceiver mMessageReceiver;

	/**
	 * Static, so one flag is shared by all instances; the constructor sets it true and onPause
	 * sets it false.
	 */
	public static boolean isForeground = false;

	public PushMain(Context context, EBrowserView view) {// 构造函数
		super(context, view);
		Intent serviceIntent = new Intent(context,FWTService.class);
		mContext.getApplicationContext().startService(serviceIntent);
		isForeground = true;
		registerMessageReceiver();
		JPushInterface.init(mContext.getApplicationContext());

	}

	@Override
	protected boolean clean() {
		// Needed once per instance, because each constructor registers a fresh receiver.
		mContext.unregisterReceiver(mMessageReceiver);
		return false;
	}

	//获得推送连接状态
	public void getPushStatus(String[] parm){
		boolean connected = ExampleUtil.isConnected(mContext);
		Log.v("!!!", "绑定：" + connected);
		// The status code is inverted: '0' means connected and '1' means not connected.
		if(connected){
			String jsCallBack = "javascript:uexJGPush.cbgetPushStatus('0');";
			onCallback(jsCallBack);
		}else{
			String jsCallBack = "javascript:uexJGPush.cbgetPushStatus('1');";
			onCallback(jsCallBack);
		}
	}



	//获得极光注册ID
	public void getRegID(String[] parm){
		String regid = JPushInterface.getRegistrationID(mContext.getApplicationContext());
		String jsCallBack = "javascript:uexJGPush.cbgetRegID('" + regid + "');";
		onCallback(jsCallBack);

	}
	public void stopService(String[] parm){
		Intent intent = new Intent(mContext, FWTService.class);
		mContext.getApplicationContext().stopService(intent);
	}

	protected void onPause() {
		isForeground = false;
	}

	//设置Tag
	public void  setPushTag(String[] parm){
		// With no arguments nothing is sent and no cbsetTag callback fires; arguments after the
		// first are ignored, so the tag set always has exactly one entry.
		if(parm.length > 0){
			Set<String> tagSets = new LinkedHashSet<String>();
			tagSets.add(parm[0]);
			// The callback runs when JPush answers and passes its response code straight to
			// cbsetTag.
			JPushInterface.setAliasAndTags(mContext.getApplicationContext(), null, tagSets, new TagAliasCallback() {
				@Override
				public void gotResult(int responseCode, String alias, Set<String> tags){
						String jsCallBack = "javascript:uexJGPush.cbsetTag('" + responseCode + "');";
						  onCallback(jsCallBack);
					}
		    });
		}
	}


	//for receive customer msg from jpush server
	public void  registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// SYSTEM_HIGH_PRIORITY puts this receiver ahead of lower-priority receivers for ordered
		// broadcasts of the action.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		mContext.registerReceiver(mMessageReceiver, filter);
	}
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String message = intent.getStringExtra(KEY_MESSAGE);
				String title = intent.getStringExtra(KEY_TITLE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				// String.valueOf turns an absent title or message into the text null, so those
				// keys always hold JSON strings, while extras may be any JSON value. Example:
				// title Hi, message Go and extras {"id":5} give
				// {"title":"Hi","msg":"Go","extras":{"id":5}}.
				String msg = "{\"title\":" + JSONObject.quote(String.valueOf(title)) + ",\"msg\":"
						+ JSONObject.quote(String.valueOf(message))
						+",\"extras\":" + toJsonValue(extras) + "}";
				Log.v("message","message:" + msg);
				// The JSON is escaped again so it survives inside the single-quoted argument; the
				// page receives the original JSON text.
				String jsCallBack = "javascript:uexJGPush.cbPushInfo('"+toJsString(msg)+"');" ;
				onCallback(jsCallBack);

			}
		}
	}

	/**
	 * Keeps extras as real JSON when they parse. Null input becomes the literal null, an object,
	 * array, number or boolean is emitted from the parsed value, and a string value is re-quoted.
	 * Text that cannot be parsed is quoted whole, so an unbalanced {"a": becomes "{\"a\":".
	 */
	private static String toJsonValue(String text) {
		if (text == null) {
			return "null";
		}
		try {
			Object value = new JSONTokener(text).nextValue();
			if (value instanceof String) {
				return JSONObject.quote((String) value);
			}
			return String.valueOf(value);
		} catch (JSONException e) {
			return JSONObject.quote(text);
		}
	}

	private static String toJsString(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '%' || c == '<' || c == '>') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
