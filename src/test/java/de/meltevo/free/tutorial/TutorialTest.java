/*
 * Tests the first-start tutorial: its page buttons and localized pictures, the demo list on page
 * one, the cover scan whose end the last page shows, rotation during that page, missing
 * permissions, a widget placed before the tutorial, and a failed scan. firstStart() clears the
 * TutorialGezeigt flag, so the tutorial behaves as on a first launch. It also obtains the scan
 * service through host.service, so tests can poll its progress field. The tests expect a finished
 * scan to leave progress at 6, to show "100%", and to reveal the start button. That button, like a
 * failed scan or missing permissions, hands over to GlobalFragmentStarter.
 */
package de.meltevo.free.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.cover.FeatureDatabase;
import de.meltevo.free.database.AlbumUrlDatabase;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.widget.MeltevoAppWidgetProvider;
import de.meltevo.free.widget.WidgetStartActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TutorialTest extends AppTest {

    /**
     * The service instance whose progress the tests wait on. It is replaced when a rotation ends
     * the old service.
     */
    private TutorialCoverBerechnungService scan;

    @Before
    public void firstStart() {
        app.getSharedPreferences("prefs", 0).edit().putBoolean("TutorialGezeigt", false).commit();
        scan = host.service(TutorialCoverBerechnungService.class);
    }

    /**
     * Builds and resumes the tutorial, then idles so work posted during start-up has run before
     * views are read.
     */
    private TutorialFragmentStarter tutorial() {
        TutorialFragmentStarter tutorial = Robolectric.buildActivity(TutorialFragmentStarter.class).setup().get();
        host.idle();
        return tutorial;
    }

    /**
     * Returns the drawable resource the page's bitmap was decoded from, read through Robolectric's
     * bitmap shadow. It needs the ImageView to hold a BitmapDrawable.
     */
    private int image(TutorialFragmentStarter tutorial, int id) {
        ImageView view = (ImageView)tutorial.findViewById(id);
        return shadowOf(((BitmapDrawable)view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void pageButtonsWalkThroughAllPagesWithPicturesOfTheLanguage() {
        // Locale.setDefault is JVM-wide, so the old value is restored in finally to keep it from
        // leaking into later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMAN);
            TutorialFragmentStarter tutorial = tutorial();
            ViewPager pager = (ViewPager)tutorial.findViewById(R.id.tutorial_fragment_starter_viewpager);
            // There are seven next buttons, for the start page and pages 1 to 6. Pressing button i
            // moves the pager from page i to i+1, so the loop ends on page 7.
            int[] next = {R.id.tutorial_startseite_weiterbutton, R.id.tutorial_seite1_weiterbutton, R.id.tutorial_seite2_weiterbutton,
                    R.id.tutorial_seite3_weiterbutton, R.id.tutorial_seite4_weiterbutton, R.id.tutorial_seite5_weiterbutton,
                    R.id.tutorial_seite6_weiterbutton};
            for (int page = 0; page < next.length; page++) {
                // On page 2, the pictures of pages 2 and 3 are checked while German is the
                // default. After the switch to English, the test expects page 6's picture to be
                // its _en variant.
                if (page == 2) {
                    assertEquals(R.drawable.tutorial_seite2, image(tutorial, R.id.tutorial_seite2_bild));
                    assertEquals(R.drawable.tutorial_seite3, image(tutorial, R.id.tutorial_seite3_bild));
                    Locale.setDefault(Locale.ENGLISH);
                }
                host.click(tutorial.findViewById(next[page]));
                assertEquals(page + 1, pager.getCurrentItem());
            }
            assertEquals(R.drawable.tutorial_seite6_en, image(tutorial, R.id.tutorial_seite6_bild));
            // From the start page, the skip button jumps straight to the end page, 7.
            tutorial.goToPage(0);
            host.idle();
            host.click(tutorial.findViewById(R.id.tutorial_startseite_ueberspringenbutton));
            assertEquals(7, pager.getCurrentItem());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void demoListOnPageOneOnlyShowsHintsAndItsSelectionEndsWhenLeaving() {
        TutorialFragmentStarter tutorial = tutorial();
        tutorial.goToPage(1);
        host.idle();
        ListView list = (ListView)tutorial.findViewById(R.id.tutorial_seite1_listview);
        // The demo list has four rows.
        assertEquals(4, list.getAdapter().getCount());
        // A plain row click only shows a hint toast and plays nothing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(app.getString(R.string.tutorial_seite1_anklicken_einer_zeile), ShadowToast.getTextOfLatestToast());
        // Checking a row is expected to open the tutorial's action mode; idle lets that happen
        // before the check.
        list.setItemChecked(1, true);
        host.idle();
        assertNotNull(tutorial.actionMode);
        // The play action in that mode also only shows a hint, and the row stays checked.
        tutorial.actionMode.getMenu().performIdentifierAction(R.id.interpret_contextmenu_markierte_interpreten_abspielen, 0);
        assertEquals(app.getString(R.string.tutorial_seite1_toast_hinweistext), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCheckedItemCount());
        // Leaving page 1 is expected to close the action mode and clear every checked row.
        tutorial.goToPage(2);
        host.idle();
        assertNull(tutorial.actionMode);
        assertEquals(0, list.getCheckedItemCount());
    }

    @Test
    public void coverScanFillsTheStoresAndTheStartButtonOpensTheApp() throws Exception {
        TutorialFragmentStarter tutorial = tutorial();
        // Going to page 7 shows the scan. The start button only becomes visible when the scan has
        // reached 100%.
        tutorial.goToPage(7);
        host.idle();
        View start = tutorial.findViewById(R.id.tutorial_endseite_startbutton);
        // The assertion repeats the waited condition, so a wait that ends without it fails the
        // test here.
        host.waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals("100%", ((TextView)tutorial.findViewById(R.id.tutorial_endseite_fortschrittstext)).getText().toString());
        assertEquals(6, scan.progress);
        Map<String, String> covers = new HashMap<>();
        AlbumUrlDatabase store = new AlbumUrlDatabase(app);
        // Collects album name to cover URL from the store. The try-with-resources closes the
        // cursor even if a column lookup fails.
        try (Cursor c = store.queryAlbums()) {
            while (c.moveToNext()) covers.put(c.getString(c.getColumnIndex("ALBUMNAME")), c.getString(c.getColumnIndex("URL")));
        }
        store.close();
        // All four albums of the test library got a cover path.
        assertEquals(4, covers.size());
        assertEquals(path("Rock/Rot/cover.png"), covers.get("Rote Sonne"));
        assertEquals(path("Jazz/Blau/cover.png"), covers.get("Blaues Meer"));
        FeatureDatabase features = new FeatureDatabase(app);
        try (Cursor c = features.queryAll()) {
            // The feature store holds 563 rows for each of the four albums.
            assertEquals(4 * 563, c.getCount());
        }
        features.close();

        // The start button marks the tutorial as shown, opens the main screen and finishes the
        // tutorial.
        host.click(start);
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("TutorialGezeigt", false));
        assertEquals(GlobalFragmentStarter.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void endPageTurnedWithTheDeviceShowsTheNewScanToItsEnd() throws Exception {
        // The controller is kept so recreate() can rebuild the activity as a device rotation
        // would.
        ActivityController<TutorialFragmentStarter> controller = Robolectric.buildActivity(TutorialFragmentStarter.class).setup();
        host.idle();
        controller.get().goToPage(7);
        host.idle();
        // The first scan must have finished before the turn.
        host.waitFor(() -> scan.progress == 6);
        // The turn's stopService ends the scan's service, so the next bind creates a new one.
        scan = host.service(TutorialCoverBerechnungService.class);
        controller.recreate();
        View start = controller.get().findViewById(R.id.tutorial_endseite_startbutton);
        host.waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals("100%", ((TextView)controller.get().findViewById(R.id.tutorial_endseite_fortschrittstext)).getText().toString());
    }

    @Test
    public void withoutPermissionsTheTutorialHandsOverAndUnbindsNothing() {
        // Without READ_PHONE_STATE, the tutorial is expected to finish at once and start the main
        // screen.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // As on a device, unbinding a connection that is not bound throws.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        ActivityController<TutorialFragmentStarter> controller = Robolectric.buildActivity(TutorialFragmentStarter.class).setup();
        assertTrue(controller.get().isFinishing());
        // The app is set to throw on unbinding a connection that is not bound. This pause shows
        // the tutorial does not unbind in that case.
        controller.pause();
        assertEquals(GlobalFragmentStarter.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWidgetPlacedBeforeTheTutorialLeavesItsCoverScanRunning() throws Exception {
        // Places a widget, whose provider starts WidgetStartActivity. That activity is then built
        // from the started intent before the tutorial runs.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(MeltevoAppWidgetProvider.class, R.layout.global_widget_player);
        Robolectric.buildActivity(WidgetStartActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        host.idle();
        tutorial();
        // Even with a widget placed first, the tutorial's scan still reaches its end.
        host.waitFor(() -> scan.progress == 6);
        assertEquals(6, scan.progress);
        service.setActivity(app);
    }

    @Test
    public void failedCoverScanOpensTheMainScreenAndMarksTheTutorialShown() throws Exception {
        // Adding this image is what makes the cover scan fail in this test. The tutorial then
        // finishes, sets the flag and opens the main screen.
        host.addImage("kaputt.png");
        TutorialFragmentStarter tutorial = tutorial();
        host.waitFor(tutorial::isFinishing);
        assertTrue(tutorial.isFinishing());
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("TutorialGezeigt", false));
        assertEquals(GlobalFragmentStarter.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
