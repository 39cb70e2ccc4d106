/*
 * Runs the app's main screen: a navigation drawer with nine pages whose fragments are swapped into
 * content_frame, plus the bridge through which those fragments drive the bound PlayerService.
 * onCreate sends the user to the tutorial or permission screens, or records a file opened from
 * another app. onResume builds the drawer, restores the saved page, starts and binds the service,
 * plays any pending file and applies the start mode left by ClickGuard. onPause saves the playback
 * position and unbinds. playerService stays null until onServiceConnected, so the queueing
 * AsyncTasks wait for it on a background thread before calling spieleWartelisteAb on the UI
 * thread. Waitlist edits change the stored waitlist and the service's in-memory track list in the
 * same step, so the two keep matching positions.
 */
package de.meltevo.free.start;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import de.meltevo.free.R;
import de.meltevo.free.cover.ImageFeatures;
import de.meltevo.free.alben.AlbenFragment;
import de.meltevo.free.interpreten.InterpretenFragment;
import de.meltevo.free.model.DrawerItem;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.model.Track;
import de.meltevo.free.ordner.OrdnerFragment;
import de.meltevo.free.player.PlayerFragment;
import de.meltevo.free.player.PlayerService;
import de.meltevo.free.playlists.PlaylistsFragment;
import de.meltevo.free.settings.SettingsFragment;
import de.meltevo.free.sync.SyncManager;
import de.meltevo.free.titel.TitelListFragment;
import de.meltevo.free.tools.ClickGuard;
import de.meltevo.free.tools.DebugLog;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tools.PrefKeys;
import de.meltevo.free.tutorial.TutorialFragmentStarter;
import de.meltevo.free.visualisierung.VisualisierungFragment;
import de.meltevo.free.warteliste.WartelisteFragment;
import de.meltevo.free.warteliste.WartelisteStore;

import java.util.ArrayList;

public class GlobalFragmentStarter extends FragmentActivity {

    /**
     * Log tag passed to every DebugLog.log call in this activity.
     */
    private static String TAG = "GlobalFragmentStarter";

    /**
     * The three drawer fields stay null until erstelleDrawerAnsicht runs in the first onResume
     * that has permissions, so isDrawerOpen and onPrepareOptionsMenu check them for null.
     */
    private DrawerLayout drawerLayout = null;
    private ListView drawerList = null;
    private ActionBarDrawerToggle drawerToggle = null;

    /**
     * The fragment the activity treats as visible. zeigeSeiteAn sets it, and so do
     * refreshPlaylistFragment, the clearWaitlist methods and UpdatePlayerViewTask(Fragment). Every
     * caller that casts it first compares the exact runtime class.
     */
    private Fragment currentFragment = null;
    /**
     * Drawer position 0 to 8 of the shown page. It picks the menu in onCreateOptionsMenu and is
     * saved as "AktuellesFragment". Position 0, the player page, is also where back navigation
     * returns to.
     */
    int currentFragmentIndex = 0;

    /**
     * Written on the main thread by the ServiceConnection and read in a loop by background
     * AsyncTasks. Being volatile makes the write visible to those threads, so their wait loops can
     * end.
     */
    volatile PlayerService playerService = null;
    /**
     * A new connection is created on each playerServiceStarten call. onPause unbinds it only while
     * playerService is non-null.
     */
    ServiceConnection serviceConnection = null;
    /**
     * The last seek request. seekTo cancels it before queueing the next one.
     */
    AsyncTask<Integer, Void, Void> seekTask = null;

    SearchView searchView = null;
    /**
     * While syncStarted is true, startSync creates no further SyncManager.
     */
    boolean syncStarted = false;
    SyncManager syncManager = null;
    /**
     * visualizerMenuVisible and visualizerBusy decide in updateVisualizerMenuItems which
     * visualizer menu items appear. erstelleDrawerAnsicht reads visualizerActive to decide whether
     * page 2 is rebuilt.
     */
    boolean visualizerMenuVisible = false;
    boolean visualizerBusy = false;
    boolean visualizerActive = false;
    /**
     * Set through setForceFragmentInit. It makes erstelleDrawerAnsicht rebuild the saved page even
     * after a recreation.
     */
    boolean forceFragmentInit = false;

    /**
     * onSaveInstanceState writes 1 under this key. onCreate turns it into wasRotated, and
     * erstelleDrawerAnsicht then keeps the restored fragment instead of building a new one.
     */
    private final String rotatedKey = "WurdeGedreht";
    boolean wasRotated = false;

    /**
     * collapseSearchOnPrepare is a one-shot flag cleared by the next onPrepareOptionsMenu.
     * restoreSearch makes each prepare put pendingSearchQuery back into the search view until
     * onPause clears it.
     */
    boolean collapseSearchOnPrepare = false;
    boolean restoreSearch = false;
    String pendingSearchQuery = "";

    /**
     * The contextual action mode registered through setActionMode. Opening the drawer finishes it.
     */
    ActionMode actionMode = null;

