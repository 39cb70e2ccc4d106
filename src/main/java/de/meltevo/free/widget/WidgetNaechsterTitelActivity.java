package de.meltevo.free.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import de.meltevo.free.R;
import de.meltevo.free.player.PlayerService;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

/**
 * Launched by the widget's next button. It binds PlayerService, skips to the next track, restores
 * the equalizer and refreshes the widget, then unbinds and finishes.
 */
public class WidgetNaechsterTitelActivity extends Activity {

    ServiceConnection serviceConnection = null;
    PlayerService playerService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // missingPermissions returns null when nothing is missing. Otherwise nothing is bound
        // and onResume finishes the activity.
        if (PermissionCheckerActivity.missingPermissions(this) == null) {

            bindPlayerService();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (PermissionCheckerActivity.missingPermissions(this) != null) {

            finish();
        }
    }

    private void bindPlayerService() {

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                playerService = ((PlayerService.LocalBinder) service).getService();

                //SharedPreferences laden
                SharedPreferences pref;
                pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);

                playerService.setActivity(WidgetNaechsterTitelActivity.this);

                //Wenn nichts abgespielt wird, neu initialisieren
                if (!playerService.getMediaPlayer().isPlaying() && !playerService.isInitialized()) {
                    // Reloads the waitlist, position, track number, repeat and shuffle only while
                    // idle and not yet initialized. Missing values fall back to 0 or false.
                    playerService.initializeWithoutPlayForWidget(MediaLibrary.getWaitlistSongs(WidgetNaechsterTitelActivity.this), pref.getInt("Millisekunden", 0), pref.getInt("Titelnummer", 0), pref.getBoolean("WiederholungEingeschaltet", false), pref.getBoolean("ZufallEingeschaltet", false));
                }

                //Naechstes Musikstueck
                playerService.playNext();

                //Equalizer-Einstellungen wiederherstellen
                restoreEqualizer();

                playerService.moveToForeground();

                // While this flag stays set, later widget actions skip reinitialising over the
                // current queue.
                playerService.setInitialized(true);
                // The activity reference is cleared before this activity unbinds and finishes.
                playerService.setActivity(null);

                //App Widget aktualisieren
                updateWidget();

                // The activity lives only until the service connects. startService keeps the
                // service running after this unbind.
                unbindService(serviceConnection);
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                playerService = null;
            }
        };

        //PlayerService sofort erzeugen
        Intent intentPlayerService = new Intent(WidgetNaechsterTitelActivity.this, PlayerService.class);
        startService(intentPlayerService);

        bindService(intentPlayerService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /*
     * Equalizer-Einstellungen wiederherstellen
     */
    public void restoreEqualizer() {

        // Does nothing until the service is connected. On first run the current device levels are
        // saved both as defaults and as settings. Then each band is set from "EqualizerBand" plus
        // its index, e.g. EqualizerBand0 to EqualizerBand4 for five bands, and 0 is used when a
        // key is missing.
        if (playerService != null) {

            //Anzahl der Baender
            int anzahlBaender = playerService.getNumberOfBands();

            //SharedPreferences laden
            SharedPreferences pref;
            pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);

            //Es wird ueberprueft, ob die Anwendung gerade zum ersten Mal gestartet wurde. Beim ersten Start werden die Einstellungen, die das Geraet beim ersten Start hatte, im Sharedpreferences gespeichert
            boolean defaultsSaved = pref.getBoolean("EqualizerErstesMalGestartet", false);

            SharedPreferences.Editor editor;

            if (!defaultsSaved) {

                //Editor starten
                editor = pref.edit();

                for (short zaehler = 0; zaehler < anzahlBaender; ++zaehler) {

                    //Aktuellen Level auslesen
                    short currentBandLevel = playerService.getBandLevel(zaehler);
                    editor.putInt("EqualizerGeraetStandardBand" + zaehler, currentBandLevel);
                    editor.putInt("EqualizerBand" + zaehler, currentBandLevel);
                }

                //defaultsSaved auf true setzen
                editor.putBoolean("EqualizerErstesMalGestartet", true);
                editor.commit();
            }

            //Die letzten, gespeicherten Einstellungen wiederherstellen
            for (short zaehler = 0; zaehler < anzahlBaender; ++zaehler) {

                int eqValue = pref.getInt("EqualizerBand" + zaehler, 0);
                // Levels are stored as int and narrowed back to short here.
                playerService.setBandLevel(zaehler,(short) eqValue);
            }
        }
    }

    /*
     * Das App-Widget aktualisieren
     */
    public void updateWidget() {

        RemoteViews widgetView;

        // An empty queue shows the fixed text "Warteliste" / "ist leer." instead of a track.
        if (playerService.getTrackList().size() > 0) {

            widgetView = new RemoteViews(getPackageName(), R.layout.global_widget_player);
            widgetView.setTextViewText(R.id.widget_titelzeile, playerService.getTrackList().get(playerService.getCurrentIndex()).getTitle());
            widgetView.setTextViewText(R.id.widget_interpretzeile, playerService.getTrackList().get(playerService.getCurrentIndex()).getArtist());
        } else {

            widgetView = new RemoteViews(getPackageName(), R.layout.global_widget_player);
            widgetView.setTextViewText(R.id.widget_titelzeile, "Warteliste");
            widgetView.setTextViewText(R.id.widget_interpretzeile, "ist leer.");
        }

        //ComponentName aufrufen
        ComponentName componentName = new ComponentName(this, MeltevoAppWidgetProvider.class);

        //AppWidgetManager aufrufen
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        //Widget updaten; a partial update keeps the click targets that MeltevoAppWidgetProvider set
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widgetView);
    }
}
