/*
 * Shows the device's playlists in a list and loads them off the main thread. The user can open one
 * playlist, or check several to queue, play, rename or delete them. A LoadPlaylistsTask starts
 * from onCreateView or onResume once PermissionCheckerActivity reports no missing permissions. Its
 * result replaces playlists, resets the empty hint and list listeners, refills the adapter, and
 * restores checked rows and the scroll row. Checked rows and the first visible row survive
 * recreation through the saved-instance Bundle, and onPause also stores the first visible row
 * under "prefs". The hosting activity must be a GlobalFragmentStarter, because the list actions
 * are handed to it.
 */
package de.meltevo.free.playlists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.model.Download;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tools.PrefKeys;

import java.util.ArrayList;

public class PlaylistsFragment extends Fragment {

	// Element
	RelativeLayout layout = null;

	// Listenelemente
	ListView listView = null;
	/**
	 * Each load's result replaces this reference through setPlaylists. The adapter keeps the list
	 * it was built over, so new data reaches the screen only through refreshAdapter.
	 */
	ArrayList<Download> playlists = new ArrayList<Download>();
	PlaylistListAdapter adapter;
	
	// Markierungsstatus je Playlist
	boolean selected[] = null;
	/**
	 * The action mode's menu, stored when the mode starts, so onItemCheckedStateChanged can show
	 * or hide the rename entry.
	 */
	Menu menu = null;

	Context context = null;

	// Async Task
	AsyncTask<Void, Void, Void> asyncTaskLoadPlaylists = null;

	// Ladebalken
	Ladebalken ladebalken;

	// Leerer Text
	TextView leer;


	// Liste der aktuell angehakten Titel
	final String SAVED_INSTANCE_MARKIERTE_TITEL_KEY = "MarkierteTitel";

	/**
	 * Filled from the saved Bundle in onCreateView, where it is null if the key is absent.
	 * restoreCheckedItems applies it and then empties it, and onSaveInstanceState rebuilds it.
	 */
	ArrayList<Integer> markiertePositionen = new ArrayList<Integer>();

	// Position in der Liste
	int listenposition = 0;
	/**
	 * listenposition is the row scrolled to after a load. It starts from the saved-instance value,
	 * and a position that onPause stored in "prefs" overrides it.
	 */
	final String SAVED_INSTANCE_LISTENPOSITION_KEY = "Listenposition";

	// Alle Werte wurden aus der Instanz wiederhergestellt
	boolean gespeicherteInstanz = false;
	
	
	/**
	 * Time of the last accepted menu click. The action-mode menu and the options menu share it, so
	 * ClickGuard throttles both of them together.
	 */
	long lastClickTime = 0;

	public PlaylistsFragment() {

	}

	public static final PlaylistsFragment newInstance(Context context) {
		return new PlaylistsFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		DebugLog.log(PlaylistsFragment.this.getActivity(), "PlaylistsFragment", "onCreateView");

		// Later code casts context to Activity and to GlobalFragmentStarter, so the host activity
		// has to be both.
		context = PlaylistsFragment.this.getActivity();
		
		// Hauptbereich-Layout laden
		layout = (RelativeLayout) inflater.inflate(
				R.layout.playlists, container, false);
		listView = (ListView) layout
				.findViewById(R.id.playlists_liste);
		
		adapter = new PlaylistListAdapter(context, 999, playlists);

		listView.setAdapter(adapter);
		
		
		// A non-null Bundle means the view is being recreated. gespeicherteInstanz then keeps the
		// finished load from calling ClickGuard.startSync again.
		if(savedInstanceState != null) {
			// Markierte Titel wiederherstellen
			markiertePositionen = savedInstanceState.getIntegerArrayList(SAVED_INSTANCE_MARKIERTE_TITEL_KEY);
			
			// Listen-Position wiederherstellen
			listenposition = savedInstanceState.getInt(SAVED_INSTANCE_LISTENPOSITION_KEY);
			gespeicherteInstanz = true;
		} else {
			gespeicherteInstanz = false;
		}
		
		// Menü anzeigen
		setHasOptionsMenu(true);
		// Actionbar-Titel setzen
		((Activity) context).getActionBar().setTitle(
				getString(R.string.actionbar_tab_playlists));

		// Must run before any load, because updateList and showEmptyView use ladebalken and
		// layout. While the adapter is empty, the list shows the loading indicator as its empty
		// view.
		setupLoadingView();
		
		// If a permission is missing, no task starts here. asyncTaskLoadPlaylists stays null, so
		// onResume tries the load again.
		if(PermissionCheckerActivity.missingPermissions(getActivity()) == null) {
			asyncTaskLoadPlaylists = new LoadPlaylistsTask().execute();
		}

		return layout;
	}

	
	
