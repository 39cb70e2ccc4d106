/*
 * The fourth example page shows one screenshot for every language and a button that moves the
 * pager on to index 5.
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

public class TutorialPage4Fragment extends android.support.v4.app.Fragment {

	public static final TutorialPage4Fragment create(){
		return new TutorialPage4Fragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.tutorial_seite4, container, false);

		Button weiterButton = (Button)root.findViewById(R.id.tutorial_seite4_weiterbutton);
		weiterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Index 5 is TutorialSeite5Fragment, the next page.
				if(getActivity() != null){
					((TutorialFragmentStarter)getActivity()).goToPage(5);
				}
			}
		});
		
		ImageView bild = (ImageView)root.findViewById(R.id.tutorial_seite4_bild);
		// The same resource is used whatever the locale, decoded with a requested size of 360 by
		// 568.
		bild.setImageBitmap(MediaLibrary.decodeSampledResource(getActivity().getResources(), R.drawable.tutorial_seite4, 360, 568));
		
		return root;
	}

}
