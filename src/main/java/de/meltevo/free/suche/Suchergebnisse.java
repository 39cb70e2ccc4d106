package de.meltevo.free.suche;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tools.PrefKeys;
import de.meltevo.free.warteliste.WartelisteStore;

import java.util.ArrayList;

/**
 * Shows the tracks matching the "query" extra. The search runs in a SearchTask only when all
 * permissions are granted in onCreate; otherwise onResume closes the activity.
 */
public class Suchergebnisse extends Activity {

    // Suchergebnisse werden in diesem ArrayList gespeichert:
    ArrayList<MediaInfo> hitsArray = new ArrayList<>();

    // Ladebalken darstellen, solange die Suchergebnisse nicht vollständig gefunden wurden:
    Ladebalken ladebalken = null;
    RelativeLayout layout = null;
    ListView listView = null;

    // Hintergrund-Thread für die Suche nach Musiktiteln:
    AsyncTask<String,Void,Void> asyncTask = null;

    // Suchbegriff, nach denen wir die Musiktitel durchsuchen werden:
    String suchbegriff = null;

    // Für die Übersichtsliste benötigen wir ein boolean Array, das speichert ob ein Item aus der Titelliste bereits ausgewählt wurde oder nicht:
    boolean[] gewaehlteTitel = null;

    // Für das Abfangen des Doppelklicks auf ein Listitem:
    long letzterKlick = 0;

    // markierte Titel für den Orientierungswechsel:
    ArrayList<Integer> markiertePositionen = new ArrayList<>();

    // Gespeicherte Position der Suchergebnisliste:
    int gespeicherteListenposition = 0;

    // Für die Überbrückung der Bildschirm-Orientierung-Änderung (Screen Rotation)
    final String KEY_MARKIERTE_TITEL    = "MarkierteTitel";
    final String KEY_LISTENPOSITION     = "Listenposition";

    boolean intentWiederhergestelltAusSave = false;

    /****************************************************************************************************
     * Android Lifecycle / Activity start:
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DebugLog.log(this, "Suchergebnisse", "onCreate");
        setContentView(R.layout.suchergebnisse);

        // get Views:
        layout = (RelativeLayout) findViewById(R.id.suchergebnisse_relativelayout);
        listView = (ListView) findViewById(R.id.suchergebnisse_listview);


        // Setup ActionBar:
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setTitle("Suchergebnisse");

        setupLoadingBar();

        // Wir prüfen, ob wir eine gespeicherte Instanz zum Wiederherstellen haben.
        if (savedInstanceState != null){
            // Gespeicherte Werte werden wiederhergestellt:
            markiertePositionen = savedInstanceState.getIntegerArrayList(KEY_MARKIERTE_TITEL);
            gespeicherteListenposition = savedInstanceState.getInt(KEY_LISTENPOSITION);
            intentWiederhergestelltAusSave = true;
        } else {
            intentWiederhergestelltAusSave = false;
        }

        suchbegriff = this.getIntent().getStringExtra("query");

        // Prüfen, ob alle Berechtigungen erteilt sind
        String[] missingPermissionsArray = PermissionCheckerActivity.missingPermissions(this);
        // Without all permissions no search starts here, and onResume then finishes the activity.
        if (missingPermissionsArray == null) {
            // Nun kann die Suche sicher starten.
            asyncTask = new SearchTask().execute(suchbegriff);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log(this, "Suchergebnisse", "onResume");

        // Prüfen, ob alle Berechtigungen erteilt sind
        String[] missingPermissionsArray = PermissionCheckerActivity.missingPermissions(this);
        // Checked on every resume, so a permission revoked while the activity was in the
        // background closes it on return.
        if (missingPermissionsArray != null) {
            // Nicht alle Berechtigungen erteilt :/ Beenden.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log(this, "Suchergebnisse", "onPause");
        // Wir setzen die Listeneposition, damit wir sie per Orientation wiederherstellen können
        if (listView != null) {
            int position = listView.getFirstVisiblePosition();
            // onDestroy overwrites this value with -1, so after a rotation the position comes from
            // the saved instance state instead.
            this.getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt(PrefKeys.SEARCH_LIST_POSITION, position).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log(this, "Suchergebnisse", "onDestroy");
        // -1 marks "no position"; loadSavedPosition ignores it.
        this.getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt(PrefKeys.SEARCH_LIST_POSITION, -1).commit();
    }

    /**
     * Ladebalken wird gebaut, welcher in der GUI dargestellt wird, während die Suche im Hintergrund aktiv ist.
     */
    public void setupLoadingBar(){
        ladebalken = new Ladebalken(this);
        // The list shows the loading bar as long as it has no adapter or an empty one.
        listView.setEmptyView(ladebalken);
        layout.addView(ladebalken);
    }