    /**
     * Set when permissions are missing in onCreate. restoreAfterPermission then makes onResume
     * hand over to PermissionCheckerActivity.
     */
    Bundle savedState = null;
    boolean restoreAfterPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.global_fragment_starter);
        // An "open with" intent hands its file to musikDurchOpenInStarten; a recreation does not hand it again.
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            // Keeping the request in preferences, not playing it here, lets it outlast the
            // finish() below for the tutorial. It also outlasts the permission detour. Only
            // musikDurchOpenInStarten removes the key, so the next start with permissions plays
            // the file.
            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("OpenInUri", "file://" + getIntent().getData().getPath()).commit();
        }
        // True when the tutorial flag is unset; another activity has then already been started.
        boolean abbrechen = pruefeObtutorialStartOderUpdateinfo();
        DebugLog.log(this, TAG, "onCreate");
        if (abbrechen) {
            DebugLog.log(this, TAG, "Oncreate: activity wird beendet");
            finish();
        } else {
            // A null result means no permission is missing.
            if (PermissionCheckerActivity.missingPermissions(this) == null) {
                // Plays a pending open-in file now. The call in onResume then finds the key gone,
                // because this call removed it.
                musikDurchOpenInStarten();
                if (savedInstanceState != null) {
                    // getInt returns 0 when the key is absent, so only a bundle written by
                    // onSaveInstanceState counts as a recreation.
                    if (savedInstanceState.getInt(rotatedKey) == 1) {
                        wasRotated = true;
                    }
                    // Present only when the search view was expanded at save time.
                    String suchString = savedInstanceState.getString("SuchbegriffVorDrehen");
                    if (suchString!= null) {

                        pendingSearchQuery = suchString;
                        restoreSearch = true;
                    }
                    // Removing the key keeps the query from being read a second time from this
                    // bundle.
                    savedInstanceState.remove("SuchbegriffVorDrehen");
                }
            } else {
                savedState = savedInstanceState;
                restoreAfterPermission = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        DebugLog.log(this, TAG, "onBackPressed");
        // On the player page, back leaves the activity. On any other page it returns to the player
        // page and collapses the search view.
        if (currentFragmentIndex == 0) {
            super.onBackPressed();
        } else {
            collapseSearchOnPrepare = true;
            zeigeSeiteAn(0);
        }

    }

    /**
     * Reads the key and commits its removal before playing, so each open-in request is played at
     * most once even though both onCreate and onResume call this method.
     */
    private void musikDurchOpenInStarten() {
        DebugLog.log(this, TAG, "musikDurchOpenInStarten");
        SharedPreferences sharedPreferences = getSharedPreferences("prefs",Context.MODE_PRIVATE);
        String musikDurchOpenIn = sharedPreferences.getString("OpenInUri",null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("OpenInUri");
        editor.commit();
        if (musikDurchOpenIn != null) {
            // A file known to the media library keeps its library metadata. An unknown file gets a
            // MediaInfo built from the decoded path and file name, with "-" as artist and album.
            MediaInfo mediaInfo = gibTitelOderNullAusPath(musikDurchOpenIn);
            if (mediaInfo != null) {
                ArrayList<MediaInfo> waitlistSongs = new ArrayList<>();
                waitlistSongs.add(mediaInfo);
                // Goes through enqueueWaitlistAndPlay, so the waitlist is replaced by this single
                // song and playback starts at index 0.
                enqueueWaitlistAndPlay(waitlistSongs,0);
            } else {
                MediaInfo fileInfo = new MediaInfo();
                fileInfo.setPath(MediaLibrary.decodeEncodedPath(musikDurchOpenIn));
                fileInfo.setTitle(MediaLibrary.getFileName(musikDurchOpenIn));
                fileInfo.setArtist("-");
                fileInfo.setAlbum("-");
                ArrayList<MediaInfo> fileSongs = new ArrayList<>();
                fileSongs.add(fileInfo);
                enqueueWaitlistAndPlay(fileSongs,0);
            }
        }
    }

    public MediaInfo gibTitelOderNullAusPath(String path) {
        // Returns the library entry for the path, or null when MediaLibrary has none, which the
        // caller then handles by building its own MediaInfo.
        return MediaLibrary.getSongByPath(this,path);
    }

    private boolean pruefeObtutorialStartOderUpdateinfo() {
        boolean abbrechen = false;
        DebugLog.log(this, TAG, "pruefeObtutorialStartOderUpdateinfo");
        SharedPreferences sharedPrefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean tutorialGezeigt = sharedPrefs.getBoolean("TutorialGezeigt", false);
        // This method only reads "TutorialGezeigt". It starts the first-run flow and returns true
        // so onCreate finishes this activity. On API 23 and later the flow starts with the
        // permission request screen, and on earlier versions with the tutorial.
        if (!tutorialGezeigt) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(this, PermissionsAbfrageErsterStart.class));
            } else {
                startActivity(new Intent(this, TutorialFragmentStarter.class));
            }
            abbrechen = true;
        }
        return abbrechen;
    }

    public void gibPlayerUpdateDialogAus() {
        AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.player_updatedialog_text).setTitle(R.string.player_updatedialog_titel);
        // A null listener makes the neutral button just dismiss the dialog.
        dialogBuilder.setNeutralButton(getText(R.string.global_dialoge_bestaetigen),null);
        dialogBuilder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log(this, TAG, "onResume");
        // Permissions were missing in onCreate, so no UI was built. The permission screen takes
        // over and this instance finishes.
        if (restoreAfterPermission) {
            startActivity(new Intent(this, PermissionCheckerActivity.class));
            finish();
        } else {
            DebugLog.log(this, TAG, "onResume pr\u00fcfen ob Rechte da sind");
            if (PermissionCheckerActivity.missingPermissions(this) == null) {
                // Order matters here. The drawer is built first because it reads the saved page
                // and needs the views. Binding the service is asynchronous, and the open-in
                // playback that follows waits for the connection in its FillWaitlistTask.
                erstelleDrawerAnsicht();
                playerServiceStarten();
                musikDurchOpenInStarten();
                SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                // A waitlist position to play, -2 to restore the previous query, -3 to collapse the search view
                int waitlistPos = ClickGuard.consumeStartMode(this);
                // A non-negative value plays that waitlist position once the waitlist is read from
                // the store. For example, 3 plays the fourth stored song, and the search view
                // collapses.
                if (waitlistPos > -1) {
                    collapseSearchOnPrepare = true;
                    spieleTitelAusSucheDurchWarteListe(waitlistPos);
                } else if (waitlistPos == -2) {
                    restoreSearch = true;
                    // An absent "AlterSuchbegriff" restores an empty query.
                    pendingSearchQuery = sharedPreferences.getString("AlterSuchbegriff", "");
                } else if (waitlistPos == -3) {
                    collapseSearchOnPrepare = true;
                }
                restoreAfterPermission = false;
                // Marks the current page in the drawer list again, because the drawer was just
                // rebuilt.
                checkDrawerItem(currentFragmentIndex);
                // Runs when the stored "Datum" differs from PrefKeys.RELEASE_DATE. The stored page
                // 2 does not change the page shown now, since the drawer is already built. It only
                // takes effect at the next drawer build, and only if zeigeSeiteAn has not
                // overwritten "AktuellesFragment" by then.
                if (sharedPreferences.getLong("Datum", 0) != PrefKeys.RELEASE_DATE) {
                    drawerLayout.openDrawer(drawerList);
                    gibPlayerUpdateDialogAus();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("Datum", PrefKeys.RELEASE_DATE);
                    editor.putInt("AktuellesFragment", 2);
                    editor.commit();
                }
            } else {
                // Reached when a permission was lost while the activity was in the background.
                startActivity(new Intent(this, PermissionCheckerActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log(this, TAG, "onPause");
        // Only a bound service has state to save and a connection to release.
        if (playerService != null) {
            // An index of -1 means the service has no current song, so the previous values are
            // kept. Otherwise the position, index, shuffle and repeat settings are saved for
            // initializeWithoutPlay in the next onServiceConnected.
            if (playerService.getCurrentIndex() != -1) {
                SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("Millisekunden", playerService.getMediaPlayer().getCurrentPosition());
                editor.putInt("Titelnummer", playerService.getCurrentIndex());
                editor.putBoolean("ZufallEingeschaltet", playerService.isShuffleEnabled());
                editor.putBoolean("WiederholungEingeschaltet", playerService.isRepeatEnabled());
                editor.commit();
            }
            // Clears the activity reference handed over in onServiceConnected before unbinding.
            playerService.setActivity(null);
            unbindService(serviceConnection);
        }
        // Clearing this stops the query from being restored after resume, unless the -2 start mode
        // or a recreation sets it again.
        restoreSearch = false;
        stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.log(this, TAG, "onDestroy");
        // Runs only on a real finish, not on a configuration recreation. The service is stopped
        // only when nothing is playing, so a playing song continues after the activity is gone.
        if (isFinishing()) {
            if (playerService != null) {
                if (!playerService.getMediaPlayer().isPlaying()) {
                    stopService(new Intent(this, PlayerService.class));
                }
            }
            resetVisualizerId();
        }
    }

    private void erstelleDrawerAnsicht() {
        DebugLog.log(this, TAG, "erstelleDrawerAnsicht");
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerList = (ListView)findViewById(R.id.navigation_drawer);

        // The order of these nine items fixes the page indices 0 to 8 that zeigeSeiteAn,
        // onCreateOptionsMenu and "AktuellesFragment" use. Reordering them changes which page each
        // index opens.
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_player), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_warteliste), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_albenvisualisierung), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_titel), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_interpreten), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_alben), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_playlists), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_ordner), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        drawerItems.add(new DrawerItem(getString(R.string.navigation_drawer_einstellungen), "android.resource://de.meltevo.free/drawable/navigationdrawer_interpretenbutton", 1));
        NavigationDrawerAdapter drawerAdapter = new NavigationDrawerAdapter(this, 999, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                zeigeSeiteAn(position);
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.navigation_drawer_geschlossen,
                R.string.globalfragmentstarter_drawer_close_text,
                R.string.globalfragmentstarter_drawer_close_text) {

            @Override
            public void onDrawerClosed(View view) {
                // Rebuilding the menu after the drawer closes makes onPrepareOptionsMenu show the
                // items again.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // A contextual action mode from a page would otherwise stay active behind the open
                // drawer.
                if (actionMode != null) {
                    actionMode.finish();
                }
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        // syncState is posted so it runs from the view's message queue after the current setup has
        // finished, not during it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        setupActionBar();
        SharedPreferences sharedPrefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // With no saved value, the drawer opens on the player page at index 0.
        currentFragmentIndex = sharedPrefs.getInt("AktuellesFragment", 0);
        // The saved page is built fresh unless the activity was recreated with the rotation
        // marker. setForceFragmentInit(true) forces the rebuild anyway. After a recreation the shown
        // page comes back with the activity, so only the index is saved again and the menu is
        // rebuilt.
        if (!wasRotated || forceFragmentInit) {
            switch (currentFragmentIndex) {
                case 0:
                    zeigeSeiteAn(currentFragmentIndex);
                    break;
                case 1:
                    zeigeSeiteAn(currentFragmentIndex);
                    break;
                case 2:
                    // The visualizer page is only rebuilt while visualizerActive is false.
                    // forceFragmentInit is cleared only in this branch.
                    if (!visualizerActive) {
                        zeigeSeiteAn(currentFragmentIndex);
                        forceFragmentInit = false;
                    }
                    break;
                case 3:
                    zeigeSeiteAn(currentFragmentIndex);
                    break;
                case 4:
                    zeigeSeiteAn(currentFragmentIndex);
                    break;
                case 5:
                    zeigeSeiteAn(currentFragmentIndex);
                    break;
                case 6:
                    zeigeSeiteAn(currentFragmentIndex);
                    break;
                case 7:
                    zeigeSeiteAn(currentFragmentIndex);
                    break;
                case 8:
                    // A saved settings page (index 8) is not reopened; the activity starts on the
                    // player page instead.
                    zeigeSeiteAn(0);
                    break;
            }
        } else {
            // After a recreation only the index is written back, because the restored fragment is
            // already shown.
            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("AktuellesFragment", currentFragmentIndex).commit();
            invalidateOptionsMenu();
        }
    }

    public void setupActionBar() {
        DebugLog.log(this, TAG, "richteActionbarein");
        // Home-as-up makes the app icon a button whose clicks onOptionsItemSelected passes to
        // drawerToggle.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
    }

    public boolean isDrawerOpen() {
        // Before the drawer is built, the drawer counts as closed.
        if (drawerLayout != null) {
            return drawerLayout.isDrawerOpen(drawerList);
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DebugLog.log(this, TAG, "onPrepareOptionsMenu");
        if (drawerLayout != null) {
            // All menu items are hidden while drawerLayout.isDrawerOpen(drawerList) is true, and shown again
            // otherwise.
            if (drawerLayout.isDrawerOpen(drawerList)) {
                int i = 0;
                while (i < menu.size()) {
                    menu.getItem(i).setVisible(false);
                    i++;
                }
            } else {
                int i = 0;
                while (i < menu.size()) {
                    menu.getItem(i).setVisible(true);
                    i++;
                }
            }
        }
        // Runs after the blanket show/hide pass so the visualizer items follow their own flags,
        // not that pass.
        if (drawerLayout != null && drawerList != null) {
            updateVisualizerMenuItems(menu, drawerLayout.isDrawerOpen(drawerList));
        }
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenuItem = menu.findItem(R.id.search);
        if (searchMenuItem != null) {
            // The search view is taken again from each prepared menu because onCreateOptionsMenu
            // inflates a different menu for each page.
            searchView = (SearchView) searchMenuItem.getActionView();
            // Connects the search view to the searchable configuration declared for this
            // activity's component.
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(searchableInfo);
            // The one-shot collapse wins over restoring a query. A restore still pending stays set
            // for a later prepare.
            if (collapseSearchOnPrepare) {
                collapseSearchOnPrepare = false;
                searchMenuItem.collapseActionView();
            } else if (restoreSearch) {
                // Passing false fills in the text without submitting a search.
                searchView.setQuery(pendingSearchQuery,false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        DebugLog.log(this, TAG, "onPostCreate");
        super.onPostCreate(savedInstanceState);
        // On a first creation drawerToggle is still null here, because onPostCreate runs before
        // onResume builds the drawer.
        if(drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.log(this, TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.log(this, TAG, "onOptionsItemSelected");
        // Lets the drawer toggle consume a click on the home icon, which opens or closes the
        // drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void zeigeSeiteAn(int i) {
        DebugLog.log(this, TAG, "zeigeSeiteAn");
        // Stays true only when the requested page is already shown; zeigeFragmentAn closes the drawer itself
        boolean drawerSchliessen = true;
        // Sync is stopped only on an actual page change, not when the same page is selected again.
        if (currentFragmentIndex != i) {
            stopSync();
        }
        currentFragmentIndex = i;
        switch (i) {
            case 0:
                // Each page except the visualizer gets a new fragment only when a different class
                // is shown. For example, tapping Interpreten while on page 4 builds nothing;
                // drawerSchliessen stays true and only the drawer closes.
                if (currentFragment == null || currentFragment.getClass() != PlayerFragment.class) {
                    currentFragment = PlayerFragment.newInstance(this);
                    zeigeFragmentAn(i, "Meltevo Player");
                    drawerSchliessen = false;
                }
                break;
            case 1:
                if (currentFragment == null || currentFragment.getClass() != WartelisteFragment.class) {
                    currentFragment = WartelisteFragment.newInstance(this);
                    zeigeFragmentAn(i, "Warteliste");
                    drawerSchliessen = false;
                }
                break;
            case 2:
                // The visualizer page is always rebuilt, even when it is already shown.
                currentFragment = VisualisierungFragment.newInstance(this);
                getActionBar().setDisplayShowTitleEnabled(true);
                zeigeFragmentAn(i, "Visualizer");
                drawerSchliessen = false;
                break;
            case 3:
                if (currentFragment == null || currentFragment.getClass() != TitelListFragment.class) {
                    currentFragment = TitelListFragment.newInstance(this);
                    zeigeFragmentAn(i, "Titel");
                    drawerSchliessen = false;
                }
                break;
            case 4:
                if (currentFragment == null || currentFragment.getClass() != InterpretenFragment.class) {
                    currentFragment = InterpretenFragment.newInstance(this);
                    zeigeFragmentAn(i, "Interpreten");
                    drawerSchliessen = false;
                }
                break;
            case 5:
                if (currentFragment == null || currentFragment.getClass() != AlbenFragment.class) {
                    currentFragment = AlbenFragment.newInstance(this);
                    zeigeFragmentAn(i, "Alben");
                    drawerSchliessen = false;
                }
                break;
            case 6:
                if (currentFragment == null || currentFragment.getClass() != PlaylistsFragment.class) {
                    currentFragment = PlaylistsFragment.newInstance(this);
                    zeigeFragmentAn(i, "Playlists");
                    drawerSchliessen = false;
                }
                break;
            case 7:
                if (currentFragment == null || currentFragment.getClass() != OrdnerFragment.class) {
                    currentFragment = OrdnerFragment.newInstance(this);
                    zeigeFragmentAn(i, "Ordner");
                    drawerSchliessen = false;
                }
                break;
            case 8:
                if (currentFragment == null || currentFragment.getClass() != SettingsFragment.class) {
                    currentFragment = SettingsFragment.newInstance(this);
                    zeigeFragmentAn(i, "Einstellungen");
                    drawerSchliessen = false;
                }
                break;
            default:
                // An index outside 0 to 8 changes no fragment and closes nothing, but it is still
                // stored as currentFragmentIndex and saved below.
                drawerSchliessen = false;
                break;
        }
        if (drawerSchliessen && (drawerLayout != null) && (drawerList != null)) {
            drawerLayout.closeDrawer(drawerList);
        }
        // Leaving or skipping the visualizer resets its stored id and hides its menu items.
        if (i != 2) {
            resetVisualizerId();
            hideVisualizerMenu();
        }
        // Saves the page so the next erstelleDrawerAnsicht restores it.
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("AktuellesFragment", currentFragmentIndex).commit();
        // Forces onCreateOptionsMenu to inflate the menu of the new page.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DebugLog.log(this, TAG, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        // Page 1, the waitlist, has no case here, so its menu stays empty apart from what the
        // superclass adds.
        switch (currentFragmentIndex) {
            case 0:
                inflater.inflate(R.menu.player_menu, menu);
                break;
            case 2:
                inflater.inflate(R.menu.visualisierung_menu, menu);
                break;
            case 3:
                inflater.inflate(R.menu.titel_menu, menu);
                break;
            case 4:
                inflater.inflate(R.menu.interpret_menu, menu);
                break;
            case 5:
                inflater.inflate(R.menu.alben_menu, menu);
                break;
            case 6:
                inflater.inflate(R.menu.playlists_menu,menu);
                break;
            case 7:
                inflater.inflate(R.menu.ordner_menu,menu);
                break;
            case 8:
                inflater.inflate(R.menu.einstellungen_menu,menu);
                break;
        }
        // A freshly inflated visualizer menu gets its item visibility from the flags, with the
        // drawer treated as closed.
        if (currentFragmentIndex == 2) {
            updateVisualizerMenuItems(menu,false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void playerServiceStarten() {
        DebugLog.log(this, TAG, "playerServiceStarten");
        // The callbacks of this connection run on the main thread and are the only place where
        // playerService is set or cleared.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DebugLog.log(GlobalFragmentStarter.this, TAG, "onServiceconnected");
                playerService = ((PlayerService.LocalBinder) service).getService();
                playerService.setActivity(GlobalFragmentStarter.this);
                final SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                // While a song is playing, the service keeps its state. Otherwise it is loaded
                // with the stored waitlist and the values saved in onPause, without starting
                // playback. Missing values mean index 0, position 0, and repeat and shuffle off.
                if (!playerService.getMediaPlayer().isPlaying()) {
                    playerService.initializeWithoutPlay(MediaLibrary.getWaitlistSongs(GlobalFragmentStarter.this),
                            sharedPreferences.getInt("Millisekunden", 0),
                            sharedPreferences.getInt("Titelnummer", 0),
                            sharedPreferences.getBoolean("WiederholungEingeschaltet", false),
                            sharedPreferences.getBoolean("ZufallEingeschaltet", false));
                }
                // Applies the stored equalizer levels on every connection.
                equalizerWerteBeiAppstartFestlegen();
                // isServiceInitialized reports this flag to callers.
                playerService.setInitialized(true);
                playerService.moveToForeground();
                playerService.refreshWidget();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                DebugLog.log(GlobalFragmentStarter.this, TAG, "onServiceDisconnected");
                // Android calls this only when the service's process goes away unexpectedly, not
                // on unbindService.
                playerService.stopProgressTimer();
                playerService = null;
            }
        };
        Intent playerIntent = new Intent(this, PlayerService.class);
        // Starting before binding makes the service outlive the unbind in onPause, so playback
        // goes on in the background until onDestroy stops it while idle.
        startService(playerIntent);
        bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void equalizerWerteBeiAppstartFestlegen() {
        DebugLog.log(this, TAG, "equalizerWerteBeiAppstartFestlegen");
        if (playerService != null) {
            int bandenAnzahl = playerService.getNumberOfBands();
            SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // On the first run, each band's current device level is saved both as the device
            // default and as the user's setting. Every run then applies the user settings. With 5
            // bands, for example, the keys "EqualizerBand0" to "EqualizerBand4" are applied, and a
            // missing key gives level 0.
            boolean gespeichert = sharedPreferences.getBoolean("EqualizerErstesMalGestartet", false);
            if (!gespeichert) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (short i = 0; i < bandenAnzahl; i++) {
                    int bandStand = playerService.getBandLevel(i);
                    editor.putInt("EqualizerGeraetStandardBand" + i, bandStand);
                    editor.putInt("EqualizerBand" + i, bandStand);
                }
                editor.putBoolean("EqualizerErstesMalGestartet", true);
                editor.commit();
            }
            for (short i = 0; i < bandenAnzahl; i++) {
                int bandhoehe = sharedPreferences.getInt("EqualizerBand" + i, 0);
                playerService.setBandLevel(i, (short)bandhoehe);
            }
        }
    }

    public void zeigeFragmentAn(int position, String title) {
        try {
            // The title string serves only as the fragment tag. The action bar title below comes
            // from the drawer item at the same position.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment, title).commit();
            drawerList.setItemChecked(position, true);
            getActionBar().setTitle("" + ((DrawerItem) drawerList.getItemAtPosition(position)).getTitle());
            drawerLayout.closeDrawer(drawerList);
        } catch (Exception e) {

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        DebugLog.log(this, TAG, "onSaveInstanceState");
        // The marker is written on every save, so onCreate treats any recreation, not just
        // rotation, as rotated.
        savedInstanceState.putInt(rotatedKey,1);
        // An iconified search view holds no query worth restoring.
        if (searchView != null && !searchView.isIconified()) {
            savedInstanceState.putString("SuchbegriffVorDrehen", searchView.getQuery().toString());
        }

    }

    public void setPlayerValues(int position, int duration) {
        try {
            // Progress is forwarded only while the player page is the current fragment; on other
            // pages it is dropped.
            if (currentFragment != null && currentFragment.getClass() == PlayerFragment.class) {
                ((PlayerFragment) currentFragment).updateProgress(position, duration);
            }
        } catch (Exception e) {

        }

    }

    public void seekTo(int position) {
        // Cancelling with interruption drops a seek that is still waiting, so only the latest
        // position is applied when seeks come in quickly.
        if (seekTask != null && !seekTask.isCancelled()) {
            seekTask.cancel(true);
        }
        seekTask = new SeekTask().execute(position);
    }

    public void stopProgressTimer() {
        // Has no null check, so callers may use it only while the service is bound.
        playerService.stopProgressTimer();
    }

    public void startProgressTimer() {
        // No timer is started without a bound service or with an empty track list.
        if (playerService != null && playerService.getTrackList().size() > 0) {
            playerService.startProgressTimer();
        }
    }

    public void pausePlayback() {
        // Does nothing when unbound or when the track list is empty. A failure shows a toast and
        // leaves the service state as the failed call left it.
        if (playerService != null && playerService.getTrackList().size() > 0) {
            try {
                playerService.pause();
                playerService.scheduleNotificationRefresh();
                playerService.refreshWidget();
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.global_fehler_musik_nicht_pausierbar), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    public void resumePlayback() {
        if (playerService != null && playerService.getTrackList().size() > 0) {
            try {
                playerService.play();
                playerService.scheduleNotificationRefresh();
                playerService.refreshWidget();
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.global_fehler_musik_nicht_neu_startbar), Toast.LENGTH_LONG).show();
                // Marks the failure on the service so code there can react to it.
                playerService.playbackFailed = true;
            }
        }
    }

    private class SeekTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... position) {
            if (playerService != null && playerService.getTrackList().size() > 0) {
                // Runs the seek on a background thread, with the first vararg as the position.
                playerService.seekTo(position[0]);
            }
            return null;
        }
    }

    public void skipToNextTrack() {
        if (playerService != null) {
            // The widget and player view are refreshed only when playNext reports that it moved to
            // another song.
            if (playerService.playNext()) {
                playerService.updateWidgetTrackInfo();
                new UpdatePlayerViewTask().execute();
            }
        }
    }

    public void skipToPreviousTrack() {
        if (playerService != null) {
            if (playerService.playPrevious()) {
                playerService.updateWidgetTrackInfo();
                new UpdatePlayerViewTask().execute();
            }
        }
    }

    public void updateUi() {
        new UpdatePlayerViewTask().execute();
    }

    public void toggleRepeat() {
        if (playerService != null) {
            playerService.toggleRepeat();
        }
    }

    public void toggleShuffle() {
        if (playerService != null) {
            playerService.toggleShuffle();
        }
    }

    public void deselectPlayButton() {
        try {
            if (currentFragment != null && currentFragment.getClass() == PlayerFragment.class) {
                PlayerFragment player = (PlayerFragment) currentFragment;
                player.setPlayButtonSelected(false);
            }
        } catch (Exception e) {

        }
    }

    private class UpdatePlayerViewTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Registers the given fragment as current when the task is constructed, before it runs, so
         * onPostExecute fills in that fragment.
         */
        public UpdatePlayerViewTask(Fragment newFragment) {
            GlobalFragmentStarter.this.currentFragment = newFragment;
        }

        public UpdatePlayerViewTask() {
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                if (currentFragment != null && currentFragment.getClass() == PlayerFragment.class) {
                    PlayerFragment player = (PlayerFragment) currentFragment;
                    // Wait until the player fragment is ready
                    while (!player.areViewsReady()) {

                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // With an empty track list, get(getCurrentIndex()) has no element, so the view update
            // is skipped. The play button then follows whether the media player is playing.
            if (playerService.getTrackList().size() != 0) {
                try {
                    if (currentFragment != null) {
                        if (currentFragment.getClass() == PlayerFragment.class) {
                            PlayerFragment player = (PlayerFragment) currentFragment;
                            player.updateTrackInfo(playerService.getTrackList().get(playerService.getCurrentIndex()),
                                    playerService.getCurrentIndex(), playerService.getTrackList().size(),
                                    playerService.isRepeatEnabled(), playerService.isShuffleEnabled());
                            if (playerService.getMediaPlayer().isPlaying()) {
                                player.setPlayButtonSelected(true);
                            } else {
                                player.setPlayButtonSelected(false);
                            }
                        }
                    } else {
                        Log.e("Fragment ist null", "null");
                    }
                } catch (Exception e) {
                    Log.e("FEHLER", "Player konnte nicht geladen werden!");
                }
            }
        }
    }


    public ArrayList<MediaInfo> getPlaylistOrEmpty() {
        if (playerService != null) {
            try {
                // An empty service list gives a new empty list. Otherwise the service's list is
                // returned, and the result is null when unbound or when an exception occurs.
                if (playerService.getTrackList().size() == 0) {
                    ArrayList<MediaInfo> empty = new ArrayList<>();
                    MediaInfo enthaeltNichts = new MediaInfo();
                    enthaeltNichts.setTitle("Kein Titel vorhanden.");
                    return empty;
                } else {
                    return playerService.getTrackList();
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    public int getCurrentTrackIndex() {
        if (playerService != null) {
            // -1 while unbound, the same value onPause treats as having no current song.
            return playerService.getCurrentIndex();
        }
        return -1;
    }

    public boolean isServiceBound() {
        // True from onServiceConnected until onServiceDisconnected clears the field.
        if (playerService != null) {
            return true;
        }
        return false;
    }

    public void loadFragmentInBackground(Fragment newFragment) {
        // The task first makes newFragment the current fragment, then refreshes it once the player
        // views are ready.
        new UpdatePlayerViewTask(newFragment).execute();
    }

    public boolean isServiceInitialized() {
        if (playerService != null) {
            return playerService.isInitialized();
        }
        return false;
    }

    public void enqueueWaitlistAndPlay(ArrayList<MediaInfo> waitlistSongs, int waitlistPosition) {
        DebugLog.log(this, TAG, "bereitewartelistevor");
        // Links the service to this activity again if it is already bound. If not,
        // onServiceConnected does it later.
        attachToService();
        // FillWaitlistTask replaces the stored waitlist with these songs, waits for the service
        // and then starts playback at waitlistPosition.
        FillWaitlistTask fillWaitlistTask = new FillWaitlistTask();
        fillWaitlistTask.songs = waitlistSongs;
        fillWaitlistTask.startPosition = waitlistPosition;
        fillWaitlistTask.execute();
    }

    public void createPlaylist(String playlistName) {
        new CreatePlaylistTask(playlistName).execute();
    }

    public void deletePlaylists(ArrayList<Long> playlistIds) {
        new DeletePlaylistsTask(playlistIds).execute();
    }

    public void renamePlaylist(long playlistId, String newPlaylistName) {
        new RenamePlaylistTask(playlistId,newPlaylistName).execute();
    }

    private void attachToService() {
        if (playerService != null) {
            playerService.setActivity(this);
        }
    }

    public void reorderWaitlistAsync(ArrayList<Integer> positions) {
        // positions lists old waitlist indices in their new order; ReorderWaitlistTask rebuilds
        // the list from them.
        new ReorderWaitlistTask(positions).execute();
    }

    public void playQueueAsync(ArrayList<MediaInfo> waitlistSongs, int position) {
        // Plays the given list once the service is connected, without writing it to the waitlist
        // store.
        new PlayQueueTask(waitlistSongs,position).execute();
    }

    public void spieleWartelisteAb(ArrayList<MediaInfo> waitlistSongs, int position) {
        DebugLog.log(this,TAG,"spieleWartelisteAb");
        // Does nothing while unbound. The callers' tasks wait for the service, so it is normally
        // set here.
        if (playerService != null) {
            playerService.startNewPlaylist(waitlistSongs, position);
            playerService.updateFullNotification();
            // After the new list starts, the player page is shown and filled once its views are
            // ready.
            zeigeSeiteAn(0);
            new UpdatePlayerViewTask().execute();
        }
    }

    public void spieleTitelAusSucheDurchWarteListe(int position) {
        DebugLog.log(this, TAG, "bereiteWarteschlangeNachSucheVorUndSpieleAb");
        WartelisteStore wartelisteStore = new WartelisteStore(this);
        // The store is read on the calling thread. The task created below only waits for the
        // service, which may not be connected yet when onResume calls this.
        Cursor warteliste = wartelisteStore.getAllTracks();
        ArrayList<MediaInfo> waitlistSongs = new ArrayList<>();
        for (int i=0;i<warteliste.getCount();i++) {
            warteliste.moveToPosition(i);
            MediaInfo mediaInfo = new MediaInfo();
            // Keep this column mapping the same wherever waitlist rows become MediaInfo objects.
            mediaInfo.setTitle(warteliste.getString(warteliste.getColumnIndex("TITEL")));
            mediaInfo.setArtist(warteliste.getString(warteliste.getColumnIndex("INTERPRET")));
            mediaInfo.setAlbum(warteliste.getString(warteliste.getColumnIndex("ALBUM")));
            mediaInfo.setDuration(warteliste.getInt(warteliste.getColumnIndex("LAENGE")));
            mediaInfo.setPath(warteliste.getString(warteliste.getColumnIndex("URL")));
            mediaInfo.setId(warteliste.getInt(warteliste.getColumnIndex("TITELID")));
            waitlistSongs.add(mediaInfo);
        }
        // The cursor and store are closed before playback starts; the MediaInfo list does not
        // depend on them.
        warteliste.close();
        wartelisteStore.close();
        new QueueWaitAndPlayTask(waitlistSongs,position).execute();
    }

    /**
     * Holds a waitlist already read from the store and plays it from startPosition on the UI
     * thread once playerService is set.
     */
    private class QueueWaitAndPlayTask extends AsyncTask<Void,Void,Void> {
        ArrayList<MediaInfo> songs = new ArrayList<>();
        int startPosition = 0;

        public QueueWaitAndPlayTask(ArrayList<MediaInfo> waitlistSongs, int waitlistPosition) {
            this.songs = waitlistSongs;
            this.startPosition = waitlistPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Wait until the player service is connected
            while (playerService == null) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            spieleWartelisteAb(songs,startPosition);
        }
    }

    public void removeTitlesFromWaitlist(Fragment fragment, ArrayList<Integer> positions) {
        DebugLog.log(this, TAG, "loescheTitelAusWarteliste");
        // The store and the service track list are cut at the same positions so they stay aligned.
        // Unbound, nothing is deleted and an error toast appears.
        if (playerService != null) {
            WartelisteStore wartelisteStore = new WartelisteStore(this);
            wartelisteStore.deleteTracksAt(positions);
            // If the current song is among the removed ones, playback is paused before removal and
            // the user is told. For example, positions [1, 3] with current index 3 pause playback;
            // with current index 2 they do not.
            if (positions.contains(playerService.getCurrentIndex())) {
                if (playerService.getMediaPlayer().isPlaying()) {
                    pausePlayback();
                }
                playerService.removeTracks(positions);
                Toast.makeText(GlobalFragmentStarter.this, getString(R.string.global_fehler_wiedergabe_gestoppt_durch_titel_loeschen), Toast.LENGTH_LONG).show();
            } else {
                playerService.removeTracks(positions);
            }
            // Only a waitlist fragment is reloaded; other fragments are left as they are.
            if (fragment.getClass() == WartelisteFragment.class) {
                WartelisteFragment wartelisteFragment = (WartelisteFragment)fragment;
                wartelisteFragment.reloadWithoutRestore();
            }
            wartelisteStore.close();
        } else {
            Toast.makeText(GlobalFragmentStarter.this, getString(R.string.global_fehler_titel_nicht_aus_warteliste_geloescht),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as QueueWaitAndPlayTask, used by playQueueAsync.
     */
    private class PlayQueueTask extends  AsyncTask<Void,Void,Void> {
        ArrayList<MediaInfo> songs = null;
        int startPosition = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public PlayQueueTask(ArrayList<MediaInfo> waitlistSongs, int waitlistPosition) {
            this.songs = waitlistSongs;
            this.startPosition = waitlistPosition;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Wait until the player service is connected
            while (playerService == null ) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            spieleWartelisteAb(songs,startPosition);
        }
    }

    public class ReorderWaitlistTask extends AsyncTask<Void,Void,Void> {
        ArrayList<Integer> positions = null;

        public ReorderWaitlistTask(ArrayList<Integer> positions) {
            this.positions = positions;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The whole reorder runs on the background thread after the service is connected.
            while (playerService == null) {
                //Warte
            }
            ArrayList<MediaInfo> aktuelleWarteliste = playerService.getTrackList();
            ArrayList<MediaInfo> neueReihenfolge = new ArrayList<>();
            int currentIndex = -1;
            // Each new slot i takes the old song at positions[i], and the current song is followed
            // to its new slot. For example, with old list [A, B, C], current index 2 and positions
            // [2, 0, 1], the new list is [C, A, B] and the current index becomes 0. If the current
            // index is not listed, it becomes -1.
            for (int i=0;i<positions.size();i++) {
                neueReihenfolge.add(aktuelleWarteliste.get(positions.get(i)));
                if (positions.get(i) == playerService.getCurrentIndex()) {
                    currentIndex = i;
                }
            }
            playerService.setCurrentIndex(currentIndex);
            // The saved index matches the new order, so the next onServiceConnected resumes the
            // same song.
            saveTrackNumber(currentIndex);
            WartelisteStore wartelisteStore = new WartelisteStore(GlobalFragmentStarter.this);
            // The table is emptied and written again in the new order, so row order matches the
            // service list.
            wartelisteStore.resetTable();
            wartelisteStore.insertTracks(neueReihenfolge);
            playerService.updateTrackListAfterMove(neueReihenfolge);
            return null;
        }
    }

    public void saveTrackNumber(int trackNumber) {
        // Writes the same "Titelnummer" key that onPause writes and onServiceConnected reads.
        SharedPreferences sharedPreferences = getSharedPreferences("prefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Titelnummer",trackNumber);
        editor.commit();
    }

    public void refreshPlaylistFragment(Fragment newFragment) {
        // The tasks pass currentFragment back in, so this normally just reloads the current page
        // when it is the playlists page.
        this.currentFragment = newFragment;
        try {
            if (currentFragment != null && currentFragment.getClass() == PlaylistsFragment.class) {
                PlaylistsFragment playlistsFragment = (PlaylistsFragment)currentFragment;
                playlistsFragment.reload();
            }
        } catch (Exception e) {
        }
    }

    public void deletePlaylist(long playlistId) {
        MediaLibrary.deletePlaylist(playlistId,this);
    }

    /**
     * Appends songs to the waitlist without resetting it, behind a dialog the user cannot cancel.
     * The caller must set songs before execute().
     */
    public class WaitlistFillTask extends AsyncTask<Void,Void,Void> {
        AlertDialog.Builder dialogBuilder = null;
        AlertDialog progressDialog = null;
        ArrayList<MediaInfo> songs = null;
        boolean serviceMissing = false;
        boolean wasEmpty = false;

        @Override
        protected void onPreExecute() {
            dialogBuilder = new AlertDialog.Builder(GlobalFragmentStarter.this);
            LayoutInflater dialogInflater = getLayoutInflater();
            View dialogLayout = dialogInflater.inflate(R.layout.global_wartedialog,null);
            TextView anzeigetext = (TextView)dialogLayout.findViewById(R.id.global_wartedialog_anzeigetext);
            anzeigetext.setText(getString(R.string.global_wartedialog_warteliste_fuellen));
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            if (playerService != null) {
                WartelisteStore wartelisteStore = new WartelisteStore(GlobalFragmentStarter.this);
                // Checked before the insert. An empty store means no song is prepared yet, so
                // onPostExecute prepares the current index and starts the progress timer to make
                // the appended songs playable.
                if (wartelisteStore.getTrackCount() == 0) {
                    wasEmpty = true;
                }
                wartelisteStore.insertTracks(songs);
                // Appends to the list the service returns, keeping it the same length as the
                // store.
                playerService.getTrackList().addAll(songs);
            } else {
                serviceMissing = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (serviceMissing) {
                Toast.makeText(GlobalFragmentStarter.this,getString(R.string.global_fehler_hinzufuegen_der_titel_fehler),Toast.LENGTH_LONG).show();
            } else {
                if (wasEmpty) {
                    GlobalFragmentStarter.this.playerService.prepareTrack(GlobalFragmentStarter.this.playerService.getCurrentIndex());
                    GlobalFragmentStarter.this.playerService.startProgressTimer();
                }
                playerService.updateFullNotification();
                GlobalFragmentStarter.this.playerService.refreshWidget();
            }
            // Dismissing a dialog of a destroyed activity is skipped.
            if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Clears the waitlist in the background. The no-argument constructor keeps the "playback
     * stopped" toast and the boolean one can turn it off.
     */
    public class ClearWaitlistTask extends AsyncTask<Void,Void,Void> {
        AlertDialog.Builder dialogBuilder = null;
        AlertDialog progressDialog = null;
        boolean showStopToast = true;

        @Override
        protected void onPreExecute() {
            dialogBuilder = new AlertDialog.Builder(GlobalFragmentStarter.this);
            LayoutInflater dialogInflater = getLayoutInflater();
            View dialogLayout = dialogInflater.inflate(R.layout.global_wartedialog, null);
            TextView anzeigetext = (TextView)dialogLayout.findViewById(R.id.global_wartedialog_anzeigetext);
            anzeigetext.setText(getString(R.string.global_wartedialog_warteliste_loeschen));
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();
        }

        public ClearWaitlistTask (boolean showStopToast) {
            this.showStopToast = showStopToast;
        }

        public ClearWaitlistTask() {

        }

        @Override
        protected Void doInBackground(Void... param) {
            MediaLibrary.clearWaitlist(GlobalFragmentStarter.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // A playing song is paused first. The service then gets index 0 and an empty list,
            // matching the cleared waitlist.
            if (playerService != null) {
                if (playerService.getMediaPlayer().isPlaying()) {
                    pausePlayback();
                    if (showStopToast) {
                        Toast.makeText(GlobalFragmentStarter.this, getString(R.string.global_fehler_wiedergabe_gestoppt_durch_titel_loeschen), Toast.LENGTH_LONG).show();
                    }
                }
                playerService.setCurrentIndex(0);
                playerService.setTrackList(new ArrayList<MediaInfo>());
                // Relies on currentFragment being set; clearWaitlistAndShow and
                // clearWaitlistSilently set it before starting this task.
                if (currentFragment.getClass() == WartelisteFragment.class) {
                    WartelisteFragment wartelisteFragment = (WartelisteFragment)currentFragment;
                    wartelisteFragment.reloadKeepingState();
                }
                playerService.updateWidgetTrackInfo();
                playerService.updateFullNotification();
            }
            if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
        }
    }

    public void removeLoadingBar() {
        DebugLog.log(this, TAG, "entferneLadebalkenVonVisualisierungsFragment");
        try {
            if (currentFragment != null && currentFragment.getClass() == VisualisierungFragment.class) {
                VisualisierungFragment fragment = (VisualisierungFragment)currentFragment;
                fragment.hideLoadingBar();
            }
        } catch (Exception e) {
            Toast.makeText(this,getString(R.string.global_fehler_ladebalken_konnte_nicht_entfernt_werden),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * CreatePlaylistTask, DeletePlaylistsTask and RenamePlaylistTask share one pattern: a
     * non-cancelable wait dialog, the MediaLibrary call in the background, then dismissal and a
     * reload of the playlists page if it is shown.
     */
    public class CreatePlaylistTask extends AsyncTask<Void,Void,Void> {
        AlertDialog.Builder dialogBuilder = null;
        AlertDialog progressDialog = null;
        String playlistName = "";

        public CreatePlaylistTask(String playlistName) {
            this.playlistName = playlistName;
        }

        @Override
        protected void onPreExecute() {
            dialogBuilder = new AlertDialog.Builder(GlobalFragmentStarter.this);
            LayoutInflater dialogInflater = getLayoutInflater();
            View dialogLayout = dialogInflater.inflate(R.layout.global_wartedialog, null);
            TextView anzeigetext = (TextView)dialogLayout.findViewById(R.id.global_wartedialog_anzeigetext);
            anzeigetext.setText(getString(R.string.global_wartedialog_playlist_erstellen));
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... param) {
            MediaLibrary.createPlaylist(getContentResolver(),playlistName,GlobalFragmentStarter.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
            refreshPlaylistFragment(currentFragment);
        }
    }

    public class DeletePlaylistsTask extends AsyncTask<Void,Void,Void> {
        AlertDialog.Builder dialogBuilder = null;
        AlertDialog progressDialog = null;
        ArrayList<Long> playlistIds;

        public DeletePlaylistsTask(ArrayList<Long> playlistIds) {
            this.playlistIds = playlistIds;
        }
        @Override
        protected void onPreExecute() {
            dialogBuilder = new AlertDialog.Builder(GlobalFragmentStarter.this);
            LayoutInflater dialogInflater = getLayoutInflater();
            View dialogLayout = dialogInflater.inflate(R.layout.global_wartedialog, null);
            TextView anzeigetext = (TextView)dialogLayout.findViewById(R.id.global_wartedialog_anzeigetext);
            anzeigetext.setText(getString(R.string.global_wartedialog_playlist_loeschen));
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... param) {
            // Deletes the playlists one by one on the background thread, in the order given.
            for (int i=0;i<playlistIds.size();i++) {
                deletePlaylist(playlistIds.get(i));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
            refreshPlaylistFragment(currentFragment);
        }
    }

    public class RenamePlaylistTask extends AsyncTask<Void,Void,Void> {
        AlertDialog.Builder dialogBuilder = null;
        AlertDialog progressDialog = null;
        String newName = "";
        long playlistId;

        public RenamePlaylistTask(long playlistId, String newPlaylistName) {
            this.playlistId = playlistId;
            this.newName = newPlaylistName;
        }

        @Override
        protected void onPreExecute() {
            dialogBuilder = new AlertDialog.Builder(GlobalFragmentStarter.this);
            LayoutInflater dialogInflater = getLayoutInflater();
            View dialogLayout = dialogInflater.inflate(R.layout.global_wartedialog, null);
            TextView anzeigetext = (TextView)dialogLayout.findViewById(R.id.global_wartedialog_anzeigetext);
            anzeigetext.setText(getString(R.string.global_wartedialog_playlist_umbenennen));
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... param) {
            MediaLibrary.renamePlaylist(playlistId,GlobalFragmentStarter.this, newName);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
            refreshPlaylistFragment(currentFragment);
        }
    }

    public void clearWaitlistAndShow(Fragment fragment) {
        // Registers the calling fragment so the task can reload it if it is the waitlist page.
        this.currentFragment = fragment;
        new ClearWaitlistTask().execute();
    }

    public void clearWaitlistSilently(Fragment fragment) {
        this.currentFragment = fragment;
        new ClearWaitlistTask(false).execute();
    }

    public void fillWaitlist(ArrayList<MediaInfo> songs) {
        // Adds to the existing waitlist. Playback is prepared only when the store was empty
        // before.
        WaitlistFillTask waitlistFillTask = new WaitlistFillTask();
        waitlistFillTask.songs = songs;
        waitlistFillTask.execute();
    }

    public class FillWaitlistTask extends AsyncTask<Void,Void,Void> {
        AlertDialog.Builder dialogBuilder = null;
        AlertDialog progressDialog = null;
        ArrayList<MediaInfo> songs = null;
        /**
         * -1 until enqueueWaitlistAndPlay sets the real start position.
         */
        int startPosition = -1;
        @Override
        protected void onPreExecute() {
            dialogBuilder = new AlertDialog.Builder(GlobalFragmentStarter.this);
            LayoutInflater dialogInflater = getLayoutInflater();
            View dialogLayout = dialogInflater.inflate(R.layout.global_wartedialog, null);
            TextView anzeigetext = (TextView)dialogLayout.findViewById(R.id.global_wartedialog_anzeigetext);
            anzeigetext.setText(getString(R.string.global_wartedialog_warteliste_fuellen));
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            progressDialog = dialogBuilder.create();
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... param) {
            WartelisteStore wartelisteStore = new WartelisteStore(GlobalFragmentStarter.this);
            // The stored waitlist is replaced before the wait, so it is already written even if
            // the service connects late.
            wartelisteStore.resetTable();
            wartelisteStore.insertTracks(songs);
            // Wait until the player service is connected
            while (playerService == null) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
            // The dialog is dismissed before playback switches to the player page. The widget is
            // then refreshed for the new list.
            spieleWartelisteAb(songs,startPosition);
            if (playerService != null) {
                playerService.refreshWidget();
            }
        }
    }

    public void startSync() {
        DebugLog.log(this, TAG, "starteSync");
        // A second call while syncStarted is true neither creates nor starts a new manager.
        if (!syncStarted) {
            syncManager = new SyncManager(this);
            syncManager.start();
            syncStarted = true;
        }
    }

    public void stopSync() {
        // Without a manager there is nothing to stop, so calls before startSync do nothing.
        if (syncManager != null) {
            syncManager.stop();
        }
    }

    public void showNoImagesToast() {
        Toast.makeText(this,getString(R.string.global_fehler_keine_passenden_bilder_gefunden),Toast.LENGTH_LONG).show();
    }

    public void showVisualizerMenu() {
        // Each visualizer flag setter calls invalidateOptionsMenu so updateVisualizerMenuItems
        // runs again with the new value.
        visualizerMenuVisible = true;
        invalidateOptionsMenu();
    }

    public void hideVisualizerMenu() {
        visualizerMenuVisible = false;
        invalidateOptionsMenu();
    }

    public void clearVisualizerBusy() {
        visualizerBusy = false;
        invalidateOptionsMenu();
    }

    public void setVisualizerBusy() {
        visualizerBusy = true;
        invalidateOptionsMenu();
    }

    public void updateVisualizerMenuItems(Menu menu, boolean isDrawerOpen) {
        MenuItem showAsList = null;
        MenuItem resetVisualizer = null;
        if (menu != null) {
             showAsList = menu.findItem(R.id.visualisierung_menu_als_liste_anzeigen);
             resetVisualizer = menu.findItem(R.id.visualisierung_menu_auf_standard_zuruecksetzen);
        }
        // Menus without both visualizer items, meaning every page but the visualizer, are left
        // untouched.
        if (showAsList != null && resetVisualizer != null) {
            // Both items show only when the visualizer menu is enabled and the drawer is closed,
            // and "show as list" is also hidden while busy. For example, with the menu enabled,
            // the drawer closed and busy set, reset is shown and the list item is hidden.
            if (visualizerMenuVisible) {
                if (!isDrawerOpen) {
                    if (visualizerBusy) {
                        showAsList.setVisible(false);
                    } else {
                        showAsList.setVisible(true);
                    }
                    resetVisualizer.setVisible(true);
                } else {
                    showAsList.setVisible(false);
                    resetVisualizer.setVisible(false);
                }
            } else {
                showAsList.setVisible(false);
                resetVisualizer.setVisible(false);
            }
        }
    }
    public ArrayList<Track> loadAlbumsByColor(int[] color) {
        // Passes the color array to ImageFeatures with this activity as context and returns its
        // song list.
        return ImageFeatures.getSimilarByColor(this,color);
    }

    public ArrayList<Track> loadSimilarAlbums(String album, String interpret) {
        return ImageFeatures.getSimilarImages(this,album,interpret);
    }

    public void resetVisualizerId() {
        // Uses the default shared preferences, not the "prefs" file used everywhere else, so the
        // value must be read from there.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.edit().putInt("VisualisierungsID",0).commit();
    }

    public void refreshWaitlistFragment() {
        // Does nothing unless the waitlist page is the current fragment.
        if (currentFragment != null && currentFragment.getClass() == WartelisteFragment.class) {
            WartelisteFragment wartelisteFragment = (WartelisteFragment)currentFragment;
            wartelisteFragment.reloadKeepingState();
        }
    }

    public void showVisualizer() {
        // Page 2 is rebuilt on every call, since zeigeSeiteAn does not reuse the visualizer
        // fragment.
        zeigeSeiteAn(2);
    }

    public void setForceFragmentInit(boolean forceFragmentInit) {
        this.forceFragmentInit = forceFragmentInit;
    }

    public void setActionMode(ActionMode mode) {
        this.actionMode = mode;
    }

    public void checkDrawerItem(int drawerItem) {
        if (drawerList != null) {
            // Before the drawer is built there is no list to mark, so nothing happens.
            drawerList.setItemChecked(drawerItem,true);
        }
    }

    public void resetPlayerProgress() {
        if (currentFragment != null && currentFragment.getClass() == PlayerFragment.class) {
            PlayerFragment playerFragment = (PlayerFragment)currentFragment;
            // Zero position and duration clear the progress display on the player page.
            playerFragment.updateProgress(0,0);
        }
    }

    /** PlayerService after the 2nd failed start in a row while playing (the player is already reset). */
    public void stopPlaybackAfterFailures() {
        // Unlike onPlaybackAborted, this path leaves the progress display unchanged.
        deselectPlayButton();
        gibWarnDialogAusFehlerhafteTitelAb();
    }

    /** PlayerService completion path gave up after failures; the service already paused. */
    public void onPlaybackAborted() {
        deselectPlayButton();
        resetPlayerProgress();
        gibWarnDialogAusFehlerhafteTitelAb();
    }

    public void gibWarnDialogAusFehlerhafteTitelAb() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.global_warndialog_fehlerhafte_titel_ueberschrift));
        dialog.setMessage(getString(R.string.global_warndialog_fehlerhafte_titel_nachricht));
        dialog.setPositiveButton(getString(R.string.global_warndialog_fehlerhafte_titel_positive_antwort), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<MediaInfo> neuePlaylist = new ArrayList<>();
                // Tries to prepare every song on the UI thread and keeps only those that succeed.
                // For example, five songs with two failures leave three. The waitlist and service
                // list are then emptied, so WaitlistFillTask finds an empty store and prepares
                // index 0 of the survivors.
                for (int i=0;i<playerService.getTrackList().size();i++) {
                    boolean preparationSuccessful = playerService.prepareTrack(i);
                    if (preparationSuccessful) {
                        neuePlaylist.add(playerService.getTrackList().get(i));
                    }
                }
                MediaLibrary.clearWaitlist(GlobalFragmentStarter.this);
                playerService.setCurrentIndex(0);
                playerService.setTrackList(new ArrayList<MediaInfo>());
                fillWaitlist(neuePlaylist);
                // Shows the waitlist page so the user sees the reduced list.
                zeigeSeiteAn(1);
                Toast.makeText(GlobalFragmentStarter.this,getString(R.string.global_warndialog_fehlerhafte_titel_fertig_toast),Toast.LENGTH_LONG).show();
            }
        });
        dialog.setNegativeButton(getString(R.string.global_warndialog_fehlerhafte_titel_negative_antwort), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }
}
