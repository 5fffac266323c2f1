/*
 * Uploads a request body that was staged in the owner's itemList under an id, then reports the
 * server's reply through that owner. The constructor stores the settings and immediately starts
 * the thread, so run opens the HTTP connection, applies headers parsed from a JSON string, streams
 * every staged item in order, appends a closing multipart boundary and reads the response. Either
 * CallBack or errorCallBack is invoked, and the staged entry is removed on both paths so the id
 * can be staged again.
 */
package com.valranix;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EHttpUploadImg extends Thread {
	private String charSet; // 输出响应类型
	private String jsJump; // 是否自动跳转URL
	private int mTimeOut;
	private String mUrl; // 链接地址
	private String mXmlHttpID; // 请求ID
	private UexTestObject mXmlHttpMgr;
	private String arrHeadMessage;

	public EHttpUploadImg(String xmlHttpID, String url, String headMessage, String timeOut, String isToPath, String charset,
			UexTestObject xmlHttpMgr) {
		mXmlHttpID = xmlHttpID;
		// timeOut must be an integer string; the same value is used in milliseconds for both the
		// connect and the read timeout.
		mTimeOut = Integer.parseInt(timeOut);
		mXmlHttpMgr = xmlHttpMgr;
		mUrl = url;
		arrHeadMessage = headMessage;
		jsJump = isToPath;
		charSet = charset;
		start();
	}

	public EHttpUploadImg() {
		start();
	}

	public void run() {
		doInBackground();
	}

	private void doInBackground() {
		Log.v("TAG", "开始上传图片：");
		// Used only when the headers JSON gives an empty Content_Type; otherwise it is replaced by
		// the text after boundary=.
		String BOUNDARY = "----------Ij5ei4ei4ei4Ef1ae0ae0ae0gL6KM7"; // 数据分隔线
		if (!mUrl.equals("")) {
			try {
				URL url = new URL(URLEncoderZW.encodeURL(mUrl, this.charSet));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				/*
				 * POST网络请求需要做一下设置
				 */
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				
				conn.setConnectTimeout(mTimeOut);
				conn.setReadTimeout(mTimeOut);
				// Redirects are followed only when isToPath is exactly "1".
				if (this.jsJump.equals("1")) {
					conn.setInstanceFollowRedirects(true);
				} else {
					conn.setInstanceFollowRedirects(false);
				}
				JSONTokener jsonHeader = new JSONTokener(arrHeadMessage);
				JSONObject jsonHeaders = (JSONObject) jsonHeader.nextValue();
				// 内容判断处理
				String headValue;
				String[] headMessageList;
				int headMessageListSize;
				
				// Each header is one "name:value" string; values containing colons are rejoined,
				// so "X-Time:10:30" sets X-Time to "10:30".
				for (int i = 0; i < jsonHeaders.getJSONArray("arrHeadMessage").length(); i++) { // 循环头部
					String headMessage = jsonHeaders.getJSONArray("arrHeadMessage").getString(i);
					headMessageList = headMessage.split(":", -1);
					// 当有多余:存在时执行
					headMessageListSize = headMessage.split(":").length;
					if (headMessageListSize > 2) {
						headValue = "";
						for (int ii = 1; ii < headMessageListSize; ii++) {
							headValue += headMessageList[ii] + ":";
						}
						headValue = headValue.substring(0, headValue.length() - 1);
						conn.setRequestProperty(headMessageList[0], headValue);
					}
					else {
						conn.setRequestProperty(headMessageList[0], headMessageList[1]);
					}
				}
				// Content_Type is split at its colons and the boundary copied out, e.g.
				// "Content-Type:multipart/form-data; boundary=abc" sets that header and gives the
				// boundary "abc".
				if (!jsonHeaders.getString("Content_Type").equals("")) {
					String contentName = jsonHeaders.getString("Content_Type").split(":")[0];
					String contentValue = jsonHeaders.getString("Content_Type").split(":")[1];
					BOUNDARY = contentValue.split("boundary=")[1];
					conn.setRequestProperty(contentName, contentValue);
				}
				/*
				 * 首先组拼文本类型的参数
				 */
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				JSONTokener jsonParser = new JSONTokener(mXmlHttpMgr.itemList.toString());
				JSONObject jsonPost = (JSONObject) jsonParser.nextValue();
				// Items are written in the order they were staged; an item starting with http: is
				// downloaded and its bytes streamed in, any other item is written as its own
				// bytes.
				for (int i = 0; i < jsonPost.getJSONArray(mXmlHttpID).length(); i++) {
					String postItem = jsonPost.getJSONArray(mXmlHttpID).getString(i);
			        if(postItem.trim().startsWith("http:")){
			        	String enStr = URLEncoderZW.encodeURL(URLEncoderZW.unescape(postItem), "utf-8");
		            	Log.i("enUrl", enStr);
				        URL urls = new URL(enStr);  
				        BufferedInputStream fis = new BufferedInputStream(urls.openStream());  
				        byte[] buffer = new byte[1024 * 10];  
				        int count;  
				        while ((count = fis.read(buffer)) != -1){  
				            dos.write(buffer, 0, count);   
				        }
				        fis.close();
			        }
			        else{
			        	dos.write(postItem.getBytes());
			        }
				}
				mXmlHttpMgr.itemList.remove(mXmlHttpID);
				// Only the closing delimiter is written here, so the staged items must already
				// carry their own opening boundaries and part headers.
				dos.writeBytes("\r\n--" + BOUNDARY + "--" + "\r\n");
				dos.flush();
				// 以下就是请求后，返回服务器处理的反馈数据
				InputStream is = conn.getInputStream();
				// Every response header becomes name:[values], concatenated with no separator
				// between headers.
				Map<String, List<String>> map = conn.getHeaderFields();
				Set<String> set = map.keySet();
				String headerMessage = "";
				for (String in : set) {
					headerMessage += in + ":" + map.get(in).toString();
				}

				InputStreamReader isr = new InputStreamReader(is, this.charSet);
				BufferedReader bufr = new BufferedReader(isr);
				// Lines are rejoined with \n and decoded with the caller's charset; an empty body
				// leaves msg null.
				String msg = bufr.readLine();
				for (String line; msg != null && (line = bufr.readLine()) != null; ) {
					msg += "\n" + line;
				}
				bufr.close();
				mXmlHttpMgr.CallBack(mXmlHttpID, headerMessage, msg);
				Log.i("tag", "msg:" + msg);
			} catch (Exception e) {
				Log.i("tag", "error:" + e.toString());
				mXmlHttpMgr.itemList.remove(mXmlHttpID);
				mXmlHttpMgr.errorCallBack(mXmlHttpID, e.toString());
			}
		}
	}
}
