// Stand-in for the hybrid engine's resource helper: looks up the app's own resources by name.
package org.zywx.wbpalmstar.engine.universalex;

import android.app.ActivityThread;
import android.content.Context;

public class EUExUtil {
	public static int getResDrawableID(String name) {
		Context app = ActivityThread.currentApplication();
		return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
	}
}
