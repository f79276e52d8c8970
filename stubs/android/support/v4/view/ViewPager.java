package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's ViewPager: it holds its adapter's pages and shows the
 * current one; pages change through setCurrentItem, which tells the listener (no swiping).
 */
public class ViewPager extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
	}

	private FragmentPagerAdapter adapter;
	private OnPageChangeListener listener;
	private int currentItem = 0;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(FragmentPagerAdapter adapter) {
		this.adapter = adapter;
		adapter.showPages(this);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		if (item == currentItem)
			return;
		currentItem = item;
		adapter.showPages(this);
		if (listener != null)
			listener.onPageSelected(item);
	}
}
