package de.meltevo.free.sync;

import android.content.Context;
import android.os.AsyncTask;

import de.meltevo.free.model.Album;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tutorial.TutorialCoverBerechnungService;

import java.util.ArrayList;

/**
 * The background sync: runs the tutorial's cover scan
 * (TutorialCoverBerechnungService) again in the background, without a screen, so the cover store
 * and the colour features follow the music library.
 */
public class SyncManager {

	Context context;
	SyncTask syncTask = null;

	public SyncManager(GlobalFragmentStarter activity) {
		context = activity.getApplicationContext();
	}

	/**
	 * Only the first call starts the scan.
	 */
	public void start() {
		if (syncTask == null) {
			syncTask = new SyncTask();
			// Runs beside the list loads instead of queueing ahead of them.
			syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Safe before start and when called again; the scan ends at its next step.
	 */
	public void stop() {
		if (syncTask != null) {
			syncTask.cancel(false);
		}
	}

	private class SyncTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			// The steps and conditions of CoverLoadTask; each step runs only while not cancelled.
			try {
				ArrayList<Album> albums = MediaLibrary.getAlbumsWithPaths(context);
				if (isCancelled()) return null;
				ArrayList<Album> storedAlbums = MediaLibrary.getImageFolders(context);
				if (isCancelled() || albums.size() == 0 || storedAlbums.size() == 0) return null;
				ArrayList<Album> results = MediaLibrary.attachAlbumArt(albums, storedAlbums);
				if (isCancelled() || results.size() == 0) return null;
				TutorialCoverBerechnungService.saveAlbumUrls(context, results);
				if (isCancelled()) return null;
				TutorialCoverBerechnungService.attachCovers(context, results);
				if (!isCancelled()) MediaLibrary.saveAlbums(context, results);
			} catch (Exception e) {
				DebugLog.log(context, "SyncManager", "Sync fehlgeschlagen: " + e.getMessage());
			}
			return null;
		}
	}
}