    /**
     * Sucht Musiktitel passend zum Suchbegriff.
     *
     * @param suchbegriff Der Suchbegriff des Nutzers :)
     * @return Enthält die gefundenen Musiktitel
     */
    public ArrayList<MediaInfo> searchTracks(String suchbegriff){
        return MediaLibrary.searchSongs(this, suchbegriff);
    }

    /**
     * Die Ergebnisse des Such-Threads werden hier in einer ArrayList gespeichert:
     */
    public void setResults(ArrayList<MediaInfo> result){
        // From here on hitsArray is the list the search returned; setupAdapter and the click
        // handlers work on this object.
        hitsArray.clear();
        hitsArray = result;
    }

    /**
     * Der Adapter wird erzeugt:
     */
    public void setupAdapter(){
        // ArrayAdapter wird eingebunden:
        SearchResultAdapter suchergebnisListAdapter = new SearchResultAdapter(
                Suchergebnisse.this, 999, hitsArray);
        listView.setAdapter(suchergebnisListAdapter);
    }

    /**
     * Füllt die Ansicht in der  Listenansicht mit den erzeugten Ergebnissen.
     */
    public void buildResultList(){
        DebugLog.log(this, "Suchergebnisse", "listeVorbereiten");
        // Wenn gar kein Ergebnis gefunden wurde:
        if (hitsArray.size() == 0){
            layout.removeView(ladebalken);
            TextView textView = new TextView(this);
            textView.setText(Suchergebnisse.this.getString(R.string.suche_kein_ergebnis_teil1)+
                    " " + suchbegriff + " " + Suchergebnisse.this.getString(R.string.suche_kein_ergebnis_teil2));
            textView.setTextColor(Color.BLACK);
            // Single-argument setTextSize is in sp.
            textView.setTextSize(20);

            // Position des Textviews in den Layoutparameter zentrieren:
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Margins are in pixels, not dp.
            params.setMargins(35, 0, 35, 0); // Links 35, rechts 35 einziehen.
            textView.setLayoutParams(params);
            textView.setVisibility(View.VISIBLE);

            // View in das Layout reihen:
            layout.addView(textView);

        } else { // Es wurden Musiktitel gefunden

            // Für die nachfolgende Überprüfung, welche Titel markiert wurden:
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // Each callback flips the flag, so positions index hitsArray directly and
                    // gewaehlteTitel must have the same length.
                    if (!gewaehlteTitel[position]){
                        //Added:
                        gewaehlteTitel[position] = true;
                    }else{
                        //Removed:
                        gewaehlteTitel[position] = false;
                    }
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean handled = false;
                    // Prevent double click access with time-lock.
                    long aktuelle_Uhrzeit = System.currentTimeMillis();
                    // The timestamp is shared with onOptionsItemSelected, so a rejected click here
                    // also counts against the options menu and is reported as not handled.
                    if (ClickGuard.isOneSecondElapsed(letzterKlick, aktuelle_Uhrzeit)) {
                        letzterKlick = aktuelle_Uhrzeit;
                    } else {
                        return handled;
                    }

                    ArrayList<MediaInfo> ausgewaehlt = new ArrayList<>();
                    // Markierten Songs raussuchen
                    for (int songIndex = 0; songIndex < gewaehlteTitel.length; songIndex++){
                        if (gewaehlteTitel[songIndex]){
                            ausgewaehlt.add(hitsArray.get(songIndex));
                        }
                    }

                    switch (item.getItemId()) {
                        case R.id.suchergebnisse_context_menu_titel_der_warteliste_hinzufuegen:

                            // Hinzufügen der markierten Titel zur Warteliste:
                            new MediaLibrary().playOnService(ausgewaehlt, Suchergebnisse.this);
                            mode.finish();
                            // We found the select item:
                            handled = true;
                            break;
                        // Replaces the whole waitlist with the selection, starts at its first
                        // entry and closes the search.
                        case R.id.suchergebnisse_context_menu_titel_abspielen:
                            // Neue Warteliste erzeugen:
                            addToWaitlist(ausgewaehlt);
                            playFromPosition(0);

                            mode.finish();
                            finish();
                            // We found the select item:
                            handled = true;
                            break;
                        case R.id.suchergebnisse_context_menu_titel_zu_playlist_hinzufuegen:
                            // Gewählte Songs zu einer Playlist hinzufügen
                            MediaLibrary.showPlaylistChooser(Suchergebnisse.this, ausgewaehlt);
                            mode.finish();
                            // We found the select item:
                            handled = true;
                            break;
                        default:
                            break;
                    }
                    return handled;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Allocated fresh for each action mode, sized to the current hit count, so
                    // every new mode starts with nothing marked.
                    gewaehlteTitel = new boolean[hitsArray.size()];
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.suchergebnisse_context_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // false: the menu inflated in onCreateActionMode is left unchanged.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }

            });

