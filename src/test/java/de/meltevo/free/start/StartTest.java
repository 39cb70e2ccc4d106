/*
 * Robolectric tests of the app's start and navigation. The flow goes through the first-start
 * permission screen to the tutorial, or through PermissionCheckerActivity when a permission is
 * missing later; in each case the calling screen finishes. A normal start restores the last page
 * from "AktuellesFragment". A new release shows an update notice and sets the visualiser as the
 * start page. The tests also cover the drawer's nine entries and the back key. Other cases open
 * single files through ACTION_VIEW intents, with or without a library entry, and run the album
 * cover sync that fills AlbumUrlDatabase on the first list load.
 */
package de.meltevo.free.start;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.alben.AlbenFragment;
import de.meltevo.free.alben.AlbenInhalte;
import de.meltevo.free.database.AlbumUrlDatabase;
import de.meltevo.free.interpreten.InterpretenFragment;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.ordner.OrdnerFragment;
import de.meltevo.free.player.PlayerFragment;
import de.meltevo.free.playlists.PlaylistsFragment;
import de.meltevo.free.settings.SettingsFragment;
import de.meltevo.free.titel.TitelListFragment;
import de.meltevo.free.tools.PermissionCheckerActivity;
import de.meltevo.free.tutorial.TutorialFragmentStarter;
import de.meltevo.free.visualisierung.VisualisierungFragment;
import de.meltevo.free.warteliste.WartelisteFragment;
import de.meltevo.free.warteliste.WartelisteStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class StartTest extends AppTest {

    /**
     * Result array for one granted permission; it is paired with PHONE in
     * onRequestPermissionsResult calls.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    /**
     * The permission the tests deny or grant; the permission screens are expected to request
     * exactly this one, with request code 2.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", 0);
    }

    /**
     * Takes the next started intent off the shadow activity and returns its target class name, or
     * null when nothing was started. Each call consumes an intent, so tests call
     * getNextStartedActivity first to discard intents from earlier steps.
     */
    private String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstStartOpensPermissionScreenAndFinishes() {
        // TutorialGezeigt set to false marks a first start. Only create() runs. The activity hands
        // over to the permission screen, finishes, and does not start the player service.
        prefs().edit().putBoolean("TutorialGezeigt", false).commit();
        GlobalFragmentStarter main = Robolectric.buildActivity(GlobalFragmentStarter.class).create().get();
        assertEquals(PermissionsAbfrageErsterStart.class.getName(), next(main));
        assertTrue(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void permissionScreenAsksOnlyForMissingOnesAndOpensTutorialWhenGranted() {
        // With the phone permission denied, the continue button requests only that permission,
        // with code 2.
        shadowOf(app).denyPermissions(PHONE);
        PermissionsAbfrageErsterStart screen = Robolectric.buildActivity(PermissionsAbfrageErsterStart.class).setup().get();
        host.click(screen.findViewById(R.id.permissions_abfrage_erster_start_weiterbutton));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(PHONE, request.requestedPermissions);
        // Discards any earlier started intent, so next() below sees only what the permission
        // result starts.
        shadowOf(screen).getNextStartedActivity();
        // Granting leads to the tutorial, and the permission screen finishes.
        screen.onRequestPermissionsResult(2, PHONE, GRANTED);
        assertEquals(TutorialFragmentStarter.class.getName(), next(screen));
        assertTrue(screen.isFinishing());

        // When the permission is already granted, no request is made and the tutorial starts at
        // once.
        shadowOf(app).grantPermissions(PHONE);
        PermissionsAbfrageErsterStart granted = Robolectric.buildActivity(PermissionsAbfrageErsterStart.class).setup().get();
        host.click(granted.findViewById(R.id.permissions_abfrage_erster_start_weiterbutton));
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(TutorialFragmentStarter.class.getName(), next(granted));
    }

    @Test
    public void permissionScreenClosesOnDenialOrCancelAndIgnoresOtherRequestCodes() {
        PermissionsAbfrageErsterStart other = Robolectric.buildActivity(PermissionsAbfrageErsterStart.class).setup().get();
        // Results for request code 5 are ignored, so the screen stays open.
        other.onRequestPermissionsResult(5, PHONE, GRANTED);
        assertFalse(other.isFinishing());
        PermissionsAbfrageErsterStart denied = Robolectric.buildActivity(PermissionsAbfrageErsterStart.class).setup().get();
        // A single denied entry is enough to finish the screen without starting anything, even
        // when the other entry was granted.
        denied.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, PHONE[0]},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertNull(next(denied));
        PermissionsAbfrageErsterStart cancelled = Robolectric.buildActivity(PermissionsAbfrageErsterStart.class).setup().get();
        // Empty arrays, as for a cancelled request, are handled like a denial.
        cancelled.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
        assertNull(next(cancelled));
    }

    @Test
    public void normalStartShowsTheLastPageAndBindsThePlayer() {
        // The stored index 5 brings back AlbenFragment and its action bar title. The activity is
        // bound to the same service object the test holds, and no dialog is shown.
        prefs().edit().putInt("AktuellesFragment", 5).commit();
        GlobalFragmentStarter main = main();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AlbenFragment);
        assertEquals(app.getString(R.string.navigation_drawer_alben), main.getActionBar().getTitle().toString());
        assertSame(service, main.playerService);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newReleaseShowsUpdateNoticeOnceAndSwitchesNextStartToVisualiser() {
        // Without "Datum" the start counts as a new release. The update dialog shows over an
        // opened drawer, the next start page becomes index 2, the visualiser, and RELEASE_DATE is
        // stored so the notice is not shown again.
        prefs().edit().remove("Datum").commit();
        GlobalFragmentStarter main = main();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.player_updatedialog_titel), shadowOf(dialog).getTitle().toString());
        assertTrue(main.isDrawerOpen());
        assertEquals(2, prefs().getInt("AktuellesFragment", 0));
        assertEquals(de.meltevo.free.tools.PrefKeys.RELEASE_DATE, prefs().getLong("Datum", 0));
    }

    @Test
    public void withdrawnPermissionHandsOverToCheckerWhichReopensMainWhenGranted() {
        ActivityController<GlobalFragmentStarter> controller = Robolectric.buildActivity(GlobalFragmentStarter.class).setup();
        host.idle();
        // The permission is withdrawn between pause and resume. On resume, the activity hands over
        // to PermissionCheckerActivity and finishes.
        controller.pause();
        shadowOf(app).denyPermissions(PHONE);
        controller.resume();
        assertEquals(PermissionCheckerActivity.class.getName(), next(controller.get()));
        assertTrue(controller.get().isFinishing());

        // The checker asks for PHONE with code 2 as soon as it is set up. When the request is
        // granted, it reopens the main activity and finishes.
        PermissionCheckerActivity checker = Robolectric.buildActivity(PermissionCheckerActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(checker).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(PHONE, request.requestedPermissions);
        shadowOf(checker).getNextStartedActivity();
        checker.onRequestPermissionsResult(2, PHONE, GRANTED);
        assertEquals(GlobalFragmentStarter.class.getName(), next(checker));
        assertTrue(checker.isFinishing());
    }

    @Test
    public void missingPermissionClosesCheckerOnDenialAndDetailScreensAndMainAtCreation() {
        shadowOf(app).denyPermissions(PHONE);
        PermissionCheckerActivity checker = Robolectric.buildActivity(PermissionCheckerActivity.class).setup().get();
        shadowOf(checker).getNextStartedActivity();
        // Both a denial and empty result arrays finish the checker without starting any activity.
        checker.onRequestPermissionsResult(2, PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(checker.isFinishing());
        assertNull(next(checker));
        PermissionCheckerActivity cancelled = Robolectric.buildActivity(PermissionCheckerActivity.class).setup().get();
        shadowOf(cancelled).getNextStartedActivity();
        cancelled.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
        assertNull(next(cancelled));

        // An album detail screen started while the permission is missing finishes during creation.
        Intent detail = new Intent(app, AlbenInhalte.class).putExtra("Albumname", "Rote Sonne").putExtra("Interpretname", "Die Roten");
        assertTrue(Robolectric.buildActivity(AlbenInhalte.class, detail).setup().get().isFinishing());
        // The main activity started without the permission goes to the checker and never gets as
        // far as setting the drawer's adapter.
        GlobalFragmentStarter main = Robolectric.buildActivity(GlobalFragmentStarter.class).setup().get();
        assertEquals(PermissionCheckerActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());
        assertNull(((ListView)main.findViewById(R.id.navigation_drawer)).getAdapter());
    }

    @Test
    public void drawerListsNineEntriesWithIconsAndEachOpensItsPage() {
        GlobalFragmentStarter main = main();
        ListView drawer = (ListView)main.findViewById(R.id.navigation_drawer);
        // The three arrays run in parallel by drawer position: page class, title and icon for
        // entries 0 to 8.
        Class<?>[] pages = {PlayerFragment.class, WartelisteFragment.class, VisualisierungFragment.class, TitelListFragment.class,
                InterpretenFragment.class, AlbenFragment.class, PlaylistsFragment.class, OrdnerFragment.class, SettingsFragment.class};
        int[] titles = {R.string.navigation_drawer_player, R.string.navigation_drawer_warteliste, R.string.navigation_drawer_albenvisualisierung,
                R.string.navigation_drawer_titel, R.string.navigation_drawer_interpreten, R.string.navigation_drawer_alben,
                R.string.navigation_drawer_playlists, R.string.navigation_drawer_ordner, R.string.navigation_drawer_einstellungen};
        int[] icons = {R.drawable.navigationdrawer_playerbutton, R.drawable.navigationdrawer_wartelistebutton,
                R.drawable.navigationdrawer_visualisierungbutton, R.drawable.navigationdrawer_titelbutton,
                R.drawable.navigationdrawer_interpretenbutton, R.drawable.navigationdrawer_albenbutton,
                R.drawable.navigationdrawer_playlistsbutton, R.drawable.navigationdrawer_ordnerbutton,
                R.drawable.navigationdrawer_einstellungenbutton};
        assertEquals(9, drawer.getAdapter().getCount());
        // The loop walks from the last entry down, so each click selects a different entry than
        // the one clicked just before. Every click must switch the page, store its index and set
        // the title.
        for (int i = 8; i >= 0; i--) {
            android.view.View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(app.getString(titles[i]),
                    ((TextView)row.findViewById(R.id.navigationdrawer_liste_eintrag_design_titellinie)).getText().toString());
            ImageView icon = (ImageView)row.findViewById(R.id.navigationdrawer_liste_eintrag_design_albencover);
            // The icon is identified by the drawable resource its bitmap was created from.
            assertEquals(icons[i], shadowOf(((BitmapDrawable)icon.getDrawable()).getBitmap()).getCreatedFromResId());
            drawer.performItemClick(row, i, i);
            host.idle();
            assertEquals(pages[i], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
            assertEquals(i, prefs().getInt("AktuellesFragment", -1));
            assertEquals(app.getString(titles[i]), main.getActionBar().getTitle().toString());
        }
        // Row 2 shows the divider. Row 3 built on row 2's view as convertView hides it again, so a
        // reused row must reset the divider's visibility.
        android.view.View recycled = drawer.getAdapter().getView(2, null, drawer);
        assertEquals(android.view.View.VISIBLE, recycled.findViewById(R.id.navigationdrawer_divider).getVisibility());
        assertEquals(android.view.View.GONE, drawer.getAdapter().getView(3, recycled, drawer).findViewById(R.id.navigationdrawer_divider).getVisibility());
    }

    @Test
    public void reselectingKeepsThePageAndBackReturnsToPlayerThenCloses() {
        GlobalFragmentStarter main = main();
        // Selecting the same page again returns the same fragment instance rather than a new one.
        Fragment titles = page(main, 3);
        assertSame(titles, page(main, 3));
        // Back on any other page returns to the player and stores 0 as the current page. Back on
        // the player finishes the activity.
        main.onBackPressed();
        host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
        assertEquals(0, prefs().getInt("AktuellesFragment", -1));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void openInPlaysTheHandedLibraryFileAsTheNewWaitlist() throws Exception {
        String file = path("Rock/Rot/01 Morgenrot.mp3");
        // Spaces in the path are sent as %20. The file, which is in the library, becomes the whole
        // waitlist with the library's artist. No "OpenInUri" entry remains in prefs afterwards.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.replace(" ", "%20")))
                .setClass(app, GlobalFragmentStarter.class);
        Robolectric.buildActivity(GlobalFragmentStarter.class, view).setup();
        host.waitFor(() -> service.getMediaPlayer().isPlaying());
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals(1, service.getTrackList().size());
        assertEquals("Morgenrot", service.getTrackList().get(0).getTitle());
        assertEquals(file, service.getTrackList().get(0).getPath());
        Cursor rows = new WartelisteStore(app).getAllTracks();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(file, rows.getString(rows.getColumnIndex("URL")));
        assertEquals("Die Roten", rows.getString(rows.getColumnIndex("INTERPRET")));
        rows.close();
        assertFalse(prefs().contains("OpenInUri"));
    }

    @Test
    public void openInFindsALibraryFileWhoseNameHoldsAnEscapedCharacter() throws Exception {
        String file = path("Heide/03 Grüne Heide.mp3");
        // Registers a library song whose name has a non-ASCII letter. Uri.fromFile percent-encodes
        // that letter, and the song must still be found with its library title, artist, album and
        // path.
        host.addSong(file, "Grüne Heide", "Amsel", "Heidekraut", 200000, 3, 2020);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file))).setClass(app, GlobalFragmentStarter.class);
        Robolectric.buildActivity(GlobalFragmentStarter.class, view).setup();
        host.waitFor(() -> service.getMediaPlayer().isPlaying());
        MediaInfo song = service.getTrackList().get(0);
        assertEquals(asList("Grüne Heide", "Amsel", "Heidekraut", file), asList(song.getTitle(), song.getArtist(), song.getAlbum(), song.getPath()));
    }

    @Test
    public void openInOfAFileOutsideTheLibraryQueuesItUnderItsFileName() throws Exception {
        // The file is in no library. Giving it media info with a duration of 1000 ms lets the
        // shadow player prepare it. The queued entry is named after the file name, with "-" as
        // artist.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("/sdcard/Fremd/Neues Lied.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Fremd/Neues%20Lied.mp3"))
                .setClass(app, GlobalFragmentStarter.class);
        Robolectric.buildActivity(GlobalFragmentStarter.class, view).setup();
        host.waitFor(() -> service.getMediaPlayer().isPlaying());
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals("Neues Lied.mp3", service.getTrackList().get(0).getTitle());
        assertEquals("/sdcard/Fremd/Neues Lied.mp3", service.getTrackList().get(0).getPath());
        assertEquals("-", service.getTrackList().get(0).getArtist());
        assertEquals(1, new WartelisteStore(app).getTrackCount());
    }

    @Test
    public void firstListLoadRunsTheCoverSyncWhichStopsOnPageChange() throws Exception {
        GlobalFragmentStarter main = main();
        // No sync has run before a list page is loaded.
        assertNull(main.syncManager);
        page(main, 3);
        // Opening the title page fills the cover table with the four albums; each key is
        // "album/artist" and each value is the path of the album's cover.png.
        host.waitFor(() -> covers().size() == 4);
        Map<String, String> covers = covers();
        assertEquals(path("Rock/Rot/cover.png"), covers.get("Rote Sonne/Die Roten"));
        assertEquals(path("Rock/Gelb/cover.png"), covers.get("Gelbe Tage/Die Roten"));
        assertEquals(path("Jazz/Gruen/cover.png"), covers.get("Gruene Wiese/Gruenwald"));
        assertEquals(path("Jazz/Blau/cover.png"), covers.get("Blaues Meer/Blaumeise"));
        // syncTask is read by reflection. It is still running after page 3 and is cancelled once
        // page 4 is opened.
        Field task = main.syncManager.getClass().getDeclaredField("syncTask");
        task.setAccessible(true);
        assertFalse(((android.os.AsyncTask<?, ?, ?>)task.get(main.syncManager)).isCancelled());
        page(main, 4);
        assertTrue(((android.os.AsyncTask<?, ?, ?>)task.get(main.syncManager)).isCancelled());
    }

    /**
     * Builds a map from "ALBUMNAME/INTERPRET" to the URL column. A RuntimeException from the query
     * or the reads is swallowed and the entries read so far are returned, so a polling caller
     * simply sees too few entries and tries again. The cursor is closed before the store, which is
     * closed in finally.
     */
    private Map<String, String> covers() {
        Map<String, String> covers = new HashMap<>();
        AlbumUrlDatabase store = new AlbumUrlDatabase(app);
        try (Cursor c = store.queryAlbums()) {
            while (c.moveToNext()) {
                covers.put(c.getString(c.getColumnIndex("ALBUMNAME")) + "/" + c.getString(c.getColumnIndex("INTERPRET")),
                        c.getString(c.getColumnIndex("URL")));
            }
        } catch (RuntimeException tableBeingRecreated) {
        } finally {
            store.close();
        }
        return covers;
    }
}
