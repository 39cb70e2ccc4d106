/*
 * Builds one list row per MediaInfo, showing its title, artist, album, formatted duration and a
 * cover thumbnail. Rows are recycled through a ViewHolder kept in each row's tag, so findViewById
 * runs only when a row is first inflated. Covers come from the shared CoverLoader at 150 by 150,
 * and the constructor sets its fallback bitmap.
 */
package de.meltevo.free.interpreten;

import android.content.Context;
import android.graphics.Bitmap;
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

public class TrackAdapter extends ArrayAdapter<MediaInfo>
{
	private final LayoutInflater inflater;
	private List<MediaInfo> tracks;

	private Context context;

	/**
	 * Each new adapter decodes the fallback bitmap again and sets it on the CoverLoader.INSTANCE
	 * singleton, so the last adapter built decides the default cover for all users of the loader.
	 */
	public TrackAdapter(Context context, int textViewResourceId, List<MediaInfo> tracks)
	{
		super(context, textViewResourceId, tracks);
		this.tracks = tracks;
		this.context = context;

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Bitmap fallback_cover = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigationdrawer_interpretenbutton);
		CoverLoader.INSTANCE.setDefaultCover(fallback_cover);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a row is inflated and its
		// views are cached once in a new holder.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.interpret_inhalt_eines_interprets_liste_eintrag_design, null);

			TextView titleView = (TextView) convertView.findViewById(R.
					id.interpret_inhalt_eines_interprets_listeneintrag_titellinie);

			TextView artistView = (TextView) convertView.findViewById(R.
					id.interpret_inhalt_eines_interprets_listeneintrag_interpretlinie);

			TextView albumView = (TextView) convertView.findViewById(R.
					id.interpret_inhalt_eines_interprets_listeneintrag_albumlinie);

			TextView durationView = (TextView) convertView.findViewById(R.
					id.interpret_inhalt_eines_interprets_listeneintrag_titellaengelinie);

			ImageView thumbnail = (ImageView) convertView.findViewById(R.
					id.interpret_inhalt_eines_interprets_listeneintrag_logo);


			holder = new ViewHolder();
			holder.titleView = titleView;
			holder.artistView = artistView;
			holder.albumView = albumView;
			holder.durationView = durationView;
			holder.thumbnail = thumbnail;

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Reads from the list passed to the constructor, which is also the list given to the
		// superclass, so both see the same items.
		MediaInfo info = tracks.get(position);
		holder.titleView.setText(info.getTitle());
		holder.artistView.setText(info.getArtist());
		holder.albumView.setText(info.getAlbum());
		holder.durationView.setText(new Duration(info.getDuration()).format());

		// The tag records which cover path this recycled view last requested.
		holder.thumbnail.setTag(info.getCoverPath());
		CoverLoader.INSTANCE.loadCover(info.getCoverPath(), holder.thumbnail, 150, 150);

		return convertView;
	}

	private static class ViewHolder
	{
		public ImageView thumbnail;
		public TextView titleView;
		public TextView artistView;
		public TextView albumView;
		public TextView durationView;
	}
}
