/*
 * Shows the device's music folders as a list and lets the user play them, queue them, add them to
 * a playlist or open one to pick songs. onCreateView builds the list and adapter and, when no
 * permission is missing, starts OrdnerLadeTask. That task reads the folders off the main thread,
 * then swaps in the new list, sets up selection and tap handlers, refreshes the adapter, restores
 * checked rows and scrolls. The scroll row travels two ways: through the saved-instance Bundle,
 * and through the "prefs" store, which onPause writes and onDestroy resets to -1. The hosting
 * activity must be a GlobalFragmentStarter, because playback, queueing, action-mode tracking and
 * the visualizer are handed to it by cast.
 */
package de.meltevo.free.ordner;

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
import de.meltevo.free.model.Card;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.Ladebalken;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tools.PrefKeys;

import java.util.ArrayList;

public class OrdnerFragment extends Fragment {

    /**
     * The hosting activity, set in onCreateView; most methods cast it to Activity or
     * GlobalFragmentStarter.
     */
    Context context = null;
    RelativeLayout layout = null;
    ListView listView = null;
    /**
     * The folder load that is running or last ran; it stays null until a load starts, and onResume
     * and the options menu use it to decide whether loading is still pending.
     */
    AsyncTask<Void, Void, Void> ladeTask = null;
    /**
     * Cards currently shown; setOrdnerListe replaces the whole object after each load, while the
     * adapter keeps the list object it was built with.
     */
    ArrayList<Card> ordnerListe = new ArrayList<Card>();
    /**
     * One flag per card, indexed like ordnerListe; it is allocated when the selection action mode
     * opens and flipped on each checked-state change.
     */
    boolean[] checkedItems = null;
    Ladebalken ladebalken = null;
    TextView leerTextView = null;
    /**
     * Checked row positions saved in onSaveInstanceState; they are reapplied only after the next
     * load has filled the adapter, then emptied.
     */
    ArrayList<Integer> gespeicherteMarkierungen = new ArrayList<Integer>();
    /**
     * Row to scroll to after loading; it comes from the Bundle and is overridden by a stored
     * preference value other than -1.
     */
    int listPosition = 0;
    final String markierteTitelKey = "MarkierteTitel";
    final String listenpositionKey = "Listenposition";
    /**
     * True when the view was rebuilt from saved state; this suppresses ClickGuard.startSync after
     * the load.
     */
    boolean restored = false;


    OrdnerListAdapter adapter = null;
    /**
     * Time in milliseconds of the last accepted menu or action click; the options menu and the
     * action mode share it, so both are throttled together.
     */
    long letzterKlick = 0;

    public OrdnerFragment() {

    }

    public static final OrdnerFragment newInstance(final Context context) {
        return new OrdnerFragment();
    }


