/*
 * Shows the tracks of one album, named by the album and artist extras, and hands the user's play
 * choice back to the calling activity as a result. onCreate builds the layout, restores saved
 * state and starts a background load, but only when no permissions are missing. On the UI thread
 * the load then stores the tracks, wires the tap and multi-select listeners, sets the adapter,
 * re-checks saved rows and scrolls. The scroll position travels both in the instance Bundle and in
 * the "prefs" shared preferences, where it is written on pause, set to -1 on destroy and read once
 * after loading.
 */
package de.meltevo.free.alben;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.titeldetails.Titeldetails;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;

import java.util.ArrayList;

public class AlbenInhalte extends Activity {
    // // // Allgemeine Klassenvariablen // // //
    ListView listView = null;
    RelativeLayout relativeLayout = null;
    String albumName = null;
    String artistName = null;
    Ladebalken loadingBar = null;
    AsyncTask<Void, Void, Void> loadTask = null;
    /**
     * Backs the adapter; setTracks replaces the reference rather than refilling it, so the adapter
     * is only built afterwards in showList.
     */
    ArrayList<MediaInfo> tracks = new ArrayList<MediaInfo>();
    // Für MultiChoiceModeListener
    boolean[] selectedItems = null;
    /**
     * Kept so onItemCheckedStateChanged can show or hide the track-info item; it is only set once
     * an action mode has been created.
     */
    Menu contextMenu = null;
    // Für Lebenszyklus
    ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
    /**
     * Row to scroll to after loading; it comes from the Bundle on recreation and is overridden by
     * a preferences value other than -1.
     */
    int listPosition = 0;
    final String checkedTitlesKey = "AlbenInhalteTitel";
    /**
     * The same key is used in the Bundle and in the shared preferences.
     */
    final String listPositionKey = "AlbenInhalteListenPosition";
    boolean restoringState = false;

    // // // Methoden, die der Lebenszyklus vorsieht // // //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Standardmethoden
        super.onCreate(savedInstanceState);
        DebugLog.log(this, "AlbenInhalte", "onCreate");
        setContentView(R.layout.alben_inhalt_eines_albums);
        listView = (ListView) findViewById(R.id.alben_inhalt_eines_albums_listview);
        relativeLayout = (RelativeLayout) findViewById(R.id.alben_inhalt_eines_albums_relativelayout);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        // Angezeigter Inhalt bleibt auch bei Zwangsabbruch bestehen
        // Ausgewählte Titel wiederherstellen, falls vorhanden
        if (savedInstanceState != null) {
            // Applied later by restoreCheckedItems, because the list has no adapter until the
            // tracks are loaded.
            checkedPositions = savedInstanceState.getIntegerArrayList(checkedTitlesKey);
            listPosition = savedInstanceState.getInt(listPositionKey);
            restoringState = true;
        } else
            restoringState = false;

        // Extras auslesen
        readExtras();

        // The bar is also the list's empty view, so it stays visible until the adapter has rows.
        showLoadingBar();

        // With permissions missing no load starts, and onResume then closes the activity.
        if (PermissionCheckerActivity.missingPermissions(this) == null)
            loadTask = new LoadTracksTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log(this, "AlbenInhalte", "onResume");
        if (PermissionCheckerActivity.missingPermissions(this) != null)
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log(this, "AlbenInhalte", "onPause");
        if (listView != null) {
            // Written with commit so the value is stored synchronously before the activity may be
            // stopped.
            int lastPosition = listView.getFirstVisiblePosition();
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            prefs.edit().putInt(listPositionKey, lastPosition).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log(this, "AlbenInhalte", "onDestroy");
        // -1 is the marker consumeSavedPosition ignores, so listPosition keeps its Bundle value
        // unless a later pause writes a new position.
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt(listPositionKey, -1).commit();
    }

