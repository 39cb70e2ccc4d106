/*
 * Binds each Contact to a list row showing its name, a sample album line, a sample title line and
 * a cover image. getView reuses recycled rows through a ViewHolder kept in the row's tag, so the
 * four findViewById lookups run only when a row is first inflated. The text is set first, then the
 * singleton CoverLoader is asked for the cover; its default cover is registered when the adapter
 * is built.
 */
package de.meltevo.free.tutorial;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.Contact;
import de.meltevo.free.tools.CoverLoader;

import java.util.List;

public class TrackListAdapter extends ArrayAdapter<Contact> {
    static private class ViewHolder {
        public TextView nameView;
        public TextView albumView;
        public TextView titleView;
        public ImageView cover;
    }

    /**
     * The same list that is handed to the superclass; getView reads each row from it by position.
     */
    private List<Contact> info;
    private Context context;
    private final LayoutInflater inflater;

    public TrackListAdapter(Context context, int textViewResourceId,
            List<Contact> objects) {
        super(context, textViewResourceId, objects);
        info = objects;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The bitmap is decoded from resources and handed to the singleton CoverLoader each time
        // an adapter is constructed.
        CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(context.getResources(), R.drawable.global_standardcover));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;

        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // views are stored in a holder set as the view's tag; otherwise the holder comes back from
        // that tag.
        if (convertView == null) {
            // With a null parent, layout params from the list are not applied to the row root.
            view = inflater.inflate(R.layout.tutorial_seite1_listen_eintrag_design, null);

            TextView nameView = (TextView)view.findViewById(R.id.tutorial_seite1_liste_eintrag_design_namelinie);
            TextView albumView = (TextView)view.findViewById(R.id.tutorial_seite1_liste_eintrag_design_albumdesinterpretenslinie);
            TextView titleView = (TextView)view.findViewById(R.id.tutorial_seite1_liste_eintrag_design_titeldesinterpretenslinie);
            ImageView coverView = (ImageView)view.findViewById(R.id.tutorial_seite1_liste_eintrag_design_albencover);

            holder = new ViewHolder();
            holder.nameView = nameView;
            holder.albumView = albumView;
            holder.titleView = titleView;
            holder.cover = coverView;

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        Contact entry = info.get(position);
        holder.nameView.setText(entry.getName());
        // Both lines carry fixed prefixes and a trailing ", ...", for example "Alben: X, ..." for
        // sample album X.
        holder.albumView.setText("Alben: " + entry.getSampleAlbum() + ", ...");
        holder.titleView.setText("Titel: " + entry.getSampleTitle() + ", ...");
        // Set on every bind, recycled views included, so the tag always holds the current row's
        // cover path.
        holder.cover.setTag(entry.getCoverPath());
        
    	// The cover is requested at 150 by 150 for this row's ImageView.
    	CoverLoader.INSTANCE.loadCover(entry.getCoverPath(), holder.cover, 150, 150);
    	return view;
    }

}
