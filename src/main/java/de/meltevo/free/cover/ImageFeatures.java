/*
 * Turns album cover images into fixed-length feature vectors and ranks stored albums against a
 * chosen album or a chosen colour, using vectors loaded from FeatureDatabase. loadPixels decodes a
 * cover into an ARGB array with its size appended. computeFeatures reduces that array to global
 * colour means, means over a 4x4 grid and an 8x8x8 colour histogram, in that order.
 * getSimilarImages orders albums by squared distance to a reference album, while getSimilarByColor
 * sums histogram counts near a target colour and keeps the high scorers. The constants at the end
 * fix the vector layout shared by every method and the stored rows.
 */
package de.meltevo.free.cover;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import de.meltevo.free.model.Album;
import de.meltevo.free.model.Track;
import de.meltevo.free.start.GlobalFragmentStarter;
import de.meltevo.free.tools.MediaLibrary;
import de.meltevo.free.tools.PrefKeys;

import java.util.ArrayList;

public class ImageFeatures {
	
	/**
	 * Returns null when url is null or decoding fails. Otherwise the array holds width*height
	 * row-major pixels followed by the height and then the width; for example, a bitmap 200 wide
	 * and 150 high gives 30002 entries, with the height at index 30000 and the width at 30001.
	 */
	public static int[] loadPixels(Context context, String url) {
		int[] pixel = null;
		if(url != null) {
			Bitmap bm = MediaLibrary.decodeSampledFile(url, 200,200);
			if( bm != null) {
				pixel = new int[bm.getWidth()*bm.getHeight()+2];
   		        bm.getPixels(pixel,0,bm.getWidth(),0,0,bm.getWidth(),bm.getHeight());
				pixel[pixel.length-2] = bm.getHeight();
				pixel[pixel.length-1] = bm.getWidth();
			}
		}
		return pixel;
	}

	/**
	 * Copies the stored reference feature values into a new list in the same order.
	 */
	public static ArrayList<Float> getReferenceValues() {
		ArrayList<Float> array = new ArrayList<Float>();
		for(int i = 0; i < PrefKeys.referenceFeatures.length; i++) {
			array.add(PrefKeys.referenceFeatures[i]);
		}
		return array;
	}	
	
