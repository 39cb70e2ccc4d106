/*
 * Shows the tracks of one album and artist passed in as extras, and returns a play request to the
 * calling activity. onCreate reads the extras and shows a loading bar. Only when no permissions
 * are missing does it start LoadTracksTask, which fetches the tracks from MediaLibrary off the UI
 * thread, then sets the list, listeners and adapter on the UI thread. A tap or the play-all menu
 * item returns every position. A long press opens a multi-choice action mode whose selected flags
 * drive the play, playlist, queue and track-info actions. Results carry Albumname, Interpretname,
 * Positionen and Starttitel.
 */
package de.meltevo.free.visualisierung;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

import java.util.ArrayList;

public class VisualisierungSuchergebnisAlbumInhalte extends Activity {
	
	/*Attribute*/
	
	//Oberflächenobjekte
	ListView trackList = null;
	RelativeLayout layout = null;
	
	//Name des angezeigten Albums
	String albumName = null;
	
	//Name des angezeigten Interpreten
	String artistName = null;
	
	//Ladebalken wenn Daten geladen werden
	Ladebalken loadingBar = null;
	
	//Ladetask
	AsyncTask<Void, Void, Void> loadTask = null;
	
	//Titel dieses Albums
	ArrayList<MediaInfo> tracks = new ArrayList<MediaInfo>();
	
	//Auswahl der Titel für Mehrfachauswahl
	boolean[] selected = null;
	
	/**
	 * Holds the action-mode menu set in onCreateActionMode, not the activity's options menu;
	 * onItemCheckedStateChanged reads it to show or hide the track-info item.
	 */
	Menu optionsMenu = null;
	
