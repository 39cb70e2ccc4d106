/*
 * Shows the music tracks of one folder, whose path and display title arrive as the intent extras
 * "Ordnername" and "Anzeigename". onCreate restores the selection and scroll state, shows a
 * loading bar and, when no permission is missing, starts TrackLoader. TrackLoader reads the tracks
 * off the UI thread, then hands them to setTracks, prepareView, setupAdapter and the restore
 * methods in that order. The chosen action goes back to the caller through setResult: RESULT_OK
 * with a start position, code 1 with the marked positions, or code 2 with artist and album. The
 * first visible row is also kept in the private "prefs" SharedPreferences between pause and
 * reload.
 */
package de.meltevo.free.ordner;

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

public class OrdnerInhalte extends Activity {
	RelativeLayout layout = null;
	ListView listView = null;

	/**
	 * <pre>
	 * Wurde als Intent-Extra beim Öffnen des Activities übergeben.
	 * Darin befindet sich der Pfad zum Ordner.
	 * </pre>
	 */
	String folderName = null;

	/**
	 * <pre>
	 * Wurde als Intent-Extra beim Öffnen des Activities übergeben.
	 * Darin befindet sich der Name für die Anzeige.
	 * </pre>
	 */
	String displayName = null;

	/**
	 * Set as the list's empty view, so it stays visible until the adapter supplies at least one
	 * row.
	 */
	Ladebalken loadingBar = null;
	AsyncTask<Void, Void, Void> loadTask = null;

	/**
	 * <pre>
	 * Speichert die geladenen Musiktitel.
	 * </pre>
	 */
	ArrayList<MediaInfo> tracks = new ArrayList<MediaInfo>();

	/**
	 * <pre>
	 * Markierungsstatus je Listenposition im Kontextmodus.
	 * </pre>
	 */
	boolean[] checkedItems = null;

	/**
	 * Menu of the running action mode. onCreateActionMode sets it, and onItemCheckedStateChanged
	 * reads it to show or hide entries.
	 */
	Menu actionMenu = null;

	/**
	 * <pre>
	 * Enthält alle Positionen in der Liste die selektiert waren, als das Activity bei Rotation oder zu Speicherpflegezwecken geschlossen wurde.
	 * </pre>
	 */
	ArrayList<Integer> savedCheckedPositions = new ArrayList<Integer>();

	/**
	 * Row to scroll to after loading. It comes from the saved Bundle, but loadSavedPosition
	 * replaces it with the SharedPreferences value unless that value is -1.
	 */
	int savedListPosition = 0;

	// Notwendige Strings
	final String checkedPositionsKey = "OrdnerInhalteTitel";
	/**
	 * Both keys are used in the instance-state Bundle; listPositionKey is also the
	 * SharedPreferences key.
	 */
	final String listPositionKey = "OrdnerInhalteListenPosition";

	// Gibt an, ob die Activity aus einem gespeicherten Zustand wiederhergestellt wurde.
	boolean restored = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.log(this, "OrdnerInhalte", "onCreate");
		super.onCreate(savedInstanceState);

		// Layout & View's erstellen
		setContentView(R.layout.ordner_inhalt_eines_ordners);
		listView = (ListView) findViewById(R.id.ordner_inhalt_eines_ordners_listview);
		layout = (RelativeLayout) findViewById(R.id.ordner_inhalt_eines_ordners_relativelayout);

