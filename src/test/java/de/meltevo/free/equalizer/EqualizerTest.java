/*
 * Tests the equalizer screen, and how PlayerService applies band levels and stores them in the
 * "prefs" shared preferences. deviceLevelRange gives the service's equalizer a known level range,
 * so the bar scaling can be checked with fixed numbers. The first test opens the screen from the
 * player menu, moves one bar and presses reset. The second checks what the first start stores, and
 * that a later start applies the stored levels.
 */
package de.meltevo.free.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.view.ViewGroup;
import android.widget.SeekBar;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.player.PlayerService;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EqualizerTest extends AppTest {

    private void deviceLevelRange(short min, short max) throws Exception {
        // The service keeps its equalizer in a private field, which is read by reflection.
        Field field = PlayerService.class.getDeclaredField("equalizer");
        field.setAccessible(true);
        Object equalizer = field.get(service);
        // Two shorts, minimum then maximum, in native byte order fill the 4-byte parameter value.
        ByteBuffer range = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(min).putShort(max);
        AudioEffect.class.getMethod("setParameter", int.class, byte[].class).invoke(equalizer, android.media.audiofx.Equalizer.PARAM_LEVEL_RANGE, range.array());
    }

    /** The player menu opens the equalizer with one bar per band; a moved bar sets and stores the level, reset restores the device's. */
    @Test
    public void menuOpensEqualizerWhoseBarsSetAndStoreLevels() throws Exception {
        deviceLevelRange((short)-1500, (short)1500);
        de.meltevo.free.start.GlobalFragmentStarter main = main();
        shadowOf(main).clickMenuItem(R.id.player_menu_equalizer);
        Equalizer equalizer = started(main);
        ViewGroup bands = (ViewGroup)equalizer.findViewById(R.id.equalizer_baender);
        List<SeekBar> bars = new ArrayList<>();
        for (int i = 0; i < bands.getChildCount(); i++) {
            // Only SeekBar children count as band bars; other child views of the container are
            // skipped.
            if (bands.getChildAt(i) instanceof SeekBar) bars.add((SeekBar)bands.getChildAt(i));
        }
        assertEquals(service.getNumberOfBands(), bars.size());
        // A range of -1500 to 1500 gives a bar of 3000 steps, with level 0 at progress 1500.
        assertEquals(3000, bars.get(2).getMax());
        assertEquals(1500, bars.get(2).getProgress());
        bars.get(2).setProgress(1800);
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        // Progress 1800 minus the offset of 1500 gives level 300, which is set on the service and
        // stored under EqualizerBand2.
        assertEquals(300, service.getBandLevel((short)2));
        assertEquals(300, prefs.getInt("EqualizerBand2", 0));
        host.click(equalizer.findViewById(R.id.equalizer_zuruecksetzen_button));
        assertEquals(0, service.getBandLevel((short)2));
        // Reset brings band 2 back to the device level 0 and stores it. The fallback of -1 proves
        // that the key was written.
        assertEquals(0, prefs.getInt("EqualizerBand2", -1));
    }

    /** The first start keeps the device levels as defaults and settings; every start applies the stored levels. */
    @Test
    public void storedLevelsAreAppliedAtStart() throws Exception {
        // Sets a level before the first start, so that level must appear both as the device
        // default and as the setting.
        service.setBandLevel((short)1, (short)-200);
        main();
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        assertTrue(prefs.getBoolean("EqualizerErstesMalGestartet", false));
        assertEquals(-200, prefs.getInt("EqualizerGeraetStandardBand1", 0));
        assertEquals(-200, prefs.getInt("EqualizerBand1", 0));
        // Defaults are kept for other bands too: with -1 as the fallback, reading 0 shows that
        // band 4 was written.
        assertEquals(0, prefs.getInt("EqualizerGeraetStandardBand4", -1));
        // commit writes synchronously, so the next start reads the new value.
        prefs.edit().putInt("EqualizerBand0", 300).commit();
        main();
        assertEquals(300, service.getBandLevel((short)0));
        assertEquals(-200, service.getBandLevel((short)1));
        // The second start leaves the stored device default of band 1 at -200.
        assertEquals(-200, prefs.getInt("EqualizerGeraetStandardBand1", 0));
    }
}
