package android.support.v4.app;

import android.support.v4.view.ViewPager;

/**
 * Stand-in for the support library's FragmentPagerAdapter: each page is a fragment, added once
 * into the pager under the tag "android:switcher:<pager id>:<position>"; only the pager's current
 * page is attached (has its view): the others are detached, as the library does with pages out of
 * view, since hiding would set the visibility of a page's root view, which the page sets itself.
 */
public abstract class FragmentPagerAdapter {

	private final android.app.FragmentManager manager;
	private ViewPager pager;

	public FragmentPagerAdapter(FragmentManager fm) {
		manager = fm.manager;
	}

	public abstract int getCount();

	public abstract Fragment getItem(int position);

	public void notifyDataSetChanged() {
		if (pager != null)
			showPages(pager);
	}

	/** Adds the pages that the pager lacks and shows its current page alone. */
	public void showPages(ViewPager pager) {
		this.pager = pager;
		android.app.FragmentTransaction transaction = manager.beginTransaction();
		for (int position = 0; position < getCount(); position++) {
			String tag = "android:switcher:" + pager.getId() + ":" + position;
			android.app.Fragment page = manager.findFragmentByTag(tag);
			if (page == null) {
				page = getItem(position);
				transaction.add(pager.getId(), page, tag);
			}
			if (position == pager.getCurrentItem())
				transaction.attach(page);
			else
				transaction.detach(page);
		}
		transaction.commitNow();
	}
}
