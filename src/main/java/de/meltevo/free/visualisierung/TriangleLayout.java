/*
 * Lays the albums out as a centered triangle of square cells behind the Renderer interface, with
 * one cell in the first row and one more in each row below it. init stores the view size and
 * items. resetRenderer counts the rows, records where the last two rows begin and end, and derives
 * the cell size from the shorter side of the view; createRects, getBorderWidths and loadBitmaps
 * work from that cell size. clampOffset uses the recorded indices to find the widest row's edges
 * and returns pan offsets that keep the zoomed triangle within the margins.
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

public class TriangleLayout implements Renderer {
	int width, height, cellSize = 0, rowCount = 0, count, prevRowEnd = 0, lastRowStart = -1;
	ArrayList<Album> items;

	@Override
	public void init(Context context, ArrayList<Album> items, int width, int height) {
		this.width = width;
		this.height = height;
		this.count = items.size();
		this.items = items;
	}

	@Override
	public void resetRenderer() {
		// rowStart is the index of the current row's first item, so row r starts at
		// r*(r+1)/2. For 5 items the rows are [0], [1,2], [3,4]; rowCount ends at 3, prevRowEnd
		// at 2 (the end of the row before the last) and lastRowStart at 3 (the start of the last
		// row).
		this.rowCount = 0;
		int rowStart = 0;
		
		while(rowStart < count) {
			if(rowStart + this.rowCount + 1 >= count) {
				prevRowEnd = rowStart - 1;
				lastRowStart = prevRowEnd + 1;
				if(prevRowEnd == -1) prevRowEnd = 0;
			}
			rowStart += this.rowCount + 1;
			this.rowCount++;
		}

		// The shorter side must hold rowCount cells. In a 300 by 500 view with 5 items there are 3
		// rows, so cellSize is 100.
		if(this.width < this.height) {
			this.cellSize = this.width / this.rowCount;
		} else {
			this.cellSize = this.height / this.rowCount;
		}
	}
	
	@Override
	public Bitmap[] loadBitmaps(Resources resources) {
		Bitmap[] bitmaps = new Bitmap[count];
		// Covers are decoded at cellSize, so this depends on resetRenderer having run; albums
		// without a path share one default bitmap.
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
		// The horizontal center is half the shorter side rather than half the width, and
		// borderWidth[0] is not used for horizontal placement.
		int cHalf = this.cellSize / 2, center = 0;
		
		if(this.width < this.height) {
			center = this.width / 2;
		}
		else {
			center = this.height / 2;
		}
		
		Rect[] rects = new Rect[this.count];
		
		// Here rows count from 1 to rowCount and row r holds r cells, so row 0 adds nothing. The
		// bound on i leaves the last row partly empty when the items run out.
		for(int row = 0, i = 0; row < this.rowCount + 1; row++) {
			for(int cell = 0; cell < row; cell++) {
				if(i < rects.length) {
					rects[i] = new Rect();
					// With cellSize 100 and center 150, row 2 starts its cells at 50 and 150 and
					// spans 50 to 250 around the center. The top is borderWidth[1] + cellSize*row,
					// so the first row begins one cell below borderWidth[1].
					rects[i].left  = center - row * cHalf + this.cellSize * cell;
					rects[i].right = rects[i].left + this.cellSize;
					rects[i].top   = borderWidth[1] + this.cellSize * row;
					rects[i].bottom= rects[i].top + this.cellSize;
					
					i += 1;
				}
			}
		}
		
		return rects;
	}
	
	@Override
	public int[] getBorderWidths() {
		int[] borderWidth = new int[4];
		// For 300 by 500 with 3 rows of side 100, the margins are 0 horizontally and 100
		// vertically.
		borderWidth[0] = (this.width - this.cellSize * this.rowCount) / 2;
		borderWidth[1] = (this.height - this.cellSize * this.rowCount) / 2;
		borderWidth[2] = borderWidth[0];
		borderWidth[3] = borderWidth[1];
		
		return borderWidth;
	}
	
	@Override
	public float[] clampOffset(Rect[] rects, int screenCenterX, float xExtraOffset, float yExtraOffset, float touchOffsetX, float touchOffsetY, float scalar, float screenCenterY, int[] borderWidth) {
		// The left edge is the start of the last row. The right edge is the rightmost of the end of
		// the row before it and the last item, since the last row may be partial or full.
		// resetRenderer must run first, because lastRowStart starts at -1.
		int contentRight = Math.max(rects[prevRowEnd].right, rects[rects.length - 1].right);
		float left = rects[this.lastRowStart].left; 
		float right = contentRight;
		float top = rects[0].top;
		float bottom = rects[rects.length - 1].bottom;		
		
		float distCorrL, distCorrR, dist;
		float touchDistL, touchDistR, touchDistT, touchDistB;
	
		// Both branches give center minus or plus dist*scalar, the edge position after zooming
		// around the screen center; for example, center 150, left 50 and scalar 2 give -50.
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
	
		// When the zoomed left edge is inside the margin, xExtraOffset is set so that the offset,
		// touchOffsetX and the zoomed edge add up to borderWidth[0]. The right check comes later
		// and overrides it when both apply, and the bottom check likewise overrides the top.
		if(left > borderWidth[0]) {
			if(rects[this.lastRowStart].left > screenCenterX) {
				dist = rects[this.lastRowStart].left - screenCenterX;
				distCorrL = (dist * scalar) - dist;
				xExtraOffset = distCorrL + rects[this.lastRowStart].left + touchOffsetX - borderWidth[0];
			}
			else {
				distCorrL = screenCenterX - rects[this.lastRowStart].left;
				distCorrR = distCorrL * scalar;
				distCorrL = distCorrR - distCorrL;
				xExtraOffset = rects[this.lastRowStart].left - distCorrL + touchOffsetX - borderWidth[0];
			}
			
			xExtraOffset = xExtraOffset * -1;
		}
		
		if(right < this.width - borderWidth[2]) {
			if(contentRight > screenCenterX) {
				dist = contentRight - screenCenterX;
				distCorrL = (dist * scalar) - dist;
				xExtraOffset = distCorrL + contentRight + touchOffsetX + borderWidth[2] - this.width;
			}
			else {
				distCorrL = screenCenterX - contentRight;
				distCorrR = distCorrL * scalar;
				distCorrL = distCorrR - distCorrL;
				xExtraOffset = contentRight - distCorrL + touchOffsetX + borderWidth[2] - this.width;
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
