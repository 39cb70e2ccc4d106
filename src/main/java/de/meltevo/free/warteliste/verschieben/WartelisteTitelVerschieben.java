/*
 * Loads the waitlist songs and wraps each one in a WaitlistTrack that records its original index
 * and a display title. Lets them be reordered in a DynamicListView backed by PlaylistMoveAdapter.
 * After a rotation it rebuilds the saved order from the original indexes. The done menu item
 * returns each track's url and original index in the current list order. Back and up return
 * without any result data.
 */
package de.meltevo.free.warteliste.verschieben;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.model.WaitlistTrack;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

import java.util.ArrayList;

/**
 * Lets the user reorder the waitlist. Titles that occur more than once are
 * made unique by appending spaces.
 */
public class WartelisteTitelVerschieben extends Activity{
	ArrayList<MediaInfo> items = new ArrayList<MediaInfo>();
    ArrayList<WaitlistTrack> displayItems = new ArrayList<WaitlistTrack>();
	PlaylistMoveAdapter adapter = null;
	DynamicListView listView = null;
	/**
	 * -1 is kept when no extra is passed. It is both the highlighted row and the anchor for
	 * scrollToCurrent.
	 */
	int currentTitleIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warteliste_verschieben);
        // Returning early leaves the lists empty and the list view without an adapter. onResume
        // then finishes the activity.
        if(PermissionCheckerActivity.missingPermissions(this) != null){
            return;
        }
		items = MediaLibrary.getWaitlistSongs(WartelisteTitelVerschieben.this);
		
		if (getIntent().getExtras() != null) {
			currentTitleIndex = getIntent().getExtras().getInt("AktuellerTitel");
		}

		for (int x = 0; x < items.size(); x++) {
			WaitlistTrack track = new WaitlistTrack(items.get(x).getTitle(), items.get(x).getArtist(), 
					items.get(x).getAlbum(), items.get(x).getCoverPath(), items.get(x).getPath(),
					items.get(x).getId());
			// Counts earlier tracks with the same title. Example: the third track titled "Intro"
			// gets two trailing spaces.
			int howOftenExists = 0;

			for (int i = 0; i < displayItems.size(); i++) {
				if(displayItems.get(i).getTitle().equals(items.get(x).getTitle())) {
					howOftenExists++;
				}
			}

			track.setDisplayTitle(track.getTitle());
			for (int j = 0; j < howOftenExists; j++) {
				track.setDisplayTitle(track.getDisplayTitle() + " ");
			}
            // The index in the loaded list is kept through every reorder. It is what the result
            // and the saved state report.
            track.setOriginalPosition(x);
			displayItems.add(track);
		}

		// The saved list holds original indexes in display order, and displayItems is still in
		// loaded order here. Example: [2,0,1] puts track 2 first. This assumes the waitlist has as
		// many entries as when the state was saved.
		if (savedInstanceState != null) {
			ArrayList<Integer> reorder = savedInstanceState.getIntegerArrayList("PositionenVorDemDrehen");
			ArrayList<WaitlistTrack> copy = new ArrayList<>();
			for (int x = 0; x < displayItems.size(); x++) {
				copy.add(displayItems.get(reorder.get(x)));
			}
			displayItems = copy;
		}

		// The same titles list goes to both the adapter and the list view, so drag swaps change
		// the list the adapter shows.
		ArrayList<String> titles = new ArrayList<String>();
		for (int x = 0; x < displayItems.size(); x++) {
			titles.add(displayItems.get(x).getDisplayTitle());
		}
		
		adapter = new PlaylistMoveAdapter(this, R.layout.warteliste_verschieben_textview, 
				titles, displayItems);
		
		adapter.setHighlightedPosition(currentTitleIndex);
		
		listView = (DynamicListView) findViewById(R.id.aktuellgespielt_verschieben_listview);
		listView.setTitleList(titles);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		scrollToCurrent();
		getActionBar().setTitle(getString(R.string.warteliste_reihenfolge_veraendern_activity_name));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
        if(PermissionCheckerActivity.missingPermissions(this) != null){
            finish();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.warteliste_verschieben_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		ClickGuard.markViewAborted(this);
		// An empty intent with RESULT_CANCELED tells the caller that no new order was chosen.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				ClickGuard.markViewAborted(this);
				NavUtils.navigateUpFromSameTask(this);
				break;

			case R.id.aktuellgespielt_verschieben_menu_fertig:
				Intent data = new Intent();

				// Example: dragging the first of three tracks to the end yields neuePlatzierung
				// [1, 2, 0].
				ArrayList<String> urls = new ArrayList<>();
                ArrayList<Integer> neuePlatzierung = new ArrayList<>();
				for (int i = 0; i < displayItems.size(); i++) {
					urls.add(displayItems.get(i).getUrl());
                    neuePlatzierung.add(displayItems.get(i).getOriginalPosition());
				}
				data.putStringArrayListExtra("neueurl", urls);
                data.putIntegerArrayListExtra("neuePlatzierung", neuePlatzierung);
				setResult(RESULT_OK, data);
				finish();
				break;

			default:
				break;
		}
		return true;
	}
	
	public void scrollToCurrent() {
		// Keeps two rows above the current title. Index 5 selects row 3, while -1, 0 and 1 select
		// the top.
		if (currentTitleIndex < 2) {
			listView.setSelection(0);
		} else {
			listView.setSelection(currentTitleIndex - 2);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The same original indexes as the result. onCreate reads them back to restore the order
        // after recreation.
        ArrayList<Integer> neuePlatzierung = new ArrayList<>();
        for (int i = 0; i < displayItems.size(); i++) {
            neuePlatzierung.add(displayItems.get(i).getOriginalPosition());
        }
        outState.putIntegerArrayList("PositionenVorDemDrehen", neuePlatzierung);
	}

}
