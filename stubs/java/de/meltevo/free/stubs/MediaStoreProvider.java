package de.meltevo.free.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's MediaStore under Robolectric (the host's part, not app code): a
 * ContentProvider for authority "media" on an in-memory SQLite database. It serves the URIs and
 * columns that tools/MediaLibrary uses; selection, arguments and sort order go to SQLite as given.
 * Register it with Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 0, PLAYLISTS = 1, MEMBERS = 2, IMAGES = 3;
    private static final String[] TABLES = {"audio", "playlists", "members", "images"};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("media", "external/audio/media", AUDIO);
        URIS.addURI("media", "external/audio/playlists", PLAYLISTS);
        URIS.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        URIS.addURI("media", "external/images/media", IMAGES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The rows live in an in-memory database, so each provider instance starts empty, unlike
        // Android's MediaStore, which keeps its rows on disk across runs.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT, _data TEXT,"
                + " duration INTEGER, track INTEGER, year INTEGER, composer TEXT, is_music INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE members(_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
        // A member row with its song's columns, as a members query of the real store returns it.
        db.execSQL("CREATE VIEW member_songs AS SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id,"
                + " m.play_order AS play_order, a.title AS title, a.artist AS artist, a.album AS album, a._data AS _data,"
                + " a.duration AS duration, a.track AS track, a.year AS year, a.composer AS composer, a.is_music AS is_music"
                + " FROM members m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN DELETE FROM members WHERE playlist_id = old._id; END");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URIS.match(uri);
        return db.query(match == MEMBERS ? "member_songs" : TABLES[match], projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (URIS.match(uri) == MEMBERS) row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        return ContentUris.withAppendedId(uri, db.insert(TABLES[URIS.match(uri)], null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLES[URIS.match(uri)], values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLES[URIS.match(uri)], where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, unlike Android's MediaStore, which returns a MIME
        // type for its audio, playlist and image URIs.
        return null;
    }

    // Member URIs name their playlist: content://media/external/audio/playlists/<id>/members.
    private String where(Uri uri, String selection) {
        if (URIS.match(uri) != MEMBERS) return selection;
        return selection == null ? "playlist_id=?" : "playlist_id=? AND (" + selection + ")";
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        if (URIS.match(uri) != MEMBERS) return selectionArgs;
        String[] all = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        all[0] = uri.getPathSegments().get(3);
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }
}
