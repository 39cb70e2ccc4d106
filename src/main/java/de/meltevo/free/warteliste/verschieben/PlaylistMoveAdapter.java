/*
 * Adapts a waitlist to list rows for reordering: the titles list sets the row count and item ids,
 * while the parallel tracks list supplies what each row shows. The constructor maps each track's
 * display title to its index and sets a shared default cover on CoverLoader. getItemId looks row
 * strings up in that map, and getView fills recycled rows through a view holder and passes each
 * cover to CoverLoader.
 */
package de.meltevo.free.warteliste.verschieben;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.WaitlistTrack;
import de.meltevo.free.tools.CoverLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaylistMoveAdapter extends ArrayAdapter<String> {

    public ArrayList<WaitlistTrack> tracks = null;

    LayoutInflater inflater;
    final int invalidPosition = -1;
    /**
     * Maps each display title to a list index and is read by getItemId, so an id is the index of
     * the last track with that title.
     */
    HashMap<String, Integer> positionByKey = new HashMap<String, Integer>();

    private int highlightedPosition = -1;

    public void setHighlightedPosition(int highlightedPosition) {
        this.highlightedPosition = highlightedPosition;
    }

    /**
     * titles and tracks must match by index. Each track key maps to its starting index;
     * a duplicate key keeps the last one.
     */
    public PlaylistMoveAdapter(Context context, int resource, List<String> titles, ArrayList<WaitlistTrack> tracks) {
        super(context, resource, titles);
        // The loop runs over titles, so tracks must hold at least as many entries or get(i)
        // throws.
        for (int i = 0; i < titles.size(); ++i) {
            positionByKey.put(tracks.get(i).getDisplayTitle(), i);
        }

        this.tracks = tracks;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Coverloader
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigationdrawer_titelbutton);
        // CoverLoader is one shared instance, so each new adapter replaces the default cover for
        // all of its callers.
        CoverLoader.INSTANCE.setDefaultCover(bitmap);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give -1. Otherwise the row string is looked up as a display-title
        // key, so titles must equal the tracks' display titles; with titles A, B the id of
        // position 1 is 1.
        if (position < 0 || position >= positionByKey.size()) {
            return invalidPosition;
        }
        String item = getItem(position);
        return positionByKey.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlaylistMoveViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.warteliste_verschieben_listview_eintrag_design, null);

            //ViewHolder erstellen
            TextView textViewTitelzeile = (TextView) convertView.findViewById(R.id.aktuellgespielt_verschieben_liste_eintrag_design_titellinie);
            TextView textViewInterpretzeile = (TextView) convertView.findViewById(R.id.aktuellgespielt_verschieben_liste_eintrag_design_interpretlinie);
            TextView textViewAlbumzeile = (TextView) convertView.findViewById(R.id.aktuellgespielt_verschieben_liste_eintrag_design_albumlinie);
            ImageView albencover = (ImageView) convertView.findViewById(R.id.aktuellgespielt_verschieben_liste_eintrag_design_albencover);

            holder = new PlaylistMoveViewHolder();
            holder.title = textViewTitelzeile;
            holder.artist = textViewInterpretzeile;
            holder.album = textViewAlbumzeile;
            holder.cover = albencover;

            convertView.setTag(holder);

        } else {

            holder = (PlaylistMoveViewHolder) convertView.getTag();
        }

        // Row content comes from tracks by position rather than from getItem, so both lists must
        // stay in the same order.
        WaitlistTrack waitlistTrack = tracks.get(position);

        //Textzeilen besetzen
        holder.title.setText(waitlistTrack.getTitle());
        holder.artist.setText(waitlistTrack.getArtist());
        // Concatenation turns the album into a String, so a null album shows as the text null.
        holder.album.setText("" + waitlistTrack.getAlbum());

        //Coverloader
        holder.cover.setTag(waitlistTrack.getCoverPath());
        // The image view was tagged with the cover path just before this call, so a recycled view
        // carries the path it was last given.
        CoverLoader.INSTANCE.loadCover(waitlistTrack.getCoverPath(), holder.cover, 150, 150);

        return convertView;
    }

    /*
     * Views eines Eintrags merken
     */
    private static class PlaylistMoveViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView artist;
        public TextView album;
    }
}
