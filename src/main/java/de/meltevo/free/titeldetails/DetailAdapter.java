/*
 * Binds a list of KeyValue pairs to ListView rows, showing the key in one TextView and the value
 * in a second. Each row is inflated once, and its two TextViews are cached in a ViewHolder stored
 * as the row's tag, so a recycled row only has its texts replaced.
 */
package de.meltevo.free.titeldetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.model.KeyValue;

import java.util.List;

public class DetailAdapter extends ArrayAdapter<KeyValue>
{
	/**
	 * Same list handed to the superclass; getView reads each row from it by position.
	 */
	private List<KeyValue> items;
	private final LayoutInflater inflater;
	private Context context;

	public DetailAdapter(Context context, int resource, List<KeyValue> objects)
	{
		super(context, resource, objects);
		this.items = objects;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		// A null convertView means no recycled row is available, so one is inflated and given a
		// holder; otherwise the holder tagged on an earlier call is reused.
		if (convertView == null)
		{
			convertView = inflater.inflate(
				R.layout.titeldetails_listview_eintrag_design, null);

			TextView kategorie = (TextView) convertView
					.findViewById(R.id.titeldetails_liste_eintrag_design_kategorielinie);
			TextView wert = (TextView) convertView
					.findViewById(R.id.titeldetails_liste_eintrag_design_wertlinie);

			viewHolder = new ViewHolder();
			viewHolder.category = kategorie;
			viewHolder.value = wert;
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		KeyValue item = items.get(position);
		viewHolder.category.setText(item.getKey());
		viewHolder.value.setText(item.getValue());

		return convertView;
	}

	private static class ViewHolder
	{
		public TextView category;
		public TextView value;
	}
}