	/**
	 * Expects pixel to hold at least h*w ARGB values in row-major order, with h and w both at
	 * least abschnitte; smaller sizes make a cell size zero, and the integer division below
	 * throws. The result always has numFeatures entries.
	 */
	public static ArrayList<Float> computeFeatures(int[] pixel, int h, int w){
		
		float meanRed = 0.0f;
		float meanGreen = 0.0f;
		float meanBlue = 0.0f;
		
		float[][] partialMeanRed = new float[abschnitte][abschnitte];
		float[][] partialMeanGreen = new float[abschnitte][abschnitte];
		float[][] partialMeanBlue = new float[abschnitte][abschnitte];
		
		int[][][] cubes = new int[binsPerChannel][binsPerChannel][binsPerChannel];
		
		// Each grid cell is w/abschnitte by h/abschnitte pixels, and the remainders are added to
		// the last column and last row. For w = 202, cells are 50 wide and the overlap is 2, so
		// the last column spans 52 pixels.
		int endregionwidth = w / abschnitte;
		int endregionheight = h / abschnitte;
		
		int overlapheight= h % abschnitte;
		int overlapwidth= w % abschnitte;
		
		int red;
		int green;
		int blue;
		
		int whichHeight;
		int whichWidth;
		
		for( int i = 0; i < h; i++ ){
			for( int j = 0; j < w; j++ ){
				// Red comes from bits 16-23 of the packed int, green from 8-15 and blue from 0-7;
				// alpha is ignored.
				red = (pixel[i*w+j] >> 16) & 0xFF;
				green = (pixel[i*w+j] >> 8) & 0xFF;
				blue = pixel[i*w+j] & 0xFF;
				
				whichHeight = i/endregionheight;
				whichWidth = j/endregionwidth;
				
				meanRed += red;
				meanGreen += green;
				meanBlue += blue;
				
				// Pixels in the leftover strip compute index abschnitte and are folded into the
				// last cell. For example, column 200 of 202 gives 200/50 = 4, which becomes 3.
				if(whichHeight == abschnitte)
					whichHeight--;
				if(whichWidth == abschnitte)
					whichWidth--;
				
				partialMeanRed[whichHeight][whichWidth] += red;
				partialMeanGreen[whichHeight][whichWidth] += green;
				partialMeanBlue[whichHeight][whichWidth] += blue;
				
				// Each channel falls into bin value/32, so red 200, green 40 and blue 0 are
				// counted in cube [6][1][0].
				cubes[red/binSize][green/binSize][blue/binSize]++;
			}
		}
		meanRed /= pixel.length;
		meanGreen /= pixel.length;
		meanBlue /= pixel.length;
		
		for(int i = 0; i < partialMeanRed.length; i++)
		{
			for(int j = 0; j < partialMeanRed[i].length; j++)
			{
				// Each sum is divided by the pixel count of its own cell. Cells in the last row or
				// last column are larger by the remainder, and the bottom-right cell gets both
				// remainders.
				if((i == partialMeanRed.length-1) && (j == partialMeanRed[i].length-1))
				{
					partialMeanRed[i][j] /= ((endregionwidth+overlapwidth) * (endregionheight+overlapheight));
					partialMeanGreen[i][j] /= ((endregionwidth+overlapwidth) * (endregionheight+overlapheight));
					partialMeanBlue[i][j] /= ((endregionwidth+overlapwidth) * (endregionheight+overlapheight));
				}
				else if((i == partialMeanRed.length-1) && (j < partialMeanRed[i].length-1))
				{
					partialMeanRed[i][j] /= ((endregionheight+overlapheight) * endregionwidth);
					partialMeanGreen[i][j] /= ((endregionheight+overlapheight) * endregionwidth);
					partialMeanBlue[i][j] /= ((endregionheight+overlapheight) * endregionwidth);
				}
				else if((i < partialMeanRed.length-1) && (j == partialMeanRed[i].length-1))
				{
					partialMeanRed[i][j] /= ((endregionwidth+overlapwidth) * endregionheight);
					partialMeanGreen[i][j] /= ((endregionwidth+overlapwidth) * endregionheight);
					partialMeanBlue[i][j] /= ((endregionwidth+overlapwidth) * endregionheight);
				}
				else
				{
					partialMeanRed[i][j] /= (endregionwidth * endregionheight);
					partialMeanGreen[i][j] /= (endregionwidth * endregionheight);
					partialMeanBlue[i][j] /= (endregionwidth * endregionheight);
				}
			}
		}
		
		// Indexes 0-2 hold the global means and 3-50 the 16 cells row by row, each as red, green,
		// blue. Indexes 51-562 hold the histogram, with cube (r, g, b) at 51 + r*64 + g*8 + b.
		ArrayList<Float> features = new ArrayList<Float>();
		
		features.add(meanRed);
		features.add(meanGreen);
		features.add(meanBlue);
		
		for(int i = 0; i < partialMeanRed.length; i++)
		{
			for(int j = 0; j < partialMeanRed[i].length; j++)
			{
				features.add(partialMeanRed[i][j]);
				features.add(partialMeanGreen[i][j]);
				features.add(partialMeanBlue[i][j]);
			}
		}
		
		for(int i = 0; i < binsPerChannel; i++)
		{
			for(int j = 0; j < binsPerChannel; j++)
			{
				for(int k = 0; k < binsPerChannel; k++)
				{
					features.add((float) cubes[i][j][k]);
				}
			}
		}
		
		return features;
	}
	