            // Ein Titel wird ausgewählt:
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                // The whole result list becomes the waitlist, so the tapped position is also the
                // start index in the new waitlist.
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // Klick in Titelliste wird detektiert:
                    // Warteliste wird durch alle Suchergebnisse ersetzt:
                    addToWaitlist(hitsArray);
                    // Setzen der int.-Werte:
                    playFromPosition(position);
                    // Aktivität wird beendet.
                    finish();

                }
            });

        }
    }

    /**
     * Fügt die übergebenen Liederinformationen der Warteliste hinzu.
     *
     * @param titel Ausgewählte Lieder
     */
    public void addToWaitlist(ArrayList<MediaInfo> titel){
        // Zuerst vorhandene Daten löschen!
        WartelisteStore liste = new WartelisteStore(Suchergebnisse.this);
        // resetTable before insertTracks means the waitlist is replaced, not extended.
        liste.resetTable();

        // Neue Warteliste erzeugen:
        liste.insertTracks(titel);
    }

    /**
     * Ändert den Indikator zum Starten einer neuen Wiedergabe.
     */
    public void playFromPosition(int startPosition){
        // Both values are committed synchronously, so they are stored before the callers call
        // finish().
        this.getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("PlayerStartDurchSuchActivity",true).commit();
        this.getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt("TitelnummerBeiStartNachSuche",startPosition).commit();
    }

    /***************************************************************************************************************************
     ****     Option-Menü:
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Before the results arrive hitsArray is empty and no menu is shown; invalidateOptionsMenu
        // in applyResults runs this again afterwards.
        if (hitsArray.size() != 0){
            inflater.inflate(R.menu.suchergebnisse_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Prevent double click access with time-lock.
        DebugLog.log(this, "Suchergebnisse", "onOptionsItemSelected");
        long aktuelle_Uhrzeit = System.currentTimeMillis();
        if (ClickGuard.isOneSecondElapsed(letzterKlick, aktuelle_Uhrzeit))
            letzterKlick = aktuelle_Uhrzeit;
        else return handled;

        switch (item.getItemId()) {
            case R.id.suchergebnisse_menu_alletitelabspielen:
                if (hitsArray.size() > 0){
                    addToWaitlist(hitsArray);
                    playFromPosition(0);
                    finish();
                } else {
                    Toast.makeText(this, R.string.global_fehler_musiktitel_werden_gelesen, Toast.LENGTH_LONG).show();
                }
                break;
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                // speichere, dass die Suche abgebrochen wurde:
                saveAbortedSearch();
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled here go to super; a click rejected by the guard returns false without
        // reaching super.
        return handled || super.onOptionsItemSelected(item);
    }

    /****************************************************************************************************
     * Restore-on-orientation-change methods:
     */

    /**
     * Scrollt zu der Stelle innerhalb der Listview, die wir gespeichert haben.
     */
    public void scrollToSavedPosition(){
        listView.setSelection(gespeicherteListenposition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLog.log(this, "Suchergebnisse", "onSaveInstanceState");
        // Mark current checked items:
        SparseBooleanArray markiert = null;
        if (listView != null) {
            markiert = listView.getCheckedItemPositions();
        }

        markiertePositionen.clear();

        if (listView != null && listView.getAdapter() != null && markiert != null) {
            // Only positions within the current adapter are saved; without an adapter the list
            // stays empty.
            for (int index = 0; index < listView.getAdapter().getCount(); index++) {
                if (markiert.get(index)) {
                    markiertePositionen.add(index);
                }
            }
        }

        // Always written, possibly empty, so the restored list in onCreate is never missing this
        // key.
        outState.putIntegerArrayList(KEY_MARKIERTE_TITEL, markiertePositionen);

        // Speichere die erste sichtbare Position der Liste:
        if (listView != null)
            outState.putInt(KEY_LISTENPOSITION, listView.getFirstVisiblePosition());
        else
            outState.putInt(KEY_LISTENPOSITION, 0);
        super.onSaveInstanceState(outState);
    }

    /**
     * Positions are indices into the new result list, so they only select the same tracks if the
     * search returns them in the same order. The list is cleared so the restore runs once.
     */
    public void restoreCheckedItems(){
        if (markiertePositionen != null && markiertePositionen.size() > 0) {
            for (int i = 0; i < markiertePositionen.size(); i++){
                listView.setItemChecked(markiertePositionen.get(i), true);
            }
            markiertePositionen.clear();
        }
    }

    /**
     * Lädt die in onPause gespeicherte Listenposition und löscht den gespeicherten Wert.
     */
    private void loadSavedPosition(){
        // Aktualisiere die Position der Liste:
        SharedPreferences prefs = this.getSharedPreferences("prefs", MODE_PRIVATE);
        int tempListenposition = prefs.getInt(PrefKeys.SEARCH_LIST_POSITION, -1);
        SharedPreferences.Editor meinEditor = prefs.edit();
        // With -1 nothing was stored, and the value restored from the bundle stays.
        if (tempListenposition != -1) gespeicherteListenposition = tempListenposition;
        // Löscht den gespeicherten Wert, sodass er nicht mehr existiert.
        meinEditor.remove(PrefKeys.SEARCH_LIST_POSITION).commit();
    }

    /**
     * Speichert, dass die Suche abgebrochen wurde, und den alten Suchbegriff.
     */
    public void saveAbortedSearch(){
        this.getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("SucheWurdeAbgebrochen",true).commit();
        this.getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("AlterSuchbegriff",suchbegriff).commit();
    }

    @Override
    public void onBackPressed() {
        saveAbortedSearch();
        super.onBackPressed();
    }

    /**
     * Unser Such-Thread, welches nach den Musiktiteln durchsucht und diese in einem Ausgabe-ArrayList speichert.
     */
    private class SearchTask extends AsyncTask<String, Void, Void> {

        /**
         * Written on the background thread in fetchResults and read on the UI thread in
         * applyResults.
         */
        ArrayList<MediaInfo> ergebnisse = null;

        @Override
        protected Void doInBackground(String... params) {
            return fetchResults(params);
        }

        /**
         * Nach dem Beenden müssen die Suchergebnisse ausgelesen werden
         */
        @Override
        protected void onPostExecute(Void param) {
            applyResults(param);
        }

        protected Void fetchResults(String... params){
            // Only the first parameter is used as the search term.
            ergebnisse = searchTracks(params[0]);
            return null;
        }

        protected void applyResults(Void param){
            // Order matters: setResults before buildResultList, which checks the hit count; the
            // adapter before restoring checks and scrolling; loadSavedPosition before
            // scrollToSavedPosition, so a stored preference value overrides the bundle value.
            super.onPostExecute(param);
            setResults(ergebnisse);
            buildResultList();
            setupAdapter();
            // In modal multiple-choice mode, checking an item starts the action mode, so
            // gewaehlteTitel is allocated before the toggles arrive.
            restoreCheckedItems();
            loadSavedPosition();
            // Am Ende muss zur gespeicherten Position gescrollt werden
            scrollToSavedPosition();
            // Rebuilds the options menu now that hitsArray holds the results.
            invalidateOptionsMenu();
        }
    }
}
