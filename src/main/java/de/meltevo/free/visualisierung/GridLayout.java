/*
 * Lays the albums out as a grid of equal square cells behind the Renderer interface. init stores
 * the view size and items. resetRenderer then picks the largest cell side that still fits every
 * item and drops unused rows. getBorderWidths, createRects and loadBitmaps all build on that
 * result, and clampOffset turns the zoom factor and pan offsets into new offsets that stop the
 * zoomed grid's edges moving inside the margins. resetRenderer has to run after init and before
 * the other methods, because they read cellSize, columns, rows and lastIndex.
 */
package de.meltevo.free.visualisierung;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import de.meltevo.free.R;
import de.meltevo.free.model.Album;
import de.meltevo.free.tools.MediaLibrary;

import java.util.ArrayList;

public class GridLayout implements Renderer {
	int width, height, cellSize = 0, columns = 1, rows = 1, count;
	/**
	 * Index of the last cell in the first row, which clampOffset uses for the right edge; it stays
	 * -1 until resetRenderer runs.
	 */
	private int lastIndex = -1;
	ArrayList<Album> items;
	
	@Override
	public void init(Context context, ArrayList<Album> items, int width,
			int height) {
		this.width = width;
		this.height = height;
		this.count = items.size();
		this.items = items;
	}

	@Override
	public void resetRenderer() {
		int columnCount, rowCount;
		// A side above the square root of the area per item gives fewer than count cells, since
		// (width/s)*(height/s) is at most width*height/s², so the search stops there.
		int maxSide = (int)Math.sqrt((this.width * this.height) / this.count);
		// Grows the side until the grid no longer holds every item. For a 300 by 300 view with 6
		// items, side 100 gives 3*3=9 cells, which fit, while side 101 gives 2*2=4 and breaks,
		// leaving cellSize 100, 3 columns and 3 rows.
		for(int i = 1; i <= maxSide; i++) {
			columnCount = this.width / i;
			rowCount = this.height / i;
			
			if(rowCount * columnCount >= this.count) {
				this.cellSize = i;
				this.columns = columnCount;
				this.rows = rowCount;
			} 
			else {
				break;
			}
		}
		
		// Kleinste Zeilenzahl suchen, die noch alle Einträge aufnimmt
		int neededRows = this.rows;
		// Continuing the example, 3 rows hold 9 cells and 2 rows still hold 6, so rows drops to 2.
		// The loop stops at two rows and never tests fewer.
		for(int i = 0; i < this.rows - 1; i += 1) {
			if((this.rows - i) * this.columns >= this.count) {
				neededRows = this.rows - i;
			} 
			else {
				break;
			}
		}
		this.rows = neededRows;
		this.lastIndex = this.columns - 1;
		// In a 1000 by 100 view with 3 items there are 10 columns in one row, so lastIndex would
		// be 9; it is clamped to 2 so the right edge is the last real item.
		if(this.rows == 1 && this.lastIndex >= this.count) this.lastIndex = this.count - 1;
	}

	@Override
	public Bitmap[] loadBitmaps(Resources resources) {
		// Covers are decoded at cellSize. Each album without a path shares the one default bitmap
		// decoded here.
		Bitmap[] bitmaps = new Bitmap[count];
		Bitmap standardCover = MediaLibrary.decodeSampledResource(resources, R.drawable.global_standardcover, this.cellSize, this.cellSize);
		
		if(bitmaps.length > 0 && this.items.size() > 0) {
			for(int j = 0; j < bitmaps.length; j += 1) {
				if(this.items.get(j).getCoverPath() != null) {
					bitmaps[j] = MediaLibrary.decodeSampledFile(this.items.get(j).getCoverPath(), this.cellSize, this.cellSize);
				} else {
					bitmaps[j] = standardCover;
				}
			}
		}
		
		return bitmaps;
	}
	
	@Override
	public Rect[] createRects(int[] borderWidth) {
		Rect[] rects = new Rect[this.count];
		
		for(int i = 0; i < rects.length; i += 1) {
			// Fills cells in row-major order: with 3 columns, item 4 lands in column 1 of row 1.
			// Because getBorderWidths returns equal left and right margins, each rect stays
			// exactly cellSize wide.
			int column = i % columns;
			int row = i / columns;
			
			rects[i] = new Rect(cellSize * column + borderWidth[0], cellSize * row + borderWidth[1], (1 + column) * cellSize + borderWidth[2], (1 + row) * cellSize + borderWidth[3]);
		}

		return rects;
	}
	
	@Override
	public int[] getBorderWidths() {
		// For 300 by 300 with 3 columns, 2 rows and side 100, remX is 0 and remY is 100, giving 50
		// above and 50 below.
		int remX = this.width - (this.columns * this.cellSize);
		int remY = this.height - (this.rows * this.cellSize);
		int[] borderWidth = new int[4];
		borderWidth[0] = remX / 2;
		borderWidth[1] = remY / 2;
		borderWidth[2] = borderWidth[0];
		borderWidth[3] = borderWidth[1];
		
		return borderWidth;
	}
	
