/*
 * Shows the now-playing screen and passes its button and seek-bar input to the host activity,
 * which must be both an Activity and a GlobalFragmentStarter. onCreateView inflates the layout and
 * lays a loading bar over it. Each onResume with no missing permission starts a
 * CurrentPlaylistLoadTask, and onPause cancels it. That task finds the views and waits in the
 * background until the host reports a bound and initialized service. It then hands the fragment to
 * loadFragmentInBackground and removes the loading bar. After that the host pushes state in
 * through updateTrackInfo, updateProgress and the set…Selected methods, while user actions go out
 * through the host's playback calls.
 */
package de.meltevo.free.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.equalizer.Equalizer;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

public class PlayerFragment extends Fragment
{
	/**
	 * Host activity, set in onCreateView. Every listener and the load task cast it to
	 * GlobalFragmentStarter, and onCreateView casts it to Activity to reach the action bar.
	 */
	Context activity = null;
	
	RelativeLayout rootView = null;
	LayoutInflater inflater = null;
	
	Button playButton = null;
	Button repeatButton = null;
	Button shuffleButton = null;
	Button forwardButton = null;
	Button backwardButton = null;
	Button playlistButton = null;
	SeekBar progressBar = null;
	TextView artistView = null;
	TextView albumView = null;
	TextView timeView = null;
	TextView titleView = null;
	TextView trackCountView = null;
	ImageView coverView = null;
	
	/**
	 * Added to rootView only in onCreateView and removed only by a load task that finishes
	 * uncancelled, so after a cancel in onPause it stays shown until a later task completes.
	 */
	Ladebalken loadingBar = null;
	/**
	 * Most recently started load. onPause cancels it so its busy-wait loops stop.
	 */
	AsyncTask<Void,Void,Void> loadTask = null;
	
	/**
	 * Last position the user dragged the seek bar to, in the bar's own units, which updateProgress
	 * treats as milliseconds. onStopTrackingTouch sends it to the host.
	 */
	int seekPosition = 0;
	
	////////////////////////////////////////////////////////////////////
	//////////                  Initialization              ////////////
	////////////////////////////////////////////////////////////////////
	
	public static final PlayerFragment newInstance( Context context )
	{
		// Returns a fragment with no arguments. Views are built in onCreateView and filled only
		// after the load task finishes.
		return new PlayerFragment();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
		activity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.player,container, false);
		// Needed so this fragment receives onOptionsItemSelected calls for the equalizer item.
		setHasOptionsMenu(true);
		((Activity) activity).getActionBar().setTitle(getString(R.string.actionbar_tab_player));
		
		// The loading bar covers the player views until CurrentPlaylistLoadTask.onLoaded removes
		// it.
		showLoadingBar();
		
		DebugLog.log(getContext(),"PlayerFragment","onCreateView");
		return rootView;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		DebugLog.log(getContext(),"PlayerFragment","onResume");
		
