/*
 * Runs a background scan that gathers device albums and image folders, merges them, stores the
 * album URLs, computes image features for each cover and writes the albums back, reporting each
 * step to the tutorial activity. The activity binds through LocalBinder, passes itself with
 * setContext and calls startLoading. CoverLoadTask then raises progress from 0 toward
 * progressTotal and publishes after each step; onProgressUpdate and onPostExecute forward this by
 * casting context to TutorialFragmentStarter. Progress, results and the loading flag are fields of
 * the service, so the activity can read them again after it reconnects.
 */
package de.meltevo.free.tutorial;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import de.meltevo.free.cover.ImageFeatures;
import de.meltevo.free.database.AlbumUrlDatabase;
import de.meltevo.free.model.Album;
import de.meltevo.free.tools.MediaLibrary;

import java.util.ArrayList;

public class TutorialCoverBerechnungService extends Service {
	
	Context context = null;
	private final IBinder binder = new LocalBinder();
	
	/**
	 * Counts finished steps out of six; when there is nothing to save, the last three are added at
	 * once.
	 */
	int progress=0;
	int progressTotal=6;
	
	ArrayList<Album> results;
	
	/**
	 * Set true once a task starts running; the activity checks isLoading so that a reconnect does
	 * not start a second task.
	 */
	boolean loading = false;
	
	CoverLoadTask loadTask;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// With cancel(true) the task stops at its next isCancelled check, and AsyncTask then skips
		// onPostExecute.
		loadTask.cancel(true);
	}

	public class LocalBinder extends Binder {
		public TutorialCoverBerechnungService getService() {
			return TutorialCoverBerechnungService.this;
		}
	}

	//Methode die dem Service erlaubt, Methoden der Activity zur Darstellung des Progress aufzurufen
	public void setContext(Context context) {
		this.context = context;		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not recreate this service on its own if its process is killed.
		return START_NOT_STICKY;
	}
	
	public void startLoading(){
		loadTask = new CoverLoadTask();
		loadTask.execute();
	}
	
	public class CoverLoadTask extends AsyncTask<Void, Void, Void>{
		boolean failed = false;
		/**
		 * Every step is guarded by isCancelled, so a cancel takes effect after the current step
		 * has finished.
		 */
		protected Void doInBackground(Void... params) {
			ArrayList<Album> albums = null;
			ArrayList<Album> storedAlbums = null;
			loading = true;
			try {
				if (!isCancelled()){
					albums = loadAlbums();
					progress++;
					publishProgress();
					if (!isCancelled()){
						storedAlbums = loadStoredAlbums();
						progress++;
						publishProgress();
						if (!isCancelled()){
					   // results is assigned only when both lists are non-empty; otherwise it
					   // keeps its earlier value, which is null on a first run.
					   if (albums.size()>0&&storedAlbums.size()>0) 		results = mergeAlbums(albums, storedAlbums);
					   progress++;
					   publishProgress();
					   if (!isCancelled()){
					   // With no merged albums, the save, attach and write steps are skipped.
					   // progress+=3 still brings the count from 3 to 6, so the bar completes.
					   if (results!=null&&results.size()>0){
						   saveAlbumUrls(context, results);
						   progress++;
						   publishProgress();
						   if (!isCancelled()){
						   results = attachCovers(context, results);
						   progress++;
						   publishProgress();
						   if (!isCancelled()){
						   writeAlbums(results);
						   progress++;
						   publishProgress();
						   if (!isCancelled()){
							  }
							 }
							}
					      }else{
					    	  progress+=3;
						      publishProgress();
					      }
					     }
				      }
				   }
				}
			}catch(Exception e){
				// Any exception ends the run, and onPostExecute then opens the main screen instead
				// of showing the finished state.
				failed = true;
			}
			return null;
		}
		
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// context stays null until the activity has called setContext.
			if(context != null){
				((TutorialFragmentStarter)context).updateProgress(progress, progressTotal);
			}
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(context != null&&!failed){
				((TutorialFragmentStarter)context).showFinishedState();
			}else if(context != null&&failed){
				((TutorialFragmentStarter)context).openMainScreen();
			}
		}
	}
		
		private ArrayList<Album> loadAlbums(){
			return MediaLibrary.getAlbumsWithPaths(context);
		}
		
		private ArrayList<Album> loadStoredAlbums(){
			return MediaLibrary.getImageFolders(context);
		}
		
		private ArrayList<Album> mergeAlbums(ArrayList<Album> systemAlbums,ArrayList<Album> storedAlbums){
			return MediaLibrary.attachAlbumArt(systemAlbums, storedAlbums);
		}
		
		public static void saveAlbumUrls(Context context, ArrayList<Album> albums){
			AlbumUrlDatabase adb = new AlbumUrlDatabase(context);
			// The table is cleared before saving, so it holds only this run's albums.
			adb.reset();
			adb.saveAlbums(albums);
			adb.close();
		}

		public static ArrayList<Album> attachCovers(Context context, ArrayList<Album> albums){
			for (int i=0;i<albums.size();i++){
				// The array holds the pixels followed by width and height, as read below. A null
				// result gives the album the reference values instead of computed features.
				int[] cover = ImageFeatures.loadPixels(context, albums.get(i).getCoverPath());
				if (cover!=null){
					// For example, a 100 by 100 cover gives 10002 entries, with the width at index
					// 10000 and the height at 10001.
					int width = cover[cover.length-2];
					int height = cover[cover.length-1];
					albums.get(i).addSample(ImageFeatures.computeFeatures(trimCoverData(cover), width, height));
				}else{
					albums.get(i).addSample(ImageFeatures.getReferenceValues());
				}
			}
			return albums;
		}
		
		private void writeAlbums(ArrayList<Album> albums){
			MediaLibrary.saveAlbums(context, albums);
		}
		
		//Entfernt Breite und Höhe, die in den letzten beiden Einträgen des Arrays stehen
		public static int[] trimCoverData(int[] cover){
			// Copies every entry except the last two, so 10002 entries become 10000 pixels.
			int[] coverdata = new int[cover.length-2];
			for (int i=0;i<coverdata.length;i++){
				coverdata[i]=cover[i];
			}
			return coverdata;
		}

		public boolean isLoading() {
			return loading;
		}

}
