/*
 * Draws a horizontal saturation slider for one hue, with a strip of 100 colour cells running from
 * white to the full hue and a triangular handle below it. setAvailableWidth sets how many pixels
 * each saturation step spans. buildGradient must run before the strip appears. Touches move the
 * handle and report hue and saturation to the hosting activity, which must be a
 * VisualisierungNachFarbeSortierenFreieFarbauswahl.
 */
package de.meltevo.free.visualisierung.freiefarbauswahl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import de.meltevo.free.R;

import java.util.ArrayList;

public class SaturationBar extends View
{
	final int barHeight = 35;
	final int handleHeight = 50;
	
	/**
	 * Hue in degrees for Color.HSVToColor; a new value reaches the strip only after buildGradient
	 * runs again.
	 */
	int hue;
	int maxValue;
	
	/**
	 * Pixels per saturation step; the strip is 100 * scale pixels wide and starts at x = 30.
	 */
	int scale = 1;
	ArrayList< Paint > gradientPaints = new ArrayList< Paint >();

	/**
	 * Handle offset in pixels, from 0 to 100 * scale.
	 */
	int position = 0;
	Paint pointerPaint = new Paint();
	Path pointerPath = new Path();
	
	float touchX = 0;
	float touchY = 0;
	
	public SaturationBar( Context context )
	{
		super( context );
		
		maxValue = 100;
		
		hue = 0;
	}

	public void setAvailableWidth( int width )
	{
		// Integer division: width 160 to 259 gives scale 1, and 260 to 359 gives scale 2.
		// Position is later divided by scale, so width must be at least 160.
		scale = ( width - 60 ) / 100;
		// For width 300 the scale is 2, so maxValue is 200, the pixel span of the strip.
		maxValue = scale * 100;
	}
	
	public void layoutBelowSaturationText()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		
		params.addRule( RelativeLayout.CENTER_HORIZONTAL );
		params.setMargins( 10, 10, 10, 10 );
		params.addRule( RelativeLayout.BELOW, R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_saettigung_text );
		
		setLayoutParams( params );
	}
	
	public void setFarbwinkel( int winkel )
	{
		// Reports the new hue together with the saturation at the current handle; with scale 2 and
		// position 150, integer division gives 75, reported as 0.75.
		hue = winkel;
		
		VisualisierungNachFarbeSortierenFreieFarbauswahl visualisierung = ( VisualisierungNachFarbeSortierenFreieFarbauswahl ) getContext();
		
		visualisierung.onSaturationChanged( winkel, position / scale / 100f );
	}
	
	public void buildGradient()
	{
		// Cell i has saturation i / 100 at full value, so cell 0 is white and cell 99 is nearly
		// the pure hue.
		gradientPaints = new ArrayList< Paint >();
		
		for ( int i = 0; i < 100; ++i )
		{
			Paint p = new Paint();
			
			p.setColor( Color.HSVToColor( new float[]{ hue, i / 100f, 1 } ) );
			
			gradientPaints.add( p );
		}
	}
	
	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		
		// Until buildGradient has run the list is empty, and only the handle is drawn.
		if ( gradientPaints.size() == 100)
		{
			for ( int i = 0; i < 100; ++i )
			{
				// Cell i covers x from 30 + i * scale to 30 + (i + 1) * scale; with scale 2, cell
				// 10 spans 50 to 52.
				canvas.drawRect( ( i * scale ) + 30, 0, ( ( i + 1 ) * scale ) + 30, barHeight, gradientPaints.get( i ) );
			}
		}
		
		pointerPaint.setStrokeWidth( 4 );
		pointerPaint.setColor( Color.rgb( 255, 183, 77 ) );
		pointerPaint.setStyle( Paint.Style.FILL );
		pointerPaint.setAntiAlias( true );
		
		pointerPath.reset();
		
		// The tip sits at x = position + 30, the same offset as the strip, pointing up at y 65
		// with its base at y 115.
		pointerPath.moveTo( position + 30, barHeight + 30 );
		pointerPath.lineTo( position + 0, barHeight + 80 );
		pointerPath.lineTo( position + 60, barHeight + 80 );
		pointerPath.lineTo( position + 30, barHeight + 30 );
		
		pointerPath.close();
		
		canvas.drawPath( pointerPath, pointerPaint );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		int action = event.getAction();
		
		if ( event.getPointerCount() == 1 )
		{
			switch ( action )
			{
				case MotionEvent.ACTION_DOWN :
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_MOVE :
				{
					touchX = event.getX();
					touchY = event.getY();
					
					// Only touches between y 0 and 310 (35 + 50 + 225) move the handle; other
					// touches still report the unchanged value.
					if ( ( touchY >= 0 ) && ( touchY <= barHeight + handleHeight + 225 ) ) 
					{
						// Touch x is used directly as the offset, clamped to the strip; with scale
						// 2 a touch at x 250 gives 200.
						if ( touchX < 0 ) 
						{
							position = 0;
						}
						else if ( touchX > ( 100 * scale ) )
						{
							position = ( 100 * scale );
						}
						else
						{
							position = (int) ( touchX );
						}
					}
					
					VisualisierungNachFarbeSortierenFreieFarbauswahl visualisierung = ( VisualisierungNachFarbeSortierenFreieFarbauswahl ) getContext();
					
					visualisierung.onSaturationChanged( hue, position / scale / 100f );
					
					break;
				} 
			}
		}
		
		// Redraws and consumes every event, including multi-touch events, which change nothing.
		invalidate();
		
		return true;
	}
	
	public void setAktuellePosition( int position )
	{
		// Sets the handle without clamping and without reporting to the activity.
		this.position = position;
		
		invalidate();
	}
	
	public int getAktuellePosition()
	{
		return position;
	}
}
