/*
 * Lists saved tests from CircuitDbAdapter by their comment text and lets the user open, delete or
 * multi-select them. reload, run on each onResume, rebuilds the parallel comments and entryIds
 * lists, so list position i maps to database row entryIds.get(i). A plain tap opens TestResult
 * with that row's stored values unless the host's selection mode is active, in which case taps
 * toggle selection through the SelectionController. Rows are deleted either one at a time from the
 * context menu or in bulk through deleteSelected from the host's action mode, which then reloads.
 */
package com.brametec.racingtester.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brametec.racingtester.R;
import com.brametec.racingtester.db.CircuitDbAdapter;
import com.brametec.racingtester.f.Utils;
import com.brametec.racingtester.ui.interfaces.ActionModeListener;
import com.brametec.racingtester.ui.interfaces.SelectionController;
import com.brametec.racingtester.ui.activities.TestResult;

import java.util.ArrayList;
import java.util.List;

public class SavedTestsFragment extends Fragment implements ActionModeListener {

	/**
	 * Row labels shown by the adapter, kept index-aligned with entryIds, which holds the matching
	 * _id for each position.
	 */
	private List<String> comments = new ArrayList<String>();
	private List<Integer> entryIds = new ArrayList<Integer>();
	private ArrayAdapter<String> adapter;
	private View rootView = null;
	/**
	 * True when the last reload found no rows; it decides whether the list is shown and whether
	 * click and context listeners get attached.
	 */
	private boolean empty = true;
	private ListView listView;
	/**
	 * Created in reload and reused by the click handler, removeEntry and deleteSelected, so those
	 * depend on reload having run first.
	 */
	private CircuitDbAdapter database;
	/**
	 * Stays null if the attached activity does not implement SelectionController; the click
	 * listeners call it without a check.
	 */
	private SelectionController selectionHost = null;

	/**
	 * Reload all the stored tests,
	 */
	private void reload() {
		// Both lists are cleared together so their indices stay aligned after the rebuild.
		comments.clear();
		entryIds.clear();

		database = new CircuitDbAdapter(getActivity());
		database.open();

		Cursor cursor = database.fetchAll();
		if (cursor.moveToFirst()) {
			empty = false;

			do {
				comments.add(cursor.getString(cursor
						.getColumnIndex("comment")));
				entryIds.add(cursor.getInt(cursor
						.getColumnIndex("_id")));
			} while (cursor.moveToNext());
		} else
			empty = true;
		cursor.close();

		database.close();


		if (!empty) {
			listView.setVisibility(View.VISIBLE);
			registerForContextMenu(listView);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					boolean result=false;

					// Selection mode is started only when none is active; returning false
					// otherwise leaves the press unhandled, so the registered context menu can
					// open instead.
					if(!selectionHost.isActionMode()) {
						result = true;
						selectionHost.startSelectionMode();
						selectionHost.selectItem(entryIds.get(position));
						listView.setItemChecked(position, true);
						selectionHost.updateTitle();
					}
					return result;
				}
			});

			// set on item click listener
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					// Outside selection mode the row is re-read by its id and its stored columns
					// are passed as extras to TestResult.
					if(!selectionHost.isActionMode()) {
						database.open();
						Cursor cursor = database.fetch(entryIds
								.get(position));
						database.close();

						int entryId = cursor.getInt(cursor
								.getColumnIndex("_id"));

						int length = cursor.getInt(cursor
								.getColumnIndex("length"));

						int maxSpeed = cursor.getInt(cursor
								.getColumnIndex("max_speed"));

						long bestLap = cursor.getLong(cursor
								.getColumnIndex("best_lap"));

						String name = cursor.getString(cursor
								.getColumnIndex("comment"));

						String route = cursor.getString(cursor
								.getColumnIndex("route_json"));

						int inMetersInt = cursor.getInt(cursor
								.getColumnIndex("IN_METERS"));
						cursor.close();

						Intent intent = new Intent(getActivity(), TestResult.class);
						intent.putExtra("TEST_TYPE", 3);
						intent.putExtra("NAME", name);
						intent.putExtra("ROUTE", Utils.parseRoute(route));
						intent.putExtra("ENTRY_ID", entryId);
						intent.putExtra("lapDistance", length);
						intent.putExtra("bestLapTime", bestLap);
						intent.putExtra("maxSpeed", maxSpeed);
						boolean inMeters;
						// The unit flag is stored as an integer; only 1 means meters, and any
						// other value is sent as false.
						if (inMetersInt == 1)
							inMeters = true;
						else
							inMeters = false;

						intent.putExtra("IN_METERS", inMeters);
						startActivity(intent);
					} else {
						// In selection mode a tap flips the row's selection in the host and
						// mirrors the returned state on the list's check mark.
						boolean checked = selectionHost.toggleItem(entryIds.get(position));
						listView.setItemChecked(position, checked);
					}
				}

			});


		} else {
			listView.setVisibility(View.GONE);
		}

		// From Honeycomb on, the activated layout lets checked rows show highlighted during
		// selection.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_activated_1, comments);
		else
			adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, comments);

		// The adapter wraps the comments list itself, so later edits to that list appear after
		// notifyDataSetChanged.
		listView.setAdapter(adapter);
	}

	/**
	 * Handles a selected context menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// checks which button was clicked on
		int position = (int) adapter.getItemId(info.position);
		boolean result = true;
		switch (item.getItemId()) {
			// 3 is the id given to the delete item in onCreateContextMenu.
			case 3:
				removeEntry(position);
				break;
			default:
				result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Remove an specific entry on the {@link CircuitDbAdapter database}
	 * @param entryPosition
	 */
	private void removeEntry(int entryPosition) {
		database.open();
		// The row is deleted by id before both lists drop the same index, e.g. position 2 removes
		// entryIds[2] and comments[2] together.
		database.delete(entryIds.get(entryPosition));
		entryIds.remove(entryPosition);
		comments.remove(entryPosition);
		// When no rows remain, a placeholder message becomes the only list entry. Item clicks and
		// long presses are detached because entryIds is now empty and either would index past its end.
		if (database.getCount() == 0) {
			comments.add(getString(R.string.noStored));
			unregisterForContextMenu(listView);
			listView.setOnItemClickListener(null);
			listView.setOnItemLongClickListener(null);
		}
		database.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Inflates the list layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.list_view, container, false);
		listView = (ListView) rootView.findViewById(R.id.listView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume shows any rows changed while the fragment was not in the
		// foreground.
		reload();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, 3, Menu.NONE, getResources()
				.getString(R.string.mDelete));

	}

	@Override
	public void onActionModeFinished() {
		listView.clearChoices();
		// Asking for a new layout makes the list redraw, so the cleared check marks disappear.
		listView.requestLayout();
	}

	@Override
	public void deleteSelected(ArrayList<Integer> ids) {
		database.open();
		for (Integer id:ids) {
			database.delete(id);
			// ids holds Integer objects, so this calls List.remove(Object) and drops the matching
			// id value, not an index; reload then rebuilds both lists anyway.
			entryIds.remove(id);
		}
		database.close();
		reload();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SelectionController) selectionHost = (SelectionController) activity;
	}
}
