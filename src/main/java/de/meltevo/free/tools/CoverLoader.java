package de.meltevo.free.tools;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * The cover loader shared by all list adapters. The last default cover set counts for
 * every list; covers are decoded off the UI thread.
 */
public enum CoverLoader {
	INSTANCE;

	private Bitmap defaultCover;

	public void setDefaultCover(Bitmap defaultCover) {
		this.defaultCover = defaultCover;
	}

	/**
	 * Shows the default cover at once, then the decoded file if the view's tag still equals path
	 * (rows are recycled). A null or unreadable path keeps the default.
	 */
	public void loadCover(final String path, final ImageView view, final int reqWidth, final int reqHeight) {
		view.setImageBitmap(defaultCover);
		if (path == null) return;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return MediaLibrary.decodeSampledFile(path, reqWidth, reqHeight);
			}

			@Override
			protected void onPostExecute(Bitmap cover) {
				if (cover != null && path.equals(view.getTag())) view.setImageBitmap(cover);
			}
		}.execute();
	}
}