    // Erzeugt die View des Fragments
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log(getActivity(), "OrdnerFragment", "onCreateView");
        // Die View für das Fragment laden
        context = getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        layout = (RelativeLayout) inflater.inflate(R.layout.ordner, container, false);
        this.listView = (ListView) this.layout.findViewById(R.id.ordner_listview);
        adapter = new OrdnerListAdapter(this.context, 999, ordnerListe);
        this.listView.setAdapter(adapter);
        // On re-creation the saved checks and scroll row come from the Bundle, but the checks are
        // applied only after the new load finishes.
        if (savedInstanceState != null) {
            this.gespeicherteMarkierungen = savedInstanceState.getIntegerArrayList(markierteTitelKey);
            this.listPosition = savedInstanceState.getInt(listenpositionKey);
            this.restored = true;
        } else {
            this.restored = false;
        }
        setHasOptionsMenu(true);
        ((Activity) context).getActionBar().setTitle(getString(R.string.actionbar_tab_ordner));
        // The progress view goes up before any load and serves as the list's empty view until rows
        // arrive.
        this.zeigeLadebalken();
        // With a permission missing no load starts here; onResume tries again once
        // missingPermissions returns null.
        if (PermissionCheckerActivity.missingPermissions(getActivity()) == null) {
            this.ladeTask = new OrdnerLadeTask().execute();
        }
        return this.layout;
    }

    // Fragment wird fortgesetzt
    @Override
    public void onResume() {
        DebugLog.log(getActivity(), "OrdnerFragment", "onResume");
        super.onResume();
        // Loading starts when no task was started (a permission was missing at view creation) or
        // the pause cancelled it.
        if ((this.ladeTask == null || this.ladeTask.isCancelled()) &&
                PermissionCheckerActivity.missingPermissions(getActivity()) == null) {
            this.ladeTask = new OrdnerLadeTask().execute();
        }
    }

    // Fragment wird pausiert
    @Override
    public void onPause() {
        DebugLog.log(getActivity(), "OrdnerFragment", "onPause");
        super.onPause();
        // Cancel only while the load is still running; onResume starts it again. Once loaded, the
        // first visible row is stored under FOLDER_LIST_POSITION and leseGespeichertePosition
        // applies it after the next load.
        if ((this.ladeTask != null) && (!this.ladeTask.isCancelled()) && (this.ladeTask.getStatus() != AsyncTask.Status.FINISHED)) {
            this.ladeTask.cancel(true);
        } else {
            if (this.listView != null) {
                int listenPos = this.listView.getFirstVisiblePosition();
                // This "prefs" file is separate from the default shared preferences that
                // startVisualisierung writes to.
                SharedPreferences pref = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                pref.edit().putInt(PrefKeys.FOLDER_LIST_POSITION, listenPos).commit();
            }
        }
    }

    // Fragment wird zerstört
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log(getActivity(), "OrdnerFragment", "onDestroy");
        // Writing -1 marks the stored position as absent, so a later fragment's
        // leseGespeichertePosition keeps its own listPosition instead of an old row.
        if(this.context != null) {
            SharedPreferences pref = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PrefKeys.FOLDER_LIST_POSITION, -1);
            editor.commit();
        }
    }

    /**
     * Adds a new progress view to the layout and makes it the ListView's empty view. ListView
     * shows an empty view only while the adapter has no rows, so the progress view hides itself
     * once aktualisiereAdapter fills the list.
     */
    public void zeigeLadebalken() {
        this.ladebalken = new Ladebalken(this.context);
        this.listView.setEmptyView(this.ladebalken);
        layout.addView(this.ladebalken);
    }

    /**
     * Runs on the OrdnerLadeTask background thread, so it must not touch views.
     */
    public ArrayList<Card> ladeOrdnerListe() {
        return MediaLibrary.getFolders(this.context);
    }

    /**
     * Clears the previous list object before dropping it. The adapter's own list is refilled only
     * by aktualisiereAdapter, so that must be called afterwards.
     */
    public void setOrdnerListe(ArrayList<Card> neueListe) {
        this.ordnerListe.clear();
        this.ordnerListe = neueListe;
    }

    /**
     * Used when the load yields null or no folders: it swaps the progress view for a centred black
     * message with 35-pixel side margins.
     */
    public void zeigeLeerAnzeige() {
        layout.removeView(this.ladebalken);
        this.leerTextView = new TextView(this.context);
        this.leerTextView.setText(R.string.global_keine_musiktitel_vorhanden_fehler);
        this.leerTextView.setTextColor(Color.BLACK);
        this.leerTextView.setTextSize(20);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(35, 0, 35, 0);
        this.leerTextView.setLayoutParams(params);
        this.leerTextView.setVisibility(View.VISIBLE);
        layout.addView(this.leerTextView);
    }

    /**
     * Called on the UI thread after each load, with ordnerListe already replaced. A null or empty
     * list gets the empty-state text. Otherwise it enables modal multi-selection, whose action
     * menu acts on the checked folders, and a plain tap opens that folder's contents for a result.
     */
    public void bereiteListeVor() {
        DebugLog.log(getActivity(), "OrdnerFragment", "listeVorbereiten");
        // Removes the empty-state text a previous load may have added, so a reload doesn't stack
        // messages.
        if (layout.getChildCount() > 1) {
            layout.removeView(this.leerTextView);
        }
        if (ordnerListe == null) {
            this.zeigeLeerAnzeige();
        } else {
            if (ordnerListe.size() != 0) {
                this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        if (context != null) {
                            ((GlobalFragmentStarter) context).setActionMode(null);
                        }
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode,
                                                      Menu menu) {
                        // Each action mode gets a fresh array, so every selection starts
                        // unchecked; its size is fixed to the card count at this moment.
                        checkedItems = new boolean[ordnerListe
                                .size()];
                        MenuInflater inflater = mode
                                .getMenuInflater();
                        inflater.inflate(
                                R.menu.ordner_context_menu, menu);
                        // Registers the open mode with the activity; onDestroyActionMode clears it
                        // again.
                        if (context != null) {
                            ((GlobalFragmentStarter) context).setActionMode(mode);
                        }
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        long aktuelleZeit = System.currentTimeMillis();
                        // Clicks inside the ClickGuard interval are dropped and reported as
                        // unhandled, which leaves the mode open.
                        if (ClickGuard.isOneSecondElapsed(letzterKlick, aktuelleZeit)) {
                            letzterKlick = aktuelleZeit;
                            boolean rueckgabewert = false;
                            ArrayList<String> pfadeDerMarkiertenOrdner = new ArrayList<String>();
                            ArrayList<MediaInfo> warteliste;
                            // Collects the paths of checked cards in list order; for example,
                            // flags [true, false, true] give the paths of cards 0 and 2. All their
                            // songs are fetched before the menu item is checked.
                            for (int i = 0; i < checkedItems.length; i++) {
                                if (checkedItems[i]) {
                                    pfadeDerMarkiertenOrdner.add(ordnerListe.get(i).getPath());
                                }
                            }
                            warteliste = MediaLibrary.getSongsByPaths(
                                    context, pfadeDerMarkiertenOrdner);
                            switch (item.getItemId()) {
                                case R.id.ordner_context_menu_markierte_ordner_abspielen: {
                                    ((GlobalFragmentStarter) context)
                                            .enqueueWaitlistAndPlay(warteliste, 0);
                                    // Every handled item ends the mode, which runs
                                    // onDestroyActionMode and clears the activity's reference.
                                    mode.finish();
                                    rueckgabewert = true;
                                }
                                break;
                                case R.id.ordner_context_menu_markierte_ordner_in_warteliste_hinzufuegen:
                                    if (context != null) {
                                        ((GlobalFragmentStarter) context)
                                                .fillWaitlist(warteliste);
                                    }
                                    mode.finish();
                                    rueckgabewert = true;
                                    break;
                                case R.id.ordner_context_menu_markierte_ordner_zu_playlist_hinzufuegen:
                                    MediaLibrary.showPlaylistChooser(context, warteliste);
                                    mode.finish();
                                    rueckgabewert = true;
                            }
                            return rueckgabewert;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode,
                                                          int position, long id, boolean checked) {
                        // Flips this row's flag; for example, a second change on row 3 sets
                        // checkedItems[3] back to false.
                        if (!checkedItems[position]) {
                            checkedItems[position] = true;
                        } else {
                            checkedItems[position] = false;
                        }
                        ((Activity) OrdnerFragment.this.context)
                                .invalidateOptionsMenu();
                    }

                });
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Sends the card's path as "Ordnername" and its display name as
                        // "Anzeigename"; request code 0 is the one onActivityResult matches.
                        Intent intent = new Intent(
                                OrdnerFragment.this.context,
                                OrdnerInhalte.class);
                        intent.putExtra("Ordnername",
                                ordnerListe.get(position).getPath());
                        intent.putExtra("Anzeigename",
                                ordnerListe.get(position).getName());
                        // Ordnerinhalt mit Rückgabe eines Ergebnisses öffnen
                        startActivityForResult(intent, 0);
                    }
                });
            } else {
                this.zeigeLeerAnzeige();
            }
        }
    }


    /**
     * Empties the adapter's list and copies the current ordnerListe into it, so the adapter and
     * the field hold the same cards in separate list objects.
     */
    public void aktualisiereAdapter() {
        this.adapter.clear();
        this.adapter.addAll(this.ordnerListe);
        adapter.notifyDataSetChanged();
    }

    // Ergebnis der Ordnerinhalt-Ansicht auswerten
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log(getActivity(), "OrdnerFragment", "onActivityResult");
        // Results are ignored while a permission is missing.
        if (PermissionCheckerActivity.missingPermissions(getActivity()) == null) {
            switch (requestCode) {
                case 0:
                    switch (resultCode) {
                        case Activity.RESULT_OK: // Titel abspielen
                            // Plays the whole folder starting at "Starttitel", which is -1 when
                            // the extra is absent; an empty song list gives a toast instead.
                            String ordnername = data.getStringExtra("Ordnername");
                            int startTitelPosition = data.getIntExtra("Starttitel", -1);
                            ArrayList<String> ordnerNamen = new ArrayList<String>();
                            ordnerNamen.add(ordnername);
                            ArrayList<MediaInfo> warteliste = MediaLibrary.getSongsByPaths(this.context, ordnerNamen);
                            if (warteliste.size() > 0) {
                                ((GlobalFragmentStarter) this.context).enqueueWaitlistAndPlay(warteliste,
                                        startTitelPosition);
                            } else {
                                Toast.makeText(this.context,
                                        R.string.global_fehler_musiktitel_wurden_nach_auswahl_nicht_gefunden,
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                        // "Positionen" are indexes into the song list that getSongsByPaths returns
                        // for this single folder; for example, [0, 2] queues its first and third
                        // songs and plays from the first of them.
                        case 1: // Markierte Titel des Ordners abspielen
                            String pfad = data.getStringExtra("Ordnername");
                            ArrayList<Integer> positionen = data.getIntegerArrayListExtra("Positionen");
                            ArrayList<String> ordnerPfade = new ArrayList<String>();
                            ordnerPfade.add(pfad);
                            ArrayList<MediaInfo> wartelisteTitel = MediaLibrary.getSongsByPaths(this.context, ordnerPfade);
                            ArrayList<MediaInfo> markierteTitel = new ArrayList<MediaInfo>();
                            for (int i = 0; i < positionen.size(); i++) {
                                markierteTitel.add(wartelisteTitel.get(positionen.get(i)));
                            }
                            ((GlobalFragmentStarter) this.context).enqueueWaitlistAndPlay(markierteTitel, 0);
                            break;
                        case 2: // Visualisierung starten
                            this.startVisualisierung(data.getStringExtra("Interpretname"), data.getStringExtra("Albumname"));
                            break;
                    }
                    break;
            }
        }
    }

    // Auswahl im Optionsmenü
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.log(getActivity(), "OrdnerFragment", "onOptionsItemSelected");
        long aktuelleZeit = System.currentTimeMillis();
        boolean rueckgabeWert;
        // A click inside the ClickGuard interval is rejected with false; an accepted click returns
        // true for any item, unknown ones included.
        if (ClickGuard.isOneSecondElapsed(this.letzterKlick, aktuelleZeit)) {
            this.letzterKlick = aktuelleZeit;
            ArrayList<String> ordnerNamen;
            ArrayList<MediaInfo> warteliste;
            switch (item.getItemId()) {
                case R.id.ordner_menu_alle_ordner_abspielen:
                    // Queues the songs of all loaded folders in list order and plays from the
                    // first.
                    if (this.ordnerListe.size() > 0) {
                        ordnerNamen = new ArrayList<String>();
                        for (int i = 0; i < this.ordnerListe.size(); i++) {
                            ordnerNamen.add(this.ordnerListe.get(i).getPath());
                        }
                        warteliste = MediaLibrary.getSongsByPaths(this.context, ordnerNamen);
                        ((GlobalFragmentStarter) this.context).enqueueWaitlistAndPlay(warteliste, 0);
                    } else {
                        // With no folders yet, a null or unfinished task means loading is still
                        // running, so the user is told to wait; a finished task means no music was
                        // found.
                        if (this.ladeTask == null || this.ladeTask.getStatus() != AsyncTask.Status.FINISHED) {
                            Toast.makeText(this.context,
                                    getString(R.string.global_fehler_musiktitel_werden_gelesen),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this.context,
                                    getString(R.string.global_fehler_keine_titel_auf_geraet_gefunden),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
            }
            rueckgabeWert = true;
        } else {
            rueckgabeWert = false;
        }
        return rueckgabeWert;
    }

    // Markierungen und Listenposition sichern
    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLog.log(getActivity(), "OrdnerFragment", "onSaveInstanceState");
        // Scans every adapter row against the checked-state array; for example, rows 1 and 4
        // checked are saved as [1, 4].
        SparseBooleanArray markierteTitel = this.listView.getCheckedItemPositions();
        this.gespeicherteMarkierungen.clear();
        for (int i = 0; i < this.listView.getAdapter().getCount(); i++) {
            if (markierteTitel.get(i)) {
                this.gespeicherteMarkierungen.add(i);
            }
        }
        outState.putIntegerArrayList(this.markierteTitelKey, this.gespeicherteMarkierungen);
        // The first visible row is saved too, so onCreateView can restore the scroll position.
        outState.putInt(this.listenpositionKey, this.listView.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }


    /**
     * Runs after the adapter is refilled, so the saved positions refer to existing rows; clearing
     * them afterwards keeps a later reload from reapplying them.
     */
    public void wiederherstellenMarkierungen() {
        if (this.gespeicherteMarkierungen != null) {
            if (this.gespeicherteMarkierungen.size() > 0) {
                for (int i = 0; i < this.gespeicherteMarkierungen.size(); i++) {
                    this.listView.setItemChecked(this.gespeicherteMarkierungen.get(i), true);
                }
                this.gespeicherteMarkierungen.clear();
            }
        }
    }

    /**
     * Moves the list so that listPosition becomes the top row.
     */
    public void scrollZuPosition() {
        this.listView.setSelection(this.listPosition);
    }

    /**
     * A value stored by onPause wins over the Bundle's position. The key is removed after reading,
     * so it applies to one load only; for example, a pause at row 12 makes the next load scroll to
     * 12.
     */
    private void leseGespeichertePosition() {
        if (this.context != null) {
            SharedPreferences pref = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            int aktuellePosition = pref.getInt(PrefKeys.FOLDER_LIST_POSITION, -1);
            if (aktuellePosition != -1) {
                this.listPosition = aktuellePosition;
            }
            pref.edit().remove(PrefKeys.FOLDER_LIST_POSITION).commit();
        }
    }


    /**
     * Commits artist, album and a fixed VisualisierungsID to the default shared preferences, so
     * they are stored before the activity is asked to show the visualizer.
     */
    public void startVisualisierung(String interpretName,
                                    String albumName) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putString("Albumname", albumName);
        editor.putString("Interpretname", interpretName);
        editor.putInt("VisualisierungsID", 2);
        editor.commit();
        ((GlobalFragmentStarter) this.context).showVisualizer();
    }

    /**
     * Loads folder cards on a background thread and applies them on the UI thread. When onPause
     * cancels it with cancel(true), AsyncTask skips onPostExecute, so nothing is applied and
     * onResume starts a new task.
     */
    private class OrdnerLadeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Carries the result from the background thread to onPostExecute; it shadows the
         * fragment's field of the same name.
         */
        ArrayList<Card> ordnerListe = null;

        protected Void doInBackground(Void... params) {
            this.ladeOrdnerDaten(params);
            return null;
        }

        protected void ladeOrdnerDaten(Void... params) {
            this.ordnerListe = OrdnerFragment.this.ladeOrdnerListe();
        }

        @Override
        protected void onPostExecute(Void result) {
            this.zeigeErgebnis(result);
        }

        /**
         * The order of these calls matters. The list must be set before bereiteListeVor checks it,
         * the adapter filled before checks are restored, and the stored position read before
         * scrolling. Sync starts only for a fresh view, not one rebuilt from saved state.
         */
        protected void zeigeErgebnis(Void result) {
            super.onPostExecute(result);
            OrdnerFragment.this.setOrdnerListe(this.ordnerListe);
            OrdnerFragment.this.bereiteListeVor();
            OrdnerFragment.this.aktualisiereAdapter();
            OrdnerFragment.this.wiederherstellenMarkierungen();
            OrdnerFragment.this.leseGespeichertePosition();
            OrdnerFragment.this.scrollZuPosition();
            if (!OrdnerFragment.this.restored) {
                ClickGuard.startSync(OrdnerFragment.this.context);
            }
        }
    }


}
