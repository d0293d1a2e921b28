/*
 * Called once for each new Row to fill its SwipeMenu with items.
 */
package com.daltatro.ui.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
