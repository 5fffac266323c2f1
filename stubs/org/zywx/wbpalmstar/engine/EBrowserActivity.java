// Stand-in for the hybrid engine's activity, the app's launcher: a plain Activity.
package org.zywx.wbpalmstar.engine;

import android.app.Activity;

public class EBrowserActivity extends Activity {
}
