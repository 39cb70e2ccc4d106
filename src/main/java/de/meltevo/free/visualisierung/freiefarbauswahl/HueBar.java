/*
 * Draws a 360-step hue strip at full saturation and brightness with a triangular pointer, and maps
 * single-finger touches to a pointer position in pixels. The constructor sets the layout and
 * builds the swatches once, and setAvailableWidth fixes pixels per degree. Each touch reports the
 * hue in whole degrees to the hosting activity's onHueChanged, which the code assumes getContext
 * returns.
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

// View for the hue bar
public class HueBar extends View {

    // scale to stretch bar to given width...
    int scale = 1;

    final int barHeight = 35;
    final int pointerSize = 50;
    ArrayList<Paint> swatches;

    int position = 0;
    int maxValue = 360;

    Paint pointerPaint = new Paint();
    Path pointerPath = new Path();

    float touchX = 0f;
    float touchY = 0f;

    public HueBar(Context context) {
        super(context);
        setupLayout();
        buildSwatches();
    }

    // set screen width to stretch bar...
    public void setAvailableWidth(int width) {
        // Integer division with a 30-pixel margin each side; width 1080 gives (1080-60)/360 = 2
        // pixels per degree and maxValue 720. A width below 420 makes scale 0, which the hue
        // division position/scale cannot take.
        this.scale = (width - 60) / 360;
        this.maxValue = this.scale * 360;
    }

    // layout
    private void setupLayout() {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        lp.setMargins(10, 10, 10, 10);

        lp.addRule(RelativeLayout.BELOW, R.id.visualisierung_nach_farbe_sortieren_freie_farbauswahl_grundfarbe_text);

        setLayoutParams(lp);
    }

    // generate a swatch list
    private void buildSwatches() {
        this.swatches = new ArrayList<Paint>();

        // generate swatches for all hues
        for (int i = 0; i < 360; i++) {
            Paint p = new Paint();
            // Swatch i is hue i degrees at saturation 1 and value 1; the strip never changes after
            // construction.
            p.setColor(Color.HSVToColor(new float[]{i, 1, 1}));
            swatches.add(p);
        }
    }

    // custom draw method
    protected void onDraw(Canvas canvas) {


        // draw all swatches of list
        for (int i = 0; i < 360; i++) {
            // Each swatch is scale pixels wide from x = 30, so with scale 2 hue 200 covers 430 to
            // 432.
            canvas.drawRect((i*scale)+30, 0, (i+1)*scale+30, barHeight, swatches.get(i));
        }

        this.pointerPaint.setStrokeWidth(4);
        this.pointerPaint.setColor(Color.rgb(255, 183, 77));
        this.pointerPaint.setStyle(Paint.Style.FILL);
        this.pointerPaint.setAntiAlias(true);

        // draw pointer
        this.pointerPath.reset();
        // Apex at position+30, y 65, with a base 60 pixels wide at y 115.
        this.pointerPath.moveTo(position+30,65);
        this.pointerPath.lineTo(position,115);
        this.pointerPath.lineTo(position+pointerSize+10,115);
        this.pointerPath.lineTo(position+30,65);
        this.pointerPath.close();

        canvas.drawPath(this.pointerPath, pointerPaint);

        super.onDraw(canvas);
    }


    // custom touch listener
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (event.getPointerCount() == 1) {
            switch(action) {
                // DOWN and UP fall through to MOVE, since no case breaks.
                case MotionEvent.ACTION_DOWN: {
                    // handled together with ACTION_MOVE
                }

                case MotionEvent.ACTION_UP: {
                    // handled together with ACTION_MOVE
                }

                case MotionEvent.ACTION_MOVE: {
                    // Touch x is clamped to 0..scale*360 and only y in 0..310 moves the pointer;
                    // position 401 with scale 2 reports hue 200.
                    this.touchX = event.getX();
                    this.touchY = event.getY();

                    // check if the touch was within the pointer area
                    if (touchY >= 0 && touchY <= 310) {

                        // update position within the bar
                        if (touchX < 0) {
                            position = 0;
                        } else if (touchX > scale * 360) {
                            position = scale * 360;
                        } else {
                            position = (int) touchX;
                        }
                    }

                    ((VisualisierungNachFarbeSortierenFreieFarbauswahl) getContext()).onHueChanged(this.position / this.scale);

                }
            }
        }

        this.invalidate();
        return true;
    }

    /**
     * Pixel position; restoreState passes the saved degrees times scale.
     */
    public void setAktuellePosition(int position) {
        this.position = position;
        this.invalidate();
    }

    public int getAktuellePosition() {
        return this.position;
    }

}
