package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the support library's Fragment over the framework's own, which holds the members
 * and hooks that the app calls.
 */
public class Fragment extends android.app.Fragment {

	public static Fragment instantiate(Context context, String fname, Bundle args) {
		return (Fragment) android.app.Fragment.instantiate(context, fname, args);
	}
}