	/*Methoden*/
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visualisierung_suchergebnis_alben_inhalte);
		
		trackList = (ListView) this.findViewById(R.id.visualisierung_suchergebnis_inhalt_eines_albums_listview);
		layout = (RelativeLayout) this.findViewById(R.id.visualisierung_suchergebnis_inhalt_eines_albums_relativelayout);
		
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which simply
		// finishes.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// readExtras has to run before the task starts, because loadTracks uses albumName and
		// artistName.
		readExtras();
		
		// The loading bar is added even when the task is not started for lack of permissions;
		// onResume then finishes the activity.
		initLoadingBar();
		
		//Berechtigungen überprüfen
		if(PermissionCheckerActivity.missingPermissions(this) == null)
			loadTask = new LoadTracksTask().execute();
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		
		//Berechtigungen überprüfen
		if(PermissionCheckerActivity.missingPermissions(this) != null) {
			finish();
		}
	}
	
	public void readExtras () {
		Bundle extras = this.getIntent().getExtras();
		
		if(extras != null) {
			// Either value is null when its extra is absent, and loadTracks then passes a list
			// holding that null.
			albumName = extras.getString("Albumname");
			artistName = extras.getString("Interpretname");
			// The title doubles as the album name, because every result puts getAlbumName() under
			// "Albumname".
			this.setTitle(albumName);
		}
	}
	
	public void initLoadingBar () {
		loadingBar = new Ladebalken(this);
		trackList.setEmptyView(loadingBar);
		layout.addView(loadingBar);
	}
	
	/**
	 * The task's tracks field shadows the activity's. Only onPostExecute, on the UI thread, copies
	 * it across through setTracks, and the adapter is then built from it.
	 */
	private class LoadTracksTask extends AsyncTask<Void, Void, Void> {
		
		/*Attribute*/
		
		//Tracks des angezeigten Albums, werden hier geladen und dann mit setTracks() gesetzt
		ArrayList<MediaInfo> tracks = null;
		
		/*Methoden*/
		
		@Override
		protected Void doInBackground (Void... voids) {
			tracks = loadTracks();
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result) {
			super.onPostExecute(result);
			
			// setTracks must run before setupAdapter, since the adapter is built from the tracks
			// field and the listeners index that same list by position.
			setTracks(tracks);
			setupListeners();
			setupAdapter();
		}
		
	}
	
	public ArrayList<MediaInfo> loadTracks () {
		// getSongsByAlbums takes lists, so the one album and the one artist are each wrapped in a
		// list of one element.
		ArrayList<String> albumNames = new ArrayList<String>();
		albumNames.add(albumName);
		ArrayList<String> artistNames = new ArrayList<String>();
		artistNames.add(artistName);
		return MediaLibrary.getSongsByAlbums(this, albumNames, artistNames);
	}
	
	public void setTracks (ArrayList<MediaInfo> tracks) {
		this.tracks.clear();
		this.tracks = tracks;
	}
	
	public void setupListeners () {
		//Liste. Bei Klick auf Track spielen, bei LocklongClick ein untermenü erscheinen lassen
		
		//Bei Klick in der Liste
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The album name is read back from the activity title that readExtras set.
				data.putExtra("Albumname", VisualisierungSuchergebnisAlbumInhalte.this.getTitle().toString());
				
				//Alle Titel des Albums vorwählen
				ArrayList<Integer> selectedSongPositions = new ArrayList<Integer>();
				for(int i = 0; i < tracks.size(); i++) {
					selectedSongPositions.add(i);
				}
				
				data.putIntegerArrayListExtra("Positionen", selectedSongPositions);
				data.putExtra("Interpretname", artistName);
				// Example: with 5 tracks, tapping the third row returns Positionen [0, 1, 2, 3, 4]
				// and Starttitel 2.
				data.putExtra("Starttitel", position);
				setResult(RESULT_OK, data);
				
				finish();
			}
		});
		
		//Mehrfachauswahl
		//Bei Langem klick
		trackList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		trackList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			
			@Override
			public void onItemCheckedStateChanged (ActionMode mode, int position, long id, boolean checked) {
				
				//Entsprechende Spalte in selected markieren
				if(selected[position] == false)
					selected[position] = true;
				else
					selected[position] = false;
				
				//Anzahl der ausgewählten Tracks
				int selectedTracks = 0;
				
				// The count is rebuilt from the whole array on every change; for example, flags
				// [true, false, true] give 2 and hide the track-info item. With 0 neither branch
				// below runs, and the item keeps its last visibility.
				for(int i = 0; i < selected.length; i++) {
					if(selected[i]) selectedTracks++;
				}
				
				MenuItem trackinfoMenuItem = optionsMenu.findItem(R.id.visualisierung_suchergebnis_inhalt_eines_albums_context_menu_titelinfo);
				
				//Wenn es nur einen tracks ist im Kontextmenü den Button "Titelinfo" hinzufügen
				if(selectedTracks == 1) {
					trackinfoMenuItem.setVisible(true);
				}
				//Wenn mehrere ausgewählt werden den Button "Titelinfo" entfernen
				else if(selectedTracks > 1) {
					trackinfoMenuItem.setVisible(false);
				}
				
				VisualisierungSuchergebnisAlbumInhalte.this.invalidateOptionsMenu();
			}
			
			@Override
			public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
				// Returning false tells the framework that the menu was not changed in this call.
				return false;
			}
			
			@Override
			public void onDestroyActionMode (ActionMode mode) {
				
			}
			
			//Wird onItemCheckedStateChanged folgen
			@Override
			public boolean onCreateActionMode (ActionMode mode, Menu menu) {
				
				//Speichern, welche Tracks mit Hilfe von onItemCheckedStateChanged ausgewählt wurden
				selected = new boolean[tracks.size()];
				
				// selected is allocated fresh here with one false flag per track, so each new
				// action mode starts with no track marked.
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.visualisierung_suchergebnisse_inhalt_eines_albums_context_menu, menu);
				
				optionsMenu = menu;
				
				return true;
			}
			
			@Override
			public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
				// When the item matches no case, false is returned and the click is left to the
				// framework.
				boolean consumed = false;
				
				//Liste der Tracks
				ArrayList<MediaInfo> checkedTracks = new ArrayList<MediaInfo>();
				
				// Collects the checked tracks in list order.
				for(int i = 0; i < selected.length; i++) {
					if(selected[i]) checkedTracks.add(tracks.get(i));
				}
				
				switch(item.getItemId()) {
					case R.id.visualisierung_suchergebnis_inhalt_eines_albums_context_menu_markierte_titel_abspielen:
						Intent data = new Intent();
						data.putExtra("Albumname", VisualisierungSuchergebnisAlbumInhalte.this.getTitle().toString());
						
						//Ausgewählte Titel selektieren
						ArrayList<Integer> selectedSongPositions = new ArrayList<Integer>();
						for(int i = 0; i < selected.length; i++) {
							if(selected[i]) selectedSongPositions.add(i);
						}
						
						data.putIntegerArrayListExtra("Positionen", selectedSongPositions);
						data.putExtra("Interpretname", artistName);
						// Example: with tracks 1 and 3 marked, Positionen is [1, 3] and Starttitel
						// is 0, unlike a tap, which returns every position.
						data.putExtra("Starttitel", 0);
						setResult(RESULT_OK, data);
						
						// The action mode is closed first, then the activity finishes and returns
						// the result set above.
						mode.finish();
						finish();
						consumed = true;
						break;
					case R.id.visualisierung_suchergebnis_inhalt_eines_albums_context_menu_markierte_titel_zu_playlist_hinzufuegen:
						consumed = true;
						// The playlist and queue actions keep this activity open and only close
						// the action mode.
						MediaLibrary.showPlaylistChooser(VisualisierungSuchergebnisAlbumInhalte.this, checkedTracks);
						mode.finish();
						break;
					case R.id.visualisierung_suchergebnis_inhalt_eines_albums_context_menu_titel_der_warteliste_hinzufuegen:
						consumed = true;
						new MediaLibrary().playOnService(checkedTracks, VisualisierungSuchergebnisAlbumInhalte.this);
						mode.finish();
						break;
					case R.id.visualisierung_suchergebnis_inhalt_eines_albums_context_menu_titelinfo:
						Intent i = new Intent(VisualisierungSuchergebnisAlbumInhalte.this, Titeldetails.class);
						// Track info uses the first checked track; onItemCheckedStateChanged hides
						// this item whenever more than one track is checked.
						i.putExtra("Titelid", checkedTracks.get(0).getId());
						i.putExtra("Titelname", checkedTracks.get(0).getTitle());
						mode.finish();
						startActivity(i);
						consumed = true;
						break;
				}
				
				return consumed;
			}
			
		});
	}
	
	public void setupAdapter () {
		
		//Adapter anschließen
		TrackListAdapter adapter = new TrackListAdapter(VisualisierungSuchergebnisAlbumInhalte.this, 999, tracks);
		// With an empty track list the adapter has no rows, so the loading bar stays visible as
		// the empty view.
		trackList.setAdapter(adapter);
		
	}
	
	/*OptionsMenu*/
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		
		//Menü laden
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.visualisierung_suchergebnisse_inhalt_eines_albums_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
		
			case android.R.id.home:
				finish();
				break;
				
			//Alle Titel des Albums spielen
			case R.id.visualisierung_suchergebnis_inhalt_eines_albums_menu_alle_titel_abspielen:
				// tracks is empty until LoadTracksTask finishes, or when the album has no tracks;
				// in that case a toast is shown and the activity stays open.
				if(tracks.size() > 0) {
					Intent data = new Intent();
					data.putExtra("Albumname", VisualisierungSuchergebnisAlbumInhalte.this.getTitle().toString());
					
					//Alle Titel vorwählen
					ArrayList<Integer> selectedSongPositions = new ArrayList<Integer>();
					for(int i = 0; i < tracks.size(); i++) {
						selectedSongPositions.add(i);
					}
					
					data.putIntegerArrayListExtra("Positionen", selectedSongPositions);
					data.putExtra("Interpretname", artistName);
					data.putExtra("Starttitel", 0);
					setResult(RESULT_OK, data);
					
					finish();
				}
				else
					Toast.makeText(this, R.string.global_fehler_musiktitel_werden_gelesen, Toast.LENGTH_LONG).show();
				break;
		}
		// Returns true for every item, including items that match no case.
		return true;
	}
	
}
