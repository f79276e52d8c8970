package android.support.v7.app;

import android.support.v4.app.FragmentTransaction;

/**
 * Stand-in for the support library's ActionBar, under the short member names that the app calls,
 * over the framework's own action bar.
 */
public class ActionBar {

	public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Navigation mode. */
	public void c(int mode) {
		bar.setNavigationMode(mode);
	}

	/** Home button enabled. */
	public void a(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	/** Home shown as up. */
	public void b(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	/** Home shown. */
	public void c(boolean enabled) {
		bar.setDisplayShowHomeEnabled(enabled);
	}

	/** Title shown. */
	public void d(boolean enabled) {
		bar.setDisplayShowTitleEnabled(enabled);
	}

	/** Title. */
	public void b(int resId) {
		bar.setTitle(resId);
	}

	/** New tab. */
	public Tab b() {
		return new Tab(bar.newTab());
	}

	/** Add tab; the first one added is selected. */
	public void a(Tab tab) {
		bar.addTab(tab.tab);
	}

	/** Select the tab at this position. */
	public void a(int position) {
		bar.setSelectedNavigationItem(position);
	}

	/** a: selected, b: unselected, c: reselected. */
	public interface TabListener {
		void a(Tab tab, FragmentTransaction ft);

		void b(Tab tab, FragmentTransaction ft);

		void c(Tab tab, FragmentTransaction ft);
	}

	public static class Tab {
		private final android.app.ActionBar.Tab tab;
		private Object tag;

		Tab(android.app.ActionBar.Tab tab) {
			this.tab = tab;
		}

		/** Text. */
		public Tab a(int resId) {
			tab.setText(resId);
			return this;
		}

		public Tab setTag(Object tag) {
			this.tag = tag;
			return this;
		}

		public Object getTag() {
			return tag;
		}

		public int getPosition() {
			return tab.getPosition();
		}

		public Tab setTabListener(final TabListener listener) {
			tab.setTabListener(new android.app.ActionBar.TabListener() {
				@Override
				public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
					listener.a(Tab.this, null);
				}

				@Override
				public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
					listener.b(Tab.this, null);
				}

				@Override
				public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
					listener.c(Tab.this, null);
				}
			});
			return this;
		}
	}
}
