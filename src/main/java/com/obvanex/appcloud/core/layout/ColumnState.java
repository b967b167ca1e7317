/*
 * Keeps the selected column-toolbar button index as shared static state; it starts at 0.
 */
package com.obvanex.appcloud.core.layout;

/**
 * 栏目工具栏中选中按钮的序号
 */
public final class ColumnState {

	public static int selectedIndex = 0;

	private ColumnState() {
	}
}
