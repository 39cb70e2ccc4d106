/*
 * Lists the songs of one playlist, named by the Playlistid and Playlistname extras, and hands the
 * user's choice back to the calling activity through setResult before finishing. onCreate reads
 * saved state and extras, shows a loading bar as the list's empty view and, when no permission is
 * missing, starts PlaylistSongsLoadTask. onResume finishes the activity if a permission is
 * missing. The task reads the songs off the UI thread, then installs them with listeners and a new
 * adapter and restores checked rows and scroll position. A multi-choice action mode offers actions
 * on the checked songs, tracked in a checkedItems array indexed like songs. The scroll row is kept
 * in the instance-state bundle and in the "prefs" shared preferences, and a stored preference
 * wins.
 */
package de.meltevo.free.playlists;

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
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class PlaylistsInhalte extends Activity
{
	RelativeLayout listContainer = null;
	ListView listView = null;
	
	/**
	 * Stays -1 when the starting intent has no extras or no Playlistid.
	 */
	long playlistId = -1;
	Ladebalken loadingBar = null;
	/**
	 * Replaced, not refilled, by setSongs after each load. It is empty until the first load
	 * finishes, which the play-all menu item checks.
	 */
	ArrayList<MediaInfo> songs = new ArrayList<MediaInfo>();
	
	AsyncTask<Void,Void,Void> loadTask = null;
	
	// Contextmenu
	boolean[] checkedItems = null;
    /**
     * Menu of the open action mode, stored in onCreateActionMode so onItemCheckedStateChanged can
     * show or hide its items.
     */
    Menu contextMenu = null;
    /**
     * Stored in the bundle under checkedPositionsKey.
     */
    ArrayList<Integer> savedCheckedPositions = new ArrayList<Integer>();
    /**
     * First visible row to restore. It is set from the bundle in onCreate and may be overridden by
     * restoreScrollFromPrefs.
     */
    int scrollPosition = 0;
    // Konstanten
    final String checkedPositionsKey = "PlaylistsInhalteTitel";
    /**
     * Names both the bundle entry and the shared-preference entry for the scroll row.
     */
    final String positionKey = "PlaylistsInhalteListenPosition";
    boolean restored = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugLog.log(this,"PlaylistsInhalte","onCreate");
		
		this.setContentView(R.layout.playlists_inhalt_einer_playlist);
		listView = (ListView) this.findViewById(R.id.playlists_inhalt_einer_playlist_liste);
		listContainer = (RelativeLayout) this.findViewById(R.id.playlists_inhalt_einer_playlist_relativelayout);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState != null)
        {
        	// getIntegerArrayList returns null when the key is absent, and restoreCheckedItems
        	// checks for that.
        	savedCheckedPositions = savedInstanceState.getIntegerArrayList(checkedPositionsKey);
        	scrollPosition = savedInstanceState.getInt(positionKey);
        	restored = true;
        }
        else
        	restored = false;
		
		// Must come before the task starts, because loadSongs reads playlistId.
		readIntentExtras();
		setupLoadingView();
		
		// Without permissions no load starts here, and onResume then finishes the activity.
		if (PermissionCheckerActivity.missingPermissions(this) == null)
			loadTask = new PlaylistSongsLoadTask().execute();
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        
        DebugLog.log(this,"PlaylistsInhalte","onResume");
        
        // Checked on every resume, so a permission withdrawn while away also closes the screen.
        if (PermissionCheckerActivity.missingPermissions(this) != null)
		    this.finish();
    }
	
	@Override
    protected void onPause()
    {
        super.onPause();
        
        DebugLog.log(this,"PlaylistsInhalte","onPause");
        
        if (listView != null)
        {
            // The stored value is what restoreScrollFromPrefs reads after the next load.
            int firstVisible = listView.getFirstVisiblePosition();
            getSharedPreferences("prefs",MODE_PRIVATE).edit()
                .putInt(positionKey, firstVisible).commit();
        }
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		DebugLog.log(this,"PlaylistsInhalte","onDestroy");

		// -1 marks "no stored row", which restoreScrollFromPrefs ignores. Because this runs after
		// onPause, a recreated activity falls back to the bundle's value.
		getSharedPreferences("prefs",MODE_PRIVATE).edit().putInt(positionKey, -1).commit();
	}
	
	public void readIntentExtras()
	{
		Bundle b = this.getIntent().getExtras();
		if (b != null)
		{
			// Falls back to -1 for the id and an empty string for the title.
			playlistId = b.getLong("Playlistid",-1);
			this.setTitle(b.getString("Playlistname", ""));
		}
	}
	
	public void setupLoadingView()
	{
		loadingBar = new Ladebalken(this);
		// As the empty view, the bar shows whenever the adapter has no rows, so it stays visible
		// for a playlist that loads empty.
		listView.setEmptyView(loadingBar);
		listContainer.addView(loadingBar);
	}
	
	public ArrayList<MediaInfo> loadSongs()
	{
		// Runs on the task's background thread.
		return MediaLibrary.getPlaylistSongs(this,playlistId);
	}
	
	/**
	 * Empties the old list, then points the field at the newly loaded one.
	 */
	public void setSongs(ArrayList<MediaInfo> songs)
	{	this.songs.clear();	this.songs = songs;	}
	
	/**
	 * Runs after every load, so each reload attaches fresh listeners.
	 */
	public void setupListeners()
	{
		DebugLog.log(this,"PlaylistsInhalte","ansichtVorbereiten");
		
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int pos,long id)
			{
				// A tap returns RESULT_OK with the playlist id and the tapped row as start title,
				// then finishes.
				Intent i = new Intent();
				i.putExtra("PlaylistID", playlistId);
				i.putExtra("Starttitel", pos);
				setResult(Activity.RESULT_OK,i);
				finish();
			}
		});
		
		// Modal multi-choice: a long press starts the action mode whose callbacks follow.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceModeListener()
		{
			@Override
			public boolean onPrepareActionMode(ActionMode mode,Menu menu) {return false;}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode,Menu menu)
			{
	        	// Sized from songs when the mode starts and indexed by list position, matching the
	        	// rows the adapter shows.
	        	checkedItems = new boolean[songs.size()];
	        	
	        	MenuInflater inflater = mode.getMenuInflater();
	            inflater.inflate(R.menu.playlists_inhalt_einer_playlist_context_menu, menu);
	            contextMenu = menu;
	        	return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode,MenuItem item)
			{
				boolean handled = true;
				
				// selectedTitles keeps list order, so get(0) is the topmost checked song.
				ArrayList<MediaInfo> selectedTitles = new ArrayList<MediaInfo>();
                ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
                for (int i = 0; i < checkedItems.length; i++)
                    if (checkedItems[i]) selectedTitles.add(songs.get(i));
                
                switch(item.getItemId())
				{
				// Title info and similarity search act on the first selected song only. Both items
				// are hidden once more than one row is checked.
				case R.id.playlists_inhalt_einer_playlist_context_menu_titelinfo:
                    Intent titelinfoIntent = new Intent(PlaylistsInhalte.this,Titeldetails.class);
                    titelinfoIntent.putExtra("Titelid", selectedTitles.get(0).getId());
                    titelinfoIntent.putExtra("Titelname", selectedTitles.get(0).getTitle());
                    mode.finish();
                    startActivity(titelinfoIntent);
                    break;
                case R.id.playlists_inhalt_einer_playlist_context_menu_aehnlichkeitssuche:
                    Intent aehnlichkeitssucheIntent = new Intent();
                    aehnlichkeitssucheIntent.putExtra("Interpretname", selectedTitles.get(0).getArtist());
                    aehnlichkeitssucheIntent.putExtra("Albumname", selectedTitles.get(0).getAlbum());
                    // Result code 2 sends the song's artist and album back to the caller.
                    setResult(2,aehnlichkeitssucheIntent);
                    mode.finish();
                    finish();
                    handled = false;
                    break;
                case R.id.playlists_inhalt_einer_playlist_context_menu_markierte_titel_aus_playlist_loeschen:
                    MediaLibrary.removeSongsFromPlaylist(PlaylistsInhalte.this,playlistId,selectedTitles);
                    // Equal counts mean every song was removed and the playlist would be empty, so
                    // a toast is shown and the activity closes instead of reloading.
                    if (selectedTitles.size() == songs.size())
                    {
                        Toast.makeText(PlaylistsInhalte.this,getString(R.string.global_fehler_playlist_hat_nach_loeschen_keine_titel_mehr),Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else
                        reloadSongs();
                    mode.finish();
                    break;
                case R.id.playlists_inhalt_einer_playlist_context_menu_markierte_titel_zu_playlist_hinzufuegen:
                    MediaLibrary.showPlaylistChooserWithRefresh(PlaylistsInhalte.this,selectedTitles,playlistId);
                    mode.finish();
                    break;
                case R.id.playlists_inhalt_einer_playlist_context_menu_markierte_titel_abspielen:
                    Intent playIntent = new Intent();
                    playIntent.putExtra("PlaylistID", playlistId);
                    // Collects checked row indexes in ascending order, e.g. rows 1 and 4 give [1,
                    // 4], and returns them with result code 1.
                    for (int i = 0; i < checkedItems.length; i++)
                        if (checkedItems[i])
                            selectedPositions.add(i);
                    playIntent.putIntegerArrayListExtra("Positionen", selectedPositions);
                    setResult(1,playIntent);
                    mode.finish();
                    finish();
                    break;
                case R.id.playlists_inhalt_einer_playlist_context_menu_markierte_titel_der_warteliste_hinzufuegen:
                    // Hands the selected songs to playback through a new MediaLibrary instance.
                    // The activity stays open.
                    new MediaLibrary().playOnService(selectedTitles, PlaylistsInhalte.this);
                    mode.finish();
                    break;
				default:
                    // Any other item is reported as not handled.
                    handled = false;
				}
				
				return handled;
			}

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,int position,long id,boolean checked)
            {
            	if (!checkedItems[position])
            		checkedItems[position] = true;
            	else
            		checkedItems[position] = false;
            	
                // Counts the checked rows. Exactly one shows the title-info and similarity items,
                // more than one hides them, and zero leaves them as they are.
                int ausgewaehlt = 0;
                for (int i = 0; i < checkedItems.length; i++)
                    if (checkedItems[i]) ausgewaehlt++;
                
                MenuItem infoItem = contextMenu.findItem(R.id.playlists_inhalt_einer_playlist_context_menu_titelinfo);
                MenuItem aehnlItem = contextMenu.findItem(R.id.playlists_inhalt_einer_playlist_context_menu_aehnlichkeitssuche);
                
                if (ausgewaehlt == 1)
                {
                    infoItem.setVisible(true);
                    aehnlItem.setVisible(true);
                }
                else
                    if (ausgewaehlt > 1)
                    {
                        infoItem.setVisible(false);
                        aehnlItem.setVisible(false);
                    }
                
                invalidateOptionsMenu();
            }
		});
	}
	
	public void setupAdapter()
	{
	    // A new adapter is built over the current songs list on each load.
	    PlaylistContentAdapter adapter = new PlaylistContentAdapter(this, 999, songs);
        listView.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    getMenuInflater().inflate(R.menu.playlists_inhalt_einer_playlist_menu, menu);
	    DebugLog.log(this,"PlaylistsInhalte","onCreateOptionsMenu");
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    DebugLog.log(this,"PlaylistsInhalte","onOptionsItemSelected");
        switch(item.getItemId())
        {
        // Marks the view as aborted in ClickGuard before navigating up, as onBackPressed does for
        // the back key.
        case android.R.id.home: ClickGuard.markViewAborted(this); NavUtils.navigateUpFromSameTask(this); break;
        case R.id.playlists_inhalt_einer_playlist_menu_alle_titel_abspielen:
            // songs is empty until the first load finishes, so tapping earlier only shows the
            // toast.
            if (songs.size() > 0)
            {
                Intent i = new Intent();
                i.putExtra("PlaylistID", playlistId);
                i.putExtra("Starttitel", 0);
                setResult(Activity.RESULT_OK,i);
                finish();
            }
            else
                Toast.makeText(this,R.string.global_fehler_musiktitel_werden_gelesen,Toast.LENGTH_LONG).show();
            break;
        }
	    return true;
	}
	
	public void reloadSongs()
    {
        // Starts a fresh load without storing it in loadTask. Its onPostExecute repeats the full
        // setup.
        new PlaylistSongsLoadTask().execute();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        DebugLog.log(this,"PlaylistsInhalte","onSaveInstanceState");
        
        // Positions are collected only up to the adapter's count, so rows of a stale list are not
        // saved.
        SparseBooleanArray toStore = listView.getCheckedItemPositions();
        savedCheckedPositions.clear();
        // Before loading has finished there is neither an adapter nor a choice mode
        if (toStore != null && listView.getAdapter() != null)
            for (int i = 0; i < listView.getAdapter().getCount(); i++)
                if (toStore.get(i))
                    savedCheckedPositions.add(i);
        outState.putIntegerArrayList(checkedPositionsKey, savedCheckedPositions);
        // The first visible row goes into the bundle under the same positionKey the preference
        // uses.
        outState.putInt(positionKey, listView.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }
	
	public void restoreCheckedItems()
    {
        // Re-checks the saved rows once and then clears the list, so a later reload does not check
        // them again.
        if (savedCheckedPositions != null && savedCheckedPositions.size() > 0)
        {
            for (int i = 0; i < savedCheckedPositions.size(); i++)
                listView.setItemChecked(savedCheckedPositions.get(i), true);
            savedCheckedPositions.clear();
        }
    }
	
	public void restoreScrollPosition()
	{
	    // Scrolls so the row at scrollPosition is at the top. It is 0 when there was no saved
	    // state and no stored preference.
	    listView.setSelection(scrollPosition);
	}
	
	private void restoreScrollFromPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("prefs",MODE_PRIVATE);
        // Reads and then removes the stored row, so a preference value serves one load at most. -1
        // or a missing entry keeps scrollPosition.
        int pos = prefs.getInt(positionKey, -1);
        if (pos != -1) scrollPosition = pos;
        prefs.edit().remove(positionKey).commit();
    }
	
	@Override
	public void onBackPressed()
	{
		// Marks the view as aborted in ClickGuard before the default back handling.
		ClickGuard.markViewAborted(this);
		super.onBackPressed();
	}
	
	//////////////////////////////////////////////////
	//////////        Task erstellen      ////////////
	//////////////////////////////////////////////////
	
	private class PlaylistSongsLoadTask extends AsyncTask<Void,Void,Void>
	{
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread.
		 */
		ArrayList<MediaInfo> loadedSongs = null;
		
		protected Void doInBackground(Void... params)
		{
			loadedSongs = loadSongs();
			return null;
		}
		
		protected void onPostExecute(Void noResult)
		{	onLoaded(noResult);	}
		protected void onLoaded(Void noResult)
		{
			super.onPostExecute(noResult);
			// Order matters: songs are set before the adapter is built on them, and the preference
			// is read before restoreScrollPosition applies scrollPosition.
			setSongs(loadedSongs);
			setupListeners();
	        setupAdapter();
	        restoreCheckedItems();
	        restoreScrollFromPrefs();
	        restoreScrollPosition();
		}
	}
}
