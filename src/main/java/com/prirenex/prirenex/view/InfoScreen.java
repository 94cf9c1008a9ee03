/*
 * Shows four fixed information pages in a ViewPager. A plain PagerAdapter inflates each page's own
 * layout when the pager asks for it and reports a page view to the application's tracker.
 */
package com.prirenex.prirenex.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.prirenex.prirenex.R;

/**
 * Shows informations as ViewPager with multiple pages.
 * 
 */
public class InfoScreen extends ActivityBase {

	private MyPagerAdapter myPagerAdapter;
	private ViewPager myPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoscreen);
		myPagerAdapter = new MyPagerAdapter();
		myPager = (ViewPager) findViewById(R.id.myVIewPager);
		myPager.setAdapter(myPagerAdapter);
	}

	/**
	 * Pages are plain inflated views rather than fragments, so each view object also serves as the
	 * pager's key for that page.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		public MyPagerAdapter() {
			super();
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count of 4 matches cases 0 to 3 in instantiateItem. Any other position would
			// return null.
			return 4;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View v = null;
			switch (position) {
			case 0:
				v = inflater.inflate(R.layout.infoscreen_1, null);
				((ViewPager) collection).addView(v, 0);
				// Tracking happens on every instantiation, so a page the pager destroyed and
				// rebuilds is counted again.
				getPrireNexApplication().getTracker().trackPageView("/Info/1");
				break;
			case 1:
				v = inflater.inflate(R.layout.infoscreen_2, null);
				((ViewPager) collection).addView(v, 0);
				getPrireNexApplication().getTracker().trackPageView("/Info/2");
				break;
			case 2:
				v = inflater.inflate(R.layout.infoscreen_3, null);
				((ViewPager) collection).addView(v, 0);
				getPrireNexApplication().getTracker().trackPageView("/Info/3");
				break;
			case 3:
				v = inflater.inflate(R.layout.infoscreen_4, null);
				((ViewPager) collection).addView(v, 0);
				getPrireNexApplication().getTracker().trackPageView("/Info/4");
				break;
			}
			return v;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((android.view.View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key is the view itself, since instantiateItem returns the inflated view.
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to read back.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
