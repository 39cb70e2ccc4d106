/*
 * Binds Track entries to list rows showing album name, artist, a sample title and a cover image.
 * The constructor gives the shared CoverLoader instance a default cover, and getView then fills
 * each row from the list passed to the constructor. Rows follow the holder pattern: a new row is
 * inflated once, its four child views are cached in a holder stored as the row's tag, and a
 * recycled row reuses that holder instead of looking up its children again.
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
import de.meltevo.free.model.Track;
import de.meltevo.free.tools.CoverLoader;

import java.util.List;

public class AlbumListAdapter extends ArrayAdapter<Track>
{
    private final LayoutInflater inflater;
    // Listen-Items
    private List<Track> items;
    private Context context;

    /**
     * Each construction decodes the standard cover resource again and hands it to the CoverLoader
     * singleton, so the most recently built adapter sets the default cover for every user of that
     * instance.
     */
    public AlbumListAdapter(Context context, int textViewResourceId, List<Track> items)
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
        // A recycled convertView must be a row made by this method, since its tag is cast to the
        // holder type without a check.
        AlbumViewHolder holder;

        // Wenn noch keine View vorhanden ist
        if (convertView == null)
        {
            // Erstelle View
            convertView = inflater.inflate(R.layout.visualisierung_suchergebnis_als_liste_liste_eintrag_design, null);

            // Frage Textviews heraus
            TextView albumLine = (TextView) convertView.findViewById(R.id.visualisierung_ergebnis_als_liste_listeneintrag_albumnamelinie);
            TextView artistLine = (TextView) convertView.findViewById(R.id.visualisierung_ergebnis_als_liste_listeneintrag_interpretlinie);
            TextView sampleTrackLine = (TextView) convertView.findViewById(R.id.visualisierung_ergebnis_als_liste_listeneintrag_beispieltitellinie);

            // Frage Cover-Bild heraus
            ImageView cover = (ImageView) convertView.findViewById(R.id.visualisierung_ergebnis_als_liste_listeneintrag_logo);

            // Erstelle ViewHolder
            holder = new AlbumViewHolder();
            holder.albumLine = albumLine;
            holder.artistLine = artistLine;
            holder.sampleTrackLine = sampleTrackLine;
            holder.cover = cover;

            // Anhaengen an View
            convertView.setTag(holder);
        }
        else
        {
            holder = (AlbumViewHolder) convertView.getTag();
        }

        // position must lie within items; items.get throws for any index outside it.
        Track data = items.get(position);

        // Uses the same getters as showAsList.
        holder.albumLine.setText(data.getAlbumName());
        holder.artistLine.setText(data.getArtist());
        holder.sampleTrackLine.setText(data.getSampleTitle());
        // The tag is set before loadCover, so a recycled image view already carries the path of
        // the row it now shows when loading starts.
        holder.cover.setTag(data.getCoverPath());
        CoverLoader.INSTANCE.loadCover(data.getCoverPath(), holder.cover, 150, 150);

        return convertView;
    }

    private static class AlbumViewHolder
    {
        public TextView albumLine;
        public TextView artistLine;
        public TextView sampleTrackLine;
        public ImageView cover;
    }
}
