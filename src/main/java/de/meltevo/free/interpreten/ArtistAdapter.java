/*
 * Binds Contact entries to artist list rows, each showing a name, a sample album line, a sample
 * title line and a cover. The constructor puts a default cover bitmap on the shared CoverLoader
 * instance. getView reuses or inflates a row with its cached child views, fills in the text, and
 * asks that loader for the row's cover at 150 by 150.
 */
package de.meltevo.free.interpreten;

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
import de.meltevo.free.model.Contact;
import de.meltevo.free.tools.CoverLoader;

import java.util.List;

public class ArtistAdapter extends ArrayAdapter<Contact> {
	private final LayoutInflater inflater;

	/**
	 * The same list handed to the superclass; getView reads rows from it by position.
	 */
	private List<Contact> items;
	private Context context;

	/**
	 * Caches the four child views on a row through its tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
        public TextView name;
        public TextView albums;
        public TextView titles;
        public ImageView cover;
    }

    public ArtistAdapter(Context context, int textViewResourceId, List<Contact> objects) {
        super(context, textViewResourceId, objects);

        this.items = objects;
        this.context = context;
        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Decoded on every construction, so each new adapter replaces the default cover held by
        // the shared loader.
        Bitmap noCover = BitmapFactory.decodeResource(
        		context.getResources(), 
		        R.drawable.navigationdrawer_interpretenbutton);
        CoverLoader.INSTANCE.setDefaultCover(noCover);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null)
        {
            // Inflated without a parent, so the root layout parameters of the row layout are not
            // resolved against the list.
            v = inflater.inflate(R.layout.interpret_listview_eintrag_design, null);
            //adapt the UI only once after the view is created
            TextView name = (TextView) v.findViewById(R.id.interpret_liste_eintrag_design_namelinie);
            TextView albums= (TextView) v.findViewById(R.id.interpret_liste_eintrag_design_albumdesinterpretenslinie);
            TextView titles = (TextView) v.findViewById(R.id.interpret_liste_eintrag_design_titeldesinterpretenslinie);
            ImageView image = (ImageView) v.findViewById(R.id.interpret_liste_eintrag_design_albencover);

            holder = new ViewHolder();
            holder.name = name;
            holder.albums = albums;
            holder.titles = titles;
            holder.cover = image;

            v.setTag(holder);
        }
        else
            holder = (ViewHolder)v.getTag();

        // Hole den Eintrag
        Contact contact = items.get(position);

        //modify the UI
        holder.name.setText(contact.getName());
        holder.albums.setText("Alben: "+contact.getSampleAlbum()+", ...");
        holder.titles.setText("Titel: "+contact.getSampleTitle()+", ...");

        // The path is stored on the ImageView just before the load, so a recycled row's view
        // carries the path of the row it is bound to now.
        holder.cover.setTag(contact.getCoverPath());
        CoverLoader.INSTANCE.loadCover(contact.getCoverPath(), holder.cover, 150, 150);

        return v;
    }
	
}
