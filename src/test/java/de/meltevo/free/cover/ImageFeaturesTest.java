/*
 * Tests cover-image features: the scan that a list page starts, which writes cover URLs and
 * per-album feature vectors, and the ImageFeatures calculations for features, colour scores,
 * similar covers and colour search. As the tests read them, the vectors hold 3 overall RGB means,
 * then 48 region means (16 regions of 3 values), then 512 colour bins at 51 + r*64 + g*8 + b for
 * levels 0 to 7, 563 values in all. The scan tests wait on awaitScan before they read either
 * store. The calculation tests build albums with album(), which are all zero except for chosen
 * slots. Native graphics mode lets the tests decode real bitmaps and read their pixels.
 */
package de.meltevo.free.cover;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.database.AlbumUrlDatabase;
import de.meltevo.free.model.Album;
import de.meltevo.free.model.MediaInfo;
import de.meltevo.free.model.Track;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.stubs.Host;
import de.meltevo.free.tools.MediaLibrary;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFeaturesTest extends AppTest {

    /** Albums in the feature store, or -1 while the scan rewrites it. */
    public static int storedAlbums(Context context) {
        FeatureDatabase db = new FeatureDatabase(context);
        try (Cursor c = db.queryAll()) {
            // The cursor holds numFeatures rows per album, so dividing by numFeatures counts
            // albums: 5 albums give 5 * numFeatures rows.
            return c.getCount() / ImageFeatures.numFeatures;
        } catch (RuntimeException e) {
            // A query that fails while the scan rewrites the store maps to -1, which never equals
            // an expected count, so awaitScan keeps waiting.
            return -1;
        } finally {
            db.close();
        }
    }

    /** Waits until the cover scan that a list page starts has stored the given number of albums. */
    public static void awaitScan(Host host, Context context, int albums) throws InterruptedException {
        host.waitFor(() -> storedAlbums(context) == albums);
        // Asserted again after the wait, so a mismatch reports both the expected and the stored
        // count.
        assertEquals(albums, storedAlbums(context));
    }

    private static Album album(String name, String url, int... valueAt) {
        Album album = new Album(name, "x", null, url);
        // Fills every feature slot with 0 first, so set() below can address any index up to
        // numFeatures - 1.
        for (int i = 0; i < ImageFeatures.numFeatures; i++) album.addSample(0f);
        // valueAt holds index and value pairs: album("A", "a", bin(7, 0, 0), 100) sets slot 499 to
        // 100.
        for (int i = 0; i < valueAt.length; i += 2) album.getSamples().set(valueAt[i], (float)valueAt[i + 1]);
        return album;
    }

    private static int bin(int r, int g, int b) {
        // The offset 51 skips the 3 global and 48 region means; bin(7, 0, 0) = 51 + 448 = 499,
        // bin(0, 0, 7) = 58, and bin(7, 7, 7) = 562 is the last of 563 slots.
        return 51 + r * 64 + g * 8 + b;
    }

    private static Album stored(List<Album> albums, String name) {
        for (Album a : albums) if (a.getAlbumName().equals(name)) return a;
        // An album that is not there fails the test, with its name as the message.
        throw new AssertionError(name);
    }

    private ListView titles(GlobalFragmentStarter main) throws Exception {
        ListView list = (ListView)page(main, 3).getView().findViewById(R.id.titel_listview);
        // Waits until the title page's adapter holds six entries before the list is used.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        return list;
    }

    @Test
    public void aListLoadStartsTheScanThatStoresCoversAndFeatures() throws Exception {
        // A cover file that holds text instead of image data, so its album "Ohne Bild" has no
        // decodable cover.
        File broken = new File(music, "Pop/Kaputt/cover.png");
        broken.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(broken)) { out.write("kein Bild"); }
        host.addImage(broken.getPath());
        host.addSong(path("Pop/Kaputt/01 Stille.mp3"), "Stille", "Niemand", "Ohne Bild", 100000, 1, 2020);
        page(main(), 3);
        awaitScan(host, app, 5);
        Map<String, String> urls = new HashMap<>();
        try (Cursor c = new AlbumUrlDatabase(app).queryAlbums()) {
            while (c.moveToNext()) urls.put(c.getString(c.getColumnIndex("ALBUMNAME")), c.getString(c.getColumnIndex("URL")));
        }
        assertEquals(path("Rock/Rot/cover.png"), urls.get("Rote Sonne"));
        // The undecodable cover leaves its album without a URL entry.
        assertNull(urls.get("Ohne Bild"));
        List<Album> albums = new FeatureDatabase(app).loadAll();
        Album red = stored(albums, "Rote Sonne");
        assertEquals(path("Rock/Rot/cover.png"), red.getCoverPath());
        // For an all-red cover, the global mean and the first region mean are both pure red.
        assertEquals(asList(255f, 0f, 0f, 255f, 0f, 0f), red.getSamples().subList(0, 6));
        // All 32 * 32 = 1024 counted pixels fall in the top red bin, slot 499.
        assertEquals(32 * 32, red.getSamples().get(bin(7, 0, 0)), 0);
        assertEquals(32 * 32, stored(albums, "Blaues Meer").getSamples().get(bin(0, 0, 7)), 0);
        // An album without a usable cover stores the reference values instead of computed
        // features.
        assertEquals(ImageFeatures.getReferenceValues(), stored(albums, "Ohne Bild").getSamples());
    }

    @Test
    public void afterTheScanTheListsCarryTheStoredCovers() throws Exception {
        GlobalFragmentStarter main = main();
        // Before the scan ends, the first row shows no cover path.
        assertNull(((MediaInfo)titles(main).getAdapter().getItem(0)).getCoverPath());
        awaitScan(host, app, 4);
        // Names and artists are paired by index: ("Rote Sonne", "Die Roten") has a stored cover,
        // and ("Rote Sonne", "Gruenwald") has none.
        assertEquals(asList(path("Rock/Rot/cover.png"), null), MediaLibrary.getStoredUrls(app, new ArrayList<>(asList("Rote Sonne", "Rote Sonne")), new ArrayList<>(asList("Die Roten", "Gruenwald"))));
        for (MediaInfo song : MediaLibrary.getAllSongs(app)) assertEquals(new File(song.getPath()).getParent() + "/cover.png", song.getCoverPath());
        page(main, 4);
        ListView list = titles(main);
        ImageView cover = list.getAdapter().getView(0, null, list).findViewById(R.id.titel_liste_eintrag_design_albencover);
        assertEquals(path("Jazz/Blau/cover.png"), cover.getTag());
        // The bitmap arrives after the row view is built, so the test waits until its first pixel
        // is blue.
        host.waitFor(() -> ((BitmapDrawable)cover.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE);
        assertEquals(Color.BLUE, ((BitmapDrawable)cover.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void featuresAreThreeMeansThenFortyEightRegionMeansThenFiveHundredTwelveBins() {
        int w = 10, h = 8;
        int[] pixels = new int[w * h];
        for (int i = 0; i < h; i++) for (int j = 0; j < w; j++)
            pixels[i * w + j] = j >= 6 ? Color.BLUE : i < 2 && j < 2 ? Color.RED : Color.rgb(40, 80, 120);
        List<Float> f = ImageFeatures.computeFeatures(pixels, h, w);
        assertEquals(563, f.size());
        // Means over 80 pixels: red (4*255 + 44*40)/80 = 34.75, green 44*80/80 = 44, blue (32*255
        // + 44*120)/80 = 168.
        assertEquals(asList(34.75f, 44f, 168f), f.subList(0, 3));
        // Region k's mean sits at index 3 + 3k: region 0 is the red corner, regions 3 and 15
        // (indices 12 and 48) are all blue, and regions 1 and 12 have the plain colour.
        assertEquals(asList(255f, 0f, 0f), f.subList(3, 6));
        assertEquals(asList(40f, 80f, 120f), f.subList(6, 9));
        assertEquals(asList(0f, 0f, 255f), f.subList(12, 15));
        assertEquals(asList(40f, 80f, 120f), f.subList(39, 42));
        assertEquals(asList(0f, 0f, 255f), f.subList(48, 51));
        // Bin counts equal the pixel counts traced above: 4 red, 32 blue, and 44 in bin(1, 2, 3)
        // for rgb(40, 80, 120).
        assertEquals(4f, f.get(bin(7, 0, 0)), 0);
        assertEquals(32f, f.get(bin(0, 0, 7)), 0);
        assertEquals(44f, f.get(bin(1, 2, 3)), 0);
    }

    @Test
    public void colourScoresCountTheBinsNearTheColour() {
        // Each album has one nonzero bin. Against pure red the cases show that a bin two levels
        // off on every channel counts (5, 2, 2), while one that is three levels off on a single
        // channel does not, (4, 0, 0) and (7, 3, 0).
        ArrayList<Album> albums = new ArrayList<>(asList(album("A", "a", bin(7, 0, 0), 100), album("B", "b", bin(5, 2, 2), 100),
                album("C", "c", bin(4, 0, 0), 100), album("D", "d", bin(7, 3, 0), 100), album("E", "e", bin(7, 0, 0), 200)));
        List<Float> red = ImageFeatures.computeColorScores(albums, new int[] {255, 0, 0});
        float s = red.get(0);
        assertTrue(s > 0);
        // The score scales with the bin's count: E has 200 in the same bin as A's 100, so it
        // scores 2s.
        assertEquals(asList(s, s, 0f, 0f, 2 * s), red);
        ArrayList<Album> other = new ArrayList<>(asList(album("F", "f", bin(1, 4, 2), 100), album("G", "g", bin(5, 7, 0), 100),
                album("H", "h", bin(0, 6, 0), 100), album("I", "i", bin(3, 6, 3), 100)));
        assertEquals(asList(s, s, 0f, 0f), ImageFeatures.computeColorScores(other, new int[] {100, 200, 30}));
        // Black matches none of these four bins.
        assertEquals(asList(0f, 0f, 0f, 0f), ImageFeatures.computeColorScores(other, new int[] {0, 0, 0}));
    }

    @Test
    public void similarCoversComeClosestFirstAndColourMatchesBestFirst() {
        FeatureDatabase db = new FeatureDatabase(app);
        // Slot values: T has 10 and 50 in slots 0 and 1, N has 10 and no URL, U has 13, R has 10.
        db.saveAll(new ArrayList<>(asList(album("T", "t", 0, 10, 1, 50), album("N", null, 0, 10), album("U", "u", 0, 13), album("R", "r", 0, 10))));
        List<String> names = new ArrayList<>();
        List<Integer> distances = new ArrayList<>();
        for (Track t : ImageFeatures.getSimilarImages(app, "R", "x")) {
            names.add(t.getAlbumName());
            distances.add(t.getScore());
        }
        assertEquals(asList("R", "U", "T"), names);
        // Distances are squared differences: R to itself 0, U (13 - 10)^2 = 9, T 50^2 = 2500. N
        // equals R but has no URL, and it is left out.
        assertEquals(asList(0, 9, 2500), distances);
        db.reset();
        db.saveAll(new ArrayList<>(asList(album("Rot", "r", bin(7, 0, 0), 2000), album("Blau", "b", bin(0, 0, 7), 4000), album("Tiefrot", "t", bin(6, 1, 0), 4000), album("Blass", "p", bin(7, 0, 0), 1000))));
        List<String> red = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Track t : ImageFeatures.getSimilarByColor(app, new int[] {255, 0, 0})) {
            red.add(t.getAlbumName());
            scores.add(t.getScore());
        }
        // Results come best first by score, here the bin counts 4000 and 2000. Blau scores
        // nothing, and Blass, with 1000, is not returned.
        assertEquals(asList("Tiefrot", "Rot"), red);
        assertEquals(asList(4000, 2000), scores);
    }
}
