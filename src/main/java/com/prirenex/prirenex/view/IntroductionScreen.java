/*
 * Runs a three-page introduction, where each page is a fragment with a headline, text, button
 * label and image, shown full-screen with the action bar hidden. Pages are advanced from code
 * through clickedNext, and past the last page it opens ChooseRegisterScreen and finishes. The
 * adapter's state is saved under "AdapterData" and restored in onCreate before the adapter is
 * attached.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.CustomViewPager;

public class IntroductionScreen extends FragmentActivityBase {

	MyFragmentAdapter mAdapter;
	CustomViewPager mPager;
	

    private class MyFragmentAdapter extends FragmentPagerAdapter 
    {
        /**
         * The value 3 matches cases 0 to 2 in getItem, and the default case returns null.
         */
        private static final int COUNT = 3;

        public MyFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() { return COUNT; }

        @Override
        public Fragment getItem(int position)
        {
        	IntroductionScreenFragment fragment = null;
        	Resources res = getResources();
        	switch (position) {
			case 0:
				fragment = IntroductionScreenFragment.newInstance(res.getString(R.string.info_headline1), res.getString(R.string.info_text1), res.getString(R.string.info_next), R.drawable.cf_info_1);
				break;
			case 1:
				fragment = IntroductionScreenFragment.newInstance(res.getString(R.string.info_headline2), res.getString(R.string.info_text2), res.getString(R.string.info_next), R.drawable.cf_info_2);
				break;
			case 2:
				// Only the last page gets the info_start label. The first two use info_next.
				fragment = IntroductionScreenFragment.newInstance(res.getString(R.string.info_headline3), res.getString(R.string.info_text3), res.getString(R.string.info_start), R.drawable.cf_info_3);
				break;

			default:
				break;
			}
            return fragment;
        }

    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduction_screen);
		getSupportActionBar().hide();
		mAdapter = new MyFragmentAdapter(getSupportFragmentManager());
		// Restoration happens only when the activity is recreated with a saved bundle containing
		// "AdapterData".
		if (savedInstanceState != null)	        {
            if (savedInstanceState.containsKey("AdapterData"))
            {
                mAdapter.restoreState(savedInstanceState.getParcelable("AdapterData"),
                        getClassLoader());
            }
        }
		mPager = (CustomViewPager)findViewById(R.id.pager);
		// Paging is turned off on the custom pager, and the page changes through setCurrentItem in
		// clickedNext.
		mPager.setPagingEnabled(false);
		mPager.setAdapter(mAdapter);		
	}
	
	/**
	 * The limit 2 is the last index of the three pages. Example: position 0 goes to 1, position 1
	 * goes to 2, and at position 2 the registration choice screen opens and this activity
	 * finishes.
	 */
	public void clickedNext() {
		int pos = mPager.getCurrentItem();
		if(pos < 2) {
			mPager.setCurrentItem(pos+1);
		} else {
			Intent intent = new Intent(getApplicationContext(), ChooseRegisterScreen.class);			
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
    {
        // Stored before super so the entry is part of the bundle that onCreate reads back.
        outState.putParcelable("AdapterData", mAdapter.saveState());
        super.onSaveInstanceState(outState);
    }
		
}
