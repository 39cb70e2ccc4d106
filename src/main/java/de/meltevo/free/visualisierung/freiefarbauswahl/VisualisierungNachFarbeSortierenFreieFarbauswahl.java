/*
 * Lets the user pick a color with three stacked bars and returns it as RGB extras. Changes cascade
 * one way: the hue bar calls onHueChanged to recolor the saturation bar, onSaturationChanged
 * pushes hue and saturation into the brightness bar and rebuilds its swatches, and the brightness
 * bar calls updatePreview to paint the preview square. Bars hold pixel positions, while saved
 * state and the result use hue in degrees and saturation and brightness in 0..1, so each bar's
 * scale converts between them.
 */
package de.meltevo.free.visualisierung.freiefarbauswahl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.meltevo.free.R;

// activity wrapper for free color selection
public class VisualisierungNachFarbeSortierenFreieFarbauswahl extends Activity {
    RelativeLayout rootLayout = null;
    RelativeLayout hueContainer = null;
    RelativeLayout saturationContainer = null;
    RelativeLayout brightnessContainer = null;
    final String hueKey = "Grundfarbe";
    final String saturationKey = "Saettigung";
    final String brightnessKey = "Helligkeit";
    ImageView colorPreview = null;
    int screenWidth = 0;
    HueBar hueBar;
    SaturationBar saturationBar;
    BrightnessBar brightnessBar;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.visualisierung_nach_farbe_sortieren_freie_farbauswahl);
        setTitle(getString(R.string.visualisierung_nach_farbe_sortieren_freie_farbauswahl_activitytitel));

        rootLayout = (RelativeLayout) findViewById(R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_relative_layout);
        hueContainer = (RelativeLayout) findViewById(R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_platzhalter_farbregler);
        saturationContainer = (RelativeLayout) findViewById(R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_platzhalter_saettigungregler);
        brightnessContainer = (RelativeLayout) findViewById(R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_platzhalter_helligkeitsregler);
        colorPreview = (ImageView) findViewById(R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_farbquadrat);

        // get screen width to set stretching
        Display dp = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        dp.getSize(point);
        // The full display width sizes all three bars; screenWidth and point.x hold the same
        // value.
        screenWidth = point.x;

        // inflate components
        if (savedInstanceState != null) {
            restoreState(savedInstanceState, point);
        } else {
            initViews(point);
        }
    }

    // initialize all views with current data, using saved states
    public void restoreState(Bundle savedInstanceState, Point point) {

        int savedHuePosition = savedInstanceState.getInt(hueKey, 0);
        // Defaults with no saved entry are hue 0, full saturation and full brightness.
        float savedSaturationPosition = savedInstanceState.getFloat(saturationKey, 1);
        float savedBrightnessPosition = savedInstanceState.getFloat(brightnessKey, 1);

        hueBar = new HueBar(this);

        hueBar.setAvailableWidth(point.x);

        // Saved degrees become pixels for the current width: hue 200 with scale 2 gives position
        // 400, so the pointer lands correctly after a width change such as rotation.
        hueBar.setAktuellePosition(savedHuePosition * hueBar.scale);

        hueContainer.addView(hueBar);

        saturationBar = new SaturationBar(this);

        saturationBar.layoutBelowSaturationText();

        saturationBar.buildGradient();

        saturationBar.setAvailableWidth(screenWidth);

        // Saved fraction times 100 steps times pixels per step, truncated to int: 0.75 with scale
        // 10 gives 750.
        int saturation = (int) (savedSaturationPosition * 100 * saturationBar.scale);
        saturationBar.setAktuellePosition(saturation);

        saturationContainer.addView(saturationBar);

        brightnessBar = new BrightnessBar(this);

        brightnessBar.setupLayout();

        brightnessBar.buildSwatches();

        brightnessBar.setAvailableWidth(screenWidth);

        int brightness = (int) (savedBrightnessPosition * 100 * brightnessBar.scale);
        brightnessBar.setAktuellePosition(brightness);

        brightnessContainer.addView(brightnessBar);

        // set initial values of the modified bars to the brightness bar
        onHueChanged(hueBar.position / hueBar.scale);
        // Must follow onHueChanged, which sets saturationBar.hue; the brightness bar then gets
        // that hue and the saturation in whole percent, so position 750 with scale 10 gives 0.75.
        onSaturationChanged(saturationBar.hue, (saturationBar.position / saturationBar.scale) / 100f);
        // Reads the hue and saturation just stored in the brightness bar, so it must run after
        // onSaturationChanged.
        updatePreview(brightnessBar.hue, brightnessBar.saturation, (brightnessBar.position / brightnessBar.scale) / 100f);
    }

    // instantiate components with default values
    public void initViews(Point point) {

        // initial hue of selected color
        hueBar = new HueBar(this);

        // No position is set, so the hue pointer starts at 0 degrees.
        hueBar.setAvailableWidth(point.x);

        hueContainer.addView(hueBar);

        // initial sat of selected color
        saturationBar = new SaturationBar(this);

        saturationBar.layoutBelowSaturationText();

        saturationBar.buildGradient();

        saturationBar.setAvailableWidth(screenWidth);

        // set initial position
        saturationBar.setAktuellePosition(saturationBar.maxValue);

        saturationContainer.addView(saturationBar);

        // initial brightness of selected color
        brightnessBar = new BrightnessBar(this);
        brightnessBar.setupLayout();
        brightnessBar.setFarbwinkel(0);
        // setSaettigung already calls updatePreview, so colorPreview must be looked up before
        // this; the preview it paints is replaced by the call at the end of this method.
        brightnessBar.setSaettigung(0);
        brightnessBar.buildSwatches();
        // The initial positions are set after setAvailableWidth, because maxValue only matches the
        // current width once it has run.
        brightnessBar.setAvailableWidth(screenWidth);
        // set initial position (maximum brightness)
        brightnessBar.setAktuellePosition(brightnessBar.maxValue);

        brightnessContainer.addView(brightnessBar);

        // set initial values of the modified bars to the brightness bar
        onHueChanged(hueBar.position / hueBar.scale);
        onSaturationChanged(saturationBar.hue, (saturationBar.position / saturationBar.scale) / 100f);
        updatePreview(brightnessBar.hue, brightnessBar.saturation, (brightnessBar.position / brightnessBar.scale) / 100f);
    }

    // save current state
    protected void onSaveInstanceState(Bundle outState) {

        int currentHuePosition = hueBar.getAktuellePosition();
        // Stores values rather than pixels, using integer division: hue position 401 with scale 2
        // saves 200 degrees, brightness position 537 with scale 10 saves 0.53.
        outState.putInt(hueKey, currentHuePosition / hueBar.scale);

        int currentSaturationPosition = saturationBar.getAktuellePosition();
        outState.putFloat(saturationKey, (currentSaturationPosition / saturationBar.scale) / 100f);

        int currentBrightnessPosition = brightnessBar.getAktuellePosition();
        outState.putFloat(brightnessKey, (currentBrightnessPosition / brightnessBar.scale) / 100f);

        super.onSaveInstanceState(outState);
    }

    // create gradient for given hue value
    public void onHueChanged(int hue) {

        // push hue value to saturation gradient to update it
        saturationBar.setFarbwinkel(hue);
        // The hue is set before rebuilding so the gradient uses it; invalidate then redraws the
        // bar.
        saturationBar.buildGradient();
        saturationBar.invalidate();

    }

    // receives changes from sat bar
    public void onSaturationChanged(int hue, float saturation) {
        brightnessBar.setFarbwinkel(hue);
        brightnessBar.setSaettigung(saturation);
        // setSaettigung repaints the preview with the bar's stored brightness, but the swatches
        // only change here.
        brightnessBar.buildSwatches();
        brightnessBar.invalidate();

    }

    // notify update of current color
    public void updatePreview(float hue, float saturation, float brightness) {
        // Hue in degrees, saturation and brightness in 0..1, as Color.HSVToColor expects.
        colorPreview.setBackgroundColor(Color.HSVToColor(new float[]{hue, saturation, brightness}));
    }

    // menu functionality

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.visualisierung_nach_farbe_sortieren_freie_farbauswahl_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {

            case android.R.id.home:
                // Up navigation and back both report RESULT_CANCELED with no data.
                setResult(Activity.RESULT_CANCELED);
                finish();

                break;

            case R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_menu_okbutton:

                // The brightness bar holds the last hue and saturation forwarded by
                // onSaturationChanged, so its three values form the chosen color; brightness comes
                // in 0.01 steps.
                int resultColor = Color.HSVToColor(new float[]{brightnessBar.getFarbwinkel(), brightnessBar.getSaettigung(), brightnessBar.getHelligkeit()});

                // create extras from rgb values
                int red = Color.red(resultColor);
                int green = Color.green(resultColor);
                int blue = Color.blue(resultColor);

                Intent data = new Intent();
                // Each channel is 0..255 under the keys Rot, Gruen and Blau.
                data.putExtra("Rot", red);
                data.putExtra("Gruen", green);
                data.putExtra("Blau", blue);

                setResult(Activity.RESULT_OK, data);
                finish();
                break;

        }

        return false;
    }

    public void onBackPressed() {
        // The result is set before finish so the caller receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }
}
