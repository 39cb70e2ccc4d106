/*
 * Builds the tutorial start page, which keeps no state. Its two buttons both hand navigation to
 * the hosting activity through TutorialFragmentStarter: one moves on to page 1, the other jumps
 * straight to page 7 and skips the pages in between. newInstance only constructs the fragment.
 */
package de.meltevo.free.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.meltevo.free.R;

public class TutorialStartseiteFragment extends android.support.v4.app.Fragment {
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.tutorial_startseite, container, false);
		
		Button weiterButton = (Button) rootView.findViewById(R.id.tutorial_startseite_weiterbutton);
		weiterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When getActivity() returns null the click does nothing. A non-null host has to implement
				// TutorialFragmentStarter.
				if(TutorialStartseiteFragment.this.getActivity() != null)
					((TutorialFragmentStarter)TutorialStartseiteFragment.this.getActivity()).goToPage(1);
			}
		});
		
		// The skip button targets page 7, the same page that the page-6 fragment's button moves on
		// to.
		Button ueberspringenButton = (Button) rootView.findViewById(R.id.tutorial_startseite_ueberspringenbutton);
		ueberspringenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TutorialStartseiteFragment.this.getActivity() != null)
					((TutorialFragmentStarter)TutorialStartseiteFragment.this.getActivity()).goToPage(7);
			}
		});
		
		return rootView;
	}
	
	public static final TutorialStartseiteFragment newInstance () {
		return new TutorialStartseiteFragment();
	}
	
}
