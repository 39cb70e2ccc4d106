/*
 * Lists every song from MediaLibrary in a ListView, reading the songs in a background AsyncTask
 * that starts only once permissions are present and then finishing the setup on the UI thread. A
 * finished load swaps in the song list, copies it into the TitelAdapter and sets up tap-to-play
 * and a multi-select action mode. It then re-checks saved rows and scrolls back to the saved row.
 * Checked rows and the scroll row survive recreation through the saved Bundle, while the "prefs"
 * file carries the first visible row from onPause to the next load and is reset to -1 in
 * onDestroy.
 */
package de.meltevo.free.titel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.titeldetails.Titeldetails;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tools.PrefKeys;

import java.util.ArrayList;

/**
 * Zeigt alle geladenen Titel in einer Liste an
 */
public class TitelListFragment extends Fragment {
    /**
     * Set to the activity in onCreateView; later methods use it as the Context and cast it to
     * Activity or GlobalFragmentStarter.
     */
    Context context = null;

    RelativeLayout rootLayout = null;
    ListView listView = null;
    /**
     * Starts as the list the adapter is built on; after a load, setTitel points this field at the
     * loaded list while the adapter keeps the original list object.
     */
    ArrayList<MediaInfo> titel = new ArrayList<MediaInfo>();
    /**
     * Holds one flag per song and is created when the action mode starts. Each check change
     * toggles its flag, and onActionItemClicked reads the flags to collect the selection.
     */
    boolean[] checked = null;
    AsyncTask<Void, Void, Void> loadTask = null;
    Ladebalken progressBar = null;
    Menu actionMenu = null;
    TextView emptyText = null;
    /**
     * Holds the positions that were checked at save time. After a restore they are checked again
     * once the load has filled the list, and then cleared. It can be null if the Bundle had no
     * such key.
     */
    ArrayList<Integer> savedCheckedPositions = new ArrayList<Integer>();
    /**
     * Holds the row from the Bundle, or 0. readPrefPosition may replace it before
     * restoreScrollPosition scrolls to it.
     */
    int listPosition = 0;
    final String bundleKeyChecked = "MarkierteTitel";
    final String bundleKeyPosition = "Listenposition";
    /**
     * True when state came from a saved Bundle. After a load, ClickGuard.startSync is then
     * skipped.
     */
    boolean restoring = false;

    /**
     * The context argument is not used. The fragment takes its context later from getActivity().
     */
    public static final TitelListFragment newInstance(Context context)
    {		
        return new TitelListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log(getActivity(), "TitelFragment", "onCreate");

        context = getActivity();
        // The value 999 only reaches ArrayAdapter's constructor, and the adapter shares the titel
        // list object with this fragment.
        adapter = new TitelAdapter(context, 999, titel);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.titel, container, false);
        listView = (ListView) rootLayout.findViewById(R.id.titel_listview);
        setHasOptionsMenu(true);

        if(savedInstanceState != null) { // Wiederherstellen
            savedCheckedPositions = savedInstanceState.getIntegerArrayList(bundleKeyChecked);
            listPosition = savedInstanceState.getInt(bundleKeyPosition);
            restoring = true;
        }
        else {
            restoring = false;
        }

        listView.setAdapter(adapter);
        // The bar becomes the list's empty view, so it stays visible while the adapter is empty
        // until zeigeLeereAnsicht removes it.
        zeigeLadebalken();

        // Songs are loaded only when missingPermissions returns null. Otherwise the progress
        // bar stays up and no task exists until a resume with the permissions granted starts it.
        if(PermissionCheckerActivity.missingPermissions(getActivity()) == null) {
            loadTask = new LoadTitelTask().execute();
        }

        ((Activity)context).getActionBar().setTitle(getString(R.string.actionbar_tab_titel));


        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log(getActivity(), "TitelFragment", "onResume");

