package de.meltevo.free.visualisierung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.alben.AlbenInhalte;
import de.meltevo.free.model.Album;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.model.Track;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

import java.util.ArrayList;

/**
 * Klasse, um die verschiedenen Visualisierungen anzuzeigen.
 * 
 */
public class VisualisierungFragment extends android.support.v4.app.Fragment
{
    /**
     * Kontext
     */
    Context context = null;

    /**
     * Hauptlayout
     */
    RelativeLayout rootLayout = null;

    /**
     * Child of rootLayout that receives the visualisation or the no-albums hint. The loading bar
     * is added to rootLayout itself, so clearing this layout never removes the bar.
     */
    RelativeLayout contentLayout = null;

    /**
     * View, in der die Visualisierung gezeichnet ist.
     */
    VisualizationView visualisationView = null;

    /**
     * Liste zum Speichern der geladenen Alben
     */
    ArrayList<Album> albums = new ArrayList<Album>();

    /**
     * Balken, um Ladevorgang anzuzeigen
     */
    Ladebalken loadingBar = null;

    /**
     * Asynchron ausgeführter Task, um alle Alben zu laden
     */
    AsyncTask<Void, Void, Void> loadTask = null;
    
    /**
     * Wird auf true gesetzt, wenn alle Daten geladen worden sind.
     */
    boolean dataLoaded = false;

    /**
     * Hier werden die Titel gespeichert, die nach der Berechnung als Ergebnis
     * anzuzeigen sind.
     */
    ArrayList<Track> searchResults = new ArrayList<Track>();

    /**
     * Attribut, um zwischen den moeglichen Visualisierungen zu unterscheiden
     */
    int visualisationId = 0;

    /**
     * The context argument is not used; the context field is set in onCreateView.
     */
    public static final VisualisierungFragment newInstance(Context context)
    {
        return new VisualisierungFragment();
    }

    public VisualisierungFragment()
    {

    }

    /**
     * Sets rootLayout, contentLayout and context, which onResume and onPause use. It also stores an unstarted AlbumLoadTask, so loadTask is not null before the first
     * load. A non-null saved Bundle switches the starter's busy indicator on again; its contents
     * are not read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Several methods cast context to GlobalFragmentStarter or Activity without checking, so
        // the host has to be both. Only setStarterButtons checks the type, and it requires the
        // exact class, not a subclass.
        context = getActivity();
        DebugLog.log(getActivity(), "VisualisierungFragment", "onCreateView");
        // attachToRoot is false, so the layout is returned unattached and the container only
        // supplies layout parameters.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.visualisierung, container, false);

        contentLayout = (RelativeLayout) rootLayout.findViewById(R.id.visualisierung_relativelayout);

        // Dieses Fragment besitzt ein eigenes Menue
        setHasOptionsMenu(true);

        // Asynchron ausgeführter Task, um alle Alben zu laden
        loadTask = new AlbumLoadTask();

        // Aktionsleisten Titel anpassen
        ((Activity) context).getActionBar().setTitle(getString(R.string.actionbar_tab_visualisierungen));

        // Wenn das Fragment nach einem Zustandswechsel neu erstellt wird
        // (z. B. Drehen des Bildschirmes)
        if (savedInstanceState != null && context != null)
        {
            // Dann Fortschrittsanzeige setzen
            ((GlobalFragmentStarter) context).setVisualizerBusy();
        }

        return rootLayout;
    }

    /**
     * A loading bar is shown on every call. The load starts only when no permission is missing,
     * the data is not loaded yet and no load is running that was not cancelled. With permissions
     * missing, the bar stays up.
     */
    @Override
    public void onResume()
    {
        DebugLog.log(getActivity(), "VisualisierungFragment", "onResume");
        // Starte sofort einen Ladebalken
        showLoadingBar();

        // Wurden die notwendigen Berechtigungen vergeben?
        if (PermissionCheckerActivity.missingPermissions(getActivity()) == null)
        {
            // dataLoaded becomes true only at the end of a load that was not cancelled, so a load
            // cancelled on pause runs again here.
            if (!dataLoaded)
            {
                // Daten noch nicht geladen: Ladevorgang starten, sofern er
                // nicht bereits laeuft. A load cancelled on pause may still be running; it skips
                // onPostExecute, so a new one is queued behind it.
                if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING || loadTask.isCancelled())
                {
                    // execute() returns the task itself, so loadTask keeps pointing at the running
                    // task for later status checks.
                    loadTask = new AlbumLoadTask().execute();
                }
            }
            else
            {
                // Daten sind bereits geladen
                hideLoadingBar();
            }
        }

