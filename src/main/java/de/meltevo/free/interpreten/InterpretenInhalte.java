/*
 * Lists the tracks of one artist, named by the "Interpretname" intent extra, and reports the
 * user's choice back to the calling activity through setResult before finishing. onCreate builds
 * the views and, if no permission is missing, starts TitelLadenTask. Its completion on the UI
 * thread stores the tracks, installs the click and multi-choice listeners, sets the adapter and
 * restores checked rows and scroll position. Results use RESULT_OK for a start track, code 1 for
 * checked positions and code 2 for a track's artist and album. The first visible row is kept both
 * in the instance state and in the "prefs" shared preferences.
 */
package de.meltevo.free.interpreten;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.titeldetails.Titeldetails;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

import java.util.ArrayList;

public class InterpretenInhalte extends Activity {
	// Deklaration der Objekte
	ListView listView = null;
	Ladebalken ladebalken = null;
	RelativeLayout listContainer = null;
	/**
	 * Replaced, not filled, by setTitel; the adapter and the action mode read whichever list is
	 * current when they are created.
	 */
	ArrayList<MediaInfo> titelList = new ArrayList<MediaInfo>();
	String interpretName = null;
	AsyncTask<Void, Void, Void> titelLadenTask = null;
	/**
	 * One flag per track, allocated when the action mode opens and toggled by
	 * onItemCheckedStateChanged; the menu actions read the selection from here.
	 */
	boolean[] checkedItems = null;
	Menu contextMenu = null;
	/**
	 * Positions to re-check after loading; filled from the saved bundle in onCreate and emptied
	 * once restoreCheckedItems has applied them.
	 */
	ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
	int listPosition = 0;
	
	// Deklaration weiterer notwendiger Objekte
	final String checkedTitlesKey = "InterpretenInhalteTitel";
	final String listPositionKey = "InterpretenInhalteListenPosition";
	boolean istWiederhergestellt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.log(this,"InterpretenInhalte", "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.interpret_inhalt_eines_interprets); 
		
		listView = (ListView) findViewById(R.id.interpret_inhalt_eines_interprets_listview);
		listContainer = (RelativeLayout) findViewById(R.id.interpret_inhalt_eines_interprets_relativelayout);

		// Aktiviert die zurück Funktion in der Actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(savedInstanceState != null) {
			// Null if the bundle lacks the key, which restoreCheckedItems tolerates.
			checkedPositions = savedInstanceState.getIntegerArrayList(checkedTitlesKey);
			listPosition = savedInstanceState.getInt(listPositionKey);
			istWiederhergestellt = true;
		}
		else {
			istWiederhergestellt = false;
		}
		
		readInterpretName();
		setupLoadingBar();