	/**
	 * s is an RGB triple with components 0-255. Pure red, blue, green, yellow, white and black use
	 * preset lists of cube triples; any other colour selects every cube within two bins of its own
	 * on each channel. Each album's score is the sum of its histogram counts over the selected
	 * cubes, giving one score per album in data order.
	 */
	public static ArrayList<Float> computeColorScores(ArrayList<Album> data, int[] s) {
		ArrayList<Float> similarities = new ArrayList<Float>();
		int[] relRed = null;
		int[] relGreen = null;
		int[] relBlue = null;
		int[][] cubes = new int[0][0];
		
		if( s[0] == 255 && s[1] == 0 && s[2] == 0)
		{
			cubes = PrefKeys.redCubes;
		}
		else if(s[0] == 0 && s[1] == 0 && s[2] == 255)
		{
			cubes = PrefKeys.blueCubes;
		}
		else if(s[0] == 0 && s[1] == 255 && s[2] == 0) {
			cubes = PrefKeys.greenCubes;
		}
		else if(s[0] == 255 && s[1] == 255 && s[2] == 0)
		{
			cubes = PrefKeys.yellowCubes;
		}
		else if(s[0] == 255 && s[1] == 255 && s[2] == 255)
		{
			cubes = PrefKeys.whiteCubes;
		}
		else if(s[0] == 0 && s[1] == 0 && s[2] == 0)
		{
			cubes = PrefKeys.blackCubes;
		}
		else
		{
			// Each channel's neighbour range is clipped to 0-7: bin 3 gives 1 through 5, bin 6
			// gives 4 through 7, and bin 7 gives 5, 6, 7. The cube count therefore ranges from 27
			// to 125.
			int[] quantColor = {s[0] / binSize, s[1] / binSize, s[2] / binSize};
			
			if(quantColor[0] > 5) {
				if( quantColor[0] == 7) {
					relRed = new int[]{5, 6, 7};
				}
				else relRed = new int[]{4, 5, 6, 7};
			}
			else if( quantColor[0] < 2) {
				if(quantColor[0] == 0) {
					relRed = new int[]{0, 1, 2};
				}
				else relRed = new int[]{0, 1, 2, 3};
			}
			else {
				relRed= new int[]{quantColor[0]-2,quantColor[0]-1,quantColor[0],quantColor[0]+1,quantColor[0]+2};
			}
				
			if(quantColor[1] > 5) {
				if(quantColor[1] == 7) {
					relGreen = new int[]{5, 6, 7};
				}
				else relGreen = new int[]{4, 5, 6, 7};
			}
			else if(quantColor[1] < 2) {
				if(quantColor[1] == 0) {
					relGreen = new int[]{0, 1, 2};
				}
				else relGreen = new int[]{0, 1, 2, 3};
			}
			else {
				relGreen = new int[]{quantColor[1]-2,quantColor[1]-1,quantColor[1],quantColor[1]+1,quantColor[1]+2};
			}
				
			if(quantColor[2] > 5) {
				if(quantColor[2] == 7) {
					relBlue = new int[]{5, 6, 7};
				}
				else relBlue = new int[]{4, 5, 6, 7};
			}
			else if(quantColor[2] < 2) {
				if(quantColor[2] == 0) {
					relBlue = new int[]{0, 1, 2};
				}
				else relBlue = new int[]{0, 1, 2, 3};
			}
			else {
				relBlue = new int[]{quantColor[2]-2,quantColor[2]-1,quantColor[2],quantColor[2]+1,quantColor[2]+2};
			}
			cubes = new int[relRed.length*relGreen.length*relBlue.length][3];
			int k = 0;
			for (int i = 0; i < relRed.length; i++) {
				for (int j = 0; j < relGreen.length; j++) {
					for (int l = 0; l < relBlue.length; l++) {
						cubes[k][0] = relRed[i];
						cubes[k][1] = relGreen[j];
						cubes[k][2] = relBlue[l];
						k++;
					}
				}
			}
		}
		
		int start;
		int pos;
		
		for (int i = 0; i < data.size(); i++)
		{		
			similarities.add(0f);
			
			for (int j = 0; j < cubes.length; j++) {
				
				// histogram bins follow the 3 global and 48 regional means
				start = 51+cubes[j][0]*8*8 + cubes[j][1]*8;
				// For cube (7, 0, 0) this reads index 51 + 448 = 499.
				pos = start + cubes[j][2];
				similarities.set(i, similarities.get(i)+data.get(i).getSamples().get(pos));
			}
		}
	return similarities;
	}
	
	/**
	 * Returns the sum of squared differences over the length of images1; images2 must be at least
	 * as long.
	 */
	public static final float squaredDistance(ArrayList<Float> images1, ArrayList<Float> images2)
	{
		float squaredDistance = 0.0f;
		
		for(int i = 0; i < images1.size(); i++)
		{
			squaredDistance += (images1.get(i) - images2.get(i)) *
							   (images1.get(i) - images2.get(i));
		}
		Math.sqrt(squaredDistance);
		
		return squaredDistance;
	}
	
	
	/**
	 * The album/interpret pair must be stored, otherwise referenz stays -1 and data.get(-1)
	 * throws. Candidates are the albums with a cover path; if the reference has none, it is
	 * appended so it can still be compared. The result holds one Track per candidate, ascending by
	 * truncated squared distance.
	 */
	public static ArrayList<Track> getSimilarImages(Context context, String album, String interpret) {
		FeatureDatabase db = new FeatureDatabase(context);
		ArrayList<Album> data = db.loadAll();
		int referenz = -1;
		ArrayList<Album> candidates = new ArrayList<Album>();
		for (int i = 0; i < data.size(); i++) {
			if( data.get(i).getCoverPath() != null ) {
				candidates.add(data.get(i));
			}
			if( data.get(i).getInterpret().equals(interpret) &&
		    	data.get(i).getAlbumName().equals(album) ) {
				referenz = i;
			}
		}
		int me = 0;
		// me ends equal to candidates.size() when the reference was left out for a null cover
		// path.
		for ( me = 0; me < candidates.size() && !(candidates.get(me).getAlbumName().equals(album) &&
				     candidates.get(me).getInterpret().equals(interpret)); me++ )
		          ;
		boolean contain = me != candidates.size();
		if(!contain) {
		    	candidates.add(data.get(referenz));
		    	me = candidates.size()-1;
		}
		
		ArrayList<Track> distances = new ArrayList<Track>();
		for (int i = 0; i < candidates.size(); i++) {
			if(i != me) {	
				float x = squaredDistance(candidates.get(i).getSamples(), candidates.get(me).getSamples());
				// The distance is truncated to int and kept as the Track's score, which
				// sortByDistance uses as the key.
				distances.add(new Track(candidates.get(i).getAlbumName(),candidates.get(i).getInterpret(),candidates.get(i).getSampleTitle(),(int) x,candidates.get(i).getCoverPath()));	
			}
			else {
				// The reference itself gets score 0, so it sorts ahead of every candidate with a
				// larger distance.
				distances.add(new Track(album,interpret, candidates.get(i).getSampleTitle(),0,candidates.get(i).getCoverPath()));
			}
		}
		return  sortByDistance(distances);
	}
	
