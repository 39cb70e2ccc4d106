/*
 * Shows the playback waiting list of the hosting activity, which must implement
 * GlobalFragmentStarter. Loading runs in LoadTask. It waits until the activity has a playlist and
 * an initialised service, then copies the tracks and current index and rebuilds list and menus on
 * the UI thread. While the contextual action mode is active, checked mirrors the row selection.
 * The reload methods and onSaveInstanceState store selected rows in markedPositions and the scroll
 * row in listPosition, and these are applied after the next load. A scroll row saved in the
 * preferences on pause takes precedence over listPosition.
 */
package de.meltevo.free.warteliste;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.SearchView;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tools.PrefKeys;
import de.meltevo.free.warteliste.verschieben.WartelisteTitelVerschieben;

import java.util.ArrayList;

public class WartelisteFragment extends Fragment
{
	/**
	 * The host activity; it is cast to Activity and GlobalFragmentStarter throughout, so it must
	 * be both.
	 */
	Context							context									= null;
	RelativeLayout					rootLayout								= null;

	ListView						listView								= null;

	// Tracks of the waiting list
	ArrayList< MediaInfo >			tracks									= new ArrayList< MediaInfo >();

	// Selection state of the list items while the action mode is active
	boolean[]						checked									= new boolean[ 0 ];

	// Adapter of the list view
	TrackListAdapter				adapter;

	/**
	 * Index of the playing track; the adapter highlights it, and a fresh fragment scrolls to it on
	 * its first load.
	 */
	int								currentIndex							= 0;

	AsyncTask< Void, Void, Void >	loadTask								= null;

	Ladebalken						progressBar								= null;

	TextView						emptyTextView							= null;

	boolean							restoringState							= false;

	/**
	 * First visible row to restore after a load.
	 */
	public int						listPosition							= 0;
	/**
	 * Rows to check again after the next load; restoreMarkedItems empties it once applied.
	 */
	ArrayList< Integer >			markedPositions							= new ArrayList< Integer >();

	final String					markedKey								= "MarkierteTitel";
	final String					positionKey								= "Listenposition";

	public static final WartelisteFragment newInstance( Context context )
	{
		return new WartelisteFragment();
	}

	@SuppressWarnings ( "deprecation" )
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		DebugLog.log( getActivity(), "WartelisteFragment", "onCreateView" );

		context = getActivity();

		// The layout must contain the list view with this id; showProgressBar and setupAdapter
		// need it.
		rootLayout = ( RelativeLayout ) inflater.inflate( R.layout.warteliste, container, false );

		listView = ( ListView ) rootLayout.findViewById( R.id.aktuellgespielt_listview );

		setHasOptionsMenu( true );

		if ( savedInstanceState != null )
		{
			// Restores the selection and scroll row saved in onSaveInstanceState. Either may be missing;
			// restoreMarkedItems tolerates a null list.
			markedPositions = savedInstanceState.getIntegerArrayList( markedKey );
			listPosition = savedInstanceState.getInt( positionKey );

			restoringState = true;
		}
		else
		{
			// Set only on fresh creation. It makes the first load of this fragment end by scrolling
			// to the current track.
			firstLoad = true;
		}

		if ( ( context != null ) && ( ( ( Activity ) context ).getActionBar() != null ) )
		{
			( ( Activity ) context ).getActionBar().setTitle( getString( R.string.actionbar_tab_warteliste ) );
		}

		// The progress bar becomes the list's empty view, so it shows until the adapter has rows
		// or showEmptyMessage replaces it.
		showProgressBar();

		// Without all permissions no adapter is created here, and the list keeps showing the
		// progress bar.
		if ( PermissionCheckerActivity.missingPermissions( getActivity() ) == null )
		{
			setupAdapter();
		}

		return rootLayout;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		DebugLog.log( getActivity(), "WartelisteFragment", "onPause" );
		
		// Stores the first visible row; readSavedPosition takes it back after the next load and
		// then deletes it.
		if ( listView != null )
		{
			int index;
			
			index = listView.getFirstVisiblePosition();
			
			SharedPreferences prefs = context.getSharedPreferences( "prefs", Context.MODE_PRIVATE );
			
			prefs.edit().putInt( PrefKeys.WARTELISTE_POSITION, index ).commit();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		DebugLog.log( getActivity(), "WartelisteFragment", "onDestroy" );
		
		if ( context != null )
		{
			// -1 counts as no stored row in readSavedPosition, so a destroyed fragment's scroll
			// row is not reused.
			SharedPreferences prefs = context.getSharedPreferences( "prefs", Context.MODE_PRIVATE );
			
			prefs.edit().putInt( PrefKeys.WARTELISTE_POSITION, -1 ).commit();
		}
	}
	
