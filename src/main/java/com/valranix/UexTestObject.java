/*
 * Exposes page-callable methods for staging and posting upload data, starting GET and POST
 * requests, charset and Base64 conversion, and a double-press exit. StringToByte must be called
 * for an id before FPostImg with that id, because the upload thread reads itemList for the id and
 * removes it afterwards. Network results come back through CallBack or errorCallBack as
 * javascript: URLs.
 */
package com.valranix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class UexTestObject extends EUExBase {
	private View m_myView;
	private Vibrator m_vibrator;
	private long mExitTime;
	ArrayList<String> list = new ArrayList<String>();
	/**
	 * Maps a request id to a JSON array of body pieces, in the order they were staged.
	 */
	JSONObject itemList = new JSONObject();
	
	public UexTestObject(Context context, EBrowserView inParent) {
		super(context, inParent);
	}
	/**
	 * parm[0] is the id and parm[1] the piece; calls with ("7","a") then ("7","b") leave
	 * {"7":["a","b"]}.
	 */
	public void StringToByte(String[] parm){
		if(parm.length >= 1){ 
		   JSONTokener jsonHeader = new JSONTokener(itemList.toString());
		   try {
			          JSONObject jsonHeaders = (JSONObject) jsonHeader.nextValue();
			          if(!jsonHeaders.isNull(parm[0])){
			        	  itemList.put(parm[0] ,jsonHeaders.getJSONArray(parm[0]).put(parm[1]));
			          }else{
			        	  JSONArray item = new JSONArray();
			        	  item.put(parm[1]);
			  	          itemList.put(parm[0] ,item);
			          }
		       } catch (JSONException e1) { 
			          e1.printStackTrace();
		       }
		}
	}
	public void FPostImg(String[] parm) {
		// Needs six entries: id, url, header JSON, redirect flag, timeout in ms and charset; the
		// upload starts from the constructor.
		if (parm.length >= 1) {
			String opid = parm[0];
			String sUrl = parm[1];
		    String arrHeadMessage = parm[2];
			String isJump = parm[3];
			String sTimeOut = parm[4];
			String charset = parm[5];
			new EHttpUploadImg(opid, sUrl, arrHeadMessage, sTimeOut, isJump, charset, this);
		}
	}
	
	public void unicode(String[] parm){
		String text = "";
		String jsCallBack = "";
		try {
			Log.v("msg", parm[0]);
			// The string's bytes in the platform default charset are decoded again as parm[1]; if
			// parm[1] is unsupported, an empty string goes to onCallback.
			text = new String(parm[0].getBytes(), parm[1]);
			Log.e("ccc", "unicode"+text);
			jsCallBack = "javascript:uexFwt.unicodeResult(" + JSONObject.quote(text) + ");";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		onCallback(jsCallBack);
	}
	@SuppressLint("NewApi")
	public void basicEncode(String[] parm)
	{
		String textencode = "";
		try {
			// parm[0] is the numeric callback id, parm[1] the text and parm[2] the charset;
			// NO_WRAP keeps the Base64 output on one line.
			byte[] textByte = Base64.encode(parm[1].getBytes(parm[2]), Base64.NO_WRAP);
			textencode = new String(textByte,parm[2]);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		jsCallback("uexFwt.basicEncodeResult", Integer.parseInt(parm[0]), 0, textencode);
	}
	@SuppressLint("NewApi")
	public void basicDecode(String[] parm)
	{
		String decodetext = "";
		byte[] textByte = Base64.decode(parm[1], Base64.NO_WRAP);
		try {
			decodetext = new String(textByte,parm[2]);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The decoded text is URL-encoded before it reaches the page, so a space arrives as +.
		jsCallback("uexFwt.basicDecodeResult", Integer.parseInt(parm[0]), 0, URLEncoder.encode(decodetext));
	}
	/***
	 * 异步Get请求--------------------------------
	 */
	public void FGetM(String[] parm) {
		String opid = parm[0];
	    String sUrl = parm[1];
	    String arrHeadMessage = parm[2];
		String isJump = parm[3];
		String sTimeOut = parm[4];
		String charset = parm[5];
		String isgzip = parm[6];
		// Unlike FPostImg, the redirect flag comes before the timeout here, and a seventh entry
		// carries the gzip flag.
		new EHttpGet(opid, sUrl, arrHeadMessage, isJump, sTimeOut, this , charset, isgzip);
	}

	/**
	 * 异步Post请求-------------------------------
	 */
	public void FPostM(String[] parm) {
		String opid = parm[0];
	    String sUrl = parm[1];
	    String  arrHeadMessage = parm[2];
	    String sPost = parm[3];
		String isJump = parm[4];
		String sTimeOut = parm[5];
		String charset = parm[6];
		String isgzip = parm[7];
		// The body text sits at index 3, pushing the flag, timeout, charset and gzip entries one
		// place later than in FGetM.
		new EHttpPost(opid, sUrl, arrHeadMessage, sPost, isJump, sTimeOut, this, charset, isgzip);
	}

	/**
	 * 返回回调开始------------------------
	 */
	public void CallBack(String mXmlHttpID, String headerMessage, String msg) {
		Log.i("TAG", msg);
		// The id is inserted unquoted, so it must already be a valid JavaScript literal such as a
		// number; header text and body are escaped and wrapped in single quotes.
		String jsCallBack = "javascript:uexFwt.succCallBack(" + mXmlHttpID
				+ ",'" + URLEncoderZW.escape(headerMessage) + "','" + URLEncoderZW.escape(msg) + "',0,0);";
		onCallback(jsCallBack);
	}

	/**
	 * 错误返回
	 * @param mXmlHttpID
	 * @param errorMessage
	 */
	public void errorCallBack(String mXmlHttpID, String errorMessage) {
		Log.i("ERROR", errorMessage);
		String jsCallBack = "javascript:uexFwt.errorCallBack(" + mXmlHttpID
				+ "," + JSONObject.quote(errorMessage) + ");";
		onCallback(jsCallBack);
	}

	/**
	 * 2秒内再次调用时回到桌面，否则提示再按一次
	 */
	public void goHome(String[] str){
		// mExitTime starts at 0, so the first call shows the toast; a second call 1500 ms later
		// opens the home screen, while one 2500 ms later shows the toast again.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {  
			Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_SHORT).show(); 
			mExitTime = System.currentTimeMillis();  
		} else {
			Intent i= new Intent(Intent.ACTION_MAIN);    
			i.addCategory(Intent.CATEGORY_HOME);    
			startActivity(i);  
		}
	}

	/**
	 * Cancels vibration, ignoring a SecurityException, and detaches any added view before
	 * returning true.
	 */
	protected boolean clean() {
		if (m_vibrator != null) {
			try {
				m_vibrator.cancel();
			} catch (SecurityException ex){
				
			}
		}
		m_vibrator = null;
		if (m_myView != null) {
			removeViewFromCurrentWindow(m_myView);
			m_myView = null;
		}
		return true;
	}
}
