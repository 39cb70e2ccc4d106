package de.meltevo.free.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Erstellt einen Ladebalken, welcher mitten in einem Container 
 * (RelativeLayout) platziert wird.</br>
 * </br>
 * Bitte setze den Balken nachdem er erstellt wurde als EmptyView...</br>
 */
public class Ladebalken extends ProgressBar
{
	public Ladebalken(Context context)
	{
		super(context);
		initLayout();
	}

	public Ladebalken(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLayout();
	}

	public Ladebalken(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLayout();
	}

	/**
	 * Centres the bar at wrap-content size; these params only take effect when the parent is a
	 * RelativeLayout.
	 */
	private void initLayout()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(params);

		// Indeterminate, because the loading reports no progress value.
		setIndeterminate(true);
	}

}
