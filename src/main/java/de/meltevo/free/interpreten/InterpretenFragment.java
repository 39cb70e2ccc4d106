/*
 * Shows the device's music artists in a list, loading them off the main thread with ArtistLoadTask
 * once PermissionCheckerActivity.missingPermissions returns null, and filling the list in
 * onPostExecute. A long press starts a multi-select action mode whose items fetch the tracks of
 * the checked artists from MediaLibrary and pass them to the host activity, which is cast to
 * GlobalFragmentStarter and must implement it. Tapping an artist opens InterpretenInhalte, and
 * onActivityResult acts on the result code it returns. The scroll position is kept in the
 * saved-state Bundle across recreation and in the "prefs" SharedPreferences across a pause, where
 * -1 means no saved position.
 */
package de.meltevo.free.interpreten;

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
import android.view.MenuInflater;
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
import de.meltevo.free.model.Contact;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tools.PrefKeys;

import java.util.ArrayList;

public class InterpretenFragment extends Fragment
{
	/**
	 * Set to the host activity in onCreateView and cast to Activity or GlobalFragmentStarter
	 * wherever the host is called.
	 */
	Context context=null;
	RelativeLayout rootLayout=null;
	ListView listView=null;

	ArtistAdapter adapter = null;
	/**
	 * The list object handed to the adapter in onCreateView; setArtists later points the field at
	 * the loaded list, and refreshAdapter copies it into the adapter.
	 */
	ArrayList<Contact> artists=new ArrayList<Contact>();
	/**
	 * Shared by the action mode and the options menu, so an accepted click in either blocks the
	 * other until ClickGuard allows a new one.
	 */
	long lastClickTime = 0;

	/**
	 * Stays null until permissions are present; onPause cancels it and onResume starts a new one.
	 */
	AsyncTask<Void, Void, Void> loadTask=null;
	/**
	 * One flag per artist at the same index as the list position, created anew in each
	 * onCreateActionMode.
	 */
	boolean[] checkedItems=null;
	Ladebalken loadingBar=null;
	TextView emptyText=null;
	/**
	 * Positions that were checked, read from the Bundle; getIntegerArrayList can return null, and
	 * restoreCheckedItems allows for that.
	 */
	ArrayList<Integer> markedPositions=new ArrayList<Integer>();
	int listPosition=0;

	final String markedTitlesKey="MarkierteTitel";
	final String listPositionKey="Listenposition";

	// this contains true if the activity is restarted by android and false if the user opens the fragment
	boolean restoringState=false;

	/**
	 * The context argument is not used; the fragment takes its context from getActivity in
	 * onCreateView.
	 */
	public static final InterpretenFragment newInstance(Context context)
	{
		return new InterpretenFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		DebugLog.log(getActivity(), "InterpretenFragment", "onCreateView");

		context=getActivity();

		// Alle aktiven Views zusammen erstellen
		rootLayout=(RelativeLayout) inflater.inflate(R.layout.interpret, container,false);

		listView=(ListView) rootLayout.findViewById(R.id.interpret_listview);

		adapter = new ArtistAdapter(context, 999, artists);
		listView.setAdapter(adapter);

		this.setHasOptionsMenu(true);

		// A non-null Bundle means the system is recreating the fragment, so the checked rows and
		// scroll position are restored and ClickGuard.startSync is skipped after loading.
		if(savedInstanceState!=null)
		{
			markedPositions=savedInstanceState.getIntegerArrayList(markedTitlesKey);

			listPosition=savedInstanceState.getInt(listPositionKey);

			restoringState=true;
		}
		else
			restoringState=false;

		// The loading bar becomes the list's empty view, so it shows until the adapter has items.
		addLoadingBar();

		// Loading starts only when missingPermissions returns null. Otherwise the loading bar
		// stays up until a resume with the permissions granted starts it.
		if(PermissionCheckerActivity.missingPermissions(getActivity())==null)
			loadTask=new ArtistLoadTask().execute();

		// ActionBar Titel ggf. neu setzen
		if(context!=null)
			if(((Activity) context).getActionBar()!=null)
				((Activity) context).getActionBar().setTitle(getString(R.
						string.actionbar_tab_interpreten));

		return rootLayout;
	}

	@Override
	public void onResume()
	{
		DebugLog.log(getActivity(), "InterpretenFragment", "onResume");

		super.onResume();

		// Wurde das Laden noch nicht gestartet (fehlende Rechte) oder beim Pausieren abgebrochen,
		// muss es laufen!
		if(loadTask==null || loadTask.isCancelled())
		{
			if(PermissionCheckerActivity.missingPermissions(getActivity())==null)
				loadTask=new ArtistLoadTask().execute();
		}
	}