        // On a first start onCreateView has already created the task. This only starts a load
        // after onPause cancelled a running one, or when permissions were missing at creation and
        // are present now.
        if( (loadTask == null || loadTask.isCancelled()) && PermissionCheckerActivity.missingPermissions(getActivity()) == null) {
            loadTask = new LoadTitelTask().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log(getActivity(), "TitelFragment", "onPause");
        // Cancels only while the load is still running; onResume starts it again. Otherwise the
        // first visible row is stored in the "prefs" file so the next load can scroll back to it.
        if(loadTask != null && !loadTask.isCancelled()&& loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        else {
            if(listView != null) {
                int pos = listView.getFirstVisiblePosition();

                // For example, if rows 42 onward are visible, 42 is stored here, and the next
                // onLoadFinished scrolls back to it through readPrefPosition.
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                prefs.edit().putInt(PrefKeys.TITLE_LIST_POSITION, pos).commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log(getActivity(), "TitelFragment", "onDestroy");

        // readPrefPosition treats -1 as nothing saved, so a new fragment starts at its Bundle row
        // or at the top.
        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            prefs.edit().putInt(PrefKeys.TITLE_LIST_POSITION, -1).commit();  // Position nur restoren, wenn nicht bereits zerstört
        }
    }
    /**
     * Lade alle Musiktitel
     */
    public ArrayList<MediaInfo> ladeTitel()
    {
        // Runs on the LoadTitelTask background thread and uses the context set in onCreateView.
        return MediaLibrary.getAllSongs(context);
    }

    public void setTitel(ArrayList<MediaInfo> titel)
    {
        // Empties the old list object, which is also the adapter's backing list, before this field
        // points at the loaded list; refreshAdapter then copies the songs into that emptied list.
        this.titel.clear();
        this.titel = titel;
    }

    /**
     * Zeigt Ladebalken an
     */
    public void zeigeLadebalken()
    {
        progressBar = new Ladebalken(context);
        listView.setEmptyView(progressBar);
        rootLayout.addView(progressBar);
    }


    /**
     * Zeigt Leere Ansicht an (Wird angezeigt, wenn keine Musik gespeichert ist)
     */
    public void zeigeLeereAnsicht()
    {
        // The bar is still the list's empty view, so it is removed by hand; otherwise it would
        // show next to the message.
        rootLayout.removeView(progressBar);

        emptyText = new TextView(context);
        emptyText.setText(R.string.global_keine_musiktitel_vorhanden_fehler);
        emptyText.setTextColor(Color.BLACK);
        emptyText.setTextSize(20);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The text is centered in the root layout and keeps 35 on the left and right, so a long
        // message wraps short of the edges.
        params.setMargins(35, 0, 35, 0);
        emptyText.setLayoutParams(params);
        emptyText.setVisibility(View.VISIBLE);

        rootLayout.addView(emptyText);
    }

    public void setupList()
    {
        DebugLog.log(getActivity(), "TitelFragment", "listevorbereiten");
        // Removes a message left by an earlier load, so that a repeated load does not add a second
        // one.
        if(rootLayout.getChildCount()>1) {
            rootLayout.removeView(emptyText);
        }

        // A null list and an empty list both show the message and skip the listeners, so an empty
        // list gets no action mode and no tap handling.
        if(titel == null) {
            zeigeLeereAnsicht();
        }
        else if(titel.size() == 0 ) {
            zeigeLeereAnsicht();
        }
        else {

            ///  Listener für Klick-Events zuweisen ///
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL); // das ActionMode zu aktivieren

            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false; // Modus bereits geändert
                }
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    if(context != null) {
                        ((GlobalFragmentStarter)context).setActionMode(null); // Speichere ActionMode im Eltern-Objekt
                    }
                }
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Sized to the current song count, with one flag for each list position. It is
                    // rebuilt each time the mode starts, so flags from an earlier selection do not
                    // carry over.
                    checked = new boolean[titel.size()]; // Erstelle Array mit hinterlegter Länge, damit Elemente als Ausgewählt markiert werden können

                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.titel_context_menu, menu); // ActionMenu mit Action-Items einfügen
                    actionMenu = menu;

                    if(context != null) {
                        ((GlobalFragmentStarter)context).setActionMode(mode); // Speichere ActionMode im Eltern-Objekt
                    }

                    return true; // Modus wurde geändert
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    long currentTime = System.currentTimeMillis();
                    // lastClickTime is shared with onOptionsItemSelected, so a click that
                    // ClickGuard rejects relative to the last handled click in either menu is
                    // dropped.
                    if(!ClickGuard.isOneSecondElapsed(lastClickTime, currentTime)) { // Umgehe Double-Clicks //
                        return false;
                    }
                    lastClickTime = currentTime;

                    // Erstelle Liste mit Titeln, welche ausgewählt wurden
                    ArrayList<MediaInfo> selectedList = new ArrayList<MediaInfo>();

                    // Collects songs in list order: checked rows 5 and 2 give [song 2, song 5],
                    // which is the order playback and the waitlist receive.
                    for(int i=0; i< checked.length; i++) {
                        if(checked[i] == true)
                            selectedList.add(titel.get(i));
                    }

