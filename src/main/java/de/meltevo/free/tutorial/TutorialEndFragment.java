/*
 * The last tutorial page shows the cover scan's progress as a bar and a percentage, plus a start
 * button that ends the tutorial. Progress arrives two ways. The activity pushes it through
 * updateProgress while this page is shown, and refreshProgress pulls it from the activity on each
 * resume, revealing the button once the scan is complete.
 */
package de.meltevo.free.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.start.GlobalFragmentStarter;

public class TutorialEndFragment extends android.support.v4.app.Fragment{
	
	TextView progressText;
	ProgressBar progressBar;
	Button startButton;
	AsyncTask<Void, Void, Void> pendingTask = null;
	
	
	public static final TutorialEndFragment create(){
		return new TutorialEndFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.tutorial_endseite, container, false);
		progressText = (TextView)root.findViewById(R.id.tutorial_endseite_fortschrittstext);
		progressBar = (ProgressBar)root.findViewById(R.id.tutorial_endseite_progressbar);
		startButton = (Button)root.findViewById(R.id.tutorial_endseite_startbutton);
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Sharedpreferences anpassen: Tutorial als gezeigt markieren
				SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("TutorialGezeigt", true);
				// commit writes synchronously, so the flag is stored before the main activity
				// starts.
				edit.commit();
				Intent intent=new Intent(getActivity(),GlobalFragmentStarter.class);
	            startActivity(intent);
	            // Finishing removes the tutorial activity, so Back does not return to it.
	            getActivity().finish();
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void updateProgress(int progress, int progressTotal){
		// The views are null before onCreateView, so an early update skips the bar; the text
		// method applies the same check.
		if(progressBar != null){
			progressBar.setProgress(progress);
			progressBar.setMax(progressTotal);
		}
		updateProgressText(progress,progressTotal);
	}
	
	public void showStartButton(){
		startButton.setVisibility(View.VISIBLE);
	}
	
	private void updateProgressText(int progress, int progressTotal){
		if(progressText != null){
			// The percentage is truncated: 3 of 6 gives 100/6*3 = 50, shown as "50%", while 1 of 6
			// gives 16.67, shown as "16%".
			progressText.setText((int)(100/(double)progressTotal*progress)+"%");
		}
	}
	
	public void refreshProgress(){
		if (getActivity()!=null){
			int[] progress = ((TutorialFragmentStarter)getActivity()).getProgress();
			updateProgress(progress[0], progress[1]);
			// Equal counts mean every step has run, for example {6, 6}.
			if (progress[0]==progress[1]){
				showStartButton();
			}
		}
	}
}
