/*
 * Holds the look of one menu button, which Row copies into a TextView. Width is in pixels and is
 * used directly as the layout width. The title is looked up from a string resource, through the
 * context given at construction, when it is set.
 */
package com.daltatro.ui.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One swipe menu button: width (px), background, title, title size (sp) and colour. */
public class SwipeMenuItem {
	private Context ctx;
	private Drawable background;
	private int width, titleSize, titleColor;
	private String title;

	public SwipeMenuItem(Context ctx) {
		this.ctx = ctx;
	}

	public Drawable getBackground() { return background; }
	public void setBackground(Drawable d) { background = d; }
	public int getWidth() { return width; }
	public void setWidth(int w) { width = w; }
	public String getTitle() { return title; }
	/**
	 * Resolved once when set; the stored text does not follow later resource changes.
	 */
	public void setTitle(int resId) { title = ctx.getString(resId); }
	public int getTitleSize() { return titleSize; }
	public void setTitleSize(int sp) { titleSize = sp; }
	public int getTitleColor() { return titleColor; }
	public void setTitleColor(int c) { titleColor = c; }
}
