/*
 * Extends ListView with a pull-down refresh header and a swipe menu per row, both driven from
 * dispatchTouchEvent. setAdapter wraps the caller's adapter in MenuAdapter. Once a
 * SwipeMenuCreator is set, MenuAdapter wraps each row in a Row that holds the content and a menu
 * built by the creator. Each gesture is classified once into mode: pulls resize the header through
 * setHeader and may call onRefresh, while swipes open or close a menu through showMenu. openPos
 * remembers the one open menu, so rows bound later show it correctly. Callers end a refresh with
 * stopRefresh.
 */
package com.daltatro.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltatro.jizhi.R;
import com.daltatro.ui.swipemenulistview.SwipeMenu;
import com.daltatro.ui.swipemenulistview.SwipeMenuCreator;
import com.daltatro.ui.swipemenulistview.SwipeMenuItem;

/** A ListView with a pull-to-refresh header (so positions start at 1) and swipe menus per row. */
public class PullToRefreshSwipeMenuListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	// the current gesture: the list's, a row swipe, a pull, or one that closed a menu
	private static final int NONE = 0, SWIPE = 1, PULL = 2, EATEN = 3;
	private View header;
	private TextView hint, time;
	/**
	 * refreshing stays true from a released pull until stopRefresh. cancelSent limits ListView to
	 * one ACTION_CANCEL per taken gesture.
	 */
	private boolean pullEnable = true, refreshing, cancelSent;
	private IXListViewListener xListener;
	private OnMenuItemClickListener menuListener;
	private SwipeMenuCreator creator;
	/**
	 * openPos is the data position of the open menu, or -1. threshold is 50 dp in pixels. slop is
	 * the system touch slop, which a move must pass before it counts.
	 */
	private int openPos = -1, mode, threshold, slop;
	private float downX, downY;
	/**
	 * The Row under the finger at ACTION_DOWN, or null over the header or empty space.
	 */
	private Row touchRow;

	public PullToRefreshSwipeMenuListView(Context ctx) {
		this(ctx, null);
	}

	public PullToRefreshSwipeMenuListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		header = LayoutInflater.from(ctx).inflate(R.layout.ui_list_header, this, false);
		hint = (TextView) header.findViewById(R.id.header_hint);
		time = (TextView) header.findViewById(R.id.header_time);
		// Added as a non-selectable header. ListView positions count it, so the first data row is
		// list position 1, while Row.pos and openPos are data positions.
		addHeaderView(header, null, false);
		threshold = DensityUtil.dip2px(ctx, 50);
		slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
		// Starts collapsed, with hint and time hidden.
		setHeader(0);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullEnable = enable;
	}

	public void setXListViewListener(IXListViewListener l) {
		xListener = l;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		menuListener = l;
	}

	public void setMenuCreator(SwipeMenuCreator c) {
		creator = c;
	}

	public void setRefreshTime(String t) {
		time.setText(getContext().getString(R.string.ui_refresh_time, t));
	}

	public void stopRefresh() {
		refreshing = false;
		setHeader(0);
	}

	private void setHeader(int h) {
		// Height 0 hides both texts; the header view itself stays in the list.
		int vis = h > 0 ? VISIBLE : GONE;
		hint.setVisibility(vis);
		time.setVisibility(vis);
		// Refreshing wins; otherwise the release text shows once h exceeds threshold. With
		// threshold 100 px, h 120 shows release and h 80 shows pull down.
		hint.setText(refreshing ? R.string.ui_refreshing
				: h > threshold ? R.string.ui_pull_release : R.string.ui_pull_down);
		header.setMinimumHeight(h);
	}

	/** Shows the menu of data position pos only (-1: none). */
	private void showMenu(int pos) {
		openPos = pos;
		// Only rows currently attached are updated; rows bound later take their menu state from
		// openPos in MenuAdapter.getView.
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof Row) {
				Row r = (Row) getChildAt(i);
				r.menu.setVisibility(r.pos == pos ? VISIBLE : GONE);
			}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// null passes through unwrapped. creator is read on every getView, so it can be set before
		// or after this call.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// dx and dy are measured from the last ACTION_DOWN; on DOWN itself they are computed but
		// not used.
		float x = ev.getX(), y = ev.getY(), dx = x - downX, dy = y - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			mode = NONE;
			cancelSent = false;
			// pointToPosition gives a list position, header included; subtracting the first
			// visible position gives the child index. A miss (-1) gives a negative index,
			// getChildAt returns null, and touchRow stays null.
			View c = getChildAt(pointToPosition((int) x, (int) y) - getFirstVisiblePosition());
			touchRow = c instanceof Row ? (Row) c : null;
			// a touch anywhere but on the open menu only closes it
			if (openPos >= 0 && !(touchRow != null && touchRow.pos == openPos
					&& x - touchRow.getLeft() >= touchRow.menu.getLeft())) {
				// x is shifted into row coordinates before it is compared with the menu's left
				// edge. The whole gesture becomes EATEN, so the list never sees this press.
				showMenu(-1);
				mode = EATEN;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Mode changes only from NONE, so the first direction past slop wins. A mostly
			// horizontal move on a row is a swipe; a mostly downward move at the list top, with
			// pull enabled, is a pull. With slop 16, dx 30 and dy 10 gives SWIPE.
			if (mode == NONE && touchRow != null && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy))
				mode = SWIPE;
			else if (mode == NONE && pullEnable && dy > slop && dy > Math.abs(dx)
					&& getFirstVisiblePosition() == 0)
				mode = PULL;
			// Header height is half the downward travel and never negative: dy 240 gives 120 px.
			if (mode == PULL)
				setHeader((int) Math.max(dy / 2, 0));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mode == SWIPE)
				showMenu(dx < 0 ? touchRow.pos : -1);
			if (mode == PULL) {
				// Refresh fires only on ACTION_UP, never on cancel, only when not already
				// refreshing, and only when half the travel beats threshold. With threshold 100
				// px, the finger must move more than 200 px.
				if (!refreshing && dy / 2 > threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					refreshing = true;
					if (xListener != null)
						xListener.onRefresh();
				}
				// While refreshing, the header stays at threshold height until stopRefresh sets it
				// to 0.
				setHeader(refreshing ? threshold : 0);
			}
			break;
		}
		// Gestures not taken go to ListView unchanged.
		if (mode == NONE)
			return super.dispatchTouchEvent(ev);
		// Once a gesture is taken, ListView gets one ACTION_CANCEL copied from the current event,
		// so it drops any press or scroll it started. Every later event of the gesture is consumed
		// here.
		if (!cancelSent) {
			cancelSent = true;
			MotionEvent e = MotionEvent.obtain(ev);
			e.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(e);
			e.recycle();
		}
		return true;
	}

	/** The caller's row view, and on its right the hidden menu. */
	private class Row extends LinearLayout {
		View content;
		LinearLayout menu;
		SwipeMenu sm;
		/**
		 * The data position this row is bound to; MenuAdapter rewrites it on each bind.
		 */
		int pos;

		Row(View content) {
			super(PullToRefreshSwipeMenuListView.this.getContext());
			this.content = content;
			// keeps item clicks working when the content holds buttons
			setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			// Width 0 with weight 1 gives the content all the width the menu leaves.
			addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			menu = new LinearLayout(getContext());
			menu.setId(R.id.swipe_menu);
			sm = new SwipeMenu(getContext());
			// creator must be set before a Row is built; MenuAdapter builds Rows only when it is.
			creator.create(sm);
			for (int i = 0; i < sm.getMenuItems().size(); i++) {
				SwipeMenuItem item = sm.getMenuItem(i);
				TextView t = new TextView(getContext());
				t.setGravity(Gravity.CENTER);
				t.setBackground(item.getBackground());
				t.setText(item.getTitle());
				t.setTextSize(item.getTitleSize());
				t.setTextColor(item.getTitleColor());
				final int index = i;
				t.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu closes before the report. pos is read at click time, so a
						// recycled row reports the position it is bound to now.
						showMenu(-1);
						if (menuListener != null)
							menuListener.onMenuItemClick(pos, sm, index);
					}
				});
				// Each item uses its own pixel width, and the wrap_content menu is as wide as
				// their sum.
				menu.addView(t, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			}
			addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Forwards count, items, ids and observer registration to the caller's adapter, so its
	 * data-change notifications reach the list.
	 */
	private class MenuAdapter extends BaseAdapter {
		final ListAdapter in;

		MenuAdapter(ListAdapter in) {
			this.in = in;
		}

		@Override
		public int getCount() {
			return in.getCount();
		}

		@Override
		public Object getItem(int p) {
			return in.getItem(p);
		}

		@Override
		public long getItemId(int p) {
			return in.getItemId(p);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver o) {
			in.registerDataSetObserver(o);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver o) {
			in.unregisterDataSetObserver(o);
		}

		@Override
		public View getView(int p, View v, ViewGroup parent) {
			if (creator == null)
				return in.getView(p, v instanceof Row ? null : v, parent);
			Row r;
			if (v instanceof Row) {
				r = (Row) v;
				// The wrapped adapter must refill and reuse the convertView it is given, since the
				// view it returns is ignored here.
				in.getView(p, r.content, parent); // our adapters refill it
			} else {
				r = new Row(in.getView(p, null, parent));
			}
			r.pos = p;
			// Menu visibility is reset from openPos on every bind, so a recycled row never carries
			// another row's open menu.
			r.menu.setVisibility(p == openPos ? VISIBLE : GONE);
			return r;
		}
	}
}