	@Override
	public float[] clampOffset(Rect[] rects, int screenCenterX, float xExtraOffset, float yExtraOffset, float touchOffsetX, float touchOffsetY, float scalar, float screenCenterY, int[] borderWidth) {
		float left = rects[0].left; 
		float right = rects[this.lastIndex].right;
		float top = rects[0].top;
		float bottom = rects[rects.length - 1].bottom;	
		
		float distCorrL, distCorrR, dist;
		float touchDistL, touchDistR, touchDistT, touchDistB;
	
		// Both branches give center minus or plus dist*scalar, which is where the edge lands after
		// zooming around the screen center. For example, center 150, left 50 and scalar 2 give
		// -50.
		if(left < screenCenterX) {
			dist = screenCenterX - left;
			distCorrL = (dist * scalar) - dist;
			touchDistL = left - distCorrL;
		}
		else {
			dist = left - screenCenterX;
			distCorrL = (dist * scalar) - dist;
			touchDistL = left + distCorrL;
		}
		
		left = xExtraOffset + touchOffsetX + touchDistL;
		
		if(right < screenCenterX) {
			dist = screenCenterX - right;
			distCorrR = (dist * scalar) - dist;
			touchDistR = right - distCorrR;
		}
		else {
			dist = right - screenCenterX;
			distCorrR = (dist * scalar) - dist;
			touchDistR = right + distCorrR;
		}
		
		right = xExtraOffset + touchOffsetX + touchDistR;
		
		if(top < screenCenterY) {
			dist = screenCenterY - top;
			distCorrL = (dist * scalar) - dist;
			touchDistT = top - distCorrL;
		}
		else {
			dist = top - screenCenterY;
			distCorrL = (dist * scalar) - dist;
			touchDistT = top + distCorrL;
		}
		
		top = yExtraOffset + touchOffsetY + touchDistT;
		
		if(bottom < screenCenterY) {
			dist = screenCenterY - bottom;
			distCorrR = (dist * scalar) - dist;
			touchDistB = bottom - distCorrR;
		}
		else {
			dist = bottom - screenCenterY;
			distCorrR = (dist * scalar) - dist;
			touchDistB = bottom + distCorrR;

		}
		
		bottom = yExtraOffset + touchOffsetY + touchDistB;
	
		// When the zoomed left edge sits inside the margin, xExtraOffset is rewritten so that
		// xExtraOffset + touchOffsetX + the zoomed left equals borderWidth[0]. The right check
		// runs afterwards and wins when both apply; likewise the bottom check wins over the top.
		if(left > borderWidth[0]) {
			if(rects[0].left > screenCenterX) {
				dist = rects[0].left - screenCenterX;
				distCorrL = (dist * scalar) - dist;
				xExtraOffset = distCorrL + rects[0].left + touchOffsetX - borderWidth[0];
			}
			else {
				distCorrL = screenCenterX - rects[0].left;
				distCorrR = distCorrL * scalar;
				distCorrL = distCorrR - distCorrL;
				xExtraOffset = rects[0].left - distCorrL + touchOffsetX - borderWidth[0];
			}
			
			xExtraOffset = xExtraOffset * -1;
		}
		
		if(right < this.width - borderWidth[2]) {
			if(rects[this.lastIndex].right > screenCenterX) {
				dist = rects[this.lastIndex].right - screenCenterX;
				distCorrL = (dist * scalar) - dist;
				xExtraOffset = distCorrL + rects[this.lastIndex].right + touchOffsetX + borderWidth[2] - this.width;
			}
			else {
				distCorrL = screenCenterX - rects[this.lastIndex].right;
				distCorrR = distCorrL * scalar;
				distCorrL = distCorrR - distCorrL;
				xExtraOffset = rects[this.lastIndex].right - distCorrL + touchOffsetX + borderWidth[2] - this.width;
			}
			
			xExtraOffset = xExtraOffset * -1;
		}
		
		if(top > borderWidth[1]) {
			if(rects[0].top > screenCenterY) {
				dist = rects[0].top - screenCenterY;
				distCorrL = (dist * scalar) - dist;
				yExtraOffset = distCorrL + rects[0].top + touchOffsetY - borderWidth[1];
			}
			else {
				distCorrL = screenCenterY - rects[0].top;
				distCorrR = distCorrL * scalar;
				distCorrL = distCorrR - distCorrL;
				yExtraOffset = rects[0].top - distCorrL + touchOffsetY - borderWidth[1];
			}
			
			yExtraOffset = yExtraOffset * -1;
		}

		if(bottom < this.height - borderWidth[3]) {
			if(rects[rects.length - 1].bottom > screenCenterY) {
				dist = rects[rects.length - 1].bottom - screenCenterY;
				distCorrL = (dist * scalar) - dist;
				
				yExtraOffset = distCorrL + rects[rects.length - 1].bottom + touchOffsetY + borderWidth[3] - this.height;
			}
			else {
				distCorrL = screenCenterY - rects[rects.length - 1].bottom;
				distCorrR = distCorrL * scalar;
				distCorrL = distCorrR - distCorrL;
				
				yExtraOffset = rects[rects.length - 1].bottom - distCorrL + touchOffsetY + borderWidth[3] - this.height;
			}
			
			yExtraOffset = yExtraOffset * -1;
		}
		
		return new float[] {xExtraOffset, yExtraOffset};	
	}
	
	@Override
	public int getItemIndex(int index) {
		return index;
	}
}