	@Override
	public void onResume() {
		super.onResume();

		DebugLog.log(PlaylistsFragment.this.getActivity(), "PlaylistsFragment", "onResume");

		// Wenn Playlists nicht schon aktuell geladen wurden: no load was started (a permission was
		// missing at view creation) or the pause cancelled it.
		if(asyncTaskLoadPlaylists == null || asyncTaskLoadPlaylists.isCancelled()) {
			if(PermissionCheckerActivity.missingPermissions(getActivity()) == null) {
				asyncTaskLoadPlaylists = new LoadPlaylistsTask().execute();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		DebugLog.log(PlaylistsFragment.this.getActivity(), "PlaylistsFragment", "onPause");

		// While no result has arrived, the load is cancelled (onResume starts it again) and the old
		// saved position is kept. Otherwise the first visible row is stored so loadSavedPosition
		// can scroll back to it.
		if ((asyncTaskLoadPlaylists != null)
				&& (!asyncTaskLoadPlaylists.isCancelled())
				&& (asyncTaskLoadPlaylists.getStatus() != AsyncTask.Status.FINISHED)) {
			// Laufenden Task abbrechen
			asyncTaskLoadPlaylists.cancel(true);
		} else {
			// Sichern wo die Liste angehalten würde
			if (listView != null) {
				// loadSavedPosition reads this value in the next load's onPostExecute and then
				// removes it. commit writes synchronously, so the value is stored before the pause
				// completes.
				int firstVisible = listView.getFirstVisiblePosition();
				context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
						.putInt(PrefKeys.PLAYLIST_LIST_POSITION, firstVisible).commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		DebugLog.log(getActivity(), "PlaylistsFragment",
				"onDestroy");

		// Alte Position löschen
		if (context != null) {
			// loadSavedPosition treats -1 as "no position", so a stored row never carries over to
			// a later fragment.
			context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
					.putInt(PrefKeys.PLAYLIST_LIST_POSITION, -1).commit();
		}
	}

	public void setupLoadingView() {
		ladebalken = new Ladebalken(context);
		listView.setEmptyView(ladebalken);
		layout.addView(ladebalken);
	}

	/**
	 * Replaces the loading indicator with a centered hint when a load finds no playlists. The hint
	 * is kept in leer so updateList can remove it before showing the next result.
	 */
	public void showEmptyView() {
		layout.removeView(ladebalken);
		
		leer = new TextView(context);
		leer.setText(R.string.global_keine_playlists_vorhanden_hinweistext);
		leer.setTextColor(Color.BLACK);
		leer.setTextSize(20);
		RelativeLayout.LayoutParams params_leer = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_leer.addRule(RelativeLayout.CENTER_IN_PARENT);
		params_leer.setMargins(35, 0, 35, 0);
		leer.setLayoutParams(params_leer);
		leer.setVisibility(View.VISIBLE);
		layout.addView(leer);
	}
	
	
	
	/**
	 * Queries MediaLibrary on a background thread and applies the result on the main thread. A
	 * task cancelled by onPause gets onCancelled instead of onPostExecute, so its result is never
	 * applied.
	 */
	private class LoadPlaylistsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Holds the background result for onPostExecute. It shadows the fragment field of the same
		 * name.
		 */
		ArrayList<Download> playlists = null;

		@Override
		protected Void doInBackground(Void... params) {
			playlists = loadPlaylists();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The order matters: the list is replaced, the hint and listeners are set from it, and
			// the adapter is refilled. Only then are rows checked and scrolled to, because the
			// restored positions refer to adapter rows.
			setPlaylists(playlists);
			updateList();
			refreshAdapter();
			
			restoreCheckedItems();

			// Liste an der bestimmten Position anhalten
			loadSavedPosition();
			// loadSavedPosition may replace listenposition first, so a row stored by onPause wins
			// over the saved-instance row.
			restoreListPosition();
			
			if(gespeicherteInstanz == false) {
				ClickGuard.startSync(context);
			}
		}
	}

	public ArrayList<Download> loadPlaylists() {
		return MediaLibrary.getPlaylists(context);
	}

	public void setPlaylists(ArrayList<Download> playlists) {
		PlaylistsFragment.this.playlists.clear();
		// The list cleared here may be the one the adapter was built over, so the adapter can show
		// no rows until refreshAdapter refills it.
		PlaylistsFragment.this.playlists = playlists;
	}

	public void updateList() {
		
		DebugLog.log(getActivity(), "PlaylistsFragment", "listeVorbereiten");
		
		// Leeren Hinweis entfernen
		if(layout.getChildCount() > 1) {
			layout.removeView(leer);
		}
		
		// A null result and an empty result are handled the same way: the hint is shown and no
		// listeners are attached.
		if (playlists == null) {
			showEmptyView();
			return;
		} else if (playlists.size() == 0) {
			showEmptyView();
			return;
		} else {
			// Multiple-modal choice lets a long press start an action mode whose menu acts on the
			// checked rows.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

			// Mehrfachauswahl einrichten
			listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// The flags are sized to the current playlists each time the mode starts, so
					// the positions passed to onItemCheckedStateChanged index both the flags and
					// playlists.
					selected = new boolean[playlists.size()];
					mode.getMenuInflater().inflate(
							R.menu.playlists_context_menu, menu);
					PlaylistsFragment.this.menu = menu;
					if (context != null) {
						((GlobalFragmentStarter) context).setActionMode(mode);
					}
					return true;
				}

				public void onDestroyActionMode(ActionMode mode) {
					// ActionMode in der Activity zurücksetzen
					if (context != null) {
						((GlobalFragmentStarter) context).setActionMode(null);
					}
				}

				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				public void onItemCheckedStateChanged(ActionMode mode,
						int position, long id, boolean checked) {

					// The flag is flipped instead of being set from checked, so each call toggles
					// that row's flag.
					if (selected[position] == false) {
						selected[position] = true;
					} else {
						selected[position] = false;
					}

					// Anzahl der markierten Titel berechnen
					int ausgewaehltePlaylists = 0;
					for (int i = 0; i < selected.length; i++) {
						if (selected[i] == true) {
							ausgewaehltePlaylists++;
						}
					}
					// Menü anpassen entsprechend der Auswahl
					MenuItem item = menu
							.findItem(R.id.playlists_context_menu_playlist_umbenennen);
					// Rename is offered only for exactly one flagged row. For example, flagged
					// rows 0 and 2 give a count of 2, which hides it; a count of 0 leaves its
					// visibility unchanged.
					if (ausgewaehltePlaylists == 1) {
						item.setVisible(true);
					} else if (ausgewaehltePlaylists > 1) {
						item.setVisible(false);
					}
					((Activity) context).invalidateOptionsMenu();
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {

					boolean handled = false;

					// Entspricht die Zeit der Mindestspanne?
					long currentClickTime = System.currentTimeMillis();
					// A click counts as handled only when ClickGuard accepts the gap since
					// lastClickTime. Otherwise false is returned and nothing runs.
					if (ClickGuard.isOneSecondElapsed(lastClickTime, currentClickTime)) {
						lastClickTime = currentClickTime;
						handled = true;
					} else {
						handled = false;
					}

					if (handled == true) {
						switch (item.getItemId()) {
						case R.id.playlists_context_menu_playlists_der_warteliste_hinzufuegen:
							// Ids are gathered in row order and their songs go to the activity's
							// waitlist, then the action mode ends.
							ArrayList<Long> hinzuzufuegendePlaylistids = new ArrayList<Long>();

							for (int i = 0; i < selected.length; i++) {
								if (selected[i] == true) {
									// The same value is passed as "Playlistid".
									hinzuzufuegendePlaylistids.add(playlists
											.get(i).getId());
								}
							}
							ArrayList<MediaInfo> titel = MediaLibrary
									.getSongsOfPlaylists(context, hinzuzufuegendePlaylistids);
							if (context != null) {
								((GlobalFragmentStarter) context)
										.fillWaitlist(titel);
							}
							mode.finish();
							break;
						case R.id.playlists_context_menu_playlist_umbenennen:
							// Stays -1 when no row is flagged; otherwise it takes the first
							// flagged row's id. Unlike the other actions, this one leaves the
							// action mode open.
							long playlistenId = -1;
							for (int i = 0; i < selected.length; i++) {
								if (selected[i] == true) {
									playlistenId = playlists.get(i)
											.getId();
									break;
								}
							}

							MediaLibrary.showRenamePlaylistDialog(context,
									playlistenId, PlaylistsFragment.this);
							break;
						case R.id.playlists_context_menu_playlist_abspielen:
							ArrayList<Long> playlistIds = new ArrayList<Long>();
							for (int i = 0; i < selected.length; i++) {
								if (selected[i] == true) {
									playlistIds
											.add(playlists.get(i).getId());
								}
							}

							ArrayList<MediaInfo> lieder = new ArrayList<MediaInfo>();
							// Each playlist is fetched on its own so the songs are joined in row
							// order. For example, flagged rows 1 and 3 give all of row 1's songs
							// followed by row 3's, and playback starts at index 0.
							for (int i = 0; i < playlistIds.size(); i++) {
								ArrayList<Long> einzelneId = new ArrayList<Long>();
								einzelneId.add(playlistIds.get(i));

								lieder.addAll(MediaLibrary
										.getSongsOfPlaylists(context, einzelneId));
							}

							if (lieder.size() > 0) {
								if (context != null) {
									((GlobalFragmentStarter) context)
											.enqueueWaitlistAndPlay(lieder, 0);
								}
							} else {
								Toast.makeText(
										context,
										getString(R.string.playlist_ausgewaehlte_playlists_sind_ohne_titel),
										Toast.LENGTH_LONG).show();
							}

							mode.finish();
							break;

						case R.id.playlists_context_menu_playlist_loeschen:
							// Deletion is left to the activity; this fragment does not reload
							// here.
							ArrayList<Long> loeschendePlaylists = new ArrayList<Long>();

							for (int i = 0; i < selected.length; i++) {
								if (selected[i]) {
									loeschendePlaylists.add(playlists.get(i)
											.getId());
								}
							}

							((GlobalFragmentStarter) context).deletePlaylists(loeschendePlaylists);

							mode.finish();
							break;
						}
					}

					return handled;
				}
			});

			// Listener bei Liste anhängen
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					// An empty playlist is not opened.
					if (playlists.get(position).getTrackCount() == 0) {
						Toast.makeText(
								context,
								getString(R.string.global_fehler_playlist_hat_keine_titel),
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(context,
								PlaylistsInhalte.class);
						// Request code 0 is the one onActivityResult handles when PlaylistsInhalte
						// returns.
						intent.putExtra("Playlistid", playlists.get(position).getId());
						intent.putExtra("Playlistname", playlists.get(position)
								.getName());
						startActivityForResult(intent, 0);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.log(getActivity(), "PlaylistsFragment",
				"onActivityResult");
		
		// Results are ignored while any permission is missing.
		if(PermissionCheckerActivity.missingPermissions(getActivity()) == null) {
			switch (requestCode) {
	
			// Resultat der Playlist-Ansicht
			case 0:
				switch (resultCode) {
				case Activity.RESULT_OK:
					// Daten entpacken
					long playlistID = data.getLongExtra("PlaylistID", -1);
					int startTitelposition = data.getIntExtra("Starttitel", -1);
	
					// Playlist-Daten holen
					ArrayList<MediaInfo> lieder = MediaLibrary
							.getPlaylistSongs(context, playlistID);
	
					if (lieder.size() > 0) {
						((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(
								lieder, startTitelposition);
					} else {
						Toast.makeText(
								context,
								R.string.global_fehler_musiktitel_wurden_nach_auswahl_nicht_gefunden,
								Toast.LENGTH_LONG).show();
					}
					break;
	
				// Ausgewählte Positionen der Playlist abspielen
				case 1:
					// For result code 1, the positions index the playlist's songs in the order
					// getPlaylistSongs returns them. For example, [2, 0] queues the third song and
					// then the first, and plays from the start.
					long playlistid = data.getLongExtra("PlaylistID", -1);
					ArrayList<Integer> positionen = data
							.getIntegerArrayListExtra("Positionen");
	
					ArrayList<MediaInfo> playlistLieder = MediaLibrary
							.getPlaylistSongs(context, playlistid);
					ArrayList<MediaInfo> hinzuzufuegendeTitel = new ArrayList<MediaInfo>();
	
					// Songlisten erstellen
					for (int i = 0; i < positionen.size(); i++) {
						hinzuzufuegendeTitel
								.add(playlistLieder.get(positionen.get(i)));
					}
	
					((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(
							hinzuzufuegendeTitel, 0);
	
					break;
	
				case 2:
					// Result code 2 passes the artist and album on to playAlbum.
					String interpret = data.getStringExtra("Interpretname");
					String album = data.getStringExtra("Albumname");
	
					playAlbum(interpret, album);
	
					break;
				}
				break;
			}
		}
	}
	
	public void refreshAdapter() {
		// Copies into the adapter's list. playlists is never null here, since getPlaylists always
		// returns a list.
		adapter.clear();
		// Clearing and then adding replaces all adapter rows with the current playlists, and
		// notifyDataSetChanged redraws the list.
		adapter.addAll(playlists);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DebugLog.log(getActivity(), "PlaylistsFragment",
				"onOptionsItemSelected");
		
		boolean handled = false;

		// Entspricht die Zeit der Mindestspanne?
		long currentClickTime = System.currentTimeMillis();
		if (ClickGuard.isOneSecondElapsed(lastClickTime, currentClickTime)) {
			lastClickTime = currentClickTime;
			handled = true;
		} else {
			handled = false;
		}

		if (handled == true) {
			switch (item.getItemId()) {

			// Eine neue Playlist innerhalb der Library erstellen
			case R.id.playlists_menu_neuePlaylistAnlegen:
				MediaLibrary.showCreatePlaylistDialog(context, this);
				break;
			}
		}
		return handled;
	}

	/**
	 * Starts a new load without checking permissions and overwrites the reference to any earlier
	 * task.
	 */
	public void reload() {
		asyncTaskLoadPlaylists = new LoadPlaylistsTask().execute();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		DebugLog.log(getActivity(), "PlaylistsFragment",
				"onSaveInstanceState");

		// Alle markierten Titel sichern
		SparseBooleanArray checked = listView
				.getCheckedItemPositions();
		markiertePositionen.clear();

		// Every adapter position is scanned, and SparseBooleanArray.get returns false for
		// positions that were never checked.
		for (int index = 0; index < listView.getAdapter().getCount(); index++) {
			if (checked.get(index)) {
				markiertePositionen.add(index);
			}
		}
		outState.putIntegerArrayList(SAVED_INSTANCE_MARKIERTE_TITEL_KEY,
				markiertePositionen);
		
		// Wo wird die Liste angehalten
		outState.putInt(SAVED_INSTANCE_LISTENPOSITION_KEY, listView.getFirstVisiblePosition());

		super.onSaveInstanceState(outState);
	}

	/**
	 * The saved positions are applied once and then emptied, so a later reload does not check them
	 * again.
	 */
	public void restoreCheckedItems() {
		if(markiertePositionen != null) {
			if(markiertePositionen.size() > 0) {
				for(int i = 0; i < markiertePositionen.size(); i++) {
					listView.setItemChecked(markiertePositionen.get(i), true);
				}
				
				markiertePositionen.clear();
			}
		}
	}
	
	public void restoreListPosition() {
		listView.setSelection(listenposition);
	}
	
	/**
	 * Reads the row stored by onPause; -1, which onDestroy also writes, leaves listenposition
	 * unchanged. The key is then removed so the stored row is used only once.
	 */
	private void loadSavedPosition() {
		if (context != null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"prefs", Context.MODE_PRIVATE);

			int gespeicherteListenposition = sharedPrefs.getInt(
					PrefKeys.PLAYLIST_LIST_POSITION, -1);

			if (gespeicherteListenposition != -1) {
				listenposition = gespeicherteListenposition;
			}

			// Alte Position löschen
			sharedPrefs.edit().remove(PrefKeys.PLAYLIST_LIST_POSITION)
					.commit();
		}
	}
	
	
	// Zum Visualizer wechseln und dort Album starten
	public void playAlbum(String interpret, String album) {
		// commit writes the album, the artist and the view id synchronously, so they are stored
		// before showVisualizer is called.
		SharedPreferences mSharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString("Albumname", album);
		editor.putString("Interpretname", interpret);
		editor.putInt("VisualisierungsID", 2);
		editor.commit();

		// Albumansicht starten
		((GlobalFragmentStarter) context).showVisualizer();
	}
}
