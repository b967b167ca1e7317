/*
 * Callback for an action on a view, given that view's id.
 */
package com.obvanex.appcloud.core.action;

public interface ActionListener {
	void onAction(int viewId);
}
