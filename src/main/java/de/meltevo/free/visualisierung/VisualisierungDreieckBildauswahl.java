/*
 * Lets the user pick an album and stores the choice in the default SharedPreferences. onCreate
 * shows a loading bar as the list's empty view and starts LoadAlbumsTask. The task reads the
 * albums from MediaLibrary off the UI thread. Back on the UI thread, it replaces the albums field,
 * wires the item click and attaches the adapter. A click writes VisualisierungsID 2 and the album
 * and artist names, then finishes with RESULT_OK.
 */
package de.meltevo.free.visualisierung;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.meltevo.free.R;
import de.meltevo.free.model.Album;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;

import java.util.ArrayList;

public class VisualisierungDreieckBildauswahl extends Activity {
	
	//Oberflächenobjekte
	ListView listView = null;
	RelativeLayout layout = null;
	
	//Alben und Interpreten
	ArrayList<Album> albums = new ArrayList<Album>();
	
	//Ladebalken
	Ladebalken loadingBar = null;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visualisierung_dreieck_bildauswahl);
		
		layout = (RelativeLayout) findViewById(R.id.visualisierung_dreieck_bildauswahl_relativelayout);
		listView = (ListView) findViewById(R.id.visualisierung_dreieck_bildauswahl_listview);
		
		setTitle(R.string.visualisierung_dreieck_titeltext);
		
		initLoadingBar();
		
		new LoadAlbumsTask().execute();
	}
	
	public void initLoadingBar () {
		loadingBar = new Ladebalken(this);
		// As the empty view, the loading bar stays visible until the adapter set in setupAdapter
		// has rows, so it keeps showing when no albums are found.
		listView.setEmptyView(loadingBar);
		layout.addView(loadingBar);
	}
	
	/**
	 * doInBackground runs on a worker thread and writes only the task's own albums field. The
	 * activity's fields and views are touched only in onPostExecute, which runs on the UI thread.
	 */
	private class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {
		
		/*Attribute*/
		
		//Alben und Interpreten
		ArrayList<Album> albums = null;
		
		/*Methoden*/
		
		@Override
		protected Void doInBackground (Void... voids) {
			if(!this.isCancelled())
				albums = loadAlbums();
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result) {
			super.onPostExecute(result);
			
			
			if(!this.isCancelled()) setAlbums(this.albums);
			if(!this.isCancelled()) setupItemClick();
			
			setupAdapter();
		}
		
	}
	
	public ArrayList<Album> loadAlbums () {
		return MediaLibrary.getAlbums(VisualisierungDreieckBildauswahl.this);
	}
	
	public void setAlbums (ArrayList<Album> albums) {
		this.albums.clear();
		this.albums = albums;
	}
	
	public void setupItemClick () {
		
		//Listener für Klicks richten
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(VisualisierungDreieckBildauswahl.this);
				SharedPreferences.Editor editor = settings.edit();
				// Value 2 under VisualisierungsID marks this choice apart from the colour
				// selection, which stores 1 under the same key.
				editor.putInt("VisualisierungsID", 2);
				// position indexes albums directly. This holds because the adapter is built from the
				// same list.
				editor.putString("Albumname", albums.get(position).getAlbumName());
				editor.putString("Interpretname", albums.get(position).getInterpret());
				// commit() writes synchronously, so the values are stored before finish() hands
				// RESULT_OK back to the caller.
				editor.commit();
				
				setResult(RESULT_OK);
				finish();
			}
		});
		
	}
	
	public void setupAdapter () {
		
		//Adapter anschließen
		AlbumEntryAdapter adapter = new AlbumEntryAdapter(VisualisierungDreieckBildauswahl.this, 999, albums);
		listView.setAdapter(adapter);
		
	}
	
}
