/*
 * Shows the imprint screen, with a button that closes it and a menu entry that reveals a
 * dedication text.
 */
package de.meltevo.free.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.meltevo.free.R;

public class ImpressumActivity extends Activity
{
	TextView dedicationText = null;
	Button closeButton = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.impressum);
		
		// Kept in a field so the menu handler can make the dedication visible later.
		dedicationText = (TextView) findViewById(R.id.impressum_widmungstext);
		closeButton = (Button) findViewById(R.id.impressum_dialog_abbrechenbutton);
		
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				ImpressumActivity.this.finish();
			}
		});
		
		setTitle(getString(R.string.impressum_activity_name));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.impressum_menu, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Only this entry is handled; every selection, this one included, is still passed to
			// the superclass.
			case R.id.impressum_menu_widmung:
				dedicationText.setVisibility(TextView.VISIBLE);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
