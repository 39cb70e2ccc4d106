package de.meltevo.free.tutorial;

import android.support.v4.a.m;
import android.support.v4.a.q;

import java.util.List;

/**
 * Pager positions are list indices, so the list order fixes each page's position.
 */
public class TutorialPagerAdapter extends q{
	
	private List<android.support.v4.a.h> pages;

	public TutorialPagerAdapter(m fm, List<android.support.v4.a.h> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public android.support.v4.a.h a(int arg0) {
		return pages.get(arg0);
	}

	@Override
	public int b() {
		return pages.size();
	}

}