                    // Handle Click-Events von ActionMode //
                    switch (item.getItemId()) {

                        case R.id.titel_context_menu_titel_abspielen:
                                ((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(selectedList, 0);
                                mode.finish(); // Beende Action Mode
                                return true;

                            case R.id.titel_context_menu_titel_der_warteliste_hinzufuegen:
                                // Hinzufügen über globaler Liste
                                if(context != null) {
                                    ((GlobalFragmentStarter)context).fillWaitlist(selectedList);
                                }
                                mode.finish(); // Beende Action Mode
                                return true;

                            // Details and the similarity search act only on exactly one selection.
                            // With more, the mode stays open and the click still counts as
                            // handled.
                            case R.id.titel_context_menu_titelinfo:
                                    // Starte Activity um Titelinformationen anzuzeigen
                                    if(selectedList.size() == 1) {
                                        Intent titel_details_intent = new Intent(context, Titeldetails.class);
                                        titel_details_intent.putExtra("Titelid", selectedList.get(0).getId());// Übergebe ausgewählten Titel
                                        titel_details_intent.putExtra("Titelname", selectedList.get(0).getTitle());// Übergebe ausgewählten Titel
                                        mode.finish(); // Beende Action Mode
                                        startActivity(titel_details_intent); // Starte Activity
                                    }
                                    return true;

                            case R.id.titel_context_menu_aehnlichkeitssuche:
                                    // Starte Ähnlichkeitssuche
                                    if(selectedList.size() == 1) {
                                        startSimilaritySearch(selectedList.get(0).getArtist(), selectedList.get(0).getAlbum()); // Starte Neue Suche mit Album und Interpreten
                                        mode.finish(); // Beende Action Mode
                                    }
                                return true;

                            case R.id.titel_context_menu_titel_zu_playlist_hinzufuegen:
                                MediaLibrary.showPlaylistChooser(context, selectedList);
                                mode.finish();
                                return true;

                            default:
                                return false;
                        }
                    }


                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checkedState) {

                    // Flips the stored flag instead of reading checkedState, so successive
                    // callbacks for one position alternate it.
                    if(checked[position] == false) {
                        checked[position] = true; // Markiere diesen Track als ausgewählt
                    }
                    else {
                        checked[position] = false; // Markiere diesen Track als nicht-ausgewählt
                    }

                    int countChecked=0;
                    for(int i=0; i<checked.length; i++) {
                        if(checked[i] == true)
                            countChecked++;
                    }

                    MenuItem itemDetails = actionMenu.findItem(R.id.titel_context_menu_titelinfo);
                    MenuItem itemAehnlich = actionMenu.findItem(R.id.titel_context_menu_aehnlichkeitssuche);
                    // For example, checking a first row gives a count of 1 and shows both
                    // single-item actions, and a second row gives 2 and hides them. Unchecking
                    // back to one shows them again, while a count of 0 leaves visibility as it
                    // was.
                    if(countChecked == 1) {
                        itemDetails.setVisible(true);
                        itemAehnlich.setVisible(true);
                    }
                    else if(countChecked > 1){
                        itemDetails.setVisible(false);
                        itemAehnlich.setVisible(false);
                    }
                    ((Activity) context).invalidateOptionsMenu(); // Neuzeichnen veranlassen
                }
            });


            listView.setOnItemClickListener (new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView <?> parent, View itemView, int position, long id)
                {
                    // ListView Clicked item index
                    ArrayList<MediaInfo> selectedList = new ArrayList<MediaInfo>();
                    // A plain tap outside the action mode plays only that song, as a one-item list
                    // from index 0.
                    selectedList.add(titel.get(position));
                    ((GlobalFragmentStarter)context).enqueueWaitlistAndPlay(selectedList, 0);
                }
            });
        }
    }

    TitelAdapter adapter = null;

    /**
     * adapter.clear empties the adapter's own list and addAll copies the loaded songs into it;
     * without this the adapter would keep showing the list that setTitel emptied.
     */
    public void refreshAdapter() {
        adapter.clear();
        adapter.addAll(titel);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shared by the action-mode and options-menu click guards.
     */
    long lastClickTime = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        long currentTime = System.currentTimeMillis();
        if(!ClickGuard.isOneSecondElapsed(lastClickTime, currentTime)) { // Umgehe Double-Clicks //
            return false;
        }
        lastClickTime = currentTime;

        switch (item.getItemId()) {
            case R.id.titel_menu_alle_titel_abspielen:
                // Plays the whole list, starting at index 0.
                if(titel.size()>0) {
                    ((GlobalFragmentStarter) context).enqueueWaitlistAndPlay(titel, 0);
                }
                else {
                    // An empty list while the task is missing or not FINISHED means songs are not
                    // read yet, not that none exist.
                    if(loadTask == null || loadTask.getStatus() != AsyncTask.Status.FINISHED) // Noch einmal abfragen, ob die Lade-Task fertig ist
                        Toast.makeText(context, getString(R.string.global_fehler_musiktitel_werden_gelesen), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, getString(R.string.global_fehler_keine_titel_auf_geraet_gefunden), Toast.LENGTH_LONG).show();
                }
                return true;
        }
        
        return true;
    }


    /**
     * Speichert Zustand (CheckBoxen angestzt oder nicht)
     */
    @Override
    public  void onSaveInstanceState(Bundle savedInstanceState) {
        DebugLog.log(getActivity(), "TitelFragment", "onSaveInstanceState");

        // Walks every adapter position and stores the checked ones; rows 0 and 3 checked give [0,
        // 3].
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        savedCheckedPositions.clear();
        for(int i=0; i<listView.getAdapter().getCount(); i++) {
            if(checkedPositions.get(i) == true) {
                savedCheckedPositions.add(i);
            }
        }
        savedInstanceState.putIntegerArrayList(bundleKeyChecked, savedCheckedPositions);
        // Saved so that restoreScrollPosition can return to this row, unless readPrefPosition
        // finds a stored value in the "prefs" file.
        savedInstanceState.putInt(bundleKeyPosition, listView.getFirstVisiblePosition());
        super.onSaveInstanceState(savedInstanceState); // Vererbe
    }

    public void restoreChecked() {
        if(savedCheckedPositions != null) {
            if(savedCheckedPositions.size()>0) {
                for (int i = 0; i < savedCheckedPositions.size(); i++) {
                    // In the modal choice mode that setupList sets, setItemChecked goes through
                    // the MultiChoiceModeListener, so the action mode and the checked flags are
                    // rebuilt as they would be for a user's check.
                    listView.setItemChecked(savedCheckedPositions.get(i), true);
                }
                // Cleared so that a later load in the same fragment does not check these rows
                // again.
                savedCheckedPositions.clear();
            }
        }
    }

    private void readPrefPosition() {
        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // A value of -1 means nothing saved, so the Bundle value is kept; a stored 42 sets
            // listPosition to 42. The key is then removed, so the value serves one load only.
            int gespeichertePosition = prefs.getInt(PrefKeys.TITLE_LIST_POSITION, -1);
            if (gespeichertePosition != -1) {
                listPosition = gespeichertePosition;
            }
            prefs.edit().remove(PrefKeys.TITLE_LIST_POSITION).commit(); // Lösche Position
        }
    }

    public void restoreScrollPosition() {
        // Only meaningful once refreshAdapter has filled the adapter, which is why onLoadFinished
        // calls it last.
        listView.setSelection(listPosition);
    }

    /**
     * Führe eine Ähnlichkeitssuche (Visualisierung starten) mit dem Album und Interpreten statt
     * @param interpret_name Name des Interpreten
     * @param album_name Name des Albums
     */
    public void startSimilaritySearch(String interpret_name, String album_name)
    {
        // Speichere Ergebnis in den Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        // These go to the default preferences, not to the "prefs" file that holds the scroll row,
        // and commit writes them before showVisualizer is called.
        editor.putString("Albumname", album_name);
        editor.putString("Interpretname", interpret_name);
        editor.putInt("VisualisierungsID", 2);
        editor.commit();

        ((GlobalFragmentStarter)context).showVisualizer();
    }

    private class LoadTitelTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Shadows the fragment's titel. It is filled on the background thread and handed over
         * through setTitel only in onLoadFinished on the UI thread.
         */
        ArrayList<MediaInfo> titel = null;

        protected Void doInBackground(Void... params) {
            titel = ladeTitel();
            return null;
        }

        /**
         * Runs on the UI thread. A task cancelled in onPause never gets here, and onResume then
         * starts a new one.
         */
        protected void onPostExecute(Void param) {
            onLoadFinished(param);
        }


        protected void onLoadFinished(Void param) {
            super.onPostExecute(param);
            // Order matters here: setupList sets the choice mode and listeners, refreshAdapter
            // fills the adapter, and only then can restoreChecked and restoreScrollPosition
            // address rows by position.
            setTitel(titel);

            setupList();
            refreshAdapter();
            restoreChecked();

            readPrefPosition();
            restoreScrollPosition();

            if(restoring == false) {
                ClickGuard.startSync(context);
            }
        }
    }
}
