/*
 * Builds the song rows of one folder's contents from a list of MediaInfo. getView inflates a row
 * only when no recycled view is passed and caches its five child views in a ViewHolder kept as the
 * row's tag. On every call it rebinds the text and cover from the item at that position. Covers go
 * through the shared CoverLoader singleton.
 */
package de.meltevo.free.ordner;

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

/**
 * One row per song of a folder. The interpret line shows getArtist(), the album line getAlbum(), and
 * the length a Duration built from getDuration().
 */
public class OrdnerInhaltAdapter extends ArrayAdapter<MediaInfo> {

	private Context context = null;
	private List<MediaInfo> items = null;
	private final LayoutInflater inflater;

	public OrdnerInhaltAdapter(Context context, int textViewResourceId,
                               List<MediaInfo> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Sets the default cover on the shared CoverLoader, so it affects every user of that
		// singleton; the folder list adapter sets the same drawable.
		CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.navigationdrawer_ordnerbutton));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder = null;
		if (vi == null) {
			// Inflated without a parent, so this call does not apply the layout parameters of the
			// row's XML root.
			vi = this.inflater.inflate(
					R.layout.ordner_inhalt_eines_ordners_liste_eintrag_design,
					null);

			TextView listeneintragTitelLinie = (TextView) vi
					.findViewById(R.id.ordner_inhalt_eines_ordners_listeneintrag_titellinie);

			TextView listeneintragInterpretLinie = (TextView) vi
					.findViewById(R.id.ordner_inhalt_eines_ordners_listeneintrag_interpretlinie);

            TextView listeneintragAlbumLinie = (TextView) vi
                    .findViewById(R.id.ordner_inhalt_eines_ordners_listeneintrag_albumlinie);

            TextView listeneintragTitelLaengeLinie = (TextView) vi
                    .findViewById(R.id.ordner_inhalt_eines_ordners_listeneintrag_titellaengelinie);

			ImageView listeneintragImage = (ImageView) vi
					.findViewById(R.id.ordner_inhalt_eines_ordners_listeneintrag_logo);

			holder = new ViewHolder();
			holder.titel = listeneintragTitelLinie;
			holder.interpret = listeneintragInterpretLinie;
            holder.album = listeneintragAlbumLinie;
            holder.titelLaenge = listeneintragTitelLaengeLinie;
			holder.logo = listeneintragImage;
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

        // Reads from the list given to the constructor, which is the list ArrayAdapter shows, so
        // positions match.
        MediaInfo m = this.items.get(position);

        holder.titel.setText(m.getTitle());
        holder.interpret.setText(m.getArtist());
        holder.album.setText(m.getAlbum());
        Duration audioTrackDuration = new Duration(m.getDuration());
        holder.titelLaenge.setText(audioTrackDuration.format());
        // The tag is set on every bind, recycled rows included, so it always carries the cover
        // path of the song now shown; covers are requested at 150 by 150.
        holder.logo.setTag(m.getCoverPath());
        CoverLoader.INSTANCE.loadCover(m.getCoverPath(), holder.logo, 150, 150);
		return vi;
	}

	private static class ViewHolder {
		public ImageView logo;
		public TextView titel, interpret, album, titelLaenge;
	}
}
