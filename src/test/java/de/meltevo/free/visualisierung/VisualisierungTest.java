/*
 * Tests the visualisation page of the main screen: the cover grid, the triangle of similar covers,
 * the colour search, the empty library, the result list with its album screen, and the triangle
 * picker. scanned() builds the main screen and opens list page 3. That runs the cover scan, and
 * the helper waits until the given number of albums is scanned. The search is chosen in the
 * default SharedPreferences: VisualisierungsID 0 gives the plain grid, 1 the colour search and 2
 * the similarity triangle, with the target colour and album stored beside it. shown() waits until
 * the page's first content child is a VisualizationView with the expected albums. surface() then
 * sizes that view and creates its surface, so itemRects exist and taps work. Each view given a
 * surface is recorded so stopRenderThreads() can end its render thread after the test.
 */
package de.meltevo.free.visualisierung;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.alben.AlbenInhalte;
import de.meltevo.free.cover.ImageFeaturesTest;
import de.meltevo.free.model.Album;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.Ladebalken;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics gives bitmaps real pixels, so compress, eraseColor and getPixel work on actual
 * colour data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualisierungTest extends AppTest {

    /**
     * The library's four albums in alphabetical order, the order the grid is expected to draw.
     */
    private static final List<String> ALL = asList("Blaues Meer", "Gelbe Tage", "Gruene Wiese", "Rote Sonne");
    private final List<VisualizationView> surfaces = new ArrayList<>();
    /**
     * The controller of the latest scanned main screen; returnFrom() and the rotation test drive
     * its lifecycle.
     */
    private ActivityController<GlobalFragmentStarter> controller;

    @After
    public void stopRenderThreads() {
        // Clearing running lets each render loop end, so threads started through surface() do not
        // outlive the test.
        for (VisualizationView v : surfaces) v.running = false;
    }

    private GlobalFragmentStarter scanned() throws Exception {
        // Four is the number of albums in the test library.
        return scanned(4);
    }

    /** The main screen after a list page's load has run the cover scan of the library's albums. */
    private GlobalFragmentStarter scanned(int albums) throws Exception {
        controller = Robolectric.buildActivity(GlobalFragmentStarter.class).setup();
        host.idle();
        // Opening page 3 is what loads the library and starts the cover scan.
        page(controller.get(), 3);
        ImageFeaturesTest.awaitScan(host, app, albums);
        return controller.get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private VisualisierungFragment visualiser(GlobalFragmentStarter main) {
        // The current page sits in content_frame. The cast fails if that page is not the
        // visualiser.
        return (VisualisierungFragment)main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static List<String> names(View child) {
        List<String> names = new ArrayList<>();
        // Any other child, such as the hint TextView, yields an empty list, so shows() stays false
        // for it.
        if (child instanceof VisualizationView) for (Album a : ((VisualizationView)child).items) names.add(a.getAlbumName());
        return names;
    }

    private boolean shows(GlobalFragmentStarter main, List<String> albums, boolean ordered) {
        List<String> n = names(visualiser(main).contentLayout.getChildAt(0));
        // Unordered means the sizes match and every expected name is present, as the triangle's
        // order depends on similarity.
        return ordered ? n.equals(albums) : n.size() == albums.size() && n.containsAll(albums);
    }

    /** The drawn view once it shows the albums, in this order or in any. */
    private VisualizationView shown(GlobalFragmentStarter main, List<String> albums, boolean ordered) throws Exception {
        host.waitFor(() -> shows(main, albums, ordered));
        // The message carries the names actually drawn, so a failed wait shows what the view held.
        assertTrue(names(visualiser(main).contentLayout.getChildAt(0)).toString(), shows(main, albums, ordered));
        return (VisualizationView)visualiser(main).contentLayout.getChildAt(0);
    }

    /** Lays the view out at this size and creates its surface (H11), then waits until it takes taps. */
    private VisualizationView surface(VisualizationView v, int width, int height) throws Exception {
        surfaces.add(v);
        // EXACTLY specs force the given size, so the layouts compute itemRects for exactly that
        // width and height.
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
        v.surfaceCreated(v.getHolder());
        // Taps are only handled once loading is false.
        host.waitFor(() -> !v.loading);
        return v;
    }

    private void tap(VisualizationView v, Rect r) {
        // Down at the rectangle's centre, then up 10 ms later and 2 px to the right, so a small
        // drift still has to count as a tap.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        v.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, r.exactCenterX() + 2, r.exactCenterY(), 0));
    }

    private boolean visible(GlobalFragmentStarter main, int item) {
        return shadowOf(main).getOptionsMenu().findItem(item).isVisible();
    }

    private void assertMenu(GlobalFragmentStarter main, boolean expected, int... items) throws Exception {
        for (int item : items) {
            host.waitFor(() -> visible(main, item) == expected);
            assertEquals(expected, visible(main, item));
        }
    }

    private IntentForResult next(Activity from, Class<?> type, int requestCode) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, so a request code carrying extra bits in its upper
        // half still matches the code given here.
        assertEquals(requestCode, started.requestCode & 0xffff);
        return started;
    }

    /** The main screen comes back from a picker: the result, then onResume rebuilds the page. */
    private void returnFrom(IntentForResult started, int resultCode, Intent data) {
        // Pause, result, resume is the order an activity goes through when it comes back from
        // another one; resume then rebuilds the page with the new search.
        controller.pause();
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data);
        controller.resume();
        host.idle();
    }

    /** Repaints Rote Sonne's cover at 40x40: a colour search needs more than 1250 pixels near the colour. */
    private void largeRedCover() throws Exception {
        // 40 × 40 gives 1600 pure red pixels, above the 1250 a colour search needs, so only this
        // cover can match red.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path("Rock/Rot/cover.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void search(int id, String album) {
        // Stores a search with this id and album, artist Die Roten, and pure red (255, 0, 0) as
        // the target colour.
        prefs().edit().putInt("VisualisierungsID", id).putString("Albumname", album).putString("Interpretname", "Die Roten")
                .putInt("ZielfarbeRot", 255).putInt("ZielfarbeGruen", 0).putInt("ZielfarbeBlau", 0).commit();
    }

    @Test
    public void gridShowsEveryCoverAndATapOpensItsAlbum() throws Exception {
        GlobalFragmentStarter main = scanned();
        page(main, 2);
        VisualizationView grid = shown(main, ALL, true);
        // Before surface() there are no item rectangles, so this tap must start nothing.
        tap(grid, new Rect(0, 0, 1000, 600));
        assertNull(shadowOf(main).getNextStartedActivity());
        surface(grid, 1000, 600);
        assertTrue(grid.renderer instanceof GridLayout);
        // On a 1000 × 600 surface, each of the four cells is expected to be 300 × 300.
        for (Rect r : grid.itemRects) assertEquals(asList(300, 300), asList(r.width(), r.height()));
        // Index 3 is Rote Sonne, whose cover is red.
        assertEquals(Color.RED, grid.bitmaps[3].getPixel(0, 0));
        // Item 1 is Gelbe Tage. Its album screen is started with request code 0 and carries the
        // album's name and artist.
        tap(grid, grid.itemRects[1]);
        Intent album = next(main, AlbenInhalte.class, 0).intent;
        assertEquals("Gelbe Tage", album.getStringExtra("Albumname"));
        assertEquals("Die Roten", album.getStringExtra("Interpretname"));
        Thread render = grid.renderThread;
        // Destroying the surface is expected to stop the render thread before it returns; a new
        // surface starts a fresh thread.
        grid.surfaceDestroyed(grid.getHolder());
        assertFalse(render.isAlive());
        grid.surfaceCreated(grid.getHolder());
        assertTrue(grid.renderThread.isAlive());
    }

    @Test
    public void afterARotationAPauseAndResumeDuringTheLoadStillDrawsAllAlbumsWithoutLoadingBar() throws Exception {
        GlobalFragmentStarter main = scanned();
        page(main, 2);
        shown(main, ALL, true);
        // A task blocked on this latch occupies AsyncTask's serial executor. Any load queued after
        // it cannot run until recreate, pause and resume have all happened.
        CountDownLatch otherTask = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { otherTask.await(); } catch (InterruptedException e) { }
        });
        controller.recreate().pause().resume();
        // Releasing the latch lets the held-back load run on the rotated activity.
        otherTask.countDown();
        GlobalFragmentStarter rotated = controller.get();
        shown(rotated, ALL, true);
        RelativeLayout root = visualiser(rotated).rootLayout;
        // After that load, no loading bar may be left among the root's children.
        for (int i = 0; i < root.getChildCount(); i++) assertFalse(root.getChildAt(i) instanceof Ladebalken);
    }

    @Test
    public void withoutAlbumsAHintReplacesTheGridAndColourSortRefuses() throws Exception {
        // Deleting every track leaves a library without albums.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        GlobalFragmentStarter main = main();
        VisualisierungFragment page = (VisualisierungFragment)page(main, 2);
        host.waitFor(() -> page.contentLayout.getChildAt(0) instanceof TextView);
        assertEquals(app.getString(R.string.visualisierung_hinweistext_wenn_keine_alben_vorhanden), ((TextView)page.contentLayout.getChildAt(0)).getText().toString());
        // With no albums, colour sorting only shows a toast and starts no picker.
        shadowOf(main).clickMenuItem(R.id.visualisierung_menu_nach_farbe_sortieren);
        assertEquals(app.getString(R.string.visualisierung_keine_alben_zum_filtern_vorhanden), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void similaritySearchFromAnAlbumDrawsTheClosestCoversAsTriangle() throws Exception {
        GlobalFragmentStarter main = scanned();
        // Page 5 is the album list. Checking row 3, Rote Sonne, opens the main screen's action
        // mode, which is read through reflection as the field is private.
        ListView albums = (ListView)page(main, 5).getView().findViewById(R.id.alben_listview);
        host.waitFor(() -> albums.getAdapter().getCount() == 4);
        albums.setItemChecked(3, true);
        Field mode = GlobalFragmentStarter.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode)mode.get(main)).getMenu().performIdentifierAction(R.id.alben_context_menu_albencover_pyramide_suche, 0);
        host.idle();
        // The similarity search is stored as id 2.
        assertEquals(2, prefs().getInt("VisualisierungsID", 0));
        VisualizationView triangle = shown(main, ALL, false);
        // The chosen album comes first and its closest cover second.
        assertEquals(asList("Rote Sonne", "Gelbe Tage"), names(triangle).subList(0, 2));
        surface(triangle, 1000, 600);
        assertTrue(triangle.renderer instanceof TriangleLayout);
        Rect[] r = triangle.itemRects;
        // The triangle is expected to have one cover on top, then items 1 and 2 on one row below
        // it, and item 3 lower still.
        assertTrue(r[1].top == r[2].top && r[1].top > r[0].top && r[3].top > r[2].top);
        // Item 2's right edge, shifted by offsetX, lands at 800 within a delta of 0.
        assertEquals(800, r[2].right + triangle.offsetX, 0);
    }

    @Test
    public void aTriangleWithAFullLastRowLiesWhollyOnTheSurface() throws Exception {
        // Removing Blaues Meer leaves three albums, so the triangle's second row is full.
        // scanned(3) waits for that smaller scan.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album=?", new String[]{"Blaues Meer"});
        GlobalFragmentStarter main = scanned(3);
        search(2, "Rote Sonne");
        page(main, 2);
        VisualizationView triangle = surface(shown(main, asList("Rote Sonne", "Gelbe Tage", "Gruene Wiese"), false), 600, 1000);
        // On a 600 px wide surface, every rectangle shifted by offsetX must lie within 0 to 600.
        for (Rect r : triangle.itemRects) assertTrue(r.toString(), r.left + triangle.offsetX >= 0 && r.right + triangle.offsetX <= 600);
        assertMenu(main, true, R.id.visualisierung_menu_als_liste_anzeigen, R.id.visualisierung_menu_auf_standard_zuruecksetzen);
    }

    @Test
    public void aChosenColourLeavesOnlyTheAlbumsOfThatColour() throws Exception {
        largeRedCover();
        GlobalFragmentStarter main = scanned();
        page(main, 2);
        shown(main, ALL, true);
        shadowOf(main).clickMenuItem(R.id.visualisierung_menu_nach_farbe_sortieren);
        IntentForResult started = next(main, VisualisierungNachFarbeSortierenAuswahl.class, 1);
        VisualisierungNachFarbeSortierenAuswahl picker = Robolectric.buildActivity(VisualisierungNachFarbeSortierenAuswahl.class, started.intent).setup().get();
        // OK stays hidden until a colour is picked.
        assertFalse(shadowOf(picker).getOptionsMenu().findItem(R.id.visualisierung_nach_farbe_sortieren_menu_okbutton).isVisible());
        ((RadioButton)picker.findViewById(R.id.visualisierung_farbe_sortieren_rot)).performClick();
        host.idle();
        assertTrue(shadowOf(picker).getOptionsMenu().findItem(R.id.visualisierung_nach_farbe_sortieren_menu_okbutton).isVisible());
        shadowOf(picker).clickMenuItem(R.id.visualisierung_nach_farbe_sortieren_menu_okbutton);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker stores id 1 and pure red. The -1 defaults make a missing green or blue value
        // fail instead of matching 0.
        assertEquals(asList(1, 255, 0, 0), asList(prefs().getInt("VisualisierungsID", 0), prefs().getInt("ZielfarbeRot", 0), prefs().getInt("ZielfarbeGruen", -1), prefs().getInt("ZielfarbeBlau", -1)));
        returnFrom(started, Activity.RESULT_OK, null);
        // Only the large red cover passes the pixel count, so Rote Sonne alone remains, and reset
        // is offered.
        shown(main, asList("Rote Sonne"), true);
        assertMenu(main, true, R.id.visualisierung_menu_auf_standard_zuruecksetzen);
    }

    @Test
    public void theListPickedWhileAColourSearchFindsNothingOpensEmpty() throws Exception {
        GlobalFragmentStarter main = scanned();
        // Colour search with red set to 0, so the target is black (0, 0, 0).
        search(1, null);
        prefs().edit().putInt("ZielfarbeRot", 0).commit();
        // The page is switched directly and its transaction run at once, without the page()
        // helper.
        main.zeigeSeiteAn(2);
        main.getSupportFragmentManager().executePendingTransactions();
        // Polls up to 6000 × 10 ms, idling the main looper, until the fragment has taken over id
        // 1. The second loop waits without idling until searchResults is null.
        for (int i = 0; i < 6000 && visualiser(main).visualisationId != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 6000 && visualiser(main).searchResults != null; i++) Thread.sleep(10);
        shadowOf(main).clickMenuItem(R.id.visualisierung_menu_als_liste_anzeigen);
        // Opening the list then passes an empty album list with request code 2.
        assertEquals(asList(), next(main, VisualisierungSuchergebnisAlsListe.class, 2).intent.getStringArrayListExtra("Alben"));
    }

    @Test
    public void aColourNoCoverHasKeepsAllAlbumsAndSaysSo() throws Exception {
        GlobalFragmentStarter main = scanned();
        search(1, null);
        prefs().edit().putInt("ZielfarbeRot", 0).commit();
        page(main, 2);
        String none = app.getString(R.string.global_fehler_keine_passenden_bilder_gefunden);
        // When no cover has the colour, a toast says so, all albums stay, and neither reset nor
        // the list is offered.
        host.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        shown(main, ALL, true);
        assertMenu(main, false, R.id.visualisierung_menu_auf_standard_zuruecksetzen, R.id.visualisierung_menu_als_liste_anzeigen);
    }

    @Test
    public void resetReturnsFromAColourSearchToAllAlbums() throws Exception {
        largeRedCover();
        GlobalFragmentStarter main = scanned();
        search(1, null);
        page(main, 2);
        shown(main, asList("Rote Sonne"), true);
        shadowOf(main).clickMenuItem(R.id.visualisierung_menu_auf_standard_zuruecksetzen);
        // Reset writes id 0, the plain grid.
        assertEquals(0, prefs().getInt("VisualisierungsID", -1));
        shown(main, ALL, true);
        assertMenu(main, false, R.id.visualisierung_menu_auf_standard_zuruecksetzen, R.id.visualisierung_menu_als_liste_anzeigen);
    }

    /** The result list that the visualiser's menu starts after a similarity search from Rote Sonne. */
    private IntentForResult resultList(GlobalFragmentStarter main) throws Exception {
        // Similarity search from Rote Sonne; the list menu appears once the triangle is drawn.
        search(2, "Rote Sonne");
        page(main, 2);
        shown(main, ALL, false);
        assertMenu(main, true, R.id.visualisierung_menu_als_liste_anzeigen);
        shadowOf(main).clickMenuItem(R.id.visualisierung_menu_als_liste_anzeigen);
        return next(main, VisualisierungSuchergebnisAlsListe.class, 2);
    }

    private VisualisierungSuchergebnisAlsListe open(IntentForResult started) throws Exception {
        VisualisierungSuchergebnisAlsListe list = Robolectric.buildActivity(VisualisierungSuchergebnisAlsListe.class, started.intent).setup().get();
        // The adapter is set once the list has loaded, so views are read only after that.
        host.waitFor(() -> list.listView.getAdapter() != null);
        return list;
    }

    @Test
    public void resultListPlaysAllAlbumsInRankOrder() throws Exception {
        GlobalFragmentStarter main = scanned();
        IntentForResult started = resultList(main);
        List<String> ranked = started.intent.getStringArrayListExtra("Alben");
        // The passed ranking starts with the chosen album, then its closest match.
        assertEquals(asList("Rote Sonne", "Gelbe Tage"), ranked.subList(0, 2));
        VisualisierungSuchergebnisAlsListe list = open(started);
        assertEquals(4, list.listView.getAdapter().getCount());
        TextView first = list.listView.getAdapter().getView(0, null, list.listView).findViewById(R.id.visualisierung_ergebnis_als_liste_listeneintrag_albumnamelinie);
        assertEquals("Rote Sonne", first.getText().toString());
        shadowOf(list).clickMenuItem(R.id.visualisierung_suchergebnis_menu_alle_alben_abspielen);
        // Play all returns every album name in rank order.
        assertEquals(ranked, shadowOf(list).getResultIntent().getStringArrayListExtra("Albumnamen"));
        // The list's result is handed to the main screen as the framework would.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // The four albums hold six tracks in all. The queue is expected to follow the ranking
        // album by album.
        host.waitFor(() -> service.getTrackList() != null && service.getTrackList().size() == 6);
        List<String> queued = new ArrayList<>();
        // Keeps each album once, in the order it first appears in the queue.
        for (MediaInfo song : service.getTrackList()) if (!queued.contains(song.getAlbum())) queued.add(song.getAlbum());
        assertEquals(ranked, queued);
    }

    @Test
    public void albumFromTheResultListPlaysFromTheTappedTitle() throws Exception {
        GlobalFragmentStarter main = scanned();
        IntentForResult started = resultList(main);
        VisualisierungSuchergebnisAlsListe list = open(started);
        list.listView.performItemClick(null, 0, 0);
        // A tap on row 0 opens that album's tracks with request code 0.
        IntentForResult opened = next(list, VisualisierungSuchergebnisAlbumInhalte.class, 0);
        assertEquals("Rote Sonne", opened.intent.getStringExtra("Albumname"));
        VisualisierungSuchergebnisAlbumInhalte contents = Robolectric.buildActivity(VisualisierungSuchergebnisAlbumInhalte.class, opened.intent).setup().get();
        host.waitFor(() -> contents.trackList.getAdapter() != null);
        // Rote Sonne has two tracks. Tapping the second returns Starttitel 1.
        assertEquals(2, contents.trackList.getAdapter().getCount());
        String second = ((MediaInfo)contents.trackList.getAdapter().getItem(1)).getTitle();
        contents.trackList.performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(contents).getResultIntent().getIntExtra("Starttitel", -1));
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(contents).getResultIntent());
        // The list passes the pick on with result code 2 rather than RESULT_OK. The main screen
        // then queues only this album and starts at index 1.
        assertEquals(2, shadowOf(list).getResultCode());
        shadowOf(main).receiveResult(started.intent, 2, shadowOf(list).getResultIntent());
        host.waitFor(() -> service.getTrackList() != null && service.getTrackList().size() == 2);
        assertEquals(second, service.getTrackList().get(service.getCurrentIndex()).getTitle());
        assertEquals(1, service.getCurrentIndex());
    }

    @Test
    public void emptyResultsAndAnAlbumWithoutTitlesPlayNothing() throws Exception {
        // With an empty result list, play all does nothing and the list stays open.
        Intent none = new Intent(app, VisualisierungSuchergebnisAlsListe.class).putStringArrayListExtra("Alben", new ArrayList<>());
        VisualisierungSuchergebnisAlsListe list = Robolectric.buildActivity(VisualisierungSuchergebnisAlsListe.class, none).setup().get();
        host.waitFor(() -> list.listView.getAdapter() != null);
        shadowOf(list).clickMenuItem(R.id.visualisierung_suchergebnis_menu_alle_alben_abspielen);
        assertFalse(list.isFinishing());
        // An album without tracks shows the reading toast on play and stays open.
        Intent unknown = new Intent(app, VisualisierungSuchergebnisAlbumInhalte.class).putExtra("Albumname", "Unbekannt").putExtra("Interpretname", "Niemand");
        VisualisierungSuchergebnisAlbumInhalte contents = Robolectric.buildActivity(VisualisierungSuchergebnisAlbumInhalte.class, unknown).setup().get();
        host.waitFor(() -> contents.trackList.getAdapter() != null);
        shadowOf(contents).clickMenuItem(R.id.visualisierung_suchergebnis_inhalt_eines_albums_menu_alle_titel_abspielen);
        assertEquals(app.getString(R.string.global_fehler_musiktitel_werden_gelesen), ShadowToast.getTextOfLatestToast());
        assertFalse(contents.isFinishing());
    }

    @Test
    public void trianglePickerDrawsTheChosenAlbumOnTop() throws Exception {
        GlobalFragmentStarter main = scanned();
        page(main, 2);
        shown(main, ALL, true);
        shadowOf(main).clickMenuItem(R.id.visualisierung_menu_dreieck_bildauswahl);
        // The triangle picker is started with request code 3 and lists all four albums.
        IntentForResult started = next(main, VisualisierungDreieckBildauswahl.class, 3);
        VisualisierungDreieckBildauswahl picker = Robolectric.buildActivity(VisualisierungDreieckBildauswahl.class, started.intent).setup().get();
        host.waitFor(() -> picker.listView.getAdapter() != null && picker.listView.getAdapter().getCount() == 4);
        picker.listView.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Picking item 1 stores a similarity search from Gelbe Tage by Die Roten.
        assertEquals(asList(2, "Gelbe Tage", "Die Roten"), asList(prefs().getInt("VisualisierungsID", 0), prefs().getString("Albumname", null), prefs().getString("Interpretname", null)));
        returnFrom(started, Activity.RESULT_OK, null);
        VisualizationView triangle = shown(main, ALL, false);
        assertEquals("Gelbe Tage", names(triangle).get(0));
        // Back on the main screen, Gelbe Tage is drawn first and the view is in mode 2.
        assertEquals(2, triangle.mode);
    }
}