    // // // Allgemeine Methoden // // //
    public void readExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras, albumName and artistName stay null and the title is left unchanged.
        if (extras != null) {
            // Albumname auslesen und als Titel setzen
            albumName = extras.getString("Albumname");
            artistName = extras.getString("Interpretname");
            setTitle(albumName);
        }
    }

    public void showLoadingBar() {
        loadingBar = new Ladebalken(this);
        listView.setEmptyView(loadingBar);
        relativeLayout.addView(loadingBar);
    }

    /**
     * The library call takes lists, so the single album and artist are wrapped in one-element
     * lists; this runs on the task's worker thread.
     */
    public ArrayList<MediaInfo> loadTracks() {
        ArrayList<String> albumNames = new ArrayList<String>();
        albumNames.add(albumName);
        ArrayList<String> artistNames = new ArrayList<String>();
        artistNames.add(artistName);
        return MediaLibrary.getSongsByAlbums(this, albumNames, artistNames);
    }

    public void setTracks(ArrayList<MediaInfo> loadedTracks) {
        tracks.clear();
        tracks = loadedTracks;
    }

    public void setupView() {
        DebugLog.log(this, "AlbenInhalte", "ansichtVorbereiten");
        // A single tap returns RESULT_OK with Starttitel set to the tapped position; for example
        // tapping the third row sends 2.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ergebnis mit den Extras zurückgeben und Activity beenden
                Intent intent = new Intent();
                intent.putExtra("Albumname", getTitle().toString());
                intent.putExtra("Interpretname", artistName);
                intent.putExtra("Starttitel", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Multiple-modal mode starts an action mode on long press and reports each check change to
        // the listener below.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                // Reset to all false for every new action mode; index i mirrors list row i and
                // tracks.get(i).
                selectedItems = new boolean[tracks.size()];
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.alben_inhalt_eines_albums_context_menu, menu);
                contextMenu = menu;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                // Collected in list order, so the playlist, queue and info actions see the tracks
                // in album order.
                ArrayList<MediaInfo> selectedTracks = new ArrayList<>();
                for (int i = 0; i < selectedItems.length; i++)
                    if (selectedItems[i] == true)
                        selectedTracks.add(tracks.get(i));

                switch (item.getItemId()) {
                    case R.id.alben_inhalt_eines_albums_context_menu_markierte_titel_abspielen:
                        // Ergebnis mit den Extras zurückgeben und Activity beenden
                        Intent intent = new Intent();
                        intent.putExtra("Albumname", getTitle().toString());
                        // Titel werden in Form ihrer Positionen übergeben
                        ArrayList<Integer> positions = new ArrayList<>();
                        for (int i = 0; i < selectedItems.length; i++)
                            if (selectedItems[i] == true)
                                positions.add(i);
                        intent.putIntegerArrayListExtra("Positionen", positions);
                        intent.putExtra("Interpretname", artistName);
                        // Result code 1 differs from RESULT_OK (-1), letting the caller tell a
                        // selection (Positionen) from a start index (Starttitel).
                        setResult(1, intent);
                        mode.finish();
                        finish();
                        return true;
                    case R.id.alben_inhalt_eines_albums_context_menu_markierte_titel_zu_playlist_hinzufuegen:
                        MediaLibrary.showPlaylistChooser(AlbenInhalte.this, selectedTracks);
                        mode.finish();
                        return true;
                    case R.id.alben_inhalt_eines_albums_context_menu_titel_der_warteliste_hinzufuegen:
                        MediaLibrary library = new MediaLibrary();
                        library.playOnService(selectedTracks, AlbenInhalte.this);
                        mode.finish();
                        return true;
                    case R.id.alben_inhalt_eines_albums_context_menu_titelinfo:
                        Intent titelDetails = new Intent(AlbenInhalte.this, Titeldetails.class);
                        // Uses the first selected track; with exactly one checked row the info
                        // item is made visible, with more it is hidden.
                        titelDetails.putExtra("Titelid", selectedTracks.get(0).getId());
                        titelDetails.putExtra("Titelname", selectedTracks.get(0).getTitle());
                        mode.finish();
                        startActivity(titelDetails);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Toggles its own array instead of reading the checked argument. Example: checking
                // rows 2 and 5 gives anzahl 2 and hides the info item; unchecking row 5 gives 1
                // and shows it again.
                if (selectedItems[position] == false)
                    selectedItems[position] = true;
                else
                    selectedItems[position] = false;
                int anzahl = 0;
                for (int i = 0; i < selectedItems.length; i++)
                    if (selectedItems[i] == true)
                        anzahl++;
                MenuItem titelinfo = contextMenu.findItem(R.id.alben_inhalt_eines_albums_context_menu_titelinfo);
                // With anzahl 0 the item's visibility is left as it was.
                if (anzahl == 1)
                    titelinfo.setVisible(true);
                else if (anzahl > 1)
                    titelinfo.setVisible(false);
                // Aktualisiert das Optionsmenue im Kombinations-View
                AlbenInhalte.this.invalidateOptionsMenu();
            }
        });
    }

    public void showList() {
        DebugLog.log(this, "AlbenInhalte", "listeAnzeigen");
        AlbumTracksAdapter adapter = new AlbumTracksAdapter(this, 999, tracks);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DebugLog.log(this, "AlbenInhalte", "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alben_inhalt_eines_albums_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Reagiert auf Buttonklick bei ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.log(this, "AlbenInhalte", "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.alben_inhalt_eines_albums_menu_alle_titel_abspielen:
                // An empty list (still loading, or no tracks) shows a toast instead of returning a
                // result.
                if (tracks.size() > 0) {
                    // Ergebnis mit den Extras zurückgeben und Activity beenden
                    Intent intent = new Intent();
                    intent.putExtra("Albumname", getTitle().toString());
                    intent.putExtra("Interpretname", artistName);
                    // Starting at index 0 plays the album from its first track.
                    intent.putExtra("Starttitel", 0);
                    setResult(RESULT_OK, intent);
                    finish();
                } else
                    Toast.makeText(this, R.string.global_fehler_musiktitel_werden_gelesen, Toast.LENGTH_LONG).show();
                break;
            case android.R.id.home:
                ClickGuard.markViewAborted(this);
                NavUtils.navigateUpFromSameTask(this);
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    // // // Methoden zum Speichern des Zustands // // //
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        DebugLog.log(this, "AlbenInhalte", "onSaveInstanceState");
        // Rebuilt from the ListView's own checked positions, not from selectedItems.
        checkedPositions.clear();
        // Solange die Titel noch geladen werden, gibt es weder Adapter noch Auswahl
        if (listView.getAdapter() != null) {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            // Only indices below the adapter count are copied; for example checked rows 1 and 4 of
            // six save [1, 4].
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                if (checked.get(i))
                    checkedPositions.add(i);
            }
        }
        // Liste der ausgewählten Titel speichern
        savedInstanceState.putIntegerArrayList(checkedTitlesKey, checkedPositions);
        // Saved alongside the selection so a recreated activity starts at the same row.
        savedInstanceState.putInt(listPositionKey, listView.getFirstVisiblePosition());
        super.onSaveInstanceState(savedInstanceState);
    }

    public void restoreCheckedItems() {
        if (checkedPositions != null && checkedPositions.size() > 0) {
            for (int i = 0; i < checkedPositions.size(); i++) {
                // In multiple-modal mode, checking a row starts the action mode, which rebuilds
                // selectedItems and the menu, so setupView must have run first.
                listView.setItemChecked(checkedPositions.get(i), true);
            }
            // Cleared so the saved selection is applied only once.
            checkedPositions.clear();
        }
    }

    public void restoreScrollPosition() {
        // setSelection puts this row at the top of the visible list.
        listView.setSelection(listPosition);
    }

    // Listenposition besorgen
    private void consumeSavedPosition() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // A stored position wins over the Bundle value; -1 means none was stored.
        int lastPosition = prefs.getInt(listPositionKey, -1);
        if (lastPosition != -1)
            listPosition = lastPosition;
        // Removed so a stale position is not reused on a later load.
        prefs.edit().remove(listPositionKey).commit();
    }

    // // // Anderes // // //
    @Override
    public void onBackPressed() {
        DebugLog.log(this, "AlbenInhalte", "onBackPressed");
        // Recorded before the default back handling closes the activity.
        ClickGuard.markViewAborted(this);
        super.onBackPressed();
    }

    /**
     * doInBackground only queries the library; all view work happens in onPostExecute on the UI
     * thread, and loadedTracks carries the result between the two.
     */
    private class LoadTracksTask extends AsyncTask<Void, Void, Void> {
        ArrayList<MediaInfo> loadedTracks = null;

        protected Void doInBackground(Void... nothings) {
            loadedTracks = loadTracks();
            return null;
        }

        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            // The order matters: tracks must be set before setupView and showList, checks need the
            // adapter, and the saved position must be read before scrolling.
            setTracks(loadedTracks);
            setupView();
            showList();
            restoreCheckedItems();
            consumeSavedPosition();
            restoreScrollPosition();
        }
    }
}
