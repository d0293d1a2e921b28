// Stand-in for the video renderer's manager view (com.microembed.displaymodule): a FrameLayout holding one
// DisplayView; a touch reports onTouchStart, a fling onSwipeOnDisplay (0 up, 1 down, 2 left, 3 right).
package com.microembed.displaymodule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DisplayManagerView extends FrameLayout {
	public interface OnDisplayManagerViewListener {
		void onTouchStart();

		void onSelectionChanged(DisplayView oldView, DisplayView newView);

		void onSwipeOnDisplay(DisplayView view, int direction);
	}

	private final DisplayView view;
	private final GestureDetector detector;
	private OnDisplayManagerViewListener listener;

	public DisplayManagerView(Context context) {
		this(context, null);
	}

	public DisplayManagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = new DisplayView(context);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (listener != null)
					listener.onSwipeOnDisplay(view,
							Math.abs(vx) > Math.abs(vy) ? (vx < 0 ? 2 : 3) : (vy < 0 ? 0 : 1));
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null)
			listener.onTouchStart();
		detector.onTouchEvent(e);
		return true;
	}

	public void setDisplayNum(int num) {
	}

	public void setLayout(int layout) {
	}

	public void setExclusive(boolean exclusive) {
	}

	public DisplayView currentDisplay() {
		return view;
	}

	public void setOnDisplayManagerViewListener(OnDisplayManagerViewListener l) {
		listener = l;
	}
}
