/*
 * Contract for an album layout: VisualizationView calls init, resetRenderer, loadBitmaps,
 * getBorderWidths, then createRects with those widths; getItemIndex maps a hit rect to an album
 * and clampOffset keeps panning in bounds.
 */
package de.meltevo.free.visualisierung;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import de.meltevo.free.model.Album;

import java.util.ArrayList;

public interface Renderer {

    public void init(Context c, ArrayList<Album> items, int w, int h);

    public void resetRenderer();

    public Bitmap[] loadBitmaps(Resources resources);

    public int[] getBorderWidths();

    public Rect[] createRects(int borderWidths[]);

    public int getItemIndex(int index);

    public float[] clampOffset(Rect[] itemRects, int centerX, float offsetX, float offsetY, float panX, float panY, float scale, float centerY, int borderWidths[]);

}
