package de.meltevo.free.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.player.PlayerService;
import de.meltevo.free.stubs.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.util.ReflectionHelpers;

/** Shared by the browse tests (t2): list rows and texts, checked rows, results, the queue played. */
public final class Lists {

    private Lists() {}

    /** Waits until the list shows count rows. */
    public static ListView rows(Host host, View list, int count) throws InterruptedException {
        ListView l = (ListView)list;
        host.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == count);
        assertEquals(count, l.getAdapter() == null ? -1 : l.getAdapter().getCount());
        return l;
    }

    public static List<String> texts(ListView list, int pos, int... ids) {
        View row = list.getAdapter().getView(pos, null, list);
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView)row.findViewById(id)).getText().toString());
        return texts;
    }

    public static List<String> titles(List<?> songs) {
        List<String> titles = new ArrayList<>();
        for (Object song : songs) titles.add(((MediaInfo)song).getTitle());
        return titles;
    }

    public static List<String> titles(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        return titles(items);
    }

    public static void tap(Host host, ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        host.idle();
    }

    /** Checks the rows (a long press) and returns the action mode they opened. */
    public static ActionMode check(ListView list, int... positions) {
        for (int pos : positions) list.setItemChecked(pos, true);
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    /** Checks row 0, then row 1: the items are offered for the single checked row only. */
    public static void singleOnly(ListView list, int... items) {
        Menu menu = check(list, 0).getMenu();
        for (int item : items) assertTrue(menu.findItem(item).isVisible());
        check(list, 1);
        for (int item : items) assertFalse(menu.findItem(item).isVisible());
    }

    /** Hands the detail activity's result back to the activity that started it. */
    public static void giveBack(Activity from, Activity detail) {
        assertTrue(detail.isFinishing());
        shadowOf(from).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    /** Waits until the service plays these titles from index. */
    public static void playing(Host host, PlayerService service, int index, String... titles) throws InterruptedException {
        List<String> expected = Arrays.asList(titles);
        host.waitFor(() -> service.getTrackList() != null && expected.equals(titles(service.getTrackList()))
                && service.getCurrentIndex() == index && service.getMediaPlayer().isPlaying());
        assertEquals(expected, titles(service.getTrackList()));
        assertEquals(index, service.getCurrentIndex());
        assertTrue(service.getMediaPlayer().isPlaying());
    }

    /** Waits until the serial AsyncTask executor has run every task queued so far. */
    public static void drain(Host host) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        host.waitFor(done::get);
        assertTrue(done.get());
    }

    /** Waits until the cover scan that a page load starts has ended, so it no longer writes the cover store. */
    public static void scanned(Host host, Activity main) throws InterruptedException {
        host.waitFor(() -> {
            Object sync = ReflectionHelpers.getField(main, "syncManager");
            AsyncTask<?, ?, ?> task = sync == null ? null : ReflectionHelpers.getField(sync, "syncTask");
            return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    public static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable)view.getDrawable()).getBitmap();
    }

    public static int color(ImageView view) {
        Bitmap bitmap = bitmap(view);
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The MediaStore _id of the song with this title. */
    public static long audioId(Context context, String title) {
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "title=?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