	// Creates the adapter once the permissions are granted and loads the tracks
	public void setupAdapter()
	{
		// The adapter gets the tracks list object that is current now. Each call builds a new
		// adapter and starts a full load.
		adapter = new TrackListAdapter( context, 999, tracks, currentIndex );

		listView.setAdapter( adapter );

		reloadTracks();
	}

	public void showProgressBar()
	{
		progressBar = new Ladebalken( context );

		listView.setEmptyView( progressBar );

		rootLayout.addView( progressBar );
	}

	public void showEmptyMessage()
	{
		// The progress bar stops being the empty view only when it is removed here.
		rootLayout.removeView( progressBar );

		emptyTextView = new TextView( context );

		emptyTextView.setText( R.string.warteliste_keine_musiktitel_aktuell_gespielt );
		emptyTextView.setTextColor( Color.BLACK );
		emptyTextView.setTextSize( 20 );

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

		params.addRule( RelativeLayout.CENTER_IN_PARENT );
		params.setMargins( 35, 0, 35, 0 );

		emptyTextView.setLayoutParams( params );

		emptyTextView.setVisibility( View.VISIBLE );

		rootLayout.addView( emptyTextView );
	}

	public void prepareList()
	{
		DebugLog.log( getActivity(), "WartelisteFragment", "listevorbereiten" );

		// Drops the message of an earlier load before deciding again.
		rootLayout.removeView( emptyTextView );

		if ( tracks == null )
		{
			showEmptyMessage();
		}
		else if ( tracks.size() == 0 )
		{
			showEmptyMessage();
		}
		else
		{
			// Listeners are set again on every load that finds tracks.
			listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE_MODAL );

			listView.setMultiChoiceModeListener( new AbsListView.MultiChoiceModeListener()
			{
				@Override
				public boolean onCreateActionMode( ActionMode mode, Menu menu )
				{
					// Sized when the mode starts; rows beyond this length are not recorded in
					// onItemCheckedStateChanged.
					checked = new boolean[ tracks.size() ];

					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate( R.menu.warteliste_context_menu, menu );

					actionMenu = menu;

					if ( context != null )
					{
						( ( GlobalFragmentStarter ) context ).setActionMode( mode );
					}

					return true;
				}

				@Override
				public boolean onPrepareActionMode( ActionMode mode, Menu menu )
				{
					// Returning false means the menu was not changed.
					return false;
				}

				@Override
				public boolean onActionItemClicked( ActionMode mode, MenuItem item )
				{
					long currentActionTime = System.currentTimeMillis();

					// lastActionTime is shared with onOptionsItemSelected. An action is taken only
					// if ClickGuard accepts the time since the last accepted one, from either
					// menu; otherwise false is returned.
					if ( ClickGuard.isOneSecondElapsed( lastActionTime, currentActionTime ) )
					{
						lastActionTime = currentActionTime;

						// Selected row indexes in ascending order, built from checked rather than
						// from the list view.
						ArrayList< Integer > selected = new ArrayList< Integer >();

						for ( int i = 0; i < checked.length; ++i )
						{
							if ( checked[ i ] == true ) selected.add( i );
						}

						switch ( item.getItemId() )
						{
							case R.id.aktuellgespielt_context_menu_markierte_titel_loeschen :
								( ( GlobalFragmentStarter ) context ).removeTitlesFromWaitlist( WartelisteFragment.this, selected );
								mode.finish();
								return true;
							case R.id.warteliste_context_menu_aehnlichkeitssuche :
								// The similarity search uses only a single selected row; the mode
								// ends either way.
								if ( selected.size() == 1 ) openVisualisation( tracks.get( selected.get( 0 ) ).getArtist(), tracks.get( selected.get( 0 ) ).getAlbum() );
								mode.finish();
								break;
							default :
								return true;
						}

						return true;
					}

					return false;
				}

				@Override
				public void onItemCheckedStateChanged( ActionMode mode, int position, long id, boolean checked )
				{
					// The parameter checked shadows the field, hence the qualified name. The field
					// takes the reported state, so a row checked again stays marked.
					if ( ( WartelisteFragment.this.checked.length > position ) )
					{
						WartelisteFragment.this.checked[ position ] = checked;
					}

					// Counts the marked rows to choose the visibility of the similarity search
					// item.
					int checkedCount = 0;

					for ( int i = 0; i < WartelisteFragment.this.checked.length; ++i )
					{
						if ( WartelisteFragment.this.checked[ i ] ) ++checkedCount;
					}

					MenuItem item = actionMenu.findItem( R.id.warteliste_context_menu_aehnlichkeitssuche );

					// One mark shows the search item, more than one hides it, and zero leaves it
					// as it was.
					if ( checkedCount == 1 )
					{
						item.setVisible( true );
					}
					else if ( checkedCount > 1 )
					{
						item.setVisible( false );
					}

					( ( Activity ) context ).invalidateOptionsMenu();
				}

				@Override
				public void onDestroyActionMode( ActionMode mode )
				{
					// The rows are unchecked with the mode, so no later reload marks them again.
					checked = new boolean[ 0 ];

					if ( context != null )
					{
						( ( GlobalFragmentStarter ) context ).setActionMode( null );
					}
				}
			} );

			listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
				{
					( ( GlobalFragmentStarter ) context ).playQueueAsync( tracks, position );
				}
			} );
		}
	}

	public void refreshAdapter()
	{
		// The adapter is filled again from the current tracks, and the highlight is set before the
		// change is announced.
		adapter.clear();
		adapter.setSelectedIndex( currentIndex );
		adapter.addAll( tracks );
		adapter.notifyDataSetChanged();
	}

	// Shows the actions at top right
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater menuInflater )
	{
		DebugLog.log( getActivity(), "WartelisteFragment", "onCreateOptionsMenu" );

		// Inflates through the activity's inflater rather than the one passed in; the menu must
		// contain the items that onPrepareOptionsMenu looks up.
		MenuInflater inflater = ( ( Activity ) context ).getMenuInflater();

		inflater.inflate( R.menu.warteliste_menu, menu );

		MenuItem item = menu.findItem( R.id.search );

		if ( item != null )
		{
			Context context = WartelisteFragment.this.context;

			SearchManager searchManager = ( SearchManager ) context.getSystemService( Context.SEARCH_SERVICE );

			SearchView searchView = ( SearchView ) item.getActionView();
			searchView.setSearchableInfo( searchManager.getSearchableInfo( ( ( Activity ) context ).getComponentName() ) );
		}

		super.onCreateOptionsMenu( menu, menuInflater );
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		DebugLog.log( getActivity(), "WartelisteFragment", "onPrepareOptionsMenu" );

		if ( !( ( GlobalFragmentStarter ) context ).isDrawerOpen() )
		{
			// Visibility by count: zero tracks hides all three items, one track hides the move
			// item, and two or more show all.
			if ( tracks.size() == 1 )
			{
				// A single entry whose getId() is 0 cannot be saved as a new list.
				if ( tracks.get( 0 ).getId() == 0 )
				{
					menu.findItem( R.id.warteliste_menu_titel_als_neueliste ).setVisible( false );
					menu.findItem( R.id.aktuellgespielt_menu_titel_verschieben ).setVisible( false );
					menu.findItem( R.id.warteliste_menu_alle_titel_loeschen ).setVisible( true );
				}
				else
				{
					menu.findItem( R.id.warteliste_menu_titel_als_neueliste ).setVisible( true );
					menu.findItem( R.id.aktuellgespielt_menu_titel_verschieben ).setVisible( false );
					menu.findItem( R.id.warteliste_menu_alle_titel_loeschen ).setVisible( true );
				}
			}
			else if ( tracks.size() == 0 )
			{
				menu.findItem( R.id.warteliste_menu_titel_als_neueliste ).setVisible( false );
				menu.findItem( R.id.aktuellgespielt_menu_titel_verschieben ).setVisible( false );
				menu.findItem( R.id.warteliste_menu_alle_titel_loeschen ).setVisible( false );
			}
			else
			{
				menu.findItem( R.id.warteliste_menu_titel_als_neueliste ).setVisible( true );
				menu.findItem( R.id.aktuellgespielt_menu_titel_verschieben ).setVisible( true );
				menu.findItem( R.id.warteliste_menu_alle_titel_loeschen ).setVisible( true );
			}
		}
		else
		{
			// While the drawer is open every item is hidden.
			for ( int i = 0; i < menu.size(); ++i )
			{
				menu.getItem( i ).setVisible( false );
			}
		}
		super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = false;

		DebugLog.log( getActivity(), "WartelisteFragment", "onOptionsItemSelected" );

		long currentActionTime = System.currentTimeMillis();

		// When ClickGuard accepts, any item counts as handled and true is returned, even one not
		// matched below; otherwise false.
		if ( ClickGuard.isOneSecondElapsed( lastActionTime, currentActionTime ) )
		{
			lastActionTime = currentActionTime;

			result = true;

			Intent intent;

			switch ( item.getItemId() )
			{
				case R.id.aktuellgespielt_menu_titel_verschieben :
					intent = new Intent( context, WartelisteTitelVerschieben.class );
					// Request code 0 is handled in onActivityResult( int, int, Intent ), which applies the
					// returned order and reloads.
					intent.putExtra( "AktuellerTitel", currentIndex );
					startActivityForResult( intent, 0 );
					break;
				case R.id.warteliste_menu_alle_titel_loeschen :
					if ( context != null ) showDeleteAllDialog();
					break;
				case R.id.warteliste_menu_titel_als_neueliste :
					MediaLibrary.showCreatePlaylistFromSongsDialog( context, tracks, this );
					break;
				default :
					break;
			}

			return result;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Time in milliseconds of the last action accepted from either menu.
	 */
	long			lastActionTime	= 0;

	/**
	 * Makes the load that follows a fresh creation end by scrolling to the current track.
	 */
	boolean			firstLoad		= false;

	/**
	 * Menu of the running action mode, set in onCreateActionMode and read when selections change.
	 */
	Menu			actionMenu		= null;

	public void showDeleteAllDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setMessage( R.string.warteliste_loeschen_dialog_text ).setTitle( R.string.warteliste_loeschen_dialog_titel );

		builder.setPositiveButton( R.string.global_dialoge_bestaetigen, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int id )
			{
				( ( GlobalFragmentStarter ) context ).clearWaitlistAndShow( WartelisteFragment.this );

				( ( GlobalFragmentStarter ) context ).invalidateOptionsMenu();
			}
		} );

		// A null listener just dismisses the dialog.
		builder.setNegativeButton( R.string.global_dialoge_ablehnen, null );

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		DebugLog.log( getActivity(), "WartelisteFragment", "onActivityResult" );

		switch ( requestCode )
		{
			case 0 :
				switch ( resultCode )
				{
					case Activity.RESULT_OK :
						if ( PermissionCheckerActivity.missingPermissions( getActivity() ) == null )
						{
							data.getStringArrayListExtra( "neueurl" );

							// The new order goes to the activity, and setupAdapter then builds a
							// new adapter and reloads from it.
							ArrayList< Integer > newOrder = data.getIntegerArrayListExtra( "neuePlatzierung" );

							( ( GlobalFragmentStarter ) context ).reorderWaitlistAsync( newOrder );

							setupAdapter();
						}
						return;
					default :
						return;
				}
			default :
				break;
		}
	}

	/**
	 * Carries the loaded state from the background thread into the list; the flag selects whether
	 * marks and scroll row are restored.
	 */
	private class LoadTask extends AsyncTask< Void, Void, Void >
	{
		boolean	restoreSelection	= true;

		public LoadTask( boolean restoreSelection )
		{
			this.restoreSelection = restoreSelection;
		}

		public LoadTask()
		{

		}

		@Override
		protected Void doInBackground( Void... params )
		{
			while ( ( ( GlobalFragmentStarter ) context ).getPlaylistOrEmpty() == null ) ;
			while ( ( ( GlobalFragmentStarter ) context ).isServiceBound() == false ) ;
			while ( ( ( GlobalFragmentStarter ) context ).isServiceInitialized() == false ) ;

			ArrayList< MediaInfo > newTracks = ( ( GlobalFragmentStarter ) context ).getPlaylistOrEmpty();

			if ( newTracks.size() == 1 )
			{
				// A single entry titled "Kein Titel vorhanden." is not taken, so tracks keeps its
				// earlier contents.
				if ( !newTracks.get( 0 ).getTitle().equals( "Kein Titel vorhanden." ) ) tracks = newTracks;
			}
			else
			{
				tracks = newTracks;
			}

			// Read in the background and used only after onPostExecute, on the UI thread.
			currentIndex = ( ( GlobalFragmentStarter ) context ).getCurrentTrackIndex();

			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			super.onPostExecute( result );

			( ( Activity ) context ).invalidateOptionsMenu();

			prepareList();

			refreshAdapter();

			// Order matters. A position stored in the preferences replaces listPosition from the
			// bundle or reload. A scroll to the current track on the first load of a fresh fragment
			// comes last and wins.
			if ( restoreSelection )
			{
				restoreMarkedItems();
				readSavedPosition();
				restoreListPosition();
			}
			else
			{
				// The rows noted for this reload are not restored, so a later load must not mark them.
				markedPositions.clear();
			}

			if ( firstLoad ) scrollTo( currentIndex );

			firstLoad = false;
		}
	}

	public void reloadKeepingState()
	{
		boolean hasSelection = false;

		if ( checked != null )
		{
			for ( int i = 0; i < checked.length; ++i )
			{
				if ( checked[ i ] )
				{
					hasSelection = true;
					break;
				}
			}
		}
		// Only this reload variant stores the scroll row; the others keep the earlier
		// listPosition.
		listPosition = listView.getFirstVisiblePosition();

		restoringState = true;

		if ( hasSelection == true )
		{
			for ( int i = 0; i < checked.length; ++i )
			{
				// Marks are appended, not replaced, so rows noted before and not yet restored are
				// kept as well.
				if ( checked[ i ] ) markedPositions.add( i );
			}
		}

		loadTask = new LoadTask().execute();
	}

	public void reloadWithoutRestore()
	{
		boolean hasSelection = false;

		if ( checked != null )
		{
			for ( int i = 0; i < checked.length; ++i )
			{
				if ( checked[ i ] )
				{
					hasSelection = true;
					break;
				}
			}
		}
		restoringState = true;

		if ( hasSelection == true )
		{
			for ( int i = 0; i < checked.length; ++i )
			{
				if ( checked[ i ] ) markedPositions.add( i );
			}
		}

		// LoadTask(false) clears the rows noted just above instead of checking them again.
		loadTask = new LoadTask( false ).execute();
	}

	public void reloadTracks()
	{
		boolean hasSelection = false;

		if ( checked != null )
		{
			for ( int i = 0; i < checked.length; ++i )
			{
				if ( checked[ i ] )
				{
					hasSelection = true;
					break;
				}
			}
		}
		restoringState = true;

		if ( hasSelection == true )
		{
			for ( int i = 0; i < checked.length; ++i )
			{
				if ( checked[ i ] ) markedPositions.add( i );
			}
		}

		loadTask = new LoadTask().execute();
	}

	public void restoreListPosition()
	{
		listView.setSelection( listPosition );
	}

	private void scrollTo( int index )
	{
		listView.setSelection( index );
	}

	public void restoreMarkedItems()
	{
		// In multiple modal choice mode, checking a row starts the action mode if it is not
		// running. That refills checked and the row count through the listener. The list is
		// emptied so the rows are not applied twice.
		if ( ( markedPositions != null ) && ( markedPositions.size() > 0 ) )
		{
			for ( int i = 0; i < markedPositions.size(); ++i )
			{
				listView.setItemChecked( markedPositions.get( i ), true );
			}

			markedPositions.clear();
		}
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		// getAdapter must not be null here, so the adapter must have been set before state is
		// saved.
		SparseBooleanArray selected = listView.getCheckedItemPositions();

		// Rebuilt from the list view, replacing any rows still waiting from a reload.
		markedPositions.clear();

		for ( int i = 0; i < listView.getAdapter().getCount(); ++i )
		{
			if ( selected.get( i ) == true )
			{
				markedPositions.add( i );
			}
		}

		savedInstanceState.putIntegerArrayList( markedKey, markedPositions );
		savedInstanceState.putInt( positionKey, listView.getFirstVisiblePosition() );

		super.onSaveInstanceState( savedInstanceState );
	}

	private void readSavedPosition()
	{
		if ( context != null )
		{
			SharedPreferences prefs = context.getSharedPreferences( "prefs", Context.MODE_PRIVATE );

			int savedPosition = prefs.getInt( PrefKeys.WARTELISTE_POSITION, -1 );

			// -1 means nothing was stored, and listPosition then keeps its value.
			if ( savedPosition != -1 )
			{
				listPosition = savedPosition;
			}

			// The stored row is used only once.
			prefs.edit().remove( PrefKeys.WARTELISTE_POSITION ).commit();
		}
	}

	public void openVisualisation( String interpret, String album )
	{
		// Album, artist and the view id pass through the default preferences before the activity
		// is asked to show the visualizer.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString( "Albumname", album );
		edit.putString( "Interpretname", interpret );
		edit.putInt( "VisualisierungsID", 2 ); // Aehnlichkeit
		edit.commit();

		( ( GlobalFragmentStarter ) context ).showVisualizer();
	}
}
