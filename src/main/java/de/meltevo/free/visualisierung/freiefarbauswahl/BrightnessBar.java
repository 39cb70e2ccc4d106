/*
 * Draws a 100-step brightness strip for the current hue and saturation with a triangular pointer,
 * and turns single-finger touches into a pointer position in pixels. setAvailableWidth fixes the
 * pixels per step, and buildSwatches must run after hue or saturation change to recolor the strip.
 * Each touch and each setSaettigung call pushes hue, saturation and the quantized brightness to
 * the hosting activity, which the code assumes getContext returns.
 */
package de.meltevo.free.visualisierung.freiefarbauswahl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.meltevo.free.R;

import java.util.ArrayList;

// View for the brightness bar
public class BrightnessBar extends View {

    /**
     * Pixels per brightness step; stays 1 until setAvailableWidth runs, and must stay above zero
     * because brightness is computed as position/scale.
     */
    int scale = 1;

    final int barHeight = 35;
    final int pointerSize = 50;
    ArrayList<Paint> swatches = new ArrayList<Paint>();

    int position = 0;
    int maxValue = 100;

    Paint pointerPaint = new Paint();
    Path pointerPath = new Path();

    float touchX = 0f;
    float touchY = 0f;

    // current hue and saturation values
    int hue = 0;
    float saturation = 1;

    public BrightnessBar(Context context) {
        super(context);
    }

    // set screen width to stretch bar...
    public void setAvailableWidth(int width) {
        // Integer division leaves a 30-pixel margin on each side; for width 1080, (1080-60)/100 =
        // 10 pixels per step and maxValue 1000. A width below 160 makes scale 0.
        this.scale = (width - 60) / 100;
        this.maxValue = this.scale * 100;
    }

    // layout
    public void setupLayout() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        lp.setMargins(10, 10, 10, 10);

        lp.addRule(RelativeLayout.BELOW, R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_helligkeit_text);

        setLayoutParams(lp);
    }

    // set current hue value
    public void setFarbwinkel(int hue) {
        this.hue = hue;
    }

    // set current saturation value
    public void setSaettigung(float saturation) {
        // Does not rebuild the swatches; onSaturationChanged calls buildSwatches afterwards.
        this.saturation = saturation;
        ((VisualisierungNachFarbeSortierenFreieFarbauswahl) getContext()).updatePreview(hue, saturation, (position/scale / 100f));
    }

    // get current hue value
    public int getFarbwinkel() {
        return this.hue;
    }

    // get current saturation value
    public float getSaettigung() { return this.saturation; }

    // get current selected brightness
    public float getHelligkeit() {
        // position/scale is integer division before dividing by 100f, so the result moves in 0.01
        // steps: position 537 with scale 10 gives 53, then 0.53.
        return (this.position/scale / 100f);
    }

    // build swatches from hue and saturation
    public void buildSwatches() {
        this.swatches.clear();
        // Swatch i has brightness i/100, so the first is black and the last reaches 0.99, not 1.
        for (int i = 0; i < 100; i++) {
            Paint p = new Paint();
            p.setColor(Color.HSVToColor(new float[]{hue, saturation, i / 100f}));
            swatches.add(p);
        }
    }

    // custom draw method
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips the strip until buildSwatches has filled all 100 paints.
        if (swatches.size() == 100) {
            // draw all swatches of list
            for (int i = 0; i < 100; i++) {
                // Each swatch is scale pixels wide starting at x = 30; with scale 10, swatch 53
                // covers 560 to 570.
                canvas.drawRect((i*scale)+30, 0, (i+1)*scale+30, barHeight, swatches.get(i));
            }
        }

        this.pointerPaint.setStrokeWidth(4);
        this.pointerPaint.setColor(Color.rgb(255, 183, 77));
        this.pointerPaint.setStyle(Paint.Style.FILL);
        this.pointerPaint.setAntiAlias(true);


        // Triangle with its apex at position+30, y 65, and a 60-pixel base at y 115, drawn below
        // the 35-pixel strip.
        this.pointerPath.reset();
        this.pointerPath.moveTo(position+30,65);
        this.pointerPath.lineTo(position,115);
        this.pointerPath.lineTo(position+pointerSize+10,115);
        this.pointerPath.lineTo(position+30,65);
        this.pointerPath.close();

        canvas.drawPath(this.pointerPath, pointerPaint);
    }




    // custom touch listener
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (event.getPointerCount() == 1) {
            switch(action) {
                // No case breaks, so DOWN and UP fall through into the MOVE handling and every
                // single-finger event moves the pointer.
                case MotionEvent.ACTION_DOWN: {
                    // handled together with ACTION_MOVE
                }

                case MotionEvent.ACTION_UP: {
                    // handled together with ACTION_MOVE
                }


                case MotionEvent.ACTION_MOVE: {
                    // Only touches with y between 0 and 310 move the pointer; x is clamped to
                    // 0..scale*100, and the preview below is updated even when y is outside.
                    this.touchX = event.getX();
                    this.touchY = event.getY();

                    // check if the touch was within the pointer area
                    if (touchY >= 0 && touchY <= 310) {

                        // update position within the bar
                        if (touchX < 0) {
                            position = 0;
                        } else if (touchX > scale * 100) {
                            position = scale * 100;
                        } else {
                            position = (int) touchX;
                        }
                    }
                    ((VisualisierungNachFarbeSortierenFreieFarbauswahl) getContext()).updatePreview(hue, saturation, (position / scale / 100f));

                }
            }
        }

        this.invalidate();
        return true;
    }

    /**
     * Takes a pixel position, not a brightness; callers multiply the brightness by 100 and by
     * scale first.
     */
    public void setAktuellePosition(int position) {
        this.position = position;
        this.invalidate();
    }

    public int getAktuellePosition() {
        return this.position;
    }

}
