/*
 * Binds each MediaInfo of a playlist to a list row that shows title, artist, album, formatted
 * duration and a cover image. The constructor puts the app's default cover into the shared
 * CoverLoader singleton, so every new adapter replaces the default the loader holds. getView then
 * passes each row's cover view and cover path to that loader at 150 by 150. Rows follow the
 * view-holder scheme: a row's child views are looked up once, when it is inflated, and reused
 * through the row's tag.
 */
package de.meltevo.free.playlists;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.Duration;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.tools.CoverLoader;

import java.util.List;

public class PlaylistContentAdapter extends ArrayAdapter<MediaInfo> {

	private List<MediaInfo> items;
	private final LayoutInflater inflater;
	private Context context;

	public PlaylistContentAdapter(final Context context, final int textViewResourceId,
			final List<MediaInfo> items) {
		super(context, textViewResourceId, items);

		// items is the same list object passed to ArrayAdapter, so clear and addAll on the adapter
		// change what getView reads.
		this.items = items;
		this.context = context;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Standardcover bestimmen
		CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(context.getResources(), R.drawable.global_standardcover));
	}

	@Override
	public View getView(final int position, final View convertView, 
			final ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no row to recycle. A new row is then inflated and its
		// five child views are kept in a ViewHolder on the row's tag. A recycled row already
		// carries its holder, so findViewById runs only once per row.
		View rowView = convertView;

		// Zellenlayout einbinden
		if (convertView == null) {
			rowView = inflater.inflate(
					R.layout.playlists_inhalt_einer_playlist_liste_eintrag_design, null);

			TextView title = (TextView) rowView
					.findViewById(R.id.playlists_inhalt_einer_playlist_listeneintrag_titellinie);
			TextView artist = (TextView) rowView
					.findViewById(R.id.playlists_inhalt_einer_playlist_listeneintrag_interpretlinie);
			TextView album = (TextView) rowView
					.findViewById(R.id.playlists_inhalt_einer_playlist_listeneintrag_albumlinie);
			TextView length = (TextView) rowView
					.findViewById(R.id.playlists_inhalt_einer_playlist_listeneintrag_titellaengelinie);
			ImageView cover = (ImageView) rowView
					.findViewById(R.id.playlists_inhalt_einer_playlist_listeneintrag_logo);

			holder = new ViewHolder();
			holder.title = title;
			holder.artist = artist;
			holder.album = album;
			holder.length = length;
			holder.cover = cover;
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// The position indexes the adapter's backing list, so it always lies within the count the
		// adapter reports.
		MediaInfo medium = items.get(position);

		// Informationen in die Liste einsetzen
		holder.title.setText(medium.getTitle());
		holder.artist.setText(medium.getArtist());
		holder.album.setText(medium.getAlbum());
		Duration length = new Duration(medium.getDuration());
		holder.length.setText(length.format());

		// Cover nachladen
		holder.cover.setTag(medium.getCoverPath());
		// The cover view is tagged with the path just before the load. A recycled row's image view
		// therefore carries the path of the item it now shows, not the path of the item it showed
		// before.
		CoverLoader.INSTANCE.loadCover(medium.getCoverPath(), holder.cover, 150,
				150);

		return rowView;
	}

	private static class ViewHolder {
		public TextView title;
		public TextView artist;
		public TextView album;
		public TextView length;
		public ImageView cover;
	}
}
