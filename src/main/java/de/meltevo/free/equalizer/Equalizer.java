package de.meltevo.free.equalizer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.meltevo.free.R;
import de.meltevo.free.player.PlayerService;

import java.util.ArrayList;

/**
 * The equalizer screen (player menu). One SeekBar per band, the
 * device's presets and a reset to the device levels. Every change is applied to PlayerService and
 * stored under "EqualizerBand<i>" in "prefs", which the app applies again at each start.
 */
public class Equalizer extends Activity {

    ServiceConnection serviceConnection = null;
    PlayerService playerService = null;
    SeekBar[] baender = null;
    short minLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.equalizer);
        setTitle(getString(R.string.equalizer_titel));

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                playerService = ((PlayerService.LocalBinder) service).getService();
                zeigeEqualizer();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                playerService = null;
            }
        };

        bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        unbindService(serviceConnection);
    }

    /*
     * Baut die Bänder, die Presets und den Zurücksetzen-Button auf
     */
    private void zeigeEqualizer() {

        final SharedPreferences pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        short[] range = playerService.getBandLevelRange();
        minLevel = range[0];

        // A bar's progress is the level in millibels above the minimum. Each change, by hand or by
        // a preset or reset below, is applied and stored.
        LinearLayout baenderLayout = (LinearLayout) findViewById(R.id.equalizer_baender);
        baender = new SeekBar[playerService.getNumberOfBands()];
        for (short i = 0; i < baender.length; i++) {

            final short band = i;
            TextView frequenz = new TextView(this);
            frequenz.setText(playerService.getCenterFreq(band) / 1000 + " Hz");
            baenderLayout.addView(frequenz);

            baender[i] = new SeekBar(this);
            baender[i].setMax(range[1] - range[0]);
            baender[i].setProgress(playerService.getBandLevel(band) - minLevel);
            baender[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    playerService.setBandLevel(band, (short) (progress + minLevel));
                    pref.edit().putInt("EqualizerBand" + band, progress + minLevel).apply();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            baenderLayout.addView(baender[i]);
        }

        // Ein Button je Preset; danach zeigen die Bänder die Level des Presets
        LinearLayout presetLayout = (LinearLayout) findViewById(R.id.equalizer_presets);
        ArrayList<String> presets = playerService.getPresetNames();
        for (short i = 0; i < presets.size(); i++) {

            final short preset = i;
            Button presetButton = new Button(this);
            presetButton.setText(presets.get(i));
            presetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playerService.usePreset(preset);
                    for (short band = 0; band < baender.length; band++) {
                        baender[band].setProgress(playerService.getBandLevel(band) - minLevel);
                    }
                }
            });
            presetLayout.addView(presetButton);
        }

        // Zurück auf die Level, die das Gerät beim ersten Start hatte
        findViewById(R.id.equalizer_zuruecksetzen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (short band = 0; band < baender.length; band++) {
                    baender[band].setProgress(pref.getInt("EqualizerGeraetStandardBand" + band, 0) - minLevel);
                }
            }
        });
    }
}
