/*
 * Shows stored test results in three action-bar tabs backed by a swipeable pager, one fragment per
 * test type. TabsAdapter keeps the tabs and pages in sync and records the visible index in
 * currentPosition. Fragments report picks through SelectionController into selectedIds, and the
 * contextual action mode shows the count and offers delete. Delete hands the ids to the current
 * fragment through ActionModeListener. Ending the mode, by delete, back or tab change, clears the
 * selection and tells that fragment. startSelectionMode must run before toggleItem, because
 * updateTitle writes to actionMode.
 */
package com.brametec.racingtester.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Toast;

import com.brametec.racingtester.R;
import com.brametec.racingtester.ui.activities.base.BaseActivity;
import com.brametec.racingtester.ui.fragments.SavedTestsFragment;
import com.brametec.racingtester.ui.fragments.StoredSprintTestFragment;
import com.brametec.racingtester.ui.fragments.StoredTimedTestFragment;
import com.brametec.racingtester.ui.interfaces.ActionModeListener;
import com.brametec.racingtester.ui.interfaces.SelectionController;

import java.util.ArrayList;

public class Records extends BaseActivity implements SelectionController {

	/**
	 * Supplies the contextual delete menu and cleans up the shared selection state when the mode
	 * ends.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
			boolean handled;
			// Any other item returns false, so the framework handles it.
			if( item.getItemId() == R.id.del_record ) {
				deleteSelected();
				// finish leads to onDestroyActionMode, which clears the selection again and nulls
				// actionMode.
				mode.finish();
				handled = true;
			} else handled = false;

			return handled;
		}

		@Override
		public boolean onCreateActionMode( ActionMode mode, Menu menu ) {
			mode.getMenuInflater().inflate( R.menu.delete_record, menu );
			return true;
		}

		@Override
		public void onDestroyActionMode( ActionMode mode ) {
			// The selection is cleared here so that however the mode ends, no stale ids carry over
			// to the next one.
			selectedIds.clear();
			Fragment currentFragment = getFragmentAt( currentPosition );
			if( currentFragment instanceof ActionModeListener ) ( (ActionModeListener) currentFragment )
					.onActionModeFinished();
			// Nulling this makes isActionMode report false and stops onTabSelected from finishing
			// a mode that is already gone.
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
			// Returning false means the menu needs no update after creation.
			return false;
		}
	}

	/**
	 * Ties action-bar tabs to pager pages both ways: swiping selects the tab, and selecting a tab
	 * moves the pager.
	 */
	private class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener,
			ActionBar.TabListener {

		/**
		 * Holds the fragment class and arguments for one page. The same object is stored as the
		 * tab's tag, so a tab can be matched back to its page.
		 */
		private final class FragmentInfo {
			private final Class<?> fragmentClass;
			private final Bundle args;

			FragmentInfo( Class<?> clazz, Bundle bundle ) {
				fragmentClass = clazz;
				args = bundle;
			}
		}

		private final Context context;
		private final ActionBar actionBar;
		private final ViewPager viewPager;
		private final ArrayList<FragmentInfo> fragments = new ArrayList<>();

		public TabsAdapter( AppCompatActivity activity, ViewPager pager ) {
			super( activity.getSupportFragmentManager() );
			context = activity;
			actionBar = activity.getSupportActionBar();
			viewPager = pager;
			// The constructor registers itself on the pager, so the pager must already be found
			// when the adapter is built.
			viewPager.setAdapter( this );
			viewPager.setOnPageChangeListener( this );
		}

		public void addTab( ActionBar.Tab tab, Class<?> clazz, Bundle args ) {
			FragmentInfo info = new FragmentInfo( clazz, args );
			tab.setTag( info );
			tab.setTabListener( this );
			fragments.add( info );
			actionBar.addTab( tab );
			// The pager is told to re-read getCount after each tab is added.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem( int position ) {
			FragmentInfo info = fragments.get( position );
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position. A
			// new instance is then made from the class name and arguments.
			return Fragment.instantiate( context, info.fragmentClass.getName(), info.args );
		}

		@Override
		public void onPageScrollStateChanged( int state ) {
		}

		@Override
		public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
		}

		// Page selected: keeps the action bar tab in sync
		@Override
		public void onPageSelected( int position ) {
			// Selecting the tab triggers onTabSelected, which is how a swipe also updates
			// currentPosition.
			actionBar.setSelectedNavigationItem( position );
		}