	@Override
	public void onPause()
	{
		DebugLog.log(getActivity(), "InterpretenFragment", "onPause");

		super.onPause();

		// Prüfen, ob das Laden noch läuft. Wenn ja, abbrechen (onResume startet es neu)
		if(loadTask!=null && !loadTask.isCancelled() && loadTask.getStatus()!=AsyncTask.Status.FINISHED)
			loadTask.cancel(true);
		else if(listView!=null)
		{
			// Wenn er nicht abgebrochen wird, Listenposition in Sharedpreferences speichern. Dort liegt
			// immer Position, an der die Liste stand, also erster sichtbarer Eintrag.
			int position=listView.getFirstVisiblePosition();

			// commit writes synchronously, so the value is stored before the fragment can be
			// destroyed.
			context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().
					putInt(PrefKeys.INTERPRET_LIST_POSITION, position).commit();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Hier wird die Listenposition zurückgesetzt, wenn das Fragment zerstört wird

		if(context!=null)
			context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().
					putInt(PrefKeys.INTERPRET_LIST_POSITION, -1).commit();
	}

	/**
	 * 	Adds and prepares the loading bar (needed when the content is not loaded at startup)
	 */
	public void addLoadingBar()
	{
		loadingBar=new Ladebalken(context);

		listView.setEmptyView(loadingBar);

		rootLayout.addView(loadingBar);
	}

	/**
	 * Lädt alle Interpreten von Musik-Dateien, die auf dem Gerätespeicher gefunden wurden. Sollte im
	 * Hintergrund ausgeführt werden.
	 */
	public ArrayList<Contact> loadArtists()
	{
		// Called from doInBackground, so this MediaLibrary query runs on the worker thread.
		return MediaLibrary.getArtists(context);
	}

	/**
	 * 	Sets the <i>interpreten</i> array to the new data and clears the old array.
	 *
	 *	@param interpreten Die neuen Daten
	 */
	public void setArtists(ArrayList<Contact> interpreten)
	{
		// Clearing empties the list object the adapter was built with, and the field then points
		// at the new list. The argument may be null, and setupList handles that.
		this.artists.clear();

		artists=interpreten;
	}

	/**
	 * 	Shows a message if there is no content
	 */
	public void showEmptyMessage()
	{
		// The loading bar is removed so it no longer shows as the empty view, and the centred text
		// takes its place with 35-pixel side margins.
		rootLayout.removeView(loadingBar);

		emptyText=new TextView(context);

		emptyText.setText(R.string.global_keine_musiktitel_vorhanden_fehler);

		emptyText.setTextColor(Color.BLACK);

		emptyText.setTextSize(20.0f);

		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		params.setMargins(35, 0, 35, 0);

		emptyText.setLayoutParams(params);

		emptyText.setVisibility(View.VISIBLE);

		rootLayout.addView(emptyText);
	}

	public void setupList()
	{
		DebugLog.log(getActivity(), "InterpretenFragment", "listeVorbereiten");

		// More than one child means a loading bar or an earlier message sits beside the list, so a
		// message from a previous load is removed before the new state is set.
		if(rootLayout.getChildCount()>1)
			rootLayout.removeView(emptyText);

		if(artists == null)
		{
			showEmptyMessage();
		}
		else if(artists.size()==0)
		{
			showEmptyMessage();
		}
		else
		{
			// In this mode a long press starts the action mode and later taps toggle rows. The
			// mode is only set up when there is at least one artist.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
			{
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{	return false;	}

				@Override
				public void onDestroyActionMode(ActionMode mode)
				{
					if(context!=null)
						((GlobalFragmentStarter) context).setActionMode(null);
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{
					// Sized to the artists at the moment the mode starts, so every index from
					// onItemCheckedStateChanged is in range while the list is unchanged.
					checkedItems=new boolean[artists.size()];

					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.interpret_context_menu, menu);

					if(context!=null)
						((GlobalFragmentStarter) context).setActionMode(mode);

					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
					long newClickTime = System.currentTimeMillis();
					// The click is handled only if ClickGuard accepts the gap since the last
					// accepted click. Otherwise false is returned and the action mode stays open.
					if (ClickGuard.isOneSecondElapsed(lastClickTime, newClickTime))
					{
						lastClickTime = newClickTime;

						ArrayList<String> artistNames;
						ArrayList<MediaInfo> tracks;
						boolean actionClicked=false;

						// Get all marked artists
						artistNames = new ArrayList<String>();
						// Collects the names of checked artists in list order. For example, flags
						// [true,false,true] give the names of artists 0 and 2.
						for (int i = 0; i < checkedItems.length; i++)
						{
							if (checkedItems[i])
							{
								Contact interpret = artists.get(i);
								artistNames.add(interpret.getName());
							}
						}

						// Get all tracks for the marked artists
						tracks = MediaLibrary.getSongsByArtists(context, artistNames);

						switch (item.getItemId())
						{
							case R.id.interpret_contextmenu_markierte_interpreten_abspielen:
							{
								((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(tracks, 0);

								actionClicked=true;

								mode.finish();

								break;
							}
							case R.id.interpret_contextmenu_titel_zu_warteliste_hinzufuegen:
							{
								if(context !=null)
									((GlobalFragmentStarter) context).fillWaitlist(tracks);

								actionClicked=true;

								mode.finish();

								break;
							}
							case R.id.interpret_contextmenu_zu_playlist_hinzufuegen:
							{
								MediaLibrary.showPlaylistChooser(context,tracks);

								actionClicked=true;

								mode.finish();

								break;
							}
						}

						// true only for the three known item ids, each of which also closes the
						// mode.
						return actionClicked;
					}
					return false;
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
				{
					// Flips the flag for each reported change instead of reading checked, so it
					// stays in step with the list only while every check and uncheck is reported
					// once.
					if(checkedItems[position] == false)
						checkedItems[position] = true;
					else
						checkedItems[position] = false;
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Request code 0 matches the only case handled in onActivityResult, and the
					// artist name goes back and forth under "Interpretname".
					Intent intent = new Intent(context, InterpretenInhalte.class);

					intent.putExtra("Interpretname", artists.get(position).getName());

					startActivityForResult(intent, 0);
				}
			});
		}
	}

	public void refreshAdapter()
	{
		adapter.clear();
		adapter.addAll(artists);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		DebugLog.log(getActivity(),"InterpretenFragment", "onOptionsItemSelected");

		long newClickTime = System.currentTimeMillis();
		// Returns true for any item while the guard allows it, including ids not handled below,
		// and false otherwise.
		if (ClickGuard.isOneSecondElapsed(lastClickTime, newClickTime))
		{
			lastClickTime = newClickTime;

			switch (item.getItemId())
			{
				case R.id.interpret_menu_alle_interpreten_abspielen:
				{
					// With no artists, the message depends on the load: still running or not
					// started gives the reading message, and finished gives the message that no
					// tracks were found.
					if(artists.size()>0)
					{
						// 1. Get all artists
						ArrayList<String> allArtists = new ArrayList<String>();
						for (int i = 0; i < artists.size(); i++)
							allArtists.add(artists.get(i).getName());

						// 2. Get all tracks and start them
						((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(MediaLibrary.getSongsByArtists(context,
								allArtists), 0);
					}
					else if(loadTask==null || loadTask.getStatus()!=AsyncTask.Status.FINISHED)
						Toast.makeText(context, getString(R.string.
								global_fehler_musiktitel_werden_gelesen), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(context, getString(R.string.
								global_fehler_keine_titel_auf_geraet_gefunden), Toast.LENGTH_LONG).show();
				}
			}

			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLog.log(getActivity(), "InterpretenFragment", "onActivityResult");

		// Nothing is handled when permissions are missing or no data came back, but super is
		// called in every case.
		if(PermissionCheckerActivity.missingPermissions(getActivity())==null && data != null)
		{
			switch (requestCode)
			{
				// Title selected on InterpretInhalte: Start one title
				case 0:
				{
					switch (resultCode)
					{
						// Start track
						case Activity.RESULT_OK:
						{
							String interpretname = data.getStringExtra("Interpretname");
							// The extra defaults to -1 if it is missing, and that value is passed
							// on to enqueueWaitlistAndPlay as is.
							int startIndex = data.getIntExtra("Starttitel", -1);

							ArrayList<String> interpreten = new ArrayList<String>();
							interpreten.add(interpretname);
							ArrayList<MediaInfo> recoveredTracks = MediaLibrary.getSongsByArtists(context, interpreten);

							// The tracks are queried again by artist name, so a track deleted in
							// the meantime can leave this empty, and then only a message is shown.
							if (recoveredTracks.size() > 0)
									((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(recoveredTracks, startIndex);
							else
								Toast.makeText(context, R.string.global_fehler_musiktitel_wurden_nach_auswahl_nicht_gefunden, Toast.LENGTH_LONG).show();

							break;
						}
						// Play the selected tracks
						case 1:
						{
							String interpretname = data.getStringExtra("Interpretname");
							ArrayList<Integer> positionen = data.getIntegerArrayListExtra("Positionen");

							ArrayList<String> interpreten = new ArrayList<String>();
							interpreten.add(interpretname);
							ArrayList<MediaInfo> standardTitel = MediaLibrary.getSongsByArtists(context, interpreten);

							ArrayList<MediaInfo> markierteTitel = new ArrayList<MediaInfo>();
							// Each position indexes the artist's track list as getSongsByArtists
							// returns it. For example, positions [0,2] over tracks A, B, C queue A
							// and C.
							for (int i = 0; i < positionen.size(); i++)
								markierteTitel.add(standardTitel.get(positionen.get(i)));

							((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(markierteTitel, 0);

							break;
						}
						case 2:
						{
							String interpretname = data.getStringExtra("Interpretname");
							String albumname = data.getStringExtra("Albumname");

							startSimilaritySearch(interpretname, albumname);

							break;
						}
					}
					break;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		DebugLog.log(getActivity(), "InterpretenFragment", "onSaveInstanceState");

		// Turns the SparseBooleanArray into a list of checked indices. For example, rows 1 and 4
		// checked give [1,4].
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		markedPositions.clear();
		for(int i = 0; i < listView.getAdapter().getCount(); i++)
		{
			if(checked.get(i))
				markedPositions.add(i);
		}
		outState.putIntegerArrayList(markedTitlesKey, markedPositions);

		outState.putInt(listPositionKey,listView.getFirstVisiblePosition());

		super.onSaveInstanceState(outState);
	}

	public void restoreCheckedItems()
	{
		// Markierte Elemente wiederherstellen
		if(markedPositions != null)
			if(markedPositions.size()>0)
			{
				for(int i=0;i<markedPositions.size();i++)
					listView.setItemChecked(markedPositions.get(i), true);

				// Cleared so a later reload does not check the same rows again.
				markedPositions.clear();
			}
	}

	public void restoreListPosition()
	{
		listView.setSelection(listPosition);
	}

	/**
	 * A value in the preferences replaces the Bundle position unless it is -1, and the key is then
	 * removed so it is used once. For example, a stored 12 sets listPosition to 12, while a stored
	 * -1 or a missing key keeps the Bundle value.
	 */
	private void loadSavedPosition()
	{
		if(context!=null)
		{
			// Gespeicherte Listenposition übernehmen und danach entfernen
			SharedPreferences savedValues=context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

			int returnedPosition=savedValues.getInt(PrefKeys.INTERPRET_LIST_POSITION,-1);

			if(returnedPosition!=-1)
				listPosition=returnedPosition;

			savedValues.edit().remove(PrefKeys.INTERPRET_LIST_POSITION).commit();
		}
	}

	public void startSimilaritySearch(String artistName, String albumName)
	{
		SharedPreferences.Editor editor;
		// Writes to the default preferences, which are a different store from the "prefs" file
		// used for the list position.
		editor=PreferenceManager.getDefaultSharedPreferences(context).edit();

		editor.putString("Albumname",albumName);
		editor.putString("Interpretname",artistName);
		editor.putInt("VisualisierungsID", 2);

		// The values are written synchronously, so they are stored before showVisualizer runs.
		editor.commit();

		((GlobalFragmentStarter) context).showVisualizer();
	}

	/**
	 * 	Loads the artists in the background and fills the list afterwards
	 */
	private class ArtistLoadTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Written on the worker thread in doInBackground and read on the main thread in
		 * onPostExecute.
		 */
		ArrayList<Contact> artistList=null;

		@Override
		protected Void doInBackground(Void... params)
		{
			// Load the data in background
			artistList=loadArtists();

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Set the array with the loaded data
			setArtists(artistList);

			// Setup the listview for the new behaviour
			setupList();

			// Update the adapter because the data have changed!
			refreshAdapter();

			// Restore value
			restoreCheckedItems();

			// Runs before restoreListPosition so a position saved in the preferences overrides the
			// one from the Bundle.
			loadSavedPosition();

			restoreListPosition();

			// Only when the fragment was not restored
			if(!restoringState)
				ClickGuard.startSync(context);
		}
	}
}
