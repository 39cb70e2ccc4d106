/*
 * Shows the details of one song in a list, with its cover image when a cover path is known.
 * onCreate reads the song id and name from the intent extras and, only when no permission is
 * missing, starts a background task. That task loads the song from the media library while a
 * centred progress bar serves as the list's empty view. Back on the UI thread the task stores the
 * song, builds eight key/value rows, removes the progress bar, fills the list and shows the cover.
 * Leaving through the back key or the home button records an aborted view in the shared
 * preferences.
 */
package de.meltevo.free.titeldetails;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.meltevo.free.R;
import de.meltevo.free.model.Duration;
import de.meltevo.free.model.KeyValue;
import de.meltevo.free.model.SongDetails;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

import java.util.ArrayList;

public class Titeldetails extends Activity
{
	RelativeLayout layout = null;
	ListView listView = null;
	ImageView coverView = null;

	int titelId = -1;
	String titelName = null;
	Ladebalken progressBar = null;
	
	SongDetails track = null;

	AsyncTask<Void, Void, Void> loadTask = null;
	
	ArrayList<KeyValue> details = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugLog.log(this, "Titeldetails", "onCreate");

		setContentView(R.layout.titeldetails);

		layout = (RelativeLayout) findViewById(R.id.titeldetails_relativelayout);
		listView = (ListView) findViewById(R.id.titeldetails_listview);
		coverView = (ImageView) findViewById(R.id.titeldetails_albenlogo);

		Bundle extras = getIntent().getExtras();
		titelId = extras.getInt("Titelid");
		titelName = extras.getString("Titelname");

		// With a permission missing nothing is loaded, and onResume, which follows onCreate, then
		// closes the screen.
		if (PermissionCheckerActivity.missingPermissions(this) != null)
		{
			// Nicht fortfahren...
		}
		else
		{
			loadDetails();
		}

		setTitle(titelName);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DebugLog.log(this, "Titeldetails", "onResume");
		// Checked on every resume, so the screen also closes whenever a permission is missing on a
		// later return to it.
		if (PermissionCheckerActivity.missingPermissions(this) != null)
		{
			finish();
		}
	}

	public void showProgress()
	{
		progressBar = new Ladebalken(this);
		// As the empty view, the bar is visible while the list has no adapter; it must also be
		// added to the layout, since setEmptyView does not place a view in the hierarchy.
		listView.setEmptyView(progressBar);
		layout.addView(progressBar);
	}

	public void loadDetails()
	{
		showProgress();
		loadTask = new LoadTask().execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The task keeps its own result; the activity's track only receives it through setTrack in
		 * onPostExecute, which runs on the UI thread after doInBackground.
		 */
		SongDetails track = null;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			track = Titeldetails.this.loadTrack();
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			// Order matters: buildDetailItems and showCover read the activity's track, so setTrack
			// must run first, and showDetails needs the filled details list.
			setTrack(track);
			buildDetailItems();
			removeProgress();
			showDetails();
			showCover();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		DebugLog.log(this, "Titeldetails", "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.titeldetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		DebugLog.log(this, "Titeldetails", "onOptionsItemSelected");
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Sets the aborted-view flag so a later ClickGuard.consumeStartMode call can
				// report -3.
				ClickGuard.markViewAborted(this);
				finish();
				return true;
		}
		return false;
	}

	public SongDetails loadTrack()
	{
		return MediaLibrary.getSongDetails(this, titelId);
	}

	public void showCover()
	{
		// Without a cover path the image view keeps what the layout gives it.
		if (track.getCoverPath() != null)
		{
			Bitmap cover = MediaLibrary.decodeSampledFile(track.getCoverPath(), 200,
				200);
			coverView.setBackgroundResource(android.R.color.transparent);
			coverView.setImageBitmap(cover);
		}
	}

	public void buildDetailItems()
	{
		// Cleared first so a repeated call does not add a second set of eight rows.
		details.clear();
		// Each index 0 to 7 picks one field in fixed order: title, artist, composer, album,
		// length, path, track number and year.
		for (int i = 0; i < 8; i++)
		{
			KeyValue keyValue = new KeyValue();
			
			switch (i)
			{
				case 0:
					// Titel:
					keyValue.setKey(getString(R.string.titelinfo_titeltext));
					keyValue.setValue(track.getTitle());
					break;
				case 1:
					// Interpret:
					keyValue.setKey(getString(R.string.titelinfo_interprettext));
					keyValue.setValue(track.getArtist());
					break;
				case 2:
					// Komponist:
					keyValue.setKey(getString(R.string.titelinfo_komponisttext));
					keyValue.setValue(track.getComposer());
					break;
				case 3:
					// Album:
					keyValue.setKey(getString(R.string.titelinfo_albumtext));
					keyValue.setValue(track.getAlbum());
					break;
				case 4:
					// Länge:
					keyValue.setKey(getString(R.string.titelinfo_laengetext));
					keyValue.setValue(new Duration(track.getDuration()).format());
					break;
				case 5:
					// Speicherort:
					keyValue.setKey(getString(R.string.titelinfo_speicherort));
					keyValue.setValue(track.getPath());
					break;
				case 6:
					// Titelnummer auf dem Album:
					keyValue.setKey(getString(R.string.titelinfo_titelnummer_auf_album));
					// Concatenating with an empty string turns the track number into text.
					keyValue.setValue("" + track.getTrackNumber());
					break;
				case 7:
					// Jahr:
					keyValue.setKey(getString(R.string.titelinfo_jahr));
					keyValue.setValue("" + track.getYear());
					break;
			}
			details.add(keyValue);
		}
	}

	public void removeProgress()
	{
		layout.removeView(progressBar);
	}

	public void showDetails()
	{
		// The 999 passes through to ArrayAdapter, while the overridden getView inflates its own
		// row layout.
		DetailAdapter adapter = new DetailAdapter(this, 999, details);
		listView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed()
	{
		// Records the aborted view before the default back handling closes the activity.
		ClickGuard.markViewAborted(this);
		super.onBackPressed();
	}

	public void setTrack(SongDetails track)
	{
		this.track = track;
	}
}