		// BackButton in der Toolbar aktivieren
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState != null) {
			// getIntegerArrayList returns null when the key is absent, which is why
			// restoreCheckedItems checks for null.
			savedCheckedPositions = savedInstanceState.getIntegerArrayList(checkedPositionsKey);
			savedListPosition = savedInstanceState.getInt(listPositionKey);
			restored = true;

		} else {
			restored = false;
		}

		// Verzeichnis und Titel der Activity setzen.
		readIntentExtras();
		// The loading bar goes in before loading starts, because the list stays empty until
		// onPostExecute sets the adapter.
		showLoadingBar();

		// Lade Tracks
		if (PermissionCheckerActivity.missingPermissions(this) == null) {
			// Without permissions no task starts and the list stays empty; onResume then closes
			// the Activity.
			loadTask = new TrackLoader().execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log(this, "OrdnerInhalte", "onResume");

		if (PermissionCheckerActivity.missingPermissions(this) != null) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.log(this, "OrdnerInhalte", "onPause");

		// Speichere Listenposition
		if (listView != null) {
			// Stored so that loadSavedPosition can scroll back to this row when tracks are loaded
			// again.
			int listPosition = listView.getFirstVisiblePosition();
			getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt(listPositionKey, listPosition).commit();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.log(this, "OrdnerInhalte", "onDestroy");

		// Setze gespeicherte Position auf -1
		getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt(listPositionKey, -1).commit();
	}

	/**
	 * <pre>
	 * Setzt Objektvariablen und Titel.
	 * </pre>
	 */
	public void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			folderName = extras.getString("Ordnername");
			displayName = extras.getString("Anzeigename");
			// Used as the ActionBar title. If there are no extras, folderName stays null.
			setTitle(displayName);
		}
	}

	public void showLoadingBar() {
		loadingBar = new Ladebalken(this);
		listView.setEmptyView(loadingBar);
		layout.addView(loadingBar);
	}

	// Liest Tracks
	public ArrayList<MediaInfo> loadTracks() {
		ArrayList<String> folders = new ArrayList<String>();
		// getSongsByPaths takes a list of paths, so the single folder is wrapped in a one-element
		// list.
		folders.add(folderName);
		return MediaLibrary.getSongsByPaths(this, folders);
	}

	// Setzen der Tracks
	public void setTracks(ArrayList<MediaInfo> newTracks) {
		// Empties the previous list object before the field points to the new one. setupAdapter
		// runs afterwards, so the adapter always gets the new list.
		tracks.clear();
		tracks = newTracks;
	}

	public void prepareView() {
		DebugLog.log(this, "OrdnerInhalte", "ansichtVorbereiten");

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int startPos, long id) {
				Intent intent = new Intent();
				// The folder is identified by the path it was opened with.
				intent.putExtra("Ordnername", folderName);
				intent.putExtra("Starttitel", startPos);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

				// Selection is tracked in checkedItems by flipping the entry instead of reading
				// the checked argument. The array length is the track count taken when the action
				// mode started.
				if (!checkedItems[position]) {
					checkedItems[position] = true;

				} else {
					checkedItems[position] = false;
				}

				// Example: entries 1 and 4 marked gives 2, so details and similarity search are
				// hidden. With 0 marked, visibility is left as it was.
				int selectedCount = 0;
				for (int i = 0; i < checkedItems.length; i++) {
					if (checkedItems[i]) {
						selectedCount++;
					}
				}

				// Kontextmenüeinträge zum Teil ausblenden, wenn mehrere Titel markiert sind
				MenuItem titeldetails = actionMenu.findItem(R.id.ordner_inhalt_eines_ordners_context_menu_titelinfo);
				MenuItem aehnlichkeitssuche = actionMenu.findItem(R.id.ordner_inhalt_eines_ordners_context_menu_aehnlichkeitssuche);
				if (selectedCount == 1) {
					titeldetails.setVisible(true);
					aehnlichkeitssuche.setVisible(true);
				} else if (selectedCount > 1) {
					titeldetails.setVisible(false);
					aehnlichkeitssuche.setVisible(false);
				}

				invalidateOptionsMenu();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed here.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				// A new array for each action mode, so marks from an earlier mode never carry
				// over.
				checkedItems = new boolean[tracks.size()];

				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.ordner_inhalt_eines_ordners_context_menu, menu);

				actionMenu = menu;
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				// Collects the marked tracks in list order. The cases below that use get(0) work
				// on the first marked one.
				ArrayList<MediaInfo> checkedList = new ArrayList<MediaInfo>();

				for (int i = 0; i < checkedItems.length; i++) {
					if (checkedItems[i]) {
						checkedList.add(tracks.get(i));
					}
				}

				boolean eventHandled = false;
				switch (item.getItemId()) {
					case R.id.ordner_inhalt_eines_ordners_context_menu_markierte_titel_abspielen:
						Intent playIntent = new Intent();
						playIntent.putExtra("Ordnername", folderName);

						// Example: rows 0 and 3 marked gives [0, 3], sent back with result code 1.
						ArrayList<Integer> selectedTracks = new ArrayList<Integer>();
						for (int o = 0; o < checkedItems.length; o++) {
							if (checkedItems[o]) {
								selectedTracks.add(o);
							}
						}
						playIntent.putIntegerArrayListExtra("Positionen", selectedTracks);
						setResult(1, playIntent);
						mode.finish();
						finish();
						eventHandled = true;
						break;

					case R.id.ordner_inhalt_eines_ordners_context_menu_markierte_titel_zu_einer_playlist_hinzufuegen:
						MediaLibrary.showPlaylistChooser(OrdnerInhalte.this, checkedList);
						eventHandled = true;
						mode.finish();
						break;

					case R.id.ordner_inhalt_eines_ordners_context_menu_titel_der_warteliste_hinzufuegen:
						(new MediaLibrary()).playOnService(checkedList, OrdnerInhalte.this);
						eventHandled = true;
						mode.finish();
						break;

					case R.id.ordner_inhalt_eines_ordners_context_menu_aehnlichkeitssuche:
						Intent similarityIntent = new Intent();
						// This entry is only visible when exactly one track is marked, so get(0)
						// is that track.
						similarityIntent.putExtra("Interpretname", checkedList.get(0).getArtist());
						similarityIntent.putExtra("Albumname", checkedList.get(0).getAlbum());
						setResult(2, similarityIntent);
						eventHandled = true;
						mode.finish();
						finish();
						break;

					case R.id.ordner_inhalt_eines_ordners_context_menu_titelinfo:
						// Opens the details screen directly instead of returning a result. This
						// Activity stays open.
						Intent trackInfoIntent = new Intent(OrdnerInhalte.this, Titeldetails.class);
						trackInfoIntent.putExtra("Titelid", checkedList.get(0).getId());
						trackInfoIntent.putExtra("Titelname", checkedList.get(0).getTitle());
						eventHandled = true;
						mode.finish();
						startActivity(trackInfoIntent);
						break;
				}

				return eventHandled;
			}
		});
	}

	public void setupAdapter() {
		OrdnerInhaltAdapter listAdapter = new OrdnerInhaltAdapter(this, 999, tracks);
		listView.setAdapter(listAdapter);
	}

	// Fügt die Menüeinträge zur ActionBar hinzu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DebugLog.log(this, "OrdnerInhalte", "onCreateOptionsMenu");

		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.ordner_inhalt_eines_ordners_menu, menu);

		// The menu is inflated before super is called; the return value of super decides whether
		// the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	// Handling für die Actionbar-Items und die ZurückButton-Geste
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DebugLog.log(this, "OrdnerInhalte", "onOptionsItemSelected");

		switch (item.getItemId()) {

		// Activity beenden bei Back Button
			case android.R.id.home:
				// Up navigation goes through NavUtils and not through finish, so no result is set
				// here.
				ClickGuard.markViewAborted(this);
				NavUtils.navigateUpFromSameTask(this);
				break;

			case R.id.ordner_inhalt_eines_ordners_menu_alle_titel_abspielen:

				// Tracks are empty until TrackLoader finishes, so playing all only works after
				// loading; before that a toast is shown.
				if (tracks.size() > 0) {
					Intent intent = new Intent();
					intent.putExtra("Ordnername", folderName);
					intent.putExtra("Starttitel", 0);
					setResult(RESULT_OK, intent);
					finish();

				} else {
					Toast.makeText(this, R.string.global_fehler_musiktitel_werden_gelesen, Toast.LENGTH_LONG).show();
				}
				break;
		}

		// Returns true for every item, including ones not handled above.
		return true;
	}

	// Speichert Listenposition und angehakte Kontrollkästchen
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		DebugLog.log(this, "OrdnerInhalte", "onSaveInstanceState");

		// Speichert angehakte Items
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		// Cleared first so positions from an earlier save don't pile up.
		savedCheckedPositions.clear();
		// Während des Ladens gibt es noch keinen Adapter und keine Auswahl
		if (checked != null && listView.getAdapter() != null) {
			// Example: with 5 rows and rows 1 and 4 checked, the Bundle gets [1, 4].
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				if (checked.get(i)) {
					savedCheckedPositions.add(i);
				}
			}
		}

		// Speichert Scrollposition
		savedInstanceState.putIntegerArrayList(checkedPositionsKey, savedCheckedPositions);
		// Saved so that a restored Activity can scroll back to this row.
		savedInstanceState.putInt(listPositionKey, listView.getFirstVisiblePosition());
		super.onSaveInstanceState(savedInstanceState);
	}

	// Stellt gecheckte Items wieder her
	public void restoreCheckedItems() {
		// Empty after a fresh start, and null if the Bundle had no list.
		if (savedCheckedPositions != null && savedCheckedPositions.size() > 0) {
			for (int i = 0; i < savedCheckedPositions.size(); i++) {
				// Setting rows checked in CHOICE_MODE_MULTIPLE_MODAL goes through the multi-choice
				// listener, so prepareView must already have run.
				listView.setItemChecked(savedCheckedPositions.get(i), true);
			}
			// Cleared after use so a later call does not mark the same rows again.
			savedCheckedPositions.clear();
		}
	}

	public void restoreScrollPosition() {
		listView.setSelection(savedListPosition);
	}

	private void loadSavedPosition() {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// Example: if onPause stored 12, savedListPosition becomes 12. If the value is -1 (none
		// stored, or reset in onDestroy), the Bundle value stays.
		int savedPosition = prefs.getInt(listPositionKey, -1);
		if (savedPosition != -1) {
			savedListPosition = savedPosition;
		}

		// Removed once read, so the stored value is used only once.
		prefs.edit().remove(listPositionKey).commit();
	}

	@Override
	public void onBackPressed() {
		ClickGuard.markViewAborted(this);
		super.onBackPressed();
	}

	private class TrackLoader extends AsyncTask<Void, Void, Void> {
		ArrayList<MediaInfo> loadedTracks = null;

		@Override
		protected Void doInBackground(Void ... params) {
			// Runs off the UI thread and only fills the field; views are not touched until
			// onPostExecute.
			loadedTracks = loadTracks();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. The order matters: the adapter needs the new tracks, checked
			// rows need the adapter and listeners, and the scroll position must be read from
			// preferences before it is applied.
			super.onPostExecute(result);
			setTracks(loadedTracks);
			prepareView();
			setupAdapter();
			restoreCheckedItems();
			loadSavedPosition();
			restoreScrollPosition();
		}
	}
}
