/*
 * Collects one row's menu items in the order they are added. Row reads them back by index to build
 * its buttons, and getMenuItems returns the live list rather than a copy.
 */
package com.daltatro.ui.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The items of one row's swipe menu. */
public class SwipeMenu {
	private Context ctx;
	private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context ctx) {
		this.ctx = ctx;
	}

	public Context getContext() {
		return ctx;
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return items;
	}

	public SwipeMenuItem getMenuItem(int index) {
		return items.get(index);
	}
}
