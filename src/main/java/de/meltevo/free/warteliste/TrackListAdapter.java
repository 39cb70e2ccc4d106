/*
 * Builds one list row per waitlist entry. It inflates the highlighted layout when the row's
 * position equals selectedIndex and the plain layout otherwise, then fills in title, artist, album
 * and formatted duration. The cover image is handed to the shared CoverLoader using the item's
 * cover path. The constructor also registers a default cover bitmap on that shared loader, so each
 * new adapter sets it again.
 */
package de.meltevo.free.warteliste;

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
 * List adapter for the waitlist; the row at the selected index uses a highlighted layout.
 */
public class TrackListAdapter extends ArrayAdapter<MediaInfo> {

    /**
     * Holds the views of a row.
     */
    private static class ViewHolder {
        public ImageView coverView;
        public TextView titleView;
        public TextView artistView;
        public TextView durationView;
        public TextView albumView;
    }

    private final LayoutInflater inflater;
    private Context context;
    /**
     * -1 matches no position, so every row uses the plain layout until a real index is passed in.
     */
    private int selectedIndex = -1;

    public TrackListAdapter(final Context context, final int textviewId,
                            final List<MediaInfo> list, final int selectedIndex) {
        super(context, textviewId, list);
        this.context = context;
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The default cover is set on the singleton loader rather than on this adapter, so it
        // applies to every later loadCover call.
        CoverLoader.INSTANCE.setDefaultCover(
                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.navigationdrawer_titelbutton));
        this.selectedIndex = selectedIndex;
    }

    /**
     * This only stores the index and does not notify the list. Rows already on screen keep their
     * layout until getView runs for them again.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        final View row;
        // convertView is ignored and a row is inflated on every call, so a row's layout always
        // matches the current selectedIndex.
        if (position == selectedIndex) {
            row = inflater.inflate(R.layout.warteliste_selected_listview_eintrag_design,
                    null);
        } else {
            row = inflater.inflate(R.layout.warteliste_listview_eintrag_design,
                    null);
        }

        TextView titleView = (TextView) row
                .findViewById(R.id.aktuellgespielt_liste_eintrag_design_titellinie);
        TextView artistView = (TextView) row
                .findViewById(R.id.aktuellgespielt_liste_eintrag_design_interpretlinie);
        TextView albumView = (TextView) row
                .findViewById(R.id.aktuellgespielt_liste_eintrag_design_albumlinie);
        TextView durationView = (TextView) row
                .findViewById(R.id.aktuellgespielt_listeneintrag_titellaengelinie);
        ImageView coverView = (ImageView) row
                .findViewById(R.id.aktuellgespielt_liste_eintrag_design_albencover);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.titleView = titleView;
        viewHolder.artistView = artistView;
        viewHolder.albumView = albumView;
        viewHolder.coverView = coverView;
        viewHolder.durationView = durationView;
        row.setTag(viewHolder);

        // getItem(position) is read from the list passed to the constructor, so position must be
        // within that list's size.
        final MediaInfo item = getItem(position);
        viewHolder.titleView.setText(item.getTitle());
        viewHolder.artistView.setText(item.getArtist());
        viewHolder.albumView.setText(item.getAlbum());
        viewHolder.durationView.setText(new Duration(item.getDuration()).format());
        // The cover view is tagged with the same cover path that is passed as the first argument
        // to loadCover.
        viewHolder.coverView.setTag(item.getCoverPath());
        // The cover is requested at 150 by 150 for the view tagged just above.
        CoverLoader.INSTANCE.loadCover(item.getCoverPath(), viewHolder.coverView, 150, 150);

        return row;
    }
}
