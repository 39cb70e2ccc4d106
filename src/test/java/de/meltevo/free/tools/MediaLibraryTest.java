package de.meltevo.free.tools;

import static de.meltevo.free.tools.Lists.*;
import static de.meltevo.free.tools.MediaLibrary.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.meltevo.free.AppTest;
import de.meltevo.free.database.AlbumUrlDatabase;
import de.meltevo.free.model.MediaInfo;

import java.util.ArrayList;

import org.junit.Test;

public class MediaLibraryTest extends AppTest {

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(asList(items));
    }

    @Test // opened paths: "file://" is dropped, %20 decoded, other escapes kept; the file name follows the last slash
    public void encodedPathsAreDecodedAndTheFileNameFollowsTheLastSlash() {
        assertEquals("/sd/Rote Sonne/01 Morgenrot.mp3", decodeEncodedPath("file:///sd/Rote%20Sonne/01%20Morgenrot.mp3"));
        assertEquals("/sd/%C3%A4.mp3", decodeEncodedPath("file:///sd/%C3%A4.mp3"));
        assertEquals("", decodeEncodedPath("file://ab"));
        assertEquals("01 Morgenrot.mp3", getFileName("file:///sd/Rote%20Sonne/01%20Morgenrot.mp3"));
        assertEquals("Lied Eins.mp3", getFileName("file://Lied%20Eins.mp3"));
        assertEquals("Morgenrot", getSongByPath(app, "file://" + path("Rock/Rot/01 Morgenrot.mp3").replace(" ", "%20")).getTitle());
    }

    @Test // a folder selection: the songs below the path, sorted by path, with their data; a quote in the path is escaped
    public void folderSelectionHoldsTheSongsBelowThePathSortedByPath() {
        host.addSong(path("Pop/O'Brien/01 Eins.mp3"), "Eins", "O'Brien", "Irland", 100000, 1, 2000);
        assertEquals(asList("Sommerwind", "Morgenrot", "Feuerland"), titles(getSongsByPaths(app, list(path("Rock")))));
        assertEquals(asList("Eins"), titles(getSongsByPaths(app, list(path("Pop/O'Brien")))));
        MediaInfo farn = getSongsByPaths(app, list(path("Jazz/Gruen"))).get(1);
        assertEquals(asList("Farn", "Gruenwald", "Gruene Wiese", path("Jazz/Gruen/02 Farn.mp3")), asList(farn.getTitle(), farn.getArtist(), farn.getAlbum(), farn.getPath()));
        assertEquals(268000, farn.getDuration());
        assertEquals(audioId(app, "Farn"), farn.getId());
    }

    @Test // an artist selection is ordered by artist; an unknown artist gives none
    public void artistSelectionIsOrderedByArtist() {
        ArrayList<MediaInfo> songs = getSongsByArtists(app, list("Gruenwald", "Blaumeise"));
        assertEquals(asList("Brandung", "Moos", "Farn"), titles(songs));
        assertEquals(path("Jazz/Blau/01 Brandung.mp3"), songs.get(0).getPath());
        assertEquals(audioId(app, "Brandung"), songs.get(0).getId());
        assertTrue(getSongsByArtists(app, list("Niemand")).isEmpty());
    }

    @Test // covers are found by album and artist once the cover scan has stored them, and none before; a missing song has no details
    public void storedCoversArePairedByAlbumAndArtist() {
        assertNull(getStoredUrls(app, list("Rote Sonne"), list("Die Roten")));
        assertNull(getAllSongs(app).get(1).getCoverPath());
        new AlbumUrlDatabase(app).saveAlbums(attachAlbumArt(getAlbumsWithPaths(app), getImageFolders(app)));
        assertEquals(asList(path("Rock/Rot/cover.png"), null), getStoredUrls(app, list("Rote Sonne", "Rote Sonne"), list("Die Roten", "Andere")));
        assertEquals(path("Jazz/Gruen/cover.png"), getAllSongs(app).get(1).getCoverPath());
        assertNull(getSongDetails(app, 9999).getTitle());
    }
}
