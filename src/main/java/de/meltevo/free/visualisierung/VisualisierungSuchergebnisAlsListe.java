/*
 * Shows the album search results passed in by the launching Intent as a list and returns the
 * user's choice to the caller. onCreate shows a loading bar and, when permissions are present,
 * starts LoadResultsTask. That task rebuilds Track objects from parallel extra lists in the
 * background, then on the UI thread stores them, wires the click and multi-select listeners, sets
 * the adapter and removes the bar. Choices leave through returnSelection as RESULT_OK with album
 * and artist name lists, or with result code 2 when a tapped album's contents screen answers. The
 * context actions can also add songs to a playlist or pass them to MediaLibrary.playOnService.
 */
package de.meltevo.free.visualisierung;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.model.Track;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

import java.util.ArrayList;

/**
 * Stellt die Suchergebnisse in einer Liste dar.
 */
public class VisualisierungSuchergebnisAlsListe extends Activity {
	RelativeLayout relativeLayout = null;
	ListView listView = null;
	Ladebalken loadingBar = null;
	AsyncTask<Void, Void, Void> loadTask = null;
	ArrayList<Track> results = new ArrayList<>();
	boolean[] checkedItems = null;
	Menu contextMenu = null;
	ArrayList<Track> allResults = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visualisierung_suchergebnis_als_liste);
        listView = (ListView)findViewById(R.id.visualisierung_suchergebnis_als_liste_listview);
        relativeLayout = (RelativeLayout)findViewById(R.id.visualisierung_suchergebnis_als_liste_relativelayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs after both views are found, because the loading bar is attached to listView and
        // relativeLayout.
        showLoadingBar();
       
        this.setTitle(R.string.visualisierung_suchergebnis_ergebnisse_als_liste);
        
        // If permissions are missing, no task starts and the bar stays until onResume ends the
        // activity.
        if(PermissionCheckerActivity.missingPermissions(this) == null) {
        	loadTask = new LoadResultsTask().execute(new Void[0]);
        }
	}
	
	/**
	 * Beendet die Activity, solange Berechtigungen fehlen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(PermissionCheckerActivity.missingPermissions(this) != null)
			this.finish();
	}
	
	/**
	 * 
	 * @return Die Suchergebnisse aus den Intent-Extras oder null, falls keine Extras vorhanden sind.
	 */
	private ArrayList<Track> readSearchResults() {
		Bundle extras = getIntent().getExtras();
		ArrayList<Track> tmp = null;
		
		if(extras != null) {
			// These five lists are read in parallel by index up to the size of the album list, so
			// each of the others must be at least that long.
			ArrayList<String> alben = extras.getStringArrayList("Alben");
			ArrayList<String> interpreten = extras.getStringArrayList("Interpreten");
			ArrayList<String> beispieltitel = extras.getStringArrayList("Beispieltitel");
			ArrayList<Integer> prozente = extras.getIntegerArrayList("Prozent");
			ArrayList<String> urls = extras.getStringArrayList("Bildurl");
			
			tmp = new ArrayList<Track>();
			
			for(int i = 0; i < alben.size(); i++) {
				tmp.add(new Track(alben.get(i),
										interpreten.get(i),
										beispieltitel.get(i),
										prozente.get(i),
										urls.get(i)));
			}
			
			// The list returned is the clone stored in allResults. After setResults, results and
			// allResults are therefore the same list, so list positions line up with allResults
			// indices.
			allResults = (ArrayList<Track>) tmp.clone();
			return allResults;
		}
		
		return null;
	}
	
	public void showLoadingBar() {
		loadingBar = new Ladebalken(this);
		// As the empty view, the loading bar stays visible until the adapter supplies items or
		// loading finishes with none.
		listView.setEmptyView(loadingBar);
		relativeLayout.addView(loadingBar);
	}
	
	public void setResults(ArrayList<Track> results) {
		// clear() empties the previous list before the reference is replaced. When there were no
		// extras, results becomes null.
		this.results.clear();
		this.results = results;
	}
	
	public void setupListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Request code 0 is the case that onActivityResult handles.
				Intent intent = new Intent(VisualisierungSuchergebnisAlsListe.this, VisualisierungSuchergebnisAlbumInhalte.class);
				intent.putExtra("Albumname", results.get(position).getAlbumName());
				intent.putExtra("Interpretname", results.get(position).getArtist());
				VisualisierungSuchergebnisAlsListe.this.startActivityForResult(intent, 0);
			}
		});
		
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false;}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// A fresh flag array, sized to results, is created for each selection mode, so
				// earlier selections do not carry over.
				checkedItems = new boolean[results.size()];
				mode.getMenuInflater().inflate(R.menu.visualisierung_suchergebnisse_context_menu, menu);
				contextMenu = menu;
				return true;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean ret = false;
				ArrayList<String> selAlbumNames = new ArrayList<>();
				ArrayList<String> selInterpretNames = new ArrayList<>();
				
				// Album and artist names are added at matching indices, in list order.
				for(int i = 0; i < checkedItems.length; i++) {
					if(checkedItems[i] == true) {
						selAlbumNames.add(allResults.get(i).getAlbumName());
						selInterpretNames.add(allResults.get(i).getArtist());
					}
				}
				
				switch(item.getItemId()) {
				case R.id.visualisierung_suchergebnis_context_menu_markierte_titel_abspielen:
					mode.finish();
					returnSelection(selAlbumNames, selInterpretNames);
					ret = true;
					break;
				case R.id.visualisierung_suchergebnis_context_menu_markierte_titel_zu_playlist_hinzufuegen:
					ArrayList<MediaInfo> songs = MediaLibrary.getSongsByAlbums(VisualisierungSuchergebnisAlsListe.this, selAlbumNames, selInterpretNames);
					MediaLibrary.showPlaylistChooser(VisualisierungSuchergebnisAlsListe.this, songs);
					mode.finish();
					ret = true;
					break;
				case R.id.visualisierung_suchergebnis_context_menu_titel_der_warteliste_hinzufuegen:
					ArrayList<MediaInfo> songsByAlbum = MediaLibrary.getSongsByAlbums(VisualisierungSuchergebnisAlsListe.this, selAlbumNames, selInterpretNames);
					new MediaLibrary().playOnService(songsByAlbum, VisualisierungSuchergebnisAlsListe.this);
					mode.finish();
					ret = true;
					break;
				}
				
				return ret;
			}
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Flips the stored flag instead of copying checked; the two agree as long as each
				// call reports a real change.
				if(checkedItems[position] == false) {
					checkedItems[position] = true;
				} 
				else {
					checkedItems[position] = false;
				}
			}
		});	
	}
	
	public void setupAdapter() {
		AlbumListAdapter adapter = new AlbumListAdapter(this, 999, results);
		listView.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.visualisierung_suchergebnisse_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.visualisierung_suchergebnis_menu_visuelle_ansicht:
			// Finishing without setResult gives the caller the default RESULT_CANCELED.
			this.finish();
			break;
		case R.id.visualisierung_suchergebnis_menu_alle_alben_abspielen:
			// Returns every album, by reading allResults (the same list as results), and only when
			// the list is not empty.
			if(results.size() > 0) {
				ArrayList<String> albennamen = new ArrayList<>();
				ArrayList<String> interpretennamen = new ArrayList<>();
				
				for(int i = 0; i < allResults.size(); i++) {
					albennamen.add(allResults.get(i).getAlbumName());
					interpretennamen.add(allResults.get(i).getArtist());
				}
				
				returnSelection(albennamen, interpretennamen);
			}
			break;
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		}
		
		return true;
	}
	
	public void returnSelection(ArrayList<String> selAlbumNames, ArrayList<String> selInterpretNames) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("Albumnamen", selAlbumNames);
		intent.putStringArrayListExtra("Interpretnamen", selInterpretNames);
		// The two lists carry each album name and its artist at the same index.
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case 0:
			switch(resultCode) {
			case RESULT_OK:
				// Forwards the contents screen's chosen album, track positions, artist and start
				// track, using result code 2 so that this reply differs from returnSelection's
				// RESULT_OK.
				if(PermissionCheckerActivity.missingPermissions(this) == null) {
					String albumName = data.getStringExtra("Albumname");
					ArrayList<Integer> playThisTrack = data.getIntegerArrayListExtra("Positionen");
					String artistName = data.getStringExtra("Interpretname");
					int startTrack = data.getIntExtra("Starttitel", 0);
					
					Intent newData = new Intent();
					newData.putExtra("Albumname", albumName);
					newData.putIntegerArrayListExtra("Positionen", playThisTrack);
					newData.putExtra("Interpretname", artistName);
					newData.putExtra("Starttitel", startTrack);
					setResult(2, newData);
					this.finish();
				}
				break;
			case RESULT_CANCELED:
				break;
			}
			break;
		}
	}
	
	/**
	 * doInBackground runs readSearchResults on a worker thread and keeps the list in this task's
	 * field. onPostExecute then hands it to onLoadFinished on the UI thread.
	 */
	@SuppressWarnings("rawtypes")
	private class LoadResultsTask extends AsyncTask {
		ArrayList<Track> results = null;
		
		@Override
		protected Object doInBackground(Object[] params) {
			return loadResults((Void[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onLoadFinished((Void)result);
		}
		
		protected Void loadResults(Void... params) {
			results = readSearchResults();
			return null;
		}
		
		/**
		 * Results are stored before the listeners and the adapter are set up, because both read
		 * the results field; the loading bar is removed last.
		 */
		protected void onLoadFinished(Void result) {
			super.onPostExecute(result);
			setResults(results);
			setupListeners();
			setupAdapter();
			relativeLayout.removeView(loadingBar);
		}
	}
}
