/*
 * Binds Album entries to recycled list rows. The constructor registers a default cover bitmap with
 * the shared CoverLoader. getView inflates a row only when none can be reused, caches its three
 * text views and cover view in a ViewHolder stored as the row's tag, then fills them for the album
 * at the given position and asks CoverLoader to load that album's cover at 150 by 150.
 */
package de.meltevo.free.visualisierung;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.Album;
import de.meltevo.free.tools.CoverLoader;

import java.util.List;

public class AlbumEntryAdapter extends ArrayAdapter<Album> {
	private Context context;
	private final LayoutInflater inflater;
	private List<Album> items;
	
	/**
	 * The default cover goes to the shared CoverLoader instance each time an adapter is built, so
	 * a later adapter replaces what an earlier one set.
	 */
	public AlbumEntryAdapter(Context context, int resource, List<Album> objects) {
		super(context, resource, objects);
		items = objects;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(context.getResources(), R.drawable.global_standardcover));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// children are looked up once; a reused row gets them back from its tag without calling
		// findViewById again.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.visualisierung_dreieck_bildauswahl_listview_eintrag, null);
			TextView linie1 = (TextView)convertView.findViewById(R.id.visualisierung_dreieck_bildauswahl_liste_eintrag_design_namenlinie);
            TextView linie2 = (TextView)convertView.findViewById(R.id.visualisierung_dreieck_bildauswahl_liste_eintrag_design_interpretlinie);
            TextView linie3 = (TextView)convertView.findViewById(R.id.visualisierung_dreieck_bildauswahl_liste_eintrag_design_titeldesalbumslinie);
            ImageView cover = (ImageView)convertView.findViewById(R.id.visualisierung_dreieck_bildauswahl_liste_eintrag_design_albencover);
            
            holder = new ViewHolder();
            holder.nameView = linie1;
            holder.artistView = linie2;
            holder.sampleTitleView = linie3;
            holder.cover = cover;
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Reads the list passed to the constructor, which is the same list handed to the
		// superclass, so position must be within its size.
		Album entry = this.items.get(position);
		holder.nameView.setText(entry.getAlbumName());
		holder.artistView.setText(entry.getInterpret());
		holder.sampleTitleView.setText("Titel: " + entry.getSampleTitle() + ", ...");
		// Every rebind overwrites the tag with the current album's path, so a recycled row carries
		// the path of the album it now shows.
		holder.cover.setTag(entry.getCoverPath());
		CoverLoader.INSTANCE.loadCover(entry.getCoverPath(), holder.cover, 150, 150);
		
		return convertView;
	}
	
	private static class ViewHolder {
		public ImageView cover;
		public TextView nameView, artistView, sampleTitleView;
	}
}
