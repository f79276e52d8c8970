/*
 * Each call goes straight through to the framework action bar that this wrapper holds.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentTransaction;

/**
 * Stand-in for the support library's ActionBar over the framework's own action bar.
 */
public class ActionBar {

	public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setNavigationMode(int mode) {
		bar.setNavigationMode(mode);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		bar.setDisplayShowHomeEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		bar.setDisplayShowTitleEnabled(enabled);
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}

	public Tab newTab() {
		return new Tab(bar.newTab());
	}

	/** The first tab added is selected. */
	public void addTab(Tab tab) {
		bar.addTab(tab.tab);
	}

	public void setSelectedNavigationItem(int position) {
		bar.setSelectedNavigationItem(position);
	}

	public interface TabListener {
		void onTabSelected(Tab tab, FragmentTransaction ft);

		void onTabUnselected(Tab tab, FragmentTransaction ft);

		void onTabReselected(Tab tab, FragmentTransaction ft);
	}

	public static class Tab {
		private final android.app.ActionBar.Tab tab;
		private Object tag;

		Tab(android.app.ActionBar.Tab tab) {
			this.tab = tab;
		}

		public Tab setText(int resId) {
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
					// Passes the listener a null transaction, whereas the support library under an
					// AppCompatActivity passes a live FragmentTransaction.
					listener.onTabSelected(Tab.this, null);
				}

				@Override
				public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
					listener.onTabUnselected(Tab.this, null);
				}

				@Override
				public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
					listener.onTabReselected(Tab.this, null);
				}
			});
			return this;
		}
	}
}
