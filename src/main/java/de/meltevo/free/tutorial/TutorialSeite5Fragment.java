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

/**
 * Tutorial page 5. Its button moves the host on to page 6.
 */
public class TutorialSeite5Fragment extends android.support.v4.app.Fragment {
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.tutorial_seite5, container, false);
		
		Button weiterButton = (Button) rootView.findViewById(R.id.tutorial_seite5_weiterbutton);
		weiterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When getActivity() returns null the click does nothing. A non-null host has to implement
				// TutorialFragmentStarter, or the cast throws.
				if(TutorialSeite5Fragment.this.getActivity() != null)
					((TutorialFragmentStarter)TutorialSeite5Fragment.this.getActivity()).goToPage(6);
			}
		});
		
		ImageView bild = (ImageView) rootView.findViewById(R.id.tutorial_seite5_bild);
		// getActivity() is used here without a null check, so it has to be non-null while the view is built.
		bild.setImageBitmap(MediaLibrary.decodeSampledResource(getActivity().getResources(), R.drawable.tutorial_seite5, 360, 568));
		
		return rootView;
	}
	
	public static final TutorialSeite5Fragment newInstance () {
		return new TutorialSeite5Fragment();
	}
	
}
