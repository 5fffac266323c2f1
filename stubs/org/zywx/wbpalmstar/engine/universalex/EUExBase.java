// Stand-in for the hybrid engine's plug-in base class: it keeps the context and the page,
// and hands each callback script to the page.
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
	protected Context mContext;
	protected EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
	}

	protected abstract boolean clean();

	public void onCallback(String js) {
		mBrwView.loadUrl(js);
	}

	public void jsCallback(String name, int opCode, int dataType, String data) {
		onCallback("javascript:" + name + "(" + opCode + "," + dataType + ",'" + data + "');");
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	public void removeViewFromCurrentWindow(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