		// A null result means no permission is missing. Otherwise no task runs and the loading bar
		// stays.
		if (PermissionCheckerActivity.missingPermissions(getActivity()) == null)
		{	DebugLog.log(getContext(),"PlayerFragment","AktuellePlaylistLadenTask in onResume");	
			loadTask = new CurrentPlaylistLoadTask().execute();	}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		DebugLog.log(getContext(),"PlayerFragment","onPause");
		// cancel(true) makes isCancelled() true, which ends the wait loops in doInBackground and
		// keeps onLoaded from registering the fragment.
		if (loadTask != null)
		{	loadTask.cancel(true);	DebugLog.log(getContext(),"PlayerFragment","datenladentask in onPause bricht ab");	}
	}
	
	public void showLoadingBar()
	{
		loadingBar = new Ladebalken(activity);
		rootView.addView(loadingBar);
		DebugLog.log(getContext(),"PlayerFragment","ladebalkenAnzeigen");
	}
	
	/**
	 * Looks up every view and attaches its listener. It runs from onPreExecute and again from
	 * areViewsReady on every pass of the wait loop, so the fields and listeners are replaced each
	 * time.
	 */
	public void setupViews()
	{
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		playButton = (Button) rootView.findViewById(R.id.player_playButton);
		playButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DebugLog.log(getContext(),"PlayerFragment","Playbutton wurde gedrückt");
				// Selected means playing, so a tap on a selected button pauses. The host is told
				// first and the button flipped after.
				if (playButton.isSelected())
				{	((GlobalFragmentStarter) activity).pausePlayback();
					setPlayButtonSelected(false);	}
				else
				{	((GlobalFragmentStarter) activity).resumePlayback();
					setPlayButtonSelected(true);	}
			}
		});
		
		repeatButton = (Button) rootView.findViewById(R.id.player_wiederholungsbutton);
		repeatButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((GlobalFragmentStarter) activity).toggleRepeat();
				// The host toggles its own flag and the button is flipped locally without reading
				// that flag back. updateTrackInfo later overwrites it with the host's repeat
				// value.
				if (repeatButton.isSelected())
					setRepeatButtonSelected(false);
				else
					setRepeatButtonSelected(true);
			}
		});
		
		shuffleButton = (Button) rootView.findViewById(R.id.player_zufallsbutton);
		shuffleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((GlobalFragmentStarter) activity).toggleShuffle();
				// Same local flip as the repeat button. updateTrackInfo resets it from the host's
				// shuffle value.
				if (shuffleButton.isSelected())
					setShuffleButtonSelected(false);
				else
					setShuffleButtonSelected(true);
			}
		});
		
		forwardButton = (Button) rootView.findViewById(R.id.player_forwardButton);
		forwardButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	((GlobalFragmentStarter) activity).skipToNextTrack();	}
		});
		
		backwardButton = (Button) rootView.findViewById(R.id.player_backwardButton);
		backwardButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	((GlobalFragmentStarter) activity).skipToPreviousTrack();	}
		});
		
		playlistButton = (Button) rootView.findViewById(R.id.player_aktuelleplaylistbutton);
		playlistButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	((GlobalFragmentStarter) activity).zeigeSeiteAn(1);	}
		});

		progressBar = (SeekBar) rootView.findViewById(R.id.player_fortschrittsbalken);
		progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
            public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
			{
				// Only user drags update the time text and seekPosition. Progress set through
				// updateProgress arrives with fromUser false and is ignored here.
				if (fromUser)
				{	updateProgress(progress, seekBar.getMax());
					seekPosition = progress;	}
			}
			// A drag takes three steps: touch start stops the host's progress timer, each user
			// move records seekPosition, and release seeks there and only then restarts the timer.
			@Override
            public void onStartTrackingTouch(SeekBar seekBar)
			{	((GlobalFragmentStarter) activity).stopProgressTimer();	}
			@Override
            public void onStopTrackingTouch(SeekBar seekBar)
			{	((GlobalFragmentStarter) activity).seekTo(seekPosition);
				((GlobalFragmentStarter) activity).startProgressTimer();	}
		});
		
		artistView = (TextView) rootView.findViewById(R.id.player_interpret);
		albumView = (TextView) rootView.findViewById(R.id.player_album);
		titleView = (TextView) rootView.findViewById(R.id.player_titel);
		coverView = (ImageView) rootView.findViewById(R.id.player_logo);
		timeView = (TextView) rootView.findViewById(R.id.player_zeitanzeige);
		trackCountView = (TextView) rootView.findViewById(R.id.player_anzahl_titel_anzeige);
		DebugLog.log(getContext(),"PlayerFragment","anzeigeVorbereiten");
	}
	
	//////////////////////////////////////////////////
	//////////          Ansicht           ////////////
	//////////////////////////////////////////////////
	
	public void updateTrackInfo(MediaInfo song,int position,int totalsongs,boolean repeat,boolean shuffle)
	{
		// Requires setupViews to have run. Unlike updateProgress, nothing here checks the view
		// fields for null.
		titleView.setText(song.getTitle());
		albumView.setText(song.getAlbum());
		artistView.setText(song.getArtist());
		
		// A null cover path, or a file that fails to decode, falls back to the standard cover.
		if (song.getCoverPath() == null)
			coverView.setImageResource(R.drawable.global_standardcover);
		else
		{	Bitmap bitmap = MediaLibrary.decodeSampledFile(song.getCoverPath(), coverView.getWidth(), coverView.getHeight());
			if (bitmap != null)
				coverView.setImageBitmap(bitmap);
			else
				coverView.setImageResource(R.drawable.global_standardcover);
		}
		// position is zero-based, so position 0 of 12 songs shows as "1 / 12".
		trackCountView.setText(""+(position+1)+" / "+totalsongs);
		// Repeat and shuffle are set from the host's values, overriding any local flips made by
		// their click handlers.
		repeatButton.setSelected(repeat);
		shuffleButton.setSelected(shuffle);
		DebugLog.log(getContext(),"PlayerFragment","anzeigeAktualisieren");
	}
	
	public void updateProgress(int progress,int max)
	{
		// progressBar stays null until setupViews runs, so earlier calls are dropped.
		if (progressBar != null)
		{	progressBar.setMax(max);
			progressBar.setProgress(progress);
			
			// Values are milliseconds. A max of 245000 gives 4 minutes and (245000 - 240000) /
			// 1000 = 5 seconds, and leftover milliseconds are truncated.
			int totalMinutes = max/60000;
			int totalSeconds = (max-totalMinutes*60000)/1000;
			int progressMinutes = progress/60000;
			int progressSeconds = (progress-progressMinutes*60000)/1000;
			timeView.setText(formatTime(totalMinutes,totalSeconds,progressMinutes,progressSeconds));	}
	}
	
	public String formatTime(int totalMinutes,int totalSeconds,int progressMinutes,int progressSeconds)
	{
        // Builds "progress word total", with the word taken from the player_zeitanzeige_von_wort
        // string. Minutes are unpadded and seconds padded to two digits, so progress 1 min 1 s
        // with total 4 min 5 s gives "1:01 … 4:05".
        String result = ""+progressMinutes+":";
        
        // Both branches produce two digits: 0 gives "00", 7 gives "07", 42 stays "42".
        if (progressSeconds == 0)
            result += "00";
        else
            if (progressSeconds < 10)
                result += "0"+progressSeconds;
            else
                result += progressSeconds;
        
        result += " "+getString(R.string.player_zeitanzeige_von_wort)+" ";
        
        result += totalMinutes+":";
        
        if (totalSeconds == 0)
            result += "00";
        else
            if (totalSeconds < 10)
                result += "0"+totalSeconds;
            else
                result += totalSeconds;
        
        return result;
    }
	
	public boolean areViewsReady()
	{
		// Re-runs setupViews on each call, so each poll from doInBackground looks the views up
		// again before checking that all thirteen fields are set.
		setupViews();
		return (artistView != null    &&
				albumView != null     &&
				titleView != null     &&
				coverView != null     &&
				timeView != null      &&
				trackCountView != null&&
				playButton != null    &&
				repeatButton != null  &&
				shuffleButton != null &&
				forwardButton != null &&
				backwardButton != null&&
				playlistButton != null&&
				progressBar != null   );
	}
	
	public void setPlayButtonSelected(boolean selected)
	{	playButton.setSelected(selected);	}
	public void setRepeatButtonSelected(boolean selected)
	{	repeatButton.setSelected(selected);	}
	public void setShuffleButtonSelected(boolean selected)
	{	shuffleButton.setSelected(selected);	}
	
	//////////////////////////////////////////////////
	//////////           Menü             ////////////
	//////////////////////////////////////////////////
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		DebugLog.log(getContext(),"PlayerFragment","onOptionsItemselected");
		switch(item.getItemId())
		{
		case R.id.player_menu_equalizer: openEqualizer();
			break;
		}
		
		// Returns true for every item, including ones the switch does not handle, so the event
		// counts as consumed here.
		return true;
    }
	
	public void openEqualizer()
	{
		startActivity(new Intent(activity,Equalizer.class));
	}
	
	//////////////////////////////////////////////////
	//////////      Datenladen Task       ////////////
	//////////////////////////////////////////////////
	
	private class CurrentPlaylistLoadTask extends AsyncTask<Void,Void,Void>
	{
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Finds the views on the UI thread before doInBackground starts polling.
			setupViews();
		}
		protected Void doInBackground(Void... params)
		{
			// Waits in this order: service bound, views found, service initialized. onLoaded runs only
			// after all three hold. A cancel from onPause ends the waiting, so the task does not
			// hold the serial executor; onResume starts a new one.
			while ( ! isCancelled() && ! ((GlobalFragmentStarter) activity).isServiceBound() ) { }
			while ( ! isCancelled() && ! areViewsReady() ) { }
			while ( ! isCancelled() && ! ((GlobalFragmentStarter) activity).isServiceInitialized() ) { }
			
			return null;
		}
		
		protected void onPostExecute(Void noResult)
		{	onLoaded(noResult);	}
		protected void onLoaded(Void noResult)
		{
			// super.onPostExecute is called from here because onPostExecute only delegates to this
			// method.
			super.onPostExecute(noResult);
			
			/* Filtere Fälle, in denen schon kein aktuelles Objekt mehr für das 
			   Fragment benötigt wird (z.B. nach onPause). Dann breche ab ohne 
			   dem Fragmentstarter die nun geladenen Daten zu "melden". */
			if ( ! isCancelled() )
			{
				DebugLog.log(getContext(),"PlayerFragment","AktuellePlaylistLadenTask liefert Inhalte für PlayerFragment aus");
				((GlobalFragmentStarter) activity).loadFragmentInBackground(PlayerFragment.this);	
			
				// Removal sits inside the cancel check, so a cancelled task leaves the bar for the
				// next task to remove.
				rootView.removeView(loadingBar);
			}
		}
	}
}
