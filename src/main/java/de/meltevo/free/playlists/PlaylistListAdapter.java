/*
 * Binds each Download, which here stands for one playlist, to a list row. The row shows the
 * playlist's name, its track count followed by " Titel", and a "Titel: " line with its preview
 * text. Rows use the view-holder scheme: the labels are looked up once when a row is inflated and
 * reused through the row's tag.
 */
package de.meltevo.free.playlists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.Download;

import java.util.List;

public class PlaylistListAdapter extends ArrayAdapter<Download> {

	private List<Download> items;
	private final LayoutInflater inflater;
	private Context context;

	public PlaylistListAdapter(final Context context, final int textViewResourceId,
			final List<Download> items) {
		super(context, textViewResourceId, items);

		this.items = items;
		this.context = context;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, final View convertView, 
			final ViewGroup parent) {
		ViewHolder holder = null;
		View rowView = convertView;

		// Zellenlayout einbinden
		if (convertView == null) {
			// Only a newly inflated row searches for its three labels. A recycled row gets them
			// back from its tag.
			rowView = inflater.inflate(
					R.layout.playlists_listview_eintrag_design, null);

			TextView name = (TextView) rowView
					.findViewById(R.id.playlists_namelinie);
			TextView menge = (TextView) rowView
					.findViewById(R.id.playlist_anzahllinie);
			TextView vorschau = (TextView) rowView
					.findViewById(R.id.playlist_leerelinie);

			holder = new ViewHolder();
			holder.title = name;
			holder.trackCount = menge;
			holder.previewLabel = vorschau;
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// items is the list handed to ArrayAdapter, so the fragment's clear and addAll calls on
		// the adapter change what this reads.
		Download playlist = items.get(position);

		// Informationen in die Liste einsetzen
		holder.title.setText(playlist.getName());
		// The track count is shown as a number, e.g. 12 gives "12 Titel".
		holder.trackCount.setText(playlist.getTrackCount() + " Titel");
		// String concatenation turns a null preview into the text "Titel: null".
		holder.previewLabel.setText("Titel: " + playlist.getPreview());

		return rowView;
	}

	private static class ViewHolder {
		public TextView title;
		public TextView trackCount;
		public TextView previewLabel;
	}
}
