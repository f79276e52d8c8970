package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment, under the short member names that the app calls,
 * over the framework's own Fragment. The framework's callbacks lead to the short-named hooks.
 */
public class Fragment extends android.app.Fragment {

	public static Fragment instantiate(Context context, String fname, Bundle args) {
		return (Fragment) android.app.Fragment.instantiate(context, fname, args);
	}

	/** The activity. */
	public final Activity h() {
		return getActivity();
	}

	/** The resources. */
	public final Resources i() {
		return getResources();
	}

	/** A string. */
	public final String a(int resId) {
		return getString(resId);
	}

	/** Start an activity. */
	public void a(Intent intent) {
		startActivity(intent);
	}

	/** Register for the context menu. */
	public void a(View view) {
		registerForContextMenu(view);
	}

	/** Unregister for the context menu. */
	public void b(View view) {
		unregisterForContextMenu(view);
	}

	/** Has options menu. */
	public void d(boolean hasMenu) {
		setHasOptionsMenu(hasMenu);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		a(activity);
	}

	/** Attach hook. */
	public void a(Activity activity) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a(savedInstanceState);
	}

	/** Create hook. */
	public void a(Bundle savedInstanceState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	/** Create view hook. */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		c();
	}

	/** Resume hook. */
	public void c() {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return b(item);
	}

	/** Context item selected hook. */
	public boolean b(MenuItem item) {
		return false;
	}
}
