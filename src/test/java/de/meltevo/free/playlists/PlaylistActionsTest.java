/*
 * Robolectric tests of changes to playlists that are stored in MediaStore's external playlists
 * table. The cases are: appending marked titles from the title list, creating a playlist from the
 * options menu, renaming and deleting marked playlists, and removing titles on a playlist's
 * contents screen. Tests seed playlists with playlist(), open drawer pages with page(main, index),
 * and trigger menu items programmatically on the ActionMode that checking list rows starts. Each
 * test then compares both the list adapter's rows and what the content provider returns.
 */
package de.meltevo.free.playlists;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.model.Download;
import de.meltevo.free.start.GlobalFragmentStarter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PlaylistActionsTest extends AppTest {

    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    /**
     * Reads every playlist row, sorted by the name column, and returns the names; the result is
     * empty when no playlist exists. The cursor is closed by try-with-resources.
     */
    private List<String> names() {
        List<String> rows = new ArrayList<>();
        try (Cursor p = app.getContentResolver().query(PLAYLISTS, null, null, null, "name")) {
            while (p.moveToNext()) rows.add(p.getString(p.getColumnIndex("name")));
        }
        return rows;
    }

    /**
     * Opens drawer page 6 and waits for two things: the expected number of rows, and modal
     * multiple choice mode. Without that mode, setItemChecked starts no action mode, and mode()
     * would find none.
     */
    private ListView playlistsPage(GlobalFragmentStarter main, int size) throws Exception {
        ListView list = (ListView)page(main, 6).getView().findViewById(R.id.playlists_liste);
        host.waitFor(() -> list.getAdapter().getCount() == size && list.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        return list;
    }

    /**
     * Reads the activity's field "actionMode" by reflection; the tests use it to reach the
     * contextual menu started by checking rows.
     */
    private static ActionMode mode(GlobalFragmentStarter main) {
        return ReflectionHelpers.getField(main, "actionMode");
    }

    /**
     * Rows of the playlists list are Download items; a row's playlist name is read from that
     * model, not from its view.
     */
    private static String name(ListView list, int row) {
        return ((Download)list.getAdapter().getItem(row)).getName();
    }

    /**
     * A null text clears the name field and presses the negative button. Any other text is typed
     * in and confirmed with the positive button. idle() then lets the dialog's work finish.
     */
    private void confirm(int field, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)dialog.findViewById(field)).setText(text);
        dialog.getButton(text == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void markedTitlesAreAppendedAfterThePlaylistsLastEntry() throws Exception {
        // "Mix" starts with two entries. Rows 0 and 5 of the six-song title list are checked, and
        // dialog item 0 picks "Mix", the only playlist. The new titles go after entry 2, in list
        // order: "3 Brandung", then "4 Sommerwind".
        long mix = playlist("Mix", "Moos", "Farn");
        GlobalFragmentStarter main = main();
        ListView titles = (ListView)page(main, 3).getView().findViewById(R.id.titel_listview);
        host.waitFor(() -> titles.getAdapter().getCount() == 6);
        titles.setItemChecked(0, true);
        titles.setItemChecked(5, true);
        mode(main).getMenu().performIdentifierAction(R.id.titel_context_menu_titel_zu_playlist_hinzufuegen, 0);
        host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.waitFor(() -> members(mix).size() == 4);
        assertEquals(asList("1 Moos", "2 Farn", "3 Brandung", "4 Sommerwind"), members(mix));
    }

    @Test
    public void aNewPlaylistIsListedAndACancelledDialogCreatesNone() throws Exception {
        GlobalFragmentStarter main = main();
        ListView list = (ListView)page(main, 6).getView().findViewById(R.id.playlists_liste);
        shadowOf(main).clickMenuItem(R.id.playlists_menu_neuePlaylistAnlegen);
        // Cancelling the dialog must leave the provider without any playlist.
        confirm(R.id.playlists_erstelle_playlist_dialog_playlistnamenfeld, null);
        assertEquals(asList(), names());
        Thread.sleep(1000);
        shadowOf(main).clickMenuItem(R.id.playlists_menu_neuePlaylistAnlegen);
        // Confirming "Neu" adds one row to the provider, and the page's adapter shows it.
        confirm(R.id.playlists_erstelle_playlist_dialog_playlistnamenfeld, "Neu");
        host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(asList("Neu"), names());
        assertEquals("Neu", name(list, 0));
    }

    @Test
    public void renamingAPlaylistStoresTheNameAndResortsTheList() throws Exception {
        // In name order "Alt" comes first, so checking row 0 renames it. As "Zeta" it moves behind
        // "Beta", in both the provider and the adapter.
        playlist("Alt", "Moos");
        playlist("Beta", "Farn");
        GlobalFragmentStarter main = main();
        ListView list = playlistsPage(main, 2);
        list.setItemChecked(0, true);
        mode(main).getMenu().performIdentifierAction(R.id.playlists_context_menu_playlist_umbenennen, 0);
        confirm(R.id.playlists_umbenenne_playlist_dialog_playlistnamenfeld, "Zeta");
        host.waitFor(() -> "Beta".equals(name(list, 0)));
        assertEquals(asList("Beta", "Zeta"), names());
        assertEquals("Zeta", name(list, 1));
    }

    @Test
    public void deletingMarkedPlaylistsRemovesThem() throws Exception {
        // "C" is created without titles. Checking rows 0 and 2 deletes "A" and "C" together, which
        // shows that an empty playlist can be deleted as well.
        playlist("A", "Moos");
        playlist("B", "Farn");
        playlist("C");
        GlobalFragmentStarter main = main();
        ListView list = playlistsPage(main, 3);
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        mode(main).getMenu().performIdentifierAction(R.id.playlists_context_menu_playlist_loeschen, 0);
        host.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(asList("B"), names());
        assertEquals("B", name(list, 0));
    }

    @Test
    public void removingTitlesFromAPlaylistAndRemovingAllClosesIt() throws Exception {
        long mix = playlist("Mix", "Moos", "Farn", "Brandung");
        GlobalFragmentStarter main = main();
        // Tapping the only row opens the contents screen; started(main) returns that activity so
        // the test can drive it directly.
        playlistsPage(main, 1).performItemClick(null, 0, 0);
        PlaylistsInhalte contents = started(main);
        ListView list = contents.findViewById(R.id.playlists_inhalt_einer_playlist_liste);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.setItemChecked(1, true);
        // This screen's action mode lives in the ListView's own field "mChoiceActionMode", so the
        // test reads it by reflection.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.playlists_inhalt_einer_playlist_context_menu_markierte_titel_aus_playlist_loeschen, 0);
        host.waitFor(() -> list.getAdapter().getCount() == 2);
        // Removing row 1 ("Farn") leaves the other entries with their original numbers, 1 and 3;
        // they are not renumbered.
        assertEquals(asList("1 Moos", "3 Brandung"), members(mix));
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        ActionMode again = ReflectionHelpers.getField(list, "mChoiceActionMode");
        again.getMenu().performIdentifierAction(R.id.playlists_inhalt_einer_playlist_context_menu_markierte_titel_aus_playlist_loeschen, 0);
        // Removing every remaining title empties the playlist. The screen then shows the "no
        // titles left" message and finishes.
        host.waitFor(() -> members(mix).isEmpty());
        assertEquals(app.getString(R.string.global_fehler_playlist_hat_nach_loeschen_keine_titel_mehr), ShadowToast.getTextOfLatestToast());
        assertTrue(contents.isFinishing());
    }
}
