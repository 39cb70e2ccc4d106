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
import de.meltevo.free.model.Duration;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.tools.CoverLoader;

import java.util.List;

/**
 * <p> Diese Klasse erweitert einen <code>ArrayAdapter</code>. Er dient zum erstellen der Ansicht für die einzelnen Einträge der Liste.
 * Es wird ein Bild vor dem Namen des Musiktitels angezeigt, welcher als Cover für das Album fungiert.
 *
 */
public class AlbumTracksAdapter extends ArrayAdapter<MediaInfo>
{
	private List<MediaInfo> tracks;

	private final LayoutInflater inflater;
	private Context context;

	/**
	 * Der Konstruktor, wo die Adapter-Arraylist befüllt wird und einige Objekte instanziert werden.
	 *
	 * @param context derzeitiger Context der App
	 * @param tracks  liste mit allen dem Array übergebenen Inhalten
	 */
	public AlbumTracksAdapter(Context context, int textViewResourceId, List<MediaInfo> tracks)
	{
		// ArrayAdapter keeps the list it is given, so this field and the super class share one
		// list. Changes made through ArrayAdapter methods show up in getView.
		super(context, textViewResourceId, tracks);
		this.tracks = tracks;
		this.context = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The default cover is stored in the shared CoverLoader instance, so each construction
		// resets it for every list.
		CoverLoader.INSTANCE.setDefaultCover(BitmapFactory.decodeResource(context.getResources(), R.drawable.global_standardcover));
	}

	/**
	 * Die Methode <code>getView</code> wird immer dann von Android durchlaufen, wenn ein Element angezeigt werden soll.
	 * <p>
	 * In dieser Methode werden die Werte des Listenelements in die Textansichten und das Bild eingebunden.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder = null;

		// convertView is null only when no row can be recycled. The row is then inflated and its
		// child views cached in a ViewHolder tag, so later binds skip findViewById.
		if (convertView == null)
		{
			//bestimme xml Layout, aus dem die Ansicht aufgebaut werden soll, welches später speziell mit dem jeweiligen Element gefüllt wird. Die zuvor noch nicht vorhandene Ansicht +convertView+ wird jetzt gesetzt.
			convertView = inflater.inflate(R.layout.alben_inhalt_eines_albums_liste_eintrag_design, null);

			//entnehme aus der zugrundeliegenden und zuvor bestimmten Ansicht mittels einer
			//Ressourcennummer die Informationen aus den Elementen heraus
			TextView titel = (TextView) convertView.findViewById(R.id.alben_inhalt_eines_albums_listeneintrag_titellinie);

			TextView interpret = (TextView) convertView.findViewById(R.id.alben_inhalt_eines_albums_listeneintrag_interpretlinie);

			TextView album = (TextView) convertView.findViewById(R.id.alben_inhalt_eines_albums_listeneintrag_albumlinie);

			TextView titellaenge = (TextView) convertView.findViewById(R.id.alben_inhalt_eines_albums_listeneintrag_titellaengelinie);

			ImageView coverBild = (ImageView) convertView.findViewById(R.id.alben_inhalt_eines_album_listeneintrag_logo);

			holder = new ViewHolder();

			holder.titleLine = titel;
			holder.artistLine = interpret;
			holder.albumLine = album;
			holder.durationLine = titellaenge;
			holder.cover = coverBild;

			convertView.setTag(holder);

		}
		else
		{
			// A recycled row still carries the holder from its first inflation.
			holder = (ViewHolder) convertView.getTag();
		}


		//hole dir das speizifische Listenelement aus dem Array mit allen Listenelementen
		final MediaInfo mediaInfo = tracks.get(position);

		holder.titleLine.setText(mediaInfo.getTitle());
		holder.artistLine.setText(mediaInfo.getArtist());
		holder.albumLine.setText(mediaInfo.getAlbum());

		holder.durationLine.setText(new Duration(mediaInfo.getDuration()).format());

		// The tag is overwritten with this row's cover URL before loadCover, so a recycled view
		// always carries the URL of the row it now shows. Covers are requested at 150 by 150.
		holder.cover.setTag(mediaInfo.getCoverPath());
		CoverLoader.INSTANCE.loadCover(mediaInfo.getCoverPath(), holder.cover, 150, 150);

		return convertView;
	}

	/**
	 * Eine interne statische, private Klasse, die die Ansichten eines Listeneintrags enthält.
	 *
	 */
	private static class ViewHolder
	{
		public TextView titleLine;
		public TextView artistLine;
		public TextView durationLine;
		public TextView albumLine;
		public ImageView cover;

	}
}
