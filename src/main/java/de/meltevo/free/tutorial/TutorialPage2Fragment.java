/*
 * The second example page shows a screenshot chosen by device language, the German image for "de"
 * and the English one otherwise. Its button moves the pager to index 3.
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

public class TutorialPage2Fragment extends android.support.v4.app.Fragment {

	public static final TutorialPage2Fragment create(){
		return new TutorialPage2Fragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.tutorial_seite2, container, false);

		Button weiterButton = (Button)root.findViewById(R.id.tutorial_seite2_weiterbutton);
		weiterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getActivity() != null){
					((TutorialFragmentStarter)getActivity()).goToPage(3);
				}
			}
		});
		
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		ImageView bild = (ImageView)root.findViewById(R.id.tutorial_seite2_bild);
		// Only the bare language code is compared, so every German region matches "de".
		if(language.equals("de")){
			// MediaLibrary decodes the image with a requested size of 360 by 568.
			bild.setImageBitmap(MediaLibrary.decodeSampledResource(getActivity().getResources(), R.drawable.tutorial_seite2, 360, 568));
		}else{
			bild.setImageBitmap(MediaLibrary.decodeSampledResource(getActivity().getResources(), R.drawable.tutorial_seite2_en, 360, 568));
		}
		
		return root;
	}
}
