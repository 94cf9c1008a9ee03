package com.prirenex.prirenex.logic;

import android.support.v4.view.ViewPager;

/**
 * Extends OnPageChangeListener so an implementation can receive the bound pager's page events.
 * Callers add their own listener through setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/**
	 * Bind the indicator to a ViewPager.
	 */
	public void setViewPager(ViewPager view);

	/**
	 * Bind the indicator to a ViewPager, starting at the given position.
	 */
	public void setViewPager(ViewPager view, int initialPosition);

	/**
	 * Set the current page.
	 */
	public void setCurrentItem(int item);

	/**
	 * Set a page change listener.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that its data has changed.
	 */
	public void notifyDataSetChanged();

}
