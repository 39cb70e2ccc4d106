/*
 * Builds each row of the navigation drawer list from a DrawerItem, reusing recycled rows through a
 * ViewHolder kept in the row's tag. The title comes from the item, while the icon and whether the
 * divider shows are looked up by row position in the PrefKeys DRAWER_ICONS and DRAWER_DIVIDERS
 * arrays, so those arrays must follow the same order as the list.
 */
package de.meltevo.free.start;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.DrawerItem;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PrefKeys;

import java.util.List;

/**
 * Diese Klasse ist Aufgabe, die Listenelemente für den Navigation drawer auf dem UI darzustellen.
 */
public class NavigationDrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * The same list object handed to the superclass; getView reads each row's item from it by
     * position.
     */
    private List<DrawerItem> entries;
    private Context context;

    private final LayoutInflater inflater;

    public NavigationDrawerAdapter(Context context, int textViewResourceId, List<DrawerItem> objects) {
        super(context, textViewResourceId, objects);

        entries = objects;
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // child views are looked up once and cached in a ViewHolder set as the row's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.navigationdrawer_listview_eintrag_design, null);

            TextView titleTextView = (TextView) convertView.findViewById(R.id.navigationdrawer_liste_eintrag_design_titellinie);
            ImageView coverImageView = (ImageView) convertView.findViewById(R.id.navigationdrawer_liste_eintrag_design_albencover);
            RelativeLayout divider = (RelativeLayout) convertView.findViewById(R.id.navigationdrawer_divider);

            holder = new ViewHolder();
            holder.titleView        = titleTextView;
            holder.coverView        = coverImageView;
            holder.dividerView      = divider;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DrawerItem entry = entries.get(position);
        holder.titleView.setText(entry.getTitle());
        holder.coverView.setTag(entry.getCover());
        // The icon is chosen from DRAWER_ICONS by position, not from the entry, so a position past
        // the array's end throws; the resource is decoded with a 100 by 100 target size.
        holder.coverView.setImageBitmap(MediaLibrary.decodeSampledResource(context.getResources(), PrefKeys.DRAWER_ICONS[position], 100, 100));
        // Visibility is set in both branches because a recycled row may still carry the previous
        // row's divider state.
        if (PrefKeys.DRAWER_DIVIDERS[position]){
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView titleView;
        public ImageView coverView;
        public RelativeLayout dividerView;
    }
}
