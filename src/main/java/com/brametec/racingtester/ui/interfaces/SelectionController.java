package com.brametec.racingtester.ui.interfaces;

/**
 * A class that manages items selections.
 */

public interface SelectionController {
	/**
	 * Notifies this controller that the item with the given id has been selected.
	 * 
	 * @param id
	 *        The selected item id.
	 */
	void selectItem( int id );
	/**
	 * Notifies this controller that the item with the given id has been clicked. This method should
	 * toggle that item on-off.
	 * 
	 * @param id
	 *        The clicked item, toggle its state.
	 * @return {@code true} if the item is now selected, {@code false} if unselected.
	 */
	boolean toggleItem( int id );
	/**
	 * Starts the action mode used to act on the selected items.
	 */
	void startSelectionMode();
	/**
	 * Queries this controller whether the action mode is active.
	 * 
	 * @return {@code true} if the action mode is active, {@code false} otherwise.
	 */
	boolean isActionMode();
	/**
	 * Updates the title with the number of selected items.
	 */
	void updateTitle();
}
