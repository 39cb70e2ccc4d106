/*
 * Binds MediaInfo entries to list rows showing title, artist, album, a formatted duration and a
 * cover image. The constructor gives the shared CoverLoader instance a freshly decoded default
 * cover. getView inflates a row once, caches its five child views in a holder kept as the row's
 * tag, and reuses that holder when a row is recycled. Every bind rewrites all five views, so no
 * text or cover path from the item a recycled row showed before is left behind.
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
import de.meltevo.free.model.Duration;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.tools.CoverLoader;

import java.util.List;

public class TrackListAdapter extends ArrayAdapter<MediaInfo>
{
    private final LayoutInflater inflater;
    // Listen-Items
    private List<MediaInfo> items;
    private Context context;

    /**
     * Decoding the default cover here means each new adapter replaces the bitmap the CoverLoader
     * singleton already holds, including one set by another adapter.
     */
    public TrackListAdapter(Context context, int textViewResourceId, List<MediaInfo> items)
    {
        super(context, textViewResourceId, items);

        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Stelle Standard-Cover bereit
        CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(context.getResources(), R.drawable.global_standardcover));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView, when not null, must be a row made by this method, since its tag is cast to
        // the holder without a check.
        TrackViewHolder holder;

        // Wenn noch keine View vorhanden ist
        if (convertView == null)
        {
            // Erstelle View
            convertView = inflater.inflate(R.layout.visualisierung_suchergebnis_inhalt_eines_albums_liste_eintrag_design, null);

            // Frage Textviews heraus
            TextView titleLine = (TextView) convertView.findViewById(R.id.visualisierung_suchergebnis_inhalt_eines_albums_listeneintrag_titellinie);
            TextView artistLine = (TextView) convertView.findViewById(R.id.visualisierung_suchergebnis_inhalt_eines_albums_listeneintrag_interpretlinie);
            TextView albumLine = (TextView) convertView.findViewById(R.id.visualisierung_suchergebnis_inhalt_eines_albums_listeneintrag_albumlinie);
            TextView durationLine = (TextView) convertView.findViewById(R.id.visualisierung_suchergebnis_inhalt_eines_albums_listeneintrag_titellaengelinie);

            // Frage Cover-Bild heraus
            ImageView cover = (ImageView) convertView.findViewById(R.id.visualisierung_suchergebnis_inhalt_eines_album_listeneintrag_logo);

            // Erstelle ViewHolder
            holder = new TrackViewHolder();
            holder.titleLine = titleLine;
            holder.artistLine = artistLine;
            holder.albumLine = albumLine;
            holder.durationLine = durationLine;
            holder.cover = cover;

            // Anhaengen an View
            convertView.setTag(holder);
        }
        else
        {
            holder = (TrackViewHolder) convertView.getTag();
        }

        // position must lie within items; items.get throws for any index outside it.
        MediaInfo data = items.get(position);

        // getArtist and getAlbum are the same getters the result handler matches against artist
        // and album names.
        holder.titleLine.setText(data.getTitle());
        holder.artistLine.setText(data.getArtist());
        holder.albumLine.setText(data.getAlbum());
        // getDuration is the value passed to Duration for the length line.
        Duration duration = new Duration(data.getDuration());
        holder.durationLine.setText(duration.format());
        // The tag is set before loadCover, so the image view already names this row's cover path
        // when loading starts.
        holder.cover.setTag(data.getCoverPath());
        CoverLoader.INSTANCE.loadCover(data.getCoverPath(), holder.cover, 150, 150);

        return convertView;
    }

    /**
     * Holds the five child views found once per inflated row, so recycled rows skip the lookups.
     */
    private static class TrackViewHolder
    {
        public TextView titleLine;
        public TextView artistLine;
        public TextView albumLine;
        public TextView durationLine;
        public ImageView cover;
    }
}
