// Stand-in for the hybrid engine's page (a web view there): it prints each javascript: callback
// that it receives, one a line, in the order received, and keeps them in that order.
package org.zywx.wbpalmstar.engine;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EBrowserView {
	public final List<String> scripts = new CopyOnWriteArrayList<String>();

	public EBrowserView(Context context) {
	}

	public synchronized void loadUrl(String url) {
		// Only records and prints the script; nothing runs it, unlike a web view.
		scripts.add(url);
		System.out.println(url);
	}
}
