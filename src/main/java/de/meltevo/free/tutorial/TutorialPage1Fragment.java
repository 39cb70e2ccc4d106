/*
 * The first example page lists four sample tracks in multi-choice modal mode. Long-pressing a row
 * opens a contextual action bar whose items only show a hint toast. The action mode is handed to
 * TutorialFragmentStarter so the activity can end it when the user swipes to another page. The
 * next button moves the pager to index 2.
 */
package de.meltevo.free.tutorial;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.model.Contact;

import java.util.ArrayList;

public class TutorialPage1Fragment extends android.support.v4.app.Fragment {

	ListView listView = null;
	TrackListAdapter adapter;
	/**
	 * Must match the four rows from createSampleTracks, because checkedItems is sized from it.
	 */
	final int itemCount = 4;
	/**
	 * Holds one mark per row and is created anew in onCreateActionMode.
	 */
	boolean[] checkedItems;

	public static final TutorialPage1Fragment create() {
		return new TutorialPage1Fragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		RelativeLayout root =(RelativeLayout)inflater.inflate(R.layout.tutorial_seite1, container, false);
		listView = (ListView)root.findViewById(R.id.tutorial_seite1_listview);
		// The resource id reaches only ArrayAdapter; getView inflates its own row layout.
		adapter = new TrackListAdapter(getActivity(), 999,createSampleTracks());
		setupListView();
		listView.setAdapter(adapter);
		Button weiterButton = (Button)root.findViewById(R.id.tutorial_seite1_weiterbutton);
		weiterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Weiterschaltung auf die Seite 2
				if(getActivity() != null){
					((TutorialFragmentStarter)getActivity()).goToPage(2);
				}
			}
		});
		return root;
	}
	
	/**
	 * Contact serves as row data. The adapter shows getName, then getSampleAlbum after "Alben: " and
	 * getSampleTitle after "Titel: ".
	 */
	public ArrayList<Contact> createSampleTracks() {
		ArrayList<Contact> infoList = new ArrayList<Contact>();
		infoList.add(new Contact("Meltevo Player Artist1",
				"Meltevo Player Album", "Meltevo Test Title, ", null));
		infoList.add(new Contact("Meltevo Music Player Artist",
				"Meltevo Test Album4", "Meltevo Test Title2", null));
		infoList.add(new Contact("Meltevo Player Artist2",
				"Meltevo Music Player Test Album2", "Meltevo Player Test Title3", null));
		infoList.add(new Contact("Meltevo Music Artist3",
				"Meltevo Music Player Album2", "Meltevo Music Player Title4", null));
		return infoList;
	}
	
	public void setupListView(){
		//Mehrfachauswahlmodus mit Contextmenü
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports that the menu was not changed.
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clears the activity's reference once the bar closes, so finishActionMode has
				// nothing stale to finish.
				setActionMode(null);
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// A fresh array is made for each new action mode, so marks from an earlier
				// selection do not carry over.
				checkedItems = new boolean[itemCount];
				mode.getMenuInflater().inflate(R.menu.interpret_context_menu,
						menu);
				// Stored in the activity so that swiping away from this page can end the mode.
				setActionMode(mode);
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Zeigt im Tutorial einen Hinweis an
				Toast.makeText(getActivity(),
						getString(R.string.tutorial_seite1_toast_hinweistext),
						Toast.LENGTH_LONG).show();
				// Returning true marks the click as handled, and the mode stays open.
				return true;
			}
			
			// Flips the stored mark on each change instead of using checked. A position of 4 or more
			// is out of range and throws.
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {
				// Hakenstatus setzen
				if (!checkedItems[position])
					checkedItems[position] = true;
				else
					checkedItems[position] = false;
			}
		});
		
		// A plain tap while no action mode is open only shows a hint.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Zeigt beim Antippen einer Zeile einen Hinweis an
				Toast.makeText(getActivity(),
				getString(R.string.tutorial_seite1_anklicken_einer_zeile),
				Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void setActionMode(ActionMode actionMode){
		// Does nothing once the fragment is detached from its activity.
		if (getActivity()!=null) ((TutorialFragmentStarter)getActivity()).setActionMode(actionMode);
	}

}