		@Override
		public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) {
		}

		// Tab selected: shows its page and ends any running action mode
		@Override
		public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
			// A selection belongs to one list. Ending the mode before the tab changes tells the tab
			// that holds it and keeps it from being applied to another tab's records.
			if( actionMode != null ) {
				actionMode.finish();
			}
			// Tabs are added in the same order as pages, so the tab position is the page index.
			// For example, the third tab is position 2.
			viewPager.setCurrentItem( tab.getPosition() );
			Object tag = tab.getTag();
			// The tag is matched by identity against each FragmentInfo to set currentPosition. For
			// the circuit tab this finds index 2.
			for( int i = 0; i < fragments.size(); i++ ) {
				if( fragments.get( i ) == tag ) {
					viewPager.setCurrentItem( i );
					currentPosition = i;
				}
			}
		}

		@Override
		public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
		}

	}

	private ViewPager viewPager;
	private TabsAdapter tabsAdapter;
	/**
	 * Stays -1 until a tab is selected. getFragmentAt(-1) then finds no fragment, so delete and
	 * finish do nothing.
	 */
	private int currentPosition = AdapterView.INVALID_POSITION;

	private ActionMode actionMode;
	private ActionModeCallback actionModeCallback;

	/**
	 * Ids of the currently selected records in the visible tab, shared by the selection methods
	 * and the action mode.
	 */
	private ArrayList<Integer> selectedIds = new ArrayList<>();

	private void deleteSelected() {

		// The fragment receives this same list object, which is cleared right after, so it must
		// use the ids before returning.
		Fragment currentFragment = getFragmentAt( currentPosition );
		if( currentFragment instanceof ActionModeListener ) ( (ActionModeListener) currentFragment )
				.deleteSelected( selectedIds );

		selectedIds.clear();
	}

	public Fragment getFragmentAt( int position ) {
		// Rebuilds the tag FragmentPagerAdapter gives its fragments, "android:switcher:" plus the
		// pager id and the position. For example, position 2 becomes
		// "android:switcher:<pagerId>:2". The lookup returns null if that page hasn't been
		// created.
		String name = "android:switcher:" + viewPager.getId() + ":" + position;
		return getSupportFragmentManager().findFragmentByTag( name );
	}

	@Override
	public void selectItem( int id ) {
		selectedIds.add( id );
	}

	@Override
	public boolean toggleItem( int id ) {
		boolean result;
		if( selectedIds.contains( id ) ) {
			// The Integer cast selects remove(Object) rather than remove(int index). With [5, 9],
			// removing id 5 leaves [9], whereas remove(5) would look for index 5 and throw.
			selectedIds.remove( (Integer) id );
			updateTitle();
			result = false;
		} else {
			selectedIds.add( id );
			updateTitle();
			result = true;
		}
		return result;
	}

	@Override
	public void startSelectionMode() {
		actionModeCallback = new ActionModeCallback();
		// Keeps the started mode so updateTitle, isActionMode and tab changes can reach it.
		actionMode = startActionMode( actionModeCallback );
	}

	@Override
	public boolean isActionMode() {
		return actionMode != null;
	}

	@Override
	public void updateTitle() {
		int selectedSize = selectedIds.size();
		// The count picks the plural form and also fills the format argument. For example, 1 gives
		// the singular text and 3 gives the plural text with "3".
		String itemsSelected = getResources().getQuantityString( R.plurals.itemsSelected, selectedSize, selectedSize );
		actionMode.setTitle( itemsSelected );
	}

	@Override
	protected void onCreate( Bundle savedInstance ) {
		super.onCreate( savedInstance );
		setContentView( R.layout.record_frag );
		loadAd( "3161302906", R.id.adLayout );

		viewPager = (ViewPager) findViewById( R.id.pager );
		ActionBar actionBar = getSupportActionBar();
		// Tab navigation mode must be set for the tabs added below to appear.
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setDisplayShowHomeEnabled( true );
		actionBar.setDisplayShowTitleEnabled( true );
		actionBar.setHomeButtonEnabled( true );
		actionBar.setTitle( R.string.records );
		tabsAdapter = new TabsAdapter( this, viewPager );

		// Tab order sets page order: acceleration is 0, deceleration is 1 and circuit is 2. No
		// page gets arguments.
		tabsAdapter.addTab( actionBar.newTab().setText( R.string.accelerationTest ), StoredTimedTestFragment.class, null );
		tabsAdapter.addTab( actionBar.newTab().setText( R.string.decelerationTest ), StoredSprintTestFragment.class, null );
		tabsAdapter.addTab( actionBar.newTab().setText( R.string.circuit ), SavedTestsFragment.class, null );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );
		getMenuInflater().inflate( R.menu.gps_status, menu );
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}

	@Override
	protected BroadcastReceiver createGpsReceiver() {
		return new BroadcastReceiver() {
			public void onReceive( Context context, Intent intent ) {
				// GPS state codes: 1 turned on, 2 position fixed, 3 fix lost
				switch( intent.getIntExtra( "com.brametec.racingtester.gps state", -1 ) ) {
				case 1:
					Toast.makeText( context, getResources().getString( R.string.toastGpsOn ), Toast.LENGTH_SHORT )
							.show();
					break;

				case 2:
					Toast.makeText( context, getResources().getString( R.string.toastGpsFixed ), Toast.LENGTH_SHORT )
							.show();
					break;

				case 3:
					Toast.makeText( context, getResources().getString( R.string.toastGpsLoosed ), Toast.LENGTH_SHORT )
							.show();
					break;
				}
			}
		};
	}
}
