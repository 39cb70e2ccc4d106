/*
 * Lets the user choose a target colour, either from six preset radio buttons or from a free colour
 * picker, and stores it in the default SharedPreferences. Checking a preset only updates the red,
 * green and blue fields and the preview, and shows the OK menu item; pressing OK saves. A colour
 * returned from the free picker under request code 25 is saved at once. saveColor writes
 * VisualisierungsID 1, the three components and Result, then finishes with RESULT_OK. On resume
 * the activity also finishes whenever PermissionCheckerActivity reports missing permissions.
 */
package de.meltevo.free.visualisierung;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.meltevo.free.R;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.visualisierung.freiefarbauswahl.VisualisierungNachFarbeSortierenFreieFarbauswahl;

public class VisualisierungNachFarbeSortierenAuswahl extends Activity {
	
	/*Attribute*/
	
	//Oberflächenobjekte
	RadioGroup colorGroup = null;
	RadioButton redButton = null;
	RadioButton blueButton = null;
	RadioButton yellowButton = null;
	RadioButton greenButton = null;
	RadioButton blackButton = null;
	RadioButton whiteButton = null;
	Button freeColorButton = null;
	ImageView currentColorView = null;
	
	//Ausgewählte Zielfarbe
	int red = 0;
	int green = 0;
	int blue = 0;
	
	/**
	 * Starts false, so the OK item stays hidden until the radio group first reports a change;
	 * nothing sets it back to false.
	 */
	boolean colorChosen = false;
	
	/*Methoden*/
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visualisierung_nach_farbe_sortieren_auswahl);
		
		setTitle(R.string.visualisierung_nach_farbe_sortieren_farbauswahl_activitytitel);
		
		//RadioButtons anlegen
		redButton = (RadioButton) findViewById(R.id.visualisierung_farbe_sortieren_rot);
		blueButton = (RadioButton) findViewById(R.id.visualisierung_farbe_sortieren_blau);
		yellowButton = (RadioButton) findViewById(R.id.visualisierung_farbe_sortieren_gelb);
		greenButton = (RadioButton) findViewById(R.id.visualisierung_farbe_sortieren_gruen);
		blackButton = (RadioButton) findViewById(R.id.visualisierung_farbe_sortieren_schwarz);
		whiteButton = (RadioButton) findViewById(R.id.visualisierung_farbe_sortieren_weiss);
		colorGroup = (RadioGroup) findViewById(R.id.visualisierung_farbe_sortieren_radiogroup);
		currentColorView = (ImageView) findViewById(R.id.visualisierung_farbe_sortieren_aktuellefarbe);
		
		//Mit Button für freie Farbauswahl verbinden
		freeColorButton = (Button) findViewById(R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_button);
		freeColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				Intent i = new Intent(VisualisierungNachFarbeSortierenAuswahl.this, VisualisierungNachFarbeSortierenFreieFarbauswahl.class);
				// Request code 25 must match the check in onActivityResult, or the returned colour
				// is ignored.
				startActivityForResult(i, 25);
			}
		});
		
		setupColorListener();
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		
		//Berechtigungen überprüfen
		if(PermissionCheckerActivity.missingPermissions(this) != null) {
			finish();
		}
	}
	
	private void setupColorListener () {
		colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged (RadioGroup group, int checkedId) {
				// Each preset sets all three components to either 0 or 255; for example, yellow
				// gives rgb(255, 255, 0).
				switch(checkedId) {
					case R.id.visualisierung_farbe_sortieren_rot:
						red = 255;
						green = 0;
						blue = 0;
						break;
					case R.id.visualisierung_farbe_sortieren_blau:
						red = 0;
						green = 0;
						blue = 255;
						break;
					case R.id.visualisierung_farbe_sortieren_gelb:
						red = 255;
						green = 255;
						blue = 0;
						break;
					case R.id.visualisierung_farbe_sortieren_gruen:
						red = 0;
						green = 255;
						blue = 0;
						break;
					case R.id.visualisierung_farbe_sortieren_schwarz:
						red = 0;
						green = 0;
						blue = 0;
						break;
					case R.id.visualisierung_farbe_sortieren_weiss:
						red = 255;
						green = 255;
						blue = 255;
						break;
				}
				
				// invalidateOptionsMenu makes the menu be rebuilt, so onCreateOptionsMenu runs
				// again and now shows the OK item because colorChosen is true.
				colorChosen = true;
				currentColorView.setBackgroundColor(Color.rgb(red, green, blue));
				invalidateOptionsMenu();
			}
		});
	}
	
	/*OptionsMenu*/
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		
		//Menü laden
		getMenuInflater().inflate(R.menu.visualisierung_nach_farbe_sortieren_menu, menu);
		
		MenuItem okButton = menu.findItem(R.id.visualisierung_nach_farbe_sortieren_menu_okbutton);
		
		if(colorChosen) okButton.setVisible(true);
		else okButton.setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
			case R.id.visualisierung_nach_farbe_sortieren_menu_okbutton:
				saveColor();
				break;
		}
		
		return false;
	}
	
	/*Rückmeldung von freier Farbauswahl*/
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if(requestCode == 25 && resultCode == RESULT_OK) {
			
			//Ausgewählte Farbe aus Intent auslesen und sofort speichern
			this.red = data.getIntExtra("Rot", 0);
			this.green = data.getIntExtra("Gruen", 0);
			this.blue = data.getIntExtra("Blau", 0);
			currentColorView.setBackgroundColor(Color.rgb(red, green, blue));
			
			//Vorherige Auswahl löschen
			if(colorGroup.getCheckedRadioButtonId() != View.NO_ID) colorGroup.clearCheck();
			
			//Ausgewählte Farbe speichern und Activity beenden
			saveColor();
		}
	}
	
	private void saveColor () {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(VisualisierungNachFarbeSortierenAuswahl.this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("VisualisierungsID", 1);
		editor.putInt("ZielfarbeRot", this.red);
		editor.putInt("ZielfarbeGruen", this.green);
		editor.putInt("ZielfarbeBlau", this.blue);
		// Result is stored next to the colour as RESULT_OK, the same code passed to setResult
		// below.
		editor.putInt("Result", RESULT_OK);
		editor.commit();
		
		// finish() runs after the synchronous commit, so the caller finds the new values when it
		// receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
	
}