        super.onResume();
    }

    /**
     * Cancels a pending or running load. A cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so albums, the views and dataLoaded stay as they were. loadTask must already
     * be set by onCreateView.
     */
    @Override
    public void onPause()
    {
        DebugLog.log(getActivity(), "VisualisierungFragment", "onPause");

        // Beende Task, wenn er nicht schon fertig war
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) loadTask.cancel(true);

        super.onPause();
    }

    /**
     * Laed alle Informationen ueber die Alben und gibt diese als ArrayList
     * zurueck.
     * 
     * @return Alle Alben
     */
    public ArrayList<Album> loadAlbums()
    {
        // Runs on the AlbumLoadTask background thread.
        return MediaLibrary.getAlbums(context);
    }

    /**
     * Setzt alle durch das Asynchrone Laden neu geladenen Alben in die Liste
     * ein.
     * 
     * @param albums
     *            Alle neu geladenen Alben
     */
    public void setAlbums(ArrayList<Album> albums)
    {
        // Empties the old list object before the field is repointed, so anything still holding the
        // old list sees it empty. albums must not end up null, because prepareList and the menu
        // handler call size() on it.
        this.albums.clear();
        this.albums = albums;
    }

    /**
     * Zeigt den Ladebalken
     */
    public void showLoadingBar()
    {
        // A new bar is created on every call and the field keeps only the latest one; all removals
        // act on that one, so an earlier bar still shown is removed first.
        rootLayout.removeView(loadingBar);
        loadingBar = new Ladebalken(context);
        rootLayout.addView(loadingBar);
    }

    /**
     * Bereitet die Anzeige der geladenen Alben vor
     */
    public void prepareList()
    {
        // Must run on the UI thread because it changes views. No albums gives a centred hint. A
        // stored VisualisierungsID (default 0) of 1 or 2 starts a background search that draws
        // later and keeps the loading bar until then. Any other value draws all loaded albums at
        // once.
        DebugLog.log(getActivity(), "VisualisierungFragment", "listeVorbereiten");

        // Wenn keine Alben vorhanden sind, dann anderen Ansicht zeichnen
        if (albums.size() == 0)
        {
            // Ladebalken ausblenden
            rootLayout.removeView(loadingBar);

            // Hinweis ausgeben
            TextView textAlbenNichtVorhanden = new TextView(context);
            textAlbenNichtVorhanden.setText(getString(R.string.visualisierung_hinweistext_wenn_keine_alben_vorhanden));
            textAlbenNichtVorhanden.setTextColor(Color.BLACK);
            // The int is taken as scaled pixels, so the hint follows the user's font size.
            textAlbenNichtVorhanden.setTextSize(20);

            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Margins are in raw pixels, not density-independent units.
            textLayoutParams.setMargins(10, 0, 10, 0);

            textAlbenNichtVorhanden.setLayoutParams(textLayoutParams);

            textAlbenNichtVorhanden.setVisibility(View.VISIBLE);
            
            contentLayout.addView(textAlbenNichtVorhanden);

            // Clears the busy indicator set on view recreation.
            setStarterLoading(false);
        }
        else
            // Wenn der Kontext vorhanden ist
            if (context != null)
            {
                // Frage nach der zu zeichnenden Visualisierung
                visualisationId = PreferenceManager.getDefaultSharedPreferences(context).getInt("VisualisierungsID", 0);

                // Wenn das Suchergebnis nach Farbe gezeichnet werden soll
                if (visualisationId == 1)
                {
                    // Starte den Bearbeitungstask
                    new ColorSearchTask().execute();

                    // The loading bar stays; ColorSearchTask removes it when it draws.
                    setStarterButtons(true);
                }
                else
                    // Wenn das Suchergebnis nach Album und Interpret gezeichnet werden soll
                    if (visualisationId == 2)
                    {
                        // Starte den Bearbeitungstask
                        new SavedSearchTask().execute();

                        // SavedSearchTask removes the loading bar in showSavedSearch.
                        setStarterButtons(true);
                    }
                    else
                    {
                        // Balken ausblenden
                        rootLayout.removeView(loadingBar);

                        // Entferne alten Inhalt
                        contentLayout.removeAllViews();

                        // Menueschaltflaechen ausblenden
                        setStarterButtons(false);

                        // Clears the busy indicator set on view recreation.
                        setStarterLoading(false);

                        // Instanziiere View zum Zeichnen
                        visualisationView = new VisualizationView(context, albums, this, visualisationId);

                        // Fuege View als Kind hinzu
                        contentLayout.addView(visualisationView);
                    }
            }
    }

    /**
     * Oeffnet die Detailseite eines Albums
     * 
     * @param albumname
     *            Name des anzuzeigenden Albums
     * @param artistname
     *            Name des Interpreten
     */
    public void openAlbumDetail(String albumname, String artistname)
    {
        // Request code 0 routes the result to the case 0 branch of the result handler, which reads
        // Albumname and Interpretname back from the returned Intent.
        Intent startIntent = new Intent(context, AlbenInhalte.class);
        startIntent.putExtra("Albumname", albumname);
        startIntent.putExtra("Interpretname", artistname);

        startActivityForResult(startIntent, 0);
    }

    /**
     * Request codes: 0 album detail, 1 colour selection, 2 result list, and 3, which is handled
     * only for RESULT_OK. Result codes 1 and 2 are custom. Nothing happens while a permission is
     * missing. Branches that read extras use data without a null check, so those results must
     * carry an Intent.
     */
    @Override
    // Wird aufgerufen, wenn zu diesem Fragment von einer anderen Activity
    // zurueckgewechselt wird
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DebugLog.log(getActivity(), "VisualisierungFragment", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Wurden die notwendigen Berechtigungen vergeben?
        if (PermissionCheckerActivity.missingPermissions(getActivity()) == null)
        {
            // Verzweige Anhand von requestCode.
            // requestCode gibt an, wohin gewechselt wurde
            switch (requestCode)
            {
            // Wenn von der Ansicht eines Albums zurueckgewechselt wird
            case 0:
                // Verzweige anhand von resultCode.
                // resultCode gibt an, wie die andere Activity
                // verlassen wurde
                switch (resultCode)
                {
                // Wenn eine neue Warteschlange enstanden ist
                case 1:
                    String album = data.getStringExtra("Albumname");
                    ArrayList<Integer> positions = data.getIntegerArrayListExtra("Positionen");
                    String artist = data.getStringExtra("Interpretname");

                    // Erstelle Hilfsliste und lade die angeklickten Lieder aus
                    // dem Album in diese
                    ArrayList<String> albumhilfsliste = new ArrayList<String>();
                    // getSongsByAlbums takes parallel album and artist lists; single-entry lists
                    // select one album of one artist.
                    albumhilfsliste.add(album);
                    ArrayList<String> interpretenhilfsliste = new ArrayList<String>();
                    interpretenhilfsliste.add(artist);
                    ArrayList<MediaInfo> songs = MediaLibrary.getSongsByAlbums(context, albumhilfsliste, interpretenhilfsliste);
                    ArrayList<MediaInfo> queue = new ArrayList<MediaInfo>();
                    for (int i = 0; i < positions.size(); i++)
                    {
                        // Each entry of Positionen is an index into the song list returned for
                        // that album, so it must follow the same order. An index outside that list
                        // throws IndexOutOfBoundsException. A missing Positionen extra gives null
                        // and fails at size().
                        queue.add(songs.get(positions.get(i)));
                    }

                    // Bearbeite die neue Warteschlange
                    ((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(queue, 0);
                    // Playback starts with the first selected song.
                    break;

                // Wenn ein Titel oder ein komplettes Album wiedergeben
                // werden soll
                case Activity.RESULT_OK:
                    // Lade Daten
                    String albumname = data.getStringExtra("Albumname");
                    // The value, including the default -1, goes unchanged to
                    // enqueueWaitlistAndPlay as the start index.
                    int startposition = data.getIntExtra("Starttitel", -1);
                    String interpretenname = data.getStringExtra("Interpretname");

                    // Erstelle Hilfslisten und Lade das Album in die Hilfsliste
                    ArrayList<String> albumhilfsliste2 = new ArrayList<String>();
                    albumhilfsliste2.add(albumname);
                    ArrayList<String> interpretenhilfsliste2 = new ArrayList<String>();
                    interpretenhilfsliste2.add(interpretenname);
                    // Assigns the songs variable declared in the case 1 branch. Java scopes it to
                    // the whole inner switch block, so that declaration must stay when this case
                    // is edited.
                    songs = MediaLibrary.getSongsByAlbums(context, albumhilfsliste2, interpretenhilfsliste2);

                    // Bearbeite die enstandene Warteschlange
                    ((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(songs, startposition);
                    break;
                }
                break;

            // Wenn von der Farbauswahl zurueckgewechselt wird
            case 1:
                // Verzweige anhand von resultCode
                switch (resultCode)
                {
                // Wenn die Auswahl erfolgreich beendet wurde
                case Activity.RESULT_OK:
                    // Gib bedeutende Informationen weiter
                    setStarterLoading(true);
                    setStarterButtons(true);
                    ((GlobalFragmentStarter) context).setForceFragmentInit(true);
                    break;

                // Wenn die Auswahl abgebrochen wurde
                case Activity.RESULT_CANCELED:
                    // Lade SharedPreferences
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    // True both when Result is RESULT_OK and when it is absent. Any other stored value
                    // skips the branch and stays stored.
                    if (prefs.getInt("Result", Activity.RESULT_OK) == Activity.RESULT_OK)
                    {
                        // apply() writes to disk later, but the in-memory preferences drop the key
                        // at once.
                        prefs.edit().remove("Result").apply();

                        // Gib bedeutende Informationen weiter
                        setStarterLoading(true);
                        setStarterButtons(true);
                        ((GlobalFragmentStarter) context).setForceFragmentInit(true);
                    }
                    break;
                }
                break;

            // Wenn von der Listendarstellung der Suchergebnisse
            // zurueckgewechselt wird
            case 2:
                // Verzweige anhand von ResultCode
                switch (resultCode)
                {
                // Wenn Alben wiedergegeben werden sollen
                case Activity.RESULT_OK:
                    ArrayList<String> albennamen = data.getStringArrayListExtra("Albumnamen");
                    // The lists are parallel: entry i of Interpretnamen belongs to entry i of
                    // Albumnamen, so it must be at least as long. Each song's getAlbum() is
                    // compared with the album name and getArtist() with the artist. The queue
                    // follows the order of Albumnamen, not the returned song order: names A, B and
                    // songs B1, A1, B2 give A1, B1, B2. A name pair listed twice queues its songs
                    // twice.
                    ArrayList<String> interpretennamen = data.getStringArrayListExtra("Interpretnamen");

                    // Lade alle Lieder der Alben
                    ArrayList<MediaInfo> songs = MediaLibrary.getSongsByAlbums(context, albennamen, interpretennamen);

                    // Erstelle Warteschlange
                    ArrayList<MediaInfo> queue = new ArrayList<MediaInfo>();

                    // Gehe alle Albennamen durch
                    for (int i = 0; i < albennamen.size(); i++)
                    {
                        // Gehe alle Lieder der Alben durch
                        for (int j = 0; j < songs.size(); j++)
                        {
                            // Wenn der Albumname und der Interpretenname mit dem
                            // Albumnamen und Interpretennamen im Arrays
                            // uebereinstimmen
                            if (songs.get(j).getAlbum().equals(albennamen.get(i)) && songs.get(j).getArtist().equals(interpretennamen.get(i)))
                            {
                                // Fuege Lied zur Warteschlange hinzu
                                queue.add(songs.get(j));
                            }
                        }
                    }

                    // Enqueue Warteschlange (und starte Wiedergabe)
                    ((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(queue, 0);

                    // Gib bedeutende Informationen weiter
                    setStarterButtons(true);
                    ((GlobalFragmentStarter) context).setForceFragmentInit(true);
                    setStarterLoading(true);
                    break;

                // Wenn die Listendarstellung abgebrochen wurde
                case Activity.RESULT_CANCELED:
                    // Gib bedeutende Informationen weiter
                    setStarterLoading(true);
                    // A cancelled list only sets the busy indicator; the menu and the skip flag
                    // stay unchanged.
                    break;

                // Wenn eine neue Warteschlange enstanden ist
                case 2:
                    String album = data.getStringExtra("Albumname");
                    ArrayList<Integer> positions = data.getIntegerArrayListExtra("Positionen");
                    String artist = data.getStringExtra("Interpretname");
                    // Unlike request code 0, the start index comes from Starttitel (default 0) and
                    // indexes the built queue. Positions follow the same rule as there.
                    int trackpos = data.getIntExtra("Starttitel", 0);

                    // Erstelle Hilfsliste und lade die angeklickten Lieder aus
                    // dem Album in diese
                    ArrayList<String> albumhilfsliste = new ArrayList<String>();
                    albumhilfsliste.add(album);
                    ArrayList<String> interpretenhilfsliste = new ArrayList<String>();
                    interpretenhilfsliste.add(artist);
                    ArrayList<MediaInfo> songs2 = MediaLibrary.getSongsByAlbums(context, albumhilfsliste, interpretenhilfsliste);
                    ArrayList<MediaInfo> queue2 = new ArrayList<MediaInfo>();
                    for (int i = 0; i < positions.size(); i++)
                    {
                        queue2.add(songs2.get(positions.get(i)));
                    }

                    // Bearbeite die neue Warteschlange
                    ((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(queue2, trackpos);
                    break;
                }
                break;

            // Other result codes do nothing for request code 3.
            case 3:
                // Verzweige anhand des ResultCodes
                switch (resultCode)
                {
                // Nur bei erfolgreichem Ergebnis aktualisieren
                case Activity.RESULT_OK:
                    // Gib bedeutende Informationen weiter
                    setStarterButtons(true);
                    ((GlobalFragmentStarter) context).setForceFragmentInit(true);
                    setStarterLoading(true);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Versteckt den Ladebalken
     */
    public void hideLoadingBar()
    {
        rootLayout.removeView(loadingBar);
    }

    /**
     * Time of the last accepted menu click in milliseconds; starts at 0.
     */
    private long lastClickTime = 0;

    /**
     * Returns false only for clicks rejected by ClickGuard; every accepted click returns true,
     * including unknown items. The reset item commits VisualisierungsID 0 synchronously before a
     * new AlbumLoadTask starts, so its prepareList draws the default view. No new load starts
     * while one is running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        DebugLog.log(getActivity(), "VisualisierungFragment", "onOptionsItemSelected");

        boolean back = false;
        long currentTime = System.currentTimeMillis();
        // Nur reagieren, wenn seit dem letzten Klick genug Zeit vergangen ist
        if (ClickGuard.isOneSecondElapsed(lastClickTime, currentTime))
        {
            // Set only on accepted clicks, so rejected rapid clicks do not extend the blocked
            // interval.
            lastClickTime = currentTime;
            // Verzweigt je nach angeklicktem Menuepunkt
            switch (item.getItemId())
            {
            // Wurde der Sortier-Button angeklickt
            case R.id.visualisierung_menu_nach_farbe_sortieren:
                // Wenn Alben zum Sortieren vorhanden sind
                if (albums.size() > 0)
                {
                    // Intent zum Wechsel zur Farb-Sortierenseite
                    Intent sortieren = new Intent(context, VisualisierungNachFarbeSortierenAuswahl.class);
                    // Request code 1 routes the colour selection result to the case 1 branch of
                    // the result handler.
                    startActivityForResult(sortieren, 1);
                }
                // Wenn keine Alben zum Sortieren vorhanden sind
                else
                {
                    // Hinweistext ausgeben
                    Toast toast = Toast.makeText(context, getString(R.string.visualisierung_keine_alben_zum_filtern_vorhanden), Toast.LENGTH_LONG);
                    toast.show();
                }
                
                back = true;
                break;

            // Wenn die View aufs Standard zurueckgesetzt werden soll
            case R.id.visualisierung_menu_auf_standard_zuruecksetzen:
                // Setze Preference zurueck
                resetVisualisationPreference();

                // Lade alle Daten neu
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.RUNNING) loadTask = new AlbumLoadTask().execute();
                
                // Aktualisiere Startmenue
                setStarterButtons(false);
                
                back = true;
                break;

            // Wenn die Suchergebnisse als Liste angezeigt werden sollen
            case R.id.visualisierung_menu_als_liste_anzeigen:
                // Before any search has run, searchResults is the initial empty list, and after a
                // colour search that found nothing it is null; the list screen then receives empty
                // lists.
                showAsList();
                
                back = true;
                break;

            // Wenn ein Album fuer die Dreiecksansicht ausgewaehlt werden soll
            case R.id.visualisierung_menu_dreieck_bildauswahl:
                // Request code 3 routes the picked album to the case 3 branch of the result handler.
                startActivityForResult(new Intent(context, VisualisierungDreieckBildauswahl.class), 3);

                back = true;
                break;

            default:
                back = true;
                break;
            }
        }
        
        return back;
    }

    /**
     * Setzt die aktuelle Visualisierung auf die Grundvisualisierung zurueck.
     */
    public void resetVisualisationPreference()
    {
        // Veraendere Wert in den SharedPreferences
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("VisualisierungsID", 0).commit();
    }

    /**
     * Zeigt alle gefundenen Suchergebnisse als Liste an.
     */
    public void showAsList()
    {
        // Intent zur Listendarstellung
        Intent startIntent = new Intent(context, VisualisierungSuchergebnisAlsListe.class);

        // Lade Informationen ueber alle gefundenen Alben
        ArrayList<String> albumnamen = new ArrayList<String>();
        // The five lists are parallel: index i describes search result i.
        ArrayList<String> interpreten = new ArrayList<String>();
        ArrayList<String> beispieltitel = new ArrayList<String>();
        ArrayList<Integer> prozent = new ArrayList<Integer>();
        ArrayList<String> bildurl = new ArrayList<String>();
        for (int i = 0; searchResults != null && i < searchResults.size(); i++)
        {
            // The search tasks build their Album objects from the same four getters.
            albumnamen.add(searchResults.get(i).getAlbumName());
            interpreten.add(searchResults.get(i).getArtist());
            beispieltitel.add(searchResults.get(i).getSampleTitle());
            prozent.add(searchResults.get(i).getScore());
            bildurl.add(searchResults.get(i).getCoverPath());
        }

        // Gib Informationen weiter
        startIntent.putStringArrayListExtra("Alben", albumnamen);
        startIntent.putStringArrayListExtra("Interpreten", interpreten);
        startIntent.putStringArrayListExtra("Beispieltitel", beispieltitel);
        startIntent.putIntegerArrayListExtra("Prozent", prozent);
        startIntent.putStringArrayListExtra("Bildurl", bildurl);

        // Wechsel Activity
        startActivityForResult(startIntent, 2);
    }

    /**
     * Legt durch <code>enabled</code> fest, ob die Menueschaltflächen
     * der startenden Activity gezeigt werden.
     * 
     * @param enabled
     *            Sollen die Schaltflächen des Steuermenues angezeigt werden?
     */
    public void setStarterButtons(boolean enabled)
    {
        // Gehe sicher, dass der Kontext existiert und der richtige
        // Typ ist
        if (context != null && context.getClass() == GlobalFragmentStarter.class)
        {
            // Lade und setze neuen Status
            if (enabled)
            {
                ((GlobalFragmentStarter) context).showVisualizerMenu();
            }
            else
            {
                ((GlobalFragmentStarter) context).hideVisualizerMenu();
            }
        }
    }

    /**
     * Setzt oder entfernt die Fortschrittsanzeige der startenden Activity.
     * 
     * @param enabled
     *            Soll die Fortschrittsanzeige des Steuermenues angezeigt werden?
     */
    public void setStarterLoading(boolean enabled)
    {
        // Lade und setze neuen Status
        if (enabled)
        {
            ((GlobalFragmentStarter) context).setVisualizerBusy();
        }
        else
        {
            ((GlobalFragmentStarter) context).clearVisualizerBusy();
        }
    }

    /**
     * Lade die Lieder zu den gespeicherten Zielfarben. Zeichne die
     * neue View mit den Suchergebnissen.
     */
    private class ColorSearchTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * applyColorFilter runs off the UI thread and writes searchResults and albums. AsyncTask
         * makes those writes visible to onPostExecute on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            return applyColorFilter(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // result is always null and carries no data.
            showColorResults(result);
        }

        /**
         * Target colour channels default to 0 when not stored. If loadAlbumsByColor returns null,
         * albums keeps its previous contents and searchResults stays null.
         */
        protected Void applyColorFilter(Void... params)
        {
            // Lese Farben aus den Preferences
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            int red = prefs.getInt("ZielfarbeRot", 0);
            int green = prefs.getInt("ZielfarbeGruen", 0);
            int blue = prefs.getInt("ZielfarbeBlau", 0);
            int[] colors = { red, green, blue };

            // Lade gefundene Lieder
            searchResults = ((GlobalFragmentStarter) context).loadAlbumsByColor(colors);

            // Wenn gueltige Lieder gefunden wurden
            if (searchResults != null)
            {
                // Loesche alte Alben aus der Liste
                albums.clear();

                // Fuege der Liste fuer jedes gefundene Ergebnis ein Album hinzu
                for (int i = 0; i < searchResults.size(); i++)
                {
                    // One Album per result, so duplicate results give duplicate albums.
                    albums.add(new Album(searchResults.get(i).getAlbumName(), searchResults.get(i).getArtist(), searchResults.get(i).getSampleTitle(), searchResults.get(i).getCoverPath()));
                }
            }
            return null;
        }

        /**
         * Uses visualisationId, which prepareList set to 1 before starting this task. After a null
         * search result, the view shows the previous albums and the starter menu is hidden.
         */
        protected void showColorResults(Void result)
        {
            // Instanziiere View zum Zeichnen.
            // Dabei werden die zum Ergebnis gehoerenden Alben uebergeben.
            visualisationView = new VisualizationView(context, albums, VisualisierungFragment.this, visualisationId);

            // Balken entfernen
            rootLayout.removeView(loadingBar);

            // Entferne alten Inhalt
            contentLayout.removeAllViews();

            // Fuege View als Kind hinzu
            contentLayout.addView(visualisationView);

            // Wenn kein Suchergebnis vorliegt, setze Startmenue zurueck
            if (searchResults == null)
            {
                // Menueschaltflaechen ausblenden
                setStarterButtons(false);
            }

            // Fortschrittsanzeige entfernen
            setStarterLoading(false);
        }
    }

    /**
     * Lade die Lieder zum gespeicherten Album und Interpreten. Zeichne die
     * neue View mit den Suchergebnissen.
     */
    private class SavedSearchTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            return loadSavedSearch(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            showSavedSearch(result);
        }

        /**
         * A missing Albumname or Interpretname is read as an empty string and passed on as it is.
         * loadSimilarAlbums must not return null here, since the result is iterated without a
         * check.
         */
        protected Void loadSavedSearch(Void... params)
        {
            // Lade Informationen ueber Suchbegriff
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String albumname = prefs.getString("Albumname", "");
            String interpret = prefs.getString("Interpretname", "");

            // Suche nach Liedern
            searchResults = ((GlobalFragmentStarter) context).loadSimilarAlbums(albumname, interpret);

            // Loesche alte Listen
            albums.clear();

            // Fuege der Liste fuer jedes gefundene Ergebnis ein Album hinzu
            for (int i = 0; i < searchResults.size(); i++)
            {
                albums.add(new Album(searchResults.get(i).getAlbumName(), searchResults.get(i).getArtist(), searchResults.get(i).getSampleTitle(), searchResults.get(i).getCoverPath()));
            }
            return null;
        }

        protected void showSavedSearch(Void result)
        {
            // Blende Ladebalken aus
            rootLayout.removeView(loadingBar);

            // Rufe Methode zum Anzeigen der Ergebnisse auf
            showSearchResults();
        }
    }

    /**
     * Zeichnet eine View, die die Suchergebnisse einblendet.
     */
    public void showSearchResults()
    {
        // Instanziiere View zum Zeichnen.
        // Dabei werden die zum Ergebnis gehoerenden Alben uebergeben.
        visualisationView = new VisualizationView(context, albums, VisualisierungFragment.this, 2);

        // Entferne alten Inhalt
        contentLayout.removeAllViews();

        // Fuege View als Kind hinzu
        contentLayout.addView(visualisationView);

        // Clears the busy indicator set by the result handler or on view recreation.
        setStarterLoading(false);
    }

    /**
     * Lade Alben neu.
     * 
     */
    private class AlbumLoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Shadows the fragment's albums field. The loaded list waits here until applyAlbums hands
         * it over on the UI thread.
         */
        ArrayList<Album> albums = null;

        @Override
        protected Void doInBackground(Void... params)
        {
            return fetchAlbums(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            applyAlbums(result);
        }

        /**
         * Cancellation is checked only before loadAlbums starts; a cancel during the load does not
         * stop the call itself.
         */
        protected Void fetchAlbums(Void... params)
        {
            // Pruefe, ob der Task abgebrochen wurde
            if (!isCancelled())
            {
                // Lade alle Alben
                albums = loadAlbums();
            }
            return null;
        }

        /**
         * Reached only from onPostExecute, which AsyncTask skips for a cancelled task, so these
         * checks pass on that path. The order matters: albums are set first, prepareList reads
         * them, and dataLoaded then stops onResume from loading again.
         */
        protected void applyAlbums(Void result)
        {
            // The AsyncTask default onPostExecute is empty; this call has no effect.
            super.onPostExecute(result);

            // Pruefe, ob der Task abgebrochen wurde
            if (!isCancelled())
            {
                setAlbums(albums);
            }
            
            // Pruefe, ob der Task abgebrochen wurde
            if (!isCancelled())
            {
                // Lade die Alben in die Liste
                prepareList();
            }
            
            // Pruefe, ob der Task abgebrochen wurde
            if (!isCancelled())
            {
                dataLoaded = true;
            }
        }
    }

    /**
     * Sichere allgemeine Informationen, wenn gerade das Programm auf einen
     * anderen Zustand umgestellt wird (z. B. Drehen des Bildschirmes)
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        DebugLog.log(getActivity(), "VisualisierungFragment", "onSaveInstanceState");

        super.onSaveInstanceState(outState);

        // Always stored. onCreateView only tests whether a saved Bundle exists and never reads
        // this key.
        outState.putBoolean("VisualisierungWirdBerechnet", true);
    }
}