        // Titel nur laden, wenn alle Berechtigungen vorliegen
        if(PermissionCheckerActivity.missingPermissions(this) == null) {
            titelLadenTask = new TitelLadenTask().execute();
        }
	}

    @Override
    protected void onResume() {
        DebugLog.log(this,"InterpretenInhalte", "onResume");
        super.onResume();

        // Closes the screen if permissions are gone on return; onCreate only loads tracks when
        // missingPermissions returns null.
        if(PermissionCheckerActivity.missingPermissions(this) != null) {
            finish();
        }
    }

	@Override
	protected void onPause() {
        DebugLog.log(this,"InterpretenInhalte", "onPause");
        super.onPause();

		// speichere die aktuelle Listenposition
		if(listView != null) {
			// Written on every pause, but onDestroy overwrites it with -1, so on rotation a stored
			// 12 becomes -1 and the bundle's value is used instead.
			int position = listView.getFirstVisiblePosition();
			SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
			prefs.edit().putInt(listPositionKey, position).commit();
		}
	}

	@Override
	public void onDestroy() {
		DebugLog.log(this,"InterpretenInhalte", "onDestroy");
		super.onDestroy();

		// Lösche die Position
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		prefs.edit().putInt(listPositionKey, -1).commit();
	}
	
	public void setupView() {
		DebugLog.log(this,"InterpretenInhalte", "ansichtVorbereiten");
		
		/**
		 * Diese Methode wird
		 * bei einem einfachen Klick
		 * auf einen Listeneintrag aufgerufen.
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				// Erstelle ein Ergebnis
				// mit entsprechenden Daten
				Intent intent = new Intent();
				// getTitle gives the artist name set in readInterpretName, and Starttitel is the
				// tapped row index into titelList, on which the adapter is built.
				intent.putExtra("Interpretname", getTitle().toString());
				intent.putExtra("Starttitel", position);
				setResult(RESULT_OK, intent);
				
				// Beende die Activity
				finish();
			}
		});
		
		/**
		 * Diese Action leitet das
		 * Kontextmenü ein
		 */
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Sized from the list when the mode opens, so flag indexes are titelList indexes.
				checkedItems = new boolean[titelList.size()];

				// Inhalte des Kontextmenüs, dazu Menü "interpret_inhalt_eines_interprets_context_menu" öffnen
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.interpret_inhalt_eines_interprets_context_menu, menu);
				
				contextMenu = menu;
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				/**
				 * Zur Überprüfung, ob ein Item
				 * von der Methodeninternen
				 * Switch Abfrage betroffen ist
				 */
				boolean eventHandled = false;

				// Um die gewählten Titel zurückgeben zu kötten
				ArrayList<MediaInfo> selectedTitel = new ArrayList<MediaInfo>();
				// Collected before the switch so each action sees the same selection in list
				// order.
				for(int i = 0; i < checkedItems.length; i ++) {
					if(checkedItems[i])
						selectedTitel.add(titelList.get(i));
				}
				
				// Abfrage
				switch(item.getItemId()) {
					/**
					 * Dieses Item schickt den Benutzer
					 * direkt zur Seite zurück,
					 * welche die markierten Titel abspielt
					 */
					case R.id.interpret_inhalt_eines_interprets_context_menu_markierte_titel_abspielen:
						eventHandled = true;
						Intent playTrackIntent = new Intent();
						playTrackIntent.putExtra("Interpretname", getTitle().toString());
						ArrayList<Integer> posList = new ArrayList<Integer>();
						for(int i = 0; i < checkedItems.length; i++) {
							if(checkedItems[i]) {
								posList.add(i);
							}
						}
						playTrackIntent.putIntegerArrayListExtra("Positionen", posList);
						// Code 1 asks the caller to play only the checked positions; checking rows
						// 0 and 3 sends [0, 3].
						setResult(1, playTrackIntent);
						mode.finish();
						finish();
					break;
					/**
					 * Dieses Item sorgt dafür, dass
					 * der AddToPlaylist Dialog angezeigt wird
					 */
					case R.id.interpret_inhalt_eines_interprets_context_menu_markierte_titel_zu_playlist_hinzufuegen:
						eventHandled = true;

                        MediaLibrary.showPlaylistChooser(InterpretenInhalte.this, selectedTitel);

						// Beende das Kontextmenu
						mode.finish();
					break;
					/**
					 * Dieses menue_item fügt die selektierten titel der warteschlange hinzu
					 */
					case R.id.interpret_inhalt_eines_interprets_context_menu_titel_der_warteliste_hinzufuegen:
						eventHandled = true;

                        MediaLibrary ml = new MediaLibrary();
                        ml.playOnService(selectedTitel, InterpretenInhalte.this);

						// Beende das Kontextmenu
						mode.finish();
					break;
					/**
					 * Dieses Item zeigt die Info
					 * des ausgewählten Titels an
					 */
					case R.id.interpret_inhalt_eines_interprets_context_menu_titelinfo:
						eventHandled = true;
						
						// Stelle einen Intent zusammen
						Intent intent = new Intent(InterpretenInhalte.this, Titeldetails.class);
						// onItemCheckedStateChanged hides this item while more than one track is
						// checked, so index 0 is the single checked track.
						intent.putExtra("Titelid", selectedTitel.get(0).getId());
						intent.putExtra("Titelname", selectedTitel.get(0).getTitle());
						
						// Beende das Kontextmenu
						mode.finish();
						// Rufe nun die Activity auf
						startActivity(intent);
					break;
					/**
					 * Dieses Item gibt Interpret und Album
					 * des markierten Titels für eine
					 * Ähnlichkeitssuche zurück
					 */
					case R.id.interpret_inhalt_eines_interprets_context_menu_aehnlichkeitssuche:
						// Sammle Daten für die Suche
						Intent similarSearchIntent = new Intent();
						similarSearchIntent.putExtra("Interpretname", selectedTitel.get(0).getArtist());
						similarSearchIntent.putExtra("Albumname", selectedTitel.get(0).getAlbum());
						// Code 2 carries the track's own artist and album, taken from the track
						// rather than from the screen title.
						setResult(2, similarSearchIntent);
						mode.finish();
						finish();
					break;
				}
				
				// Reports the click as handled only where eventHandled was set above.
				return eventHandled;
			}
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {

				// Toggles its own flag instead of copying checked, so it matches the ListView only
				// while each row change arrives once.
				if(!checkedItems[position])
					checkedItems[position] = true;
				else
					checkedItems[position] = false;
				
				// With a count of 1 the single-track items are shown, with more they are hidden,
				// and at 0 their visibility stays as it was.
				int checkedItemCounter = 0;
				for(int i = 0; i < checkedItems.length; i ++) {
					if(checkedItems[i])
						checkedItemCounter ++;
				}
				
				MenuItem titelInfo = contextMenu.findItem(R.id.interpret_inhalt_eines_interprets_context_menu_titelinfo);
				MenuItem aehnlichkeitsSuche = contextMenu.findItem(R.id.interpret_inhalt_eines_interprets_context_menu_aehnlichkeitssuche);
				
				if(checkedItemCounter == 1) {
					titelInfo.setVisible(true);
					aehnlichkeitsSuche.setVisible(true);
				}
				else if(checkedItemCounter > 1) {
					titelInfo.setVisible(false);
					aehnlichkeitsSuche.setVisible(false);
				}
				
				invalidateOptionsMenu();
			}
		});
	}
	
	public void setupAdapter() {
		// Built after setTitel, so positions in clicks and in checkedItems refer to the loaded
		// tracks.
		TrackAdapter adapter = new TrackAdapter(this, 999, titelList);
        listView.setAdapter(adapter);
	}
	
	public void readInterpretName() {
        Bundle b = getIntent().getExtras();
        // Without extras interpretName stays null, the title keeps its default and loadTitel
        // queries a null artist name.
        if(b!=null) {
            interpretName = b.getString("Interpretname");
            setTitle(interpretName);
        }
	}
	
	public void setupLoadingBar() {
		ladebalken = new Ladebalken(this);
		// As the empty view, the loading bar shows until the adapter supplies rows and remains for
		// an artist without tracks.
		listView.setEmptyView(ladebalken);
		listContainer.addView(ladebalken);
	}
	
	public ArrayList<MediaInfo> loadTitel() {
		// A one-element list, because the library query takes several artist names; runs on the
		// task's background thread.
		ArrayList<String> artistNames = new ArrayList<String>();
		artistNames.add(interpretName);
		return MediaLibrary.getSongsByArtists(this, artistNames);
	}
	
	public void setTitel(ArrayList<MediaInfo> loadedTitel) {
        this.titelList.clear();
		// Points the field at the loaded list rather than copying into the old one.
		this.titelList = loadedTitel;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DebugLog.log(this,"InterpretenInhalte", "onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.interpret_inhalt_eines_interprets_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.log(this,"InterpretenInhalte", "onOptionsItemSelected");
		// items der Aktionsleiste
		switch (item.getItemId()) {
		case android.R.id.home:
			ClickGuard.markViewAborted(this);
			NavUtils.navigateUpFromSameTask(this);
			
			break;
			
		case R.id.interpret_inhalt_eines_interprets_menu_alle_titel_abspielen:
			// Rufe die Start_Activity auf und übergebe
			// Infos über den Interpreten
			if(titelList.size() > 0) {
				Intent newIntent = new Intent();
				newIntent.putExtra("Interpretname", getTitle().toString());
				newIntent.putExtra("Starttitel", 0);
				setResult(RESULT_OK, newIntent);
				finish();
			}
			else
				Toast.makeText(
						InterpretenInhalte.this,
						getString(R.string.global_fehler_musiktitel_werden_gelesen),
						Toast.LENGTH_LONG).show();
			break;
		}
		
		// Every item is reported as handled, including ones this switch does not match.
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		DebugLog.log(this,"InterpretenInhalte", "onSaveInstanceState");
		// Taken from the ListView's own checked positions, not from checkedItems.
		SparseBooleanArray checkedList = listView.getCheckedItemPositions();
		checkedPositions.clear();
		// Der Adapter existiert erst, wenn die Titel geladen sind
		if(listView.getAdapter() != null) {
			for(int i = 0; i < listView.getAdapter().getCount(); i++) {
				if(checkedList.get(i))
					checkedPositions.add(i);
			}
		}
		savedInstanceState.putIntegerArrayList(checkedTitlesKey, checkedPositions);
		savedInstanceState.putInt(listPositionKey, listView.getFirstVisiblePosition());
		// Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	public void restoreCheckedItems() {
		// In the modal choice mode checking a row opens the action mode, so setupView must have
		// installed the listener and the adapter must exist first.
		if(checkedPositions != null && checkedPositions.size() > 0) {
			for(int i = 0; i < checkedPositions.size(); i++) {
				listView.setItemChecked(checkedPositions.get(i), true);
			}
			checkedPositions.clear();
		}
	}

	public void restoreListPosition() {
		// Makes listPosition the first visible row, the same measure onPause and
		// onSaveInstanceState record.
		listView.setSelection(listPosition);
	}
	
	private void loadSavedPosition() {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// -1 means no stored value, as written by onDestroy; any other value overrides the
		// position from the saved bundle.
		int pos = prefs.getInt(listPositionKey, -1);
		if(pos != -1) {
			listPosition = pos;
		}
		// Removed after reading so a later load cannot reuse a stale position.
		prefs.edit().remove(listPositionKey).commit();
	}

	private class TitelLadenTask extends AsyncTask<Void, Void, Void> {
		ArrayList<MediaInfo> artistTrackList = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread, so it only queries and keeps the result in artistTrackList;
			// views are touched in finishLoading.
			loadTitelInBackground(params);
			return null;
		}
		
		protected void onPostExecute(Void result) {
			finishLoading(result);
		}
		
		protected Void loadTitelInBackground(Void... params) {
			artistTrackList = loadTitel();
			return null;
		}
		
		protected void finishLoading(Void result) {
			// The order matters: tracks are set before the listeners and adapter use titelList,
			// rows are checked only once the adapter exists, and the stored position is read
			// before scrolling to it.
			super.onPostExecute(result);
			setTitel(artistTrackList);
			setupView();
			setupAdapter();
			restoreCheckedItems();
			loadSavedPosition();
			restoreListPosition();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Calls ClickGuard.markViewAborted before the default back handling finishes the activity,
		// as the Up button does.
		ClickGuard.markViewAborted(this);
		super.onBackPressed();
	}
}
