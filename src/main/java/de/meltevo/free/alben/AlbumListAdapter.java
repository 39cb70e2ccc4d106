package de.meltevo.free.alben;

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

/**
 * <p> Diese Klasse erweitert einen <code>ArrayAdapter</code>. Er dient zum erstellen der Ansicht für die einzelnen Einträge der Liste.
 * Es wird ein Bild vor dem Namen des Albums angezeigt, welches als Cover für das Album fungiert.
 *
 */
public class AlbumListAdapter extends ArrayAdapter<Album>
{
	private List<Album> albums;
	private final LayoutInflater inflater;
	private Context context;

	/**
	 * Der Konstruktor, wo die Adapter-Arraylist befüllt wird und einige Objekte instanziert werden.
	 *
	 * @param context derzeitiger Context der App
	 * @param albums  liste mit allen dem Array übergebenen Inhalten
	 */
	public AlbumListAdapter(Context context, int textViewResourceId, List<Album> albums)
	{
		// The super class keeps this same list, so getView reads the rows the caller passed,
		// including changes made through ArrayAdapter methods.
		super(context, textViewResourceId, albums);
		this.albums = albums;
		this.context = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This resets the default cover in the shared CoverLoader for every list, not only for
		// this adapter.
		CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(context.getResources(), R.drawable.global_standardcover));
	}

	/**
	 * Die Methode <code>getView</code> wird immer dann von Android durchlaufen, wenn ein Element angezeigt werden soll.
	 * <p>
	 * In dieser Methode werden die Werte des Albums in die Textansichten und das Bild eingebunden.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder = null;

		// A new row is inflated only when none can be recycled, and its child views are cached in
		// the tag.
		if (convertView == null)
		{
			//bestimme xml Layout, aus dem die Ansicht aufgebaut werden soll, welches später speziell mit dem jeweiligen Element gefüllt wird. Die zuvor noch nicht vorhandene Ansicht +convertView+ wird jetzt gesetzt.
			convertView = inflater.inflate(R.layout.alben_listview_eintrag_design, null);

			//entnehme aus der zugrundeliegenden und zuvor bestimmten Ansicht mittels einer
			//Ressourcennummer die Informationen aus den Elementen heraus
			TextView namenlinie = (TextView) convertView.findViewById(R.id.alben_liste_eintrag_design_namenlinie);
			TextView interpretenlinie = (TextView) convertView.findViewById(R.id.alben_liste_eintrag_design_interpretlinie);
			TextView titeldesalbumslinie = (TextView) convertView.findViewById(R.id.alben_liste_eintrag_design_titeldesalbumslinie);
			ImageView albencover = (ImageView) convertView.findViewById(R.id.alben_liste_eintrag_design_albencover);

			holder = new ViewHolder();

			holder.nameLine = namenlinie;
			holder.artistLine = interpretenlinie;
			holder.trackCountLine = titeldesalbumslinie;
			holder.cover = albencover;

			convertView.setTag(holder);

		}
		else
		{
			// A recycled row reuses the holder stored at its first inflation.
			holder = (ViewHolder) convertView.getTag();
		}
		final Album album = albums.get(position);
		holder.nameLine.setText(album.getAlbumName());
		holder.artistLine.setText(album.getInterpret());
		holder.trackCountLine.setText("Titel: " + album.getSampleTitle() + ", ...");

		// The tag takes this row's URL before loadCover, so a recycled view never keeps the
		// previous row's URL.
		holder.cover.setTag(album.getCoverPath());
		CoverLoader.INSTANCE.loadCover(album.getCoverPath(), holder.cover, 150, 150);

		return convertView;
	}

	/**
	 * Eine interne statische, private Klasse, die die Ansichten eines Listeneintrags enthält.
	 *
	 */
	private static class ViewHolder
	{
		public TextView nameLine;
		public TextView artistLine;
		public TextView trackCountLine;
		public ImageView cover;

	}
}
