package com.brametec.racingtester;

import android.content.Context;

/**
 * Holds the startup hook that MyApplication.onCreate calls first; init currently does nothing.
 */
public class AppBootstrap {

	/**
	 * Startup hook run when the application is created.
	 * 
	 * @param context
	 *            app context
	 */
	public static void init(Context context) {
	}
}