	/**
	 * Sorts in place, ascending by getScore. Equal values keep their order because only
	 * strictly greater values are swapped.
	 */
	public static ArrayList<Track> sortByDistance(ArrayList<Track> distances)
	{
		Track h;
		
		// Each pass moves the largest score among the first i entries to index i-1, so the scanned
		// range shrinks by one per pass.
		for(int i = distances.size(); i > 1; i--)
		{
			for(int j = 0; j < i-1; j++)
			{
				if (distances.get(j).getScore() > distances.get(j+1).getScore())
				{
					h = distances.get(j);
					distances.set(j, distances.get(j+1));
					distances.set(j+1, h);
				}
			}
		}
		return distances;
	}
	
	/**
	 * color is an RGB triple, as for computeColorScores. context must be an Activity, because an
	 * empty result posts a toast through runOnUiThread and the method then returns null, so
	 * callers must check for null. Otherwise the qualifying albums come back sorted by score,
	 * highest first.
	 */
	public static ArrayList<Track> getSimilarByColor(final Context context, int[] color) {
		FeatureDatabase db = new FeatureDatabase(context);
		ArrayList<Album> data = db.loadAll();
		ArrayList<Float> colorScores = computeColorScores(data,color);
		ArrayList<Track> result = new ArrayList<Track>();
		for(int i = 0; i < colorScores.size(); i++) {
			// Only albums whose summed bin count exceeds 1250 qualify. The rounded sum becomes
			// the Track's score.
			if(colorScores.get(i)>1250) {
				result.add(new Track(data.get(i).getAlbumName(),data.get(i).getInterpret(),data.get(i).getSampleTitle(),Math.round(colorScores.get(i)),data.get(i).getCoverPath()));
			}
		}
		if(result.size() == 0) {
			Thread t = new Thread() {
				@Override
				public void run() {
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The toast appears only when context's class is exactly
							// GlobalFragmentStarter; for any other Activity nothing is shown.
							if (context.getClass() == GlobalFragmentStarter.class) {
								((GlobalFragmentStarter) context).showNoImagesToast();
							}
						}
					});
				}
			};
			t.start();
			
		    result = null;
		}
		else {
			// Same pass structure as sortByDistance, but it swaps on smaller scores, which gives
			// descending order.
			for(int i = result.size(); i > 1; i--)
			{
				for(int j = 0; j < i-1; j++)
				{
					if (result.get(j).getScore() < result.get(j+1).getScore())
					{
						Track h = result.get(j);
						result.set(j, result.get(j+1));
						result.set(j+1, h);
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * 256/8 = 32 values per bin, so every channel value 0-255 lands in bins 0-7, matching
	 * binsPerChannel.
	 */
	public static final int binSize = 256/8;
	public static final int abschnitte = 4;
	public static final int binsPerChannel = 8;
	
	public static final int numRGBmeans = 3;
	public static final int numSampleColor = 3 * abschnitte * abschnitte;
	public static final int numBins = binsPerChannel*binsPerChannel*binsPerChannel;
	/**
	 * 3 + 48 + 512 = 563 values per album. FeatureDatabase stores and reads this many rows per
	 * album, and the histogram offset 51 in computeColorScores equals numRGBmeans +
	 * numSampleColor.
	 */
	public static final int numFeatures = numRGBmeans + numSampleColor + numBins;
}
