package com.brametec.racingtester.ui.interfaces;

import java.util.ArrayList;

/**
 * Interface for a class that performs an action after selecting items.
 */

public interface ActionModeListener {
	/**
	 * Deletes the items with the given ids.
	 * 
	 * @param ids
	 *        The item ids to delete.
	 */
	void deleteSelected( ArrayList<Integer> ids );
	/**
	 * Callback method called when the action mode is removed.
	 */
	void onActionModeFinished();
}
