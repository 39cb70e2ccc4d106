/*
 * Drives the colour pickers the way a user would: taps move the hue, saturation and brightness
 * bars, the free picker returns its colour as RGB extras, and the sort-colour picker that started
 * it stores that colour. The helpers turn a value into a bar position by multiplying it with the
 * bar's scale, so the tests are written in degrees and percent rather than pixels. One test
 * follows the round trip from the picker to the preferences. The other checks that a recreated
 * free picker keeps its bars and that Back cancels it.
 */
package de.meltevo.free.visualisierung.freiefarbauswahl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.visualisierung.VisualisierungNachFarbeSortierenAuswahl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FarbauswahlTest extends AppTest {

    /**
     * A down and an up at the same x, ten milliseconds apart and at y 50, form a tap on the bar.
     * Both events are sent so the bar settles on x.
     */
    private static void touch(View bar, int x) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 50, 0));
    }

    /**
     * Hue is given in degrees, and saturation and brightness in percent. For example, hue 120 taps
     * the hue bar at 120 times its scale, and saturation 50 is read back as 0.5.
     */
    private static void choose(VisualisierungNachFarbeSortierenFreieFarbauswahl free, int hue, int saturation, int brightness) {
        touch(free.hueBar, hue * free.hueBar.scale);
        touch(free.saturationBar, saturation * free.saturationBar.scale);
        touch(free.brightnessBar, brightness * free.brightnessBar.scale);
    }

    private static int[] rgb(int color) {
        return new int[] {Color.red(color), Color.green(color), Color.blue(color)};
    }

    /**
     * The request code 25 ties the free picker's result to the sort-colour picker. HSV 120°, 50 %,
     * 100 % is a light green: green is 255, and red equals blue above 100, which the test asserts
     * so that swapped channels or a lost saturation would show. Once the picker receives the
     * result, it finishes with OK and stores visualisation 1 with the three target channels.
     */
    @Test
    public void hueAndSaturationOfTheBarsBecomeTheSortColour() throws Exception {
        VisualisierungNachFarbeSortierenAuswahl picker = Robolectric.buildActivity(VisualisierungNachFarbeSortierenAuswahl.class).setup().get();
        picker.findViewById(R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_button).performClick();
        IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(25, started.requestCode);
        VisualisierungNachFarbeSortierenFreieFarbauswahl free = Robolectric.buildActivity(VisualisierungNachFarbeSortierenFreieFarbauswahl.class, started.intent).setup().get();
        choose(free, 120, 50, 100);
        shadowOf(free).clickMenuItem(R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_menu_okbutton);
        assertEquals(Activity.RESULT_OK, shadowOf(free).getResultCode());
        Intent result = shadowOf(free).getResultIntent();
        int[] expected = rgb(Color.HSVToColor(new float[] {120, 0.5f, 1}));
        assertEquals(asList(expected[0], 255, expected[2]), asList(result.getIntExtra("Rot", -1), result.getIntExtra("Gruen", -1), result.getIntExtra("Blau", -1)));
        assertTrue(expected[0] > 100 && expected[0] == expected[2]);
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(asList(1, expected[0], 255, expected[2]), asList(prefs.getInt("VisualisierungsID", 0), prefs.getInt("ZielfarbeRot", -1), prefs.getInt("ZielfarbeGruen", -1), prefs.getInt("ZielfarbeBlau", -1)));
    }

    /**
     * The brightness bar reports hue, saturation and brightness together. Reading it after
     * recreate shows that all three choices survived, with 25 % coming back as 0.25.
     */
    @Test
    public void rotationKeepsTheChosenColourAndBackCancels() {
        ActivityController<VisualisierungNachFarbeSortierenFreieFarbauswahl> controller = Robolectric.buildActivity(VisualisierungNachFarbeSortierenFreieFarbauswahl.class).setup();
        choose(controller.get(), 240, 50, 25);
        controller.recreate();
        VisualisierungNachFarbeSortierenFreieFarbauswahl free = controller.get();
        assertEquals(240 * free.hueBar.scale, free.hueBar.getAktuellePosition());
        assertEquals(asList(240, 0.5f, 0.25f), asList(free.brightnessBar.getFarbwinkel(), free.brightnessBar.getSaettigung(), free.brightnessBar.getHelligkeit()));
        free.onBackPressed();
        assertTrue(free.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(free).getResultCode());
    }
}
