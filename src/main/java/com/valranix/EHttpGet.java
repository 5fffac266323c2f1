/*
 * Runs one HTTP GET on its own thread, started by the constructor, and reports the outcome to a
 * UexTestObject under the caller's request id. The URL goes through URLEncoderZW with the given
 * charset, timeouts and redirect handling come from string flags, and request headers are parsed
 * from a JSON string. The body is read either by manual gzip decoding or as text. The flattened
 * response headers and the body go to CallBack, and any exception along the way goes to
 * errorCallBack instead.
 */
package com.valranix;

import android.util.Log;

import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EHttpGet extends Thread {
	private UexTestObject mXmlHttpMgr;
	private String mXmlHttpID;
	private String mUrl;
	private HttpResponse response;
	private String jsJump;
	private int mTimeOut;
	private String charSet; // 字符集
	private String arrHeadMessage;
	private String isgzip;

	/**
	 * timeOut must be a decimal string; if parsing fails, the exception reaches the caller and no
	 * thread starts. start() comes last so the new thread sees every field.
	 */
	public EHttpGet(String xmlHttpID, String url, String headMessage, String isToPath, String timeOut, UexTestObject xmlHttpMgr,
			String charset, String gzip) {
		mXmlHttpID = xmlHttpID;
		mTimeOut = Integer.parseInt(timeOut);
		mXmlHttpMgr = xmlHttpMgr;
		mUrl = url;
		arrHeadMessage = headMessage;
		jsJump = isToPath;
		charSet = charset;
		isgzip = gzip;
		start();
	}

	@Override
	public void run() {
		doInBackground();
	}

	private void doInBackground() {
		try {

			String encodeStr = URLEncoderZW.encodeURL(mUrl, charSet);
			Log.i("URL", "URL:" + encodeStr);
			HttpGet httpRequest = new HttpGet(encodeStr);
			HttpParams httpParams = new BasicHttpParams();
			// One millisecond value drives all three limits: waiting for a pooled connection,
			// connecting, and waiting between reads.
			ConnManagerParams.setTimeout(httpParams, mTimeOut);
			HttpConnectionParams.setConnectionTimeout(httpParams, mTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mTimeOut);
			// Redirects are followed only for the exact string 1; any other value disables them.
			if (jsJump.equals("1")) {
				HttpClientParams.setRedirecting(httpParams, true);

			} else {
				HttpClientParams.setRedirecting(httpParams, false);
			}
			// Expects an object with an arrHeadMessage array of Name:Value strings; a missing key
			// or non-object input throws and ends in errorCallBack.
			JSONObject jsonHeaders = (JSONObject) new JSONTokener(arrHeadMessage).nextValue();
			for (int index = 0; index < jsonHeaders.getJSONArray("arrHeadMessage").length(); index++) {
				String headMessage = jsonHeaders.getJSONArray("arrHeadMessage").getString(index);
				String[] headMessageList = headMessage.split(":", -1);
				int headMessageListSize = headMessage.split(":").length;
				if (headMessageListSize > 2) {
					String headValue = "";
					for (int ii = 1; ii < headMessageListSize; ii++) {
						headValue = headValue + headMessageList[ii] + ":";
					}
					headValue = headValue.substring(0, headValue.length() - 1);
					httpRequest.addHeader(headMessageList[0], headValue);
				} else {
					httpRequest.addHeader(headMessageList[0], headMessageList[1]);
				}
			}

			HttpClient httpclient = new DefaultHttpClient(httpParams);
			httpclient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
			response = httpclient.execute(httpRequest);

			// 填写Content-Encoding为gzip时用此方法接收
			String msg ="";
			// The gzip stream is decoded here only when the flag is the string 0. Otherwise the
			// entity is read as text in charSet and trimmed, while the gzip path keeps surrounding
			// whitespace.
			if(isgzip.equals("0")){
				ByteArrayBuffer bt =new ByteArrayBuffer(1024*40);
				HttpEntity entity = response.getEntity();
				GZIPInputStream gis=new GZIPInputStream(entity.getContent());
				byte[] tmp = new byte[4096];
				while(true){
					int count = gis.read(tmp);
					if(count==-1)break;
					bt.append(tmp, 0, count);
				}
				gis.close();
				msg = new String(bt.toByteArray(),charSet);
			}else {
				msg = EntityUtils.toString(response.getEntity(),charSet).trim();
			}

			// Shut down only after the body is fully read, because the entity streams over the
			// connection this releases.
			httpclient.getConnectionManager().shutdown();
			Header[] headers = response.getAllHeaders();
			String headerMessage = "";
			for (int index = 0; index < headers.length; index++) {
				// Each header's string form is appended with no separator between headers.
				headerMessage = headerMessage + headers[index];
			}

			mXmlHttpMgr.CallBack(mXmlHttpID, headerMessage, msg);
		} catch (Exception e) {
			Log.v("!!!!", "GET_ERROE+:　　　" + e);
			 mXmlHttpMgr.errorCallBack(mXmlHttpID, e.toString());

		}
	}
}
