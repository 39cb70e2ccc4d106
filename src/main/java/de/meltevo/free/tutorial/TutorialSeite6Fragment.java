/*
 * Builds a tutorial page with one button and one picture. The button asks the hosting activity,
 * through TutorialFragmentStarter, to show page 7. The picture is chosen by the device language.
 * onCreateView inflates and wires the view, and newInstance only constructs the fragment.
 */
package de.meltevo.free.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.meltevo.free.R;
import de.meltevo.free.tools.MediaLibrary;

import java.util.Locale;

public class TutorialSeite6Fragment extends android.support.v4.app.Fragment {
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.tutorial_seite6, container, false);
		
		Button weiterButton = (Button) rootView.findViewById(R.id.tutorial_seite6_weiterbutton);
		weiterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When getActivity() returns null the click does nothing. A non-null host has to implement
				// TutorialFragmentStarter.
				if(TutorialSeite6Fragment.this.getActivity() != null)
					((TutorialFragmentStarter)TutorialSeite6Fragment.this.getActivity()).goToPage(7);
			}
		});
		
		// Only the language code is compared, so any German locale, for example de-AT or de-CH,
		// gets the German picture, and every other language gets the _en variant.
		String lang = Locale.getDefault().getLanguage();
		ImageView bild = (ImageView) rootView.findViewById(R.id.tutorial_seite6_bild);
		if(lang.equals("de")) {
			// getActivity() is dereferenced here without a check, so the fragment must be attached
			// while its view is being built.
			bild.setImageBitmap(MediaLibrary.decodeSampledResource(getActivity().getResources(), R.drawable.tutorial_seite6, 360, 568));
		}
		else {
			bild.setImageBitmap(MediaLibrary.decodeSampledResource(getActivity().getResources(), R.drawable.tutorial_seite6_en, 360, 568));
		}
		
		return rootView;
	}
	
	public static final TutorialSeite6Fragment newInstance () {
		return new TutorialSeite6Fragment();
	}
	
}
