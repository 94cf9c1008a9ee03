/*
 * Notifies about a message id entering or leaving a selection, with the updated count.
 */
package com.prirenex.prirenex.logic;

public interface MessageActionModeListener {
	
	public void addedMsgToSelection(int msgId, int selectedCount);
	public void removedMsgFromSelection(int msgId, int selectedCount);
	
}
