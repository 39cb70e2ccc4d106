/*
 * Tests the waitlist page of the main screen against the playback service and the waitlist store.
 * Titles played through the main activity become the queue, and the page lists it. Marking,
 * deleting, clearing, saving and reordering must change the list, the stored TITEL rows and the
 * service's queue together. The helpers start playback of the first four library songs and wait
 * until the player and the list have caught up before anything is checked. Marked rows are deleted
 * through the action mode read from the activity's actionMode field. The reorder screen is driven
 * by synthetic touches, and the last test exercises the store on its own.
 */
package de.meltevo.free.warteliste;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.player.PlayerFragment;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.Lists;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.warteliste.verschieben.WartelisteTitelVerschieben;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WartelisteTest extends AppTest {

    /**
     * Titles of the first four library songs in library order, which four() enqueues. The
     * assertions compare the queue and the store against this list.
     */
    private static final List<String> FOUR = asList("Brandung", "Farn", "Feuerland", "Moos");

    /**
     * A new list copied from the sublist, so the list handed on does not share the library list as
     * its backing.
     */
    private ArrayList<MediaInfo> four() {
        return new ArrayList<>(MediaLibrary.getAllSongs(app).subList(0, 4));
    }

    /**
     * Waits until the player is actually playing and sits on pos, so later checks do not race the
     * service's start.
     */
    private void play(GlobalFragmentStarter main, int pos) throws Exception {
        main.enqueueWaitlistAndPlay(four(), pos);
        host.waitFor(() -> service.getMediaPlayer().isPlaying() && service.getCurrentIndex() == pos);
    }

    /**
     * Waiting until the adapter holds size rows lets callers index and mark rows without racing
     * the list's load.
     */
    private ListView waitlist(GlobalFragmentStarter main, int size) throws Exception {
        ListView list = (ListView)page(main, 1).getView().findViewById(R.id.aktuellgespielt_listview);
        host.waitFor(() -> list.getAdapter().getCount() == size);
        return list;
    }

    /**
     * The panel is prepared again before the item is read, so the item's visibility matches the
     * waitlist as it is now.
     */
    private boolean visible(GlobalFragmentStarter main, int item) {
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(item).isVisible();
    }

    /**
     * With the second title playing, row 1 gets a background and row 0 gets none. The three
     * waitlist actions are shown because the queue has titles.
     */
    @Test
    public void waitlistShowsTheQueueWithTheCurrentTitleMarked() throws Exception {
        GlobalFragmentStarter main = main();
        play(main, 1);
        ListView list = waitlist(main, 4);
        assertEquals("Moos", ((MediaInfo)list.getAdapter().getItem(3)).getTitle());
        assertNotNull(list.getAdapter().getView(1, null, list).getBackground());
        assertNull(list.getAdapter().getView(0, null, list).getBackground());
        assertTrue(visible(main, R.id.aktuellgespielt_menu_titel_verschieben));
        assertTrue(visible(main, R.id.warteliste_menu_alle_titel_loeschen));
        assertTrue(visible(main, R.id.warteliste_menu_titel_als_neueliste));
    }

    /**
     * Nothing has been played, so the waitlist is empty: the hint text appears, and the move,
     * clear and save-as-playlist actions are hidden.
     */
    @Test
    public void anEmptyWaitlistShowsItsHintAndHidesTheActions() throws Exception {
        GlobalFragmentStarter main = main();
        View page = page(main, 1).getView();
        host.waitFor(() -> hint(page) != null);
        assertNotNull(hint(page));
        assertFalse(visible(main, R.id.aktuellgespielt_menu_titel_verschieben));
        assertFalse(visible(main, R.id.warteliste_menu_alle_titel_loeschen));
        assertFalse(visible(main, R.id.warteliste_menu_titel_als_neueliste));
    }

    /**
     * Finds the empty-waitlist hint by its text anywhere under page, and returns null while the
     * hint is not shown.
     */
    private View hint(View page) {
        ArrayList<View> found = new ArrayList<>();
        page.findViewsWithText(found, app.getString(R.string.warteliste_keine_musiktitel_aktuell_gespielt), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Tapping row 2 restarts playback at index 2 without changing the queue, and the content frame
     * then holds the player fragment.
     */
    @Test
    public void tappingAnEntryPlaysTheQueueFromThere() throws Exception {
        GlobalFragmentStarter main = main();
        play(main, 0);
        waitlist(main, 4).performItemClick(null, 2, 2);
        host.waitFor(() -> service.getCurrentIndex() == 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.getMediaPlayer()).getState());
        assertEquals(FOUR, queue());
        host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
    }

    /**
     * Deleting rows 0 and 1 while index 3 plays shifts the current index down by the two removed
     * rows before it, from 3 to 1, and playback goes on. Both the store and the queue keep
     * Feuerland and Moos.
     */
    @Test
    public void removingMarkedEntriesKeepsTheCurrentTitlePlaying() throws Exception {
        GlobalFragmentStarter main = main();
        play(main, 3);
        ListView list = waitlist(main, 4);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        mode(main).getMenu().performIdentifierAction(R.id.aktuellgespielt_context_menu_markierte_titel_loeschen, 0);
        host.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(asList("Feuerland", "Moos"), stored("TITEL"));
        assertEquals(asList("Feuerland", "Moos"), queue());
        assertEquals(1, service.getCurrentIndex());
        assertTrue(service.getMediaPlayer().isPlaying());
    }

    /**
     * Deleting the playing row 0 stops playback and shows a toast. After a pause and resume, the
     * test waits until the notification no longer names the deleted Brandung. It then requires the
     * service's index to lie within the three remaining titles and the notification to name the
     * title at that index.
     */
    @Test
    public void removingThePlayingTitlePausesAndTheNotificationStaysRight() throws Exception {
        ActivityController<GlobalFragmentStarter> controller = Robolectric.buildActivity(GlobalFragmentStarter.class).setup();
        GlobalFragmentStarter main = controller.get();
        host.idle();
        play(main, 0);
        ListView list = waitlist(main, 4);
        list.setItemChecked(0, true);
        mode(main).getMenu().performIdentifierAction(R.id.aktuellgespielt_context_menu_markierte_titel_loeschen, 0);
        host.waitFor(() -> list.getAdapter().getCount() == 3);
        assertFalse(service.getMediaPlayer().isPlaying());
        assertEquals(app.getString(R.string.global_fehler_wiedergabe_gestoppt_durch_titel_loeschen), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Farn", "Feuerland", "Moos"), stored("TITEL"));
        controller.pause().resume();
        host.waitFor(() -> !"Brandung".equals(notificationTitle()));
        int index = service.getCurrentIndex();
        assertTrue(index >= 0 && index < 3);
        assertEquals(queue().get(index), notificationTitle());
    }

    /**
     * The negative button leaves the store and playback as they were. The positive button empties
     * the store and the service queue, pauses the player, shows the hint and puts the
     * empty-waitlist text into the notification. The hint is searched from the list's root view.
     */
    @Test
    public void clearingTheWaitlistAsksFirstThenEmptiesStoreAndQueue() throws Exception {
        GlobalFragmentStarter main = main();
        play(main, 0);
        View page = waitlist(main, 4).getRootView();
        shadowOf(main).clickMenuItem(R.id.warteliste_menu_alle_titel_loeschen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals(FOUR, stored("TITEL"));
        assertTrue(service.getMediaPlayer().isPlaying());
        Thread.sleep(1000);
        shadowOf(main).clickMenuItem(R.id.warteliste_menu_alle_titel_loeschen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> stored("TITEL").isEmpty() && service.getTrackList().isEmpty());
        assertEquals(asList(), stored("TITEL"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.getMediaPlayer()).getState());
        host.waitFor(() -> hint(page) != null);
        assertNotNull(hint(page));
        assertEquals(app.getString(R.string.notification_warteliste_ist_leer_erster_teil), notificationTitle());
    }

    /**
     * Saving under the name Q creates exactly one playlist named Q. Its members, as members()
     * lists them, are the four titles numbered 1 to 4 in queue order.
     */
    @Test
    public void savingTheWaitlistMakesAPlaylistOfItsTitles() throws Exception {
        GlobalFragmentStarter main = main();
        play(main, 0);
        waitlist(main, 4);
        shadowOf(main).clickMenuItem(R.id.warteliste_menu_titel_als_neueliste);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)dialog.findViewById(R.id.warteliste_titel_als_neueliste_dialog_playlistnamenfeld)).setText("Q");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        try (Cursor p = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name=?", new String[] {"Q"}, null)) {
            assertEquals(1, p.getCount());
            p.moveToFirst();
            assertEquals(asList("1 Brandung", "2 Farn", "3 Feuerland", "4 Moos"), members(p.getLong(p.getColumnIndex("_id"))));
        }
    }

    /**
     * The first reorder screen is left with Back, so it returns CANCELED and sets
     * AnsichtWurdeAbgebrochen. A second screen built from the same request intent then receives
     * the drag.
     */
    @Test
    public void reorderingAppliesTheNewOrderToStoreAndQueueAndBackCancels() throws Exception {
        GlobalFragmentStarter main = main();
        play(main, 0);
        waitlist(main, 4);
        shadowOf(main).clickMenuItem(R.id.aktuellgespielt_menu_titel_verschieben);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        WartelisteTitelVerschieben back = Robolectric.buildActivity(WartelisteTitelVerschieben.class, request.intent).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("AnsichtWurdeAbgebrochen", false));
        WartelisteTitelVerschieben move = Robolectric.buildActivity(WartelisteTitelVerschieben.class, request.intent).setup().get();
        host.idle();
        ListView list = move.findViewById(R.id.aktuellgespielt_verschieben_listview);
        View first = list.getChildAt(0);
        // Worked example: x and y are the middle of the first row. For a row height h, the finger
        // moves from h/2 to 2h, which drops Brandung past Farn and gives Farn, Brandung,
        // Feuerland, Moos.
        int x = first.getWidth() / 2, y = first.getHeight() / 2, h = first.getHeight();
        list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The long press is called on the listener directly, after the down event, so the move and
        // up that follow carry the pressed row.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, list.getAdapter().getItemId(0));
        list.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y + h + h / 2));
        list.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y + h + h / 2));
        host.idle();
        shadowOf(move).clickMenuItem(R.id.aktuellgespielt_verschieben_menu_fertig);
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
        // The reorder screen's OK result is handed to the main activity. The store and the queue
        // take the new order, and the index follows the playing Brandung from 0 to 1, which is
        // also saved as Titelnummer.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(move).getResultIntent());
        host.waitFor(() -> "Farn".equals(service.getTrackList().get(0).getTitle()));
        assertEquals(asList("Farn", "Brandung", "Feuerland", "Moos"), queue());
        assertEquals(asList("Farn", "Brandung", "Feuerland", "Moos"), stored("TITEL"));
        assertEquals(1, service.getCurrentIndex());
        assertEquals(1, app.getSharedPreferences("prefs", 0).getInt("Titelnummer", -1));
    }

    @Test // a long press by key or accessibility, without a touch, lifts the pressed row
    public void aLongPressWithoutATouchLiftsThePressedRow() throws Exception {
        // The store is filled directly and the screen is opened without an intent, so the list is
        // built only from the stored rows.
        WartelisteStore store = new WartelisteStore(app);
        store.insertTracks(four());
        store.close();
        // With accessibility switched on, the long click is performed on the row through its
        // accessibility action instead of by touch.
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabled(true);
        WartelisteTitelVerschieben move = Robolectric.buildActivity(WartelisteTitelVerschieben.class).setup().get();
        host.idle();
        View row = ((ListView)move.findViewById(R.id.aktuellgespielt_verschieben_listview)).getChildAt(1);
        assertTrue(row.performAccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        assertEquals(View.INVISIBLE, row.getVisibility());
    }

    /**
     * With Feuerland playing, rows 0 and 1 are deleted. After the service moves to the next title
     * and the reload finishes, no row is checked and the action mode is gone.
     */
    @Test // the reload for the next title marks no deleted row again
    public void deletedRowsStayUnmarkedAfterTheNextTitle() throws Exception {
        GlobalFragmentStarter main = main();
        play(main, 2);
        ListView list = waitlist(main, 4);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        mode(main).getMenu().performIdentifierAction(R.id.aktuellgespielt_context_menu_markierte_titel_loeschen, 0);
        host.waitFor(() -> list.getAdapter().getCount() == 2);
        // Advances the way a finished title would. Draining and idling let the reload for the new
        // title reach the list before the assertions.
        service.playNextOnCompletion();
        Lists.drain(host);
        host.idle();
        assertEquals(0, list.getCheckedItemCount());
        assertNull(mode(main));
    }

    @Test // rows marked before leaving the app are the ones deleted after the next title's reload
    public void rowsMarkedBeforeLeavingTheAppAreDeletedAfterTheNextTitle() throws Exception {
        ActivityController<GlobalFragmentStarter> controller = Robolectric.buildActivity(GlobalFragmentStarter.class).setup();
        GlobalFragmentStarter main = controller.get();
        host.idle();
        play(main, 0);
        ListView list = waitlist(main, 4);
        list.setItemChecked(2, true);
        list.setItemChecked(3, true);
        // Takes the activity through pause, saving its state, stop, restart, start and resume
        // while rows 2 and 3 are still checked.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        host.idle();
        service.playNextOnCompletion();
        Lists.drain(host);
        host.idle();
        mode(main).getMenu().performIdentifierAction(R.id.aktuellgespielt_context_menu_markierte_titel_loeschen, 0);
        Lists.drain(host);
        host.idle();
        assertEquals(asList("Brandung", "Farn"), stored("TITEL"));
    }

    /**
     * Down time and event time are both the current uptime, so each event is stamped as happening
     * now.
     */
    private static MotionEvent touch(int action, int x, int y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Reads the activity's private actionMode field. The tests take null to mean no action mode is
     * open.
     */
    private static ActionMode mode(GlobalFragmentStarter main) {
        return ReflectionHelpers.getField(main, "actionMode");
    }

    /**
     * Six songs are stored in two batches, with the second appended. Positions 1 and 3 remove Farn
     * and Moos, counted in the order before deletion, and 9 lies past the end and is skipped,
     * which leaves four. resetTable then empties the table.
     */
    @Test
    public void storeDeletesByPositionsInQueueOrderAndSkipsPositionsPastTheEnd() {
        WartelisteStore store = new WartelisteStore(app);
        store.insertTracks(four());
        store.insertTracks(new ArrayList<>(MediaLibrary.getAllSongs(app).subList(4, 6)));
        assertEquals(asList("Brandung", "Farn", "Feuerland", "Moos", "Morgenrot", "Sommerwind"), stored("TITEL"));
        store.deleteTracksAt(new ArrayList<>(asList(1, 3, 9)));
        assertEquals(asList("Brandung", "Feuerland", "Morgenrot", "Sommerwind"), stored("TITEL"));
        assertEquals(4, store.getTrackCount());
        store.resetTable();
        assertEquals(0, store.getTrackCount());
        store.close();
    }
}
