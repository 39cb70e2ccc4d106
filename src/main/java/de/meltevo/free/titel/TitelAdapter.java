/*
 * Shows each MediaInfo of a list as one row with title, artist, album, formatted duration and a
 * cover image. Each row is inflated once and then reused through a ViewHolder kept in the row's
 * tag. Covers are requested from the shared CoverLoader, whose default cover is set when the
 * adapter is built.
 */
package de.meltevo.free.titel;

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

public class TitelAdapter extends ArrayAdapter<MediaInfo> {
    private final LayoutInflater inflater;
    /**
     * This is the same list object that ArrayAdapter keeps as its backing list, so clear and
     * addAll on the adapter change what getView reads here.
     */
    private List<MediaInfo> titel;
    private Context context;

    /**
     * Caches the row's child views so that a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView artistView;
        public TextView albumView;
        public TextView durationView;
        public ImageView cover;
    }

    /**
     * textViewResourceId only reaches ArrayAdapter; getView below inflates its own row layout and
     * never reads it.
     */
    public TitelAdapter(Context context, int textViewResourceId, List<MediaInfo> objects) {
        super(context, textViewResourceId, objects);
        this.titel = objects;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The default cover is decoded again and set on the singleton CoverLoader each time an
        // adapter is created, so the adapter built last decides it.
        Bitmap defaultCover = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigationdrawer_titelbutton);
        CoverLoader.INSTANCE.setDefaultCover(defaultCover);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            view  = inflater.inflate(R.layout.titel_listview_eintrag_design, null);
            TextView titleTV = (TextView) view.findViewById(R.id.titel_liste_eintrag_design_titellinie);
            TextView artistTV = (TextView) view.findViewById(R.id.titel_liste_eintrag_design_interpretlinie);
            TextView albumTV = (TextView) view.findViewById(R.id.titel_liste_eintrag_design_albumlinie);
            TextView durationTV = (TextView) view.findViewById(R.id.titel_liste_eintrag_design_titellaengelinie);
            ImageView cover = (ImageView) view.findViewById(R.id.titel_liste_eintrag_design_albencover);

            holder = new ViewHolder();
            holder.titleView = titleTV;
            holder.artistView = artistTV;
            holder.albumView = albumTV;
            holder.durationView = durationTV;
            holder.cover = cover;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        MediaInfo mediaInfo = titel.get(position);
        holder.titleView.setText(mediaInfo.getTitle());
        holder.artistView.setText(mediaInfo.getArtist());
        holder.albumView.setText(mediaInfo.getAlbum());
        holder.durationView.setText(new Duration(mediaInfo.getDuration()).format());
        // A recycled row still carries the path of the item it showed before, and this replaces it
        // with the path of the item now at position before the cover load is requested.
        holder.cover.setTag(mediaInfo.getCoverPath());

        CoverLoader.INSTANCE.loadCover(mediaInfo.getCoverPath(), holder.cover, 150, 150);

        return view;
    }
}
