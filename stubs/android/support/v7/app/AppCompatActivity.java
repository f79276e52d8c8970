package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the support library's AppCompatActivity: the framework Activity, with its own
 * action bar and fragment manager behind the support names that the app calls.
 */
public class AppCompatActivity extends Activity {

	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null && getActionBar() != null)
			supportActionBar = new ActionBar(getActionBar());
		return supportActionBar;
	}

	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}
}
