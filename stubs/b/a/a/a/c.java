package b.a.a.a;

import android.content.Context;
import android.util.Log;

import com.b.a.a_2;

/**
 * Plain stand-in for the crash reporting library's entry point (a remote service, not rebuilt):
 * a(context, kit) starts it, which here only logs that it started; no report is sent.
 */
public class c {

	public static void a(Context context, a_2 kit) {
		Log.i("CrashReporting", "started for " + context.getPackageName());
	}
}
