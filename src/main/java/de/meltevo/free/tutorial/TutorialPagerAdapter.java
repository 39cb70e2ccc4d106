/*
 * Serves the activity's prepared page list to the ViewPager by position, with the page count equal
 * to the list's size.
 */
package de.meltevo.free.tutorial;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter{
	
	private List<android.support.v4.app.Fragment> pages;

	public TutorialPagerAdapter(FragmentManager fm, List<android.support.v4.app.Fragment> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		// Called only for positions that have no restored fragment in the FragmentManager.
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

}
