/*
 * Builds one row per folder card for the folder list. It reuses recycled rows through a ViewHolder
 * kept in the row tag, and on every getView call it rebinds the path, the sample-title line and
 * the cover.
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
import de.meltevo.free.model.Card;
import de.meltevo.free.tools.CoverLoader;

import java.util.List;

/**
 * One row per folder card. The cover is keyed by getCoverPath(), the text line by getSampleTitle().
 */
public class OrdnerListAdapter extends ArrayAdapter<Card> {
	private Context context = null;
	private List<Card> items = null;
	private final LayoutInflater inflater;

	public OrdnerListAdapter(Context context, int textViewResourceId,
                             List<Card> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Changes the default cover on the shared CoverLoader singleton, for all of its users.
		CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.navigationdrawer_ordnerbutton));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder = null;
		if (vi == null) {
			vi = this.inflater.inflate(
					R.layout.ordner_listview_eintrag_design, null);
			TextView listeneintragOrdnernameLinie = (TextView) vi
					.findViewById(R.id.ordner_liste_eintrag_design_namelinie);
			TextView listeneintragInOrdnerTitelLinie = (TextView) vi
					.findViewById(R.id.ordner_liste_eintrag_design_titelinordnerlinie);
			ImageView listeneintragOrdnerCoverImage = (ImageView) vi
					.findViewById(R.id.ordner_liste_eintrag_design_albencover);
			holder = new ViewHolder();
			holder.ordnername = listeneintragOrdnernameLinie;
			holder.titelInOrdner = listeneintragInOrdnerTitelLinie;
			holder.cover = listeneintragOrdnerCoverImage;
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		// Reads the list passed to the constructor, which is the same list that ArrayAdapter's
		// clear and addAll change.
		Card o = this.items.get(position);
		// The name line shows the card's path; the lower line wraps the sample title, so "Intro"
		// becomes "Titel: Intro, ...".
		holder.ordnername.setText(o.getPath());
        holder.titelInOrdner.setText("Titel: " + o.getSampleTitle() + ", ...");
		// Tagged on every bind, so a recycled row carries the current card's cover path; covers
		// are requested at 150 by 150.
		holder.cover.setTag(o.getCoverPath());
		CoverLoader.INSTANCE.loadCover(o.getCoverPath(),holder.cover,150,150);
		return vi;
	}

	private static class ViewHolder {
		public ImageView cover;
		public TextView ordnername, titelInOrdner;
	}
}
