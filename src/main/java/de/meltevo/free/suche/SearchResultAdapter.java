/*
 * Fills each search result row with a track's title, artist, album, formatted duration and cover.
 * Rows are recycled through a ViewHolder stored as the row tag, so child views are looked up only
 * when a row is first inflated and are reused afterwards. Cover images go through the shared
 * CoverLoader.INSTANCE, whose default cover is set from the global_standardcover drawable each
 * time an adapter is constructed.
 */
package de.meltevo.free.suche;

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
 * Adapter für die Darstellung der Suchergebnisse.
 */
public class SearchResultAdapter extends ArrayAdapter<MediaInfo> {

    private List<MediaInfo> entries;
    private Context context;

    private final LayoutInflater inflater;

    public SearchResultAdapter(Context context, int textViewResourceId,
                               List<MediaInfo> objects) {
        super(context, textViewResourceId, objects);

        entries = objects;
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Set before any getView call can request a cover; constructing another adapter sets the
        // default again on the shared singleton.
        CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(context.getResources(), R.drawable.global_standardcover));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Only a freshly inflated row needs its five child views found; a recycled row hands back
        // its cached holder, which only works because every row comes from this same layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.suchergebnisse_listview_eintrag_design, null);

            TextView titleTextView = (TextView) convertView.findViewById(R.id.suchergebnisse_liste_eintrag_design_titellinie);
            TextView artistTextView = (TextView) convertView.findViewById(R.id.suchergebnisse_liste_eintrag_design_interpretlinie);
            TextView albumTextView = (TextView) convertView.findViewById(R.id.suchergebnisse_liste_eintrag_design_albumlinie);
            TextView durationTextView = (TextView) convertView.findViewById(R.id.suchergebnisse_liste_eintrag_design_titellaengelinie);
            ImageView coverImageView = (ImageView) convertView.findViewById(R.id.suchergebnisse_liste_eintrag_design_albencover);

            holder = new ViewHolder();
            holder.titleView        = titleTextView;
            holder.artistView       = artistTextView;
            holder.albumView        = albumTextView;
            holder.durationView     = durationTextView;
            holder.coverView        = coverImageView;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MediaInfo track = entries.get(position);
        // Every field is written on each call, since a recycled row would otherwise still show the
        // previous track's values.
        holder.titleView.setText(track.getTitle());
        holder.artistView.setText(track.getArtist());
        holder.albumView.setText(track.getAlbum());
        // The duration text is built from getDuration() through Duration.format().
        holder.durationView.setText(new Duration(track.getDuration()).format());
        // The tag and the load key are the same value, getCoverPath(); keep them in step when
        // changing either one.
        holder.coverView.setTag(track.getCoverPath());
        // Asks the shared loader for this track's cover with a 150 by 150 target size, to be shown
        // in this row's ImageView.
        CoverLoader.INSTANCE.loadCover(track.getCoverPath(), holder.coverView, 150, 150);

        return convertView;
    }


    /**
     * Holds the row's child views so getView skips repeated findViewById calls when a row is
     * recycled.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView artistView;
        public TextView albumView;
        public TextView durationView;
        public ImageView coverView;
    }

}
