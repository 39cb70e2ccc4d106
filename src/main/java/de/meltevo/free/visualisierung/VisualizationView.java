package de.meltevo.free.visualisierung;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.widget.Scroller;

import de.meltevo.free.R;
import de.meltevo.free.model.Album;
import de.meltevo.free.start.GlobalFragmentStarter;

import java.util.ArrayList;

// custom surface view for implementing panning and zooming
public class VisualizationView extends SurfaceView implements SurfaceHolder.Callback {

    // context, paint etc.
    Context context;
    Canvas canvas;
    Paint paint;
    SurfaceHolder holder;
    Thread renderThread;

    // screen dimensions
    int width = 0;
    int height = 0;
    int centerX;
    int centerY;

    // scaling
    ScaleGestureDetector scaleDetector;

    // current scale factor
    float scale = 1.0f;

    // zoom limits
    float minScale = 1.0f;
    float maxScale = 3.5f;

    // calculated offsets for scaling and touch panning
    float offsetX = 0.0f;
    float offsetY = 0.0f;

    // panning coordinates
    float panX = 0.0f;
    float panY = 0.0f;

    // fps
    int fps = 100;

    // zoom control flag
    boolean zooming = false;

    // touch state
    float touchDownX = 0.0f;
    float touchDownY = 0.0f;
    int tapSlop = 5;
    volatile boolean running = true;

    // default items
    ArrayList<Album> items = null;

    // loading flag
    boolean loading = true;
    volatile boolean frameDrawn = false;

    // renderer
    Renderer renderer;
    Rect[] itemRects;
    Bitmap[] bitmaps;
    int[] borderWidths;

    // drawing rect
    Rect clipRect;

    // mode
    int mode = 0;

    // scroller
    Scroller scroller;

    // velocity tracker for swiping
    private VelocityTracker velocityTracker = null;

    VisualisierungFragment listener;

    // custom constructor for our drawing flow
    public VisualizationView(Context context, ArrayList<Album> items, VisualisierungFragment listener, int startMode) {
        super(context);
        this.context = context;
        this.canvas = new Canvas();
        this.holder = getHolder();
        holder.addCallback(this);
        this.clipRect = new Rect();
        this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        this.renderer = new GridLayout();
        // Placeholder sized to the item list; createRects replaces it once LoadTask runs.
        this.itemRects = new Rect[items.size()];

        this.scroller = new Scroller(context);
        this.listener = listener;
        this.items = items;
        this.mode = startMode;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // By the time the surface exists the view has been laid out, so getWidth and getHeight
        // give the real size; setItems then starts loading and the render loop.
        setDimensions(getWidth(), getHeight());
        setItems(items, mode, -1);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the render loop and waits for it; surfaceCreated starts a new one. frameDrawn
        // releases a LoadTask still waiting for a first frame that will not come.
        running = false;
        frameDrawn = true;
        try {
            renderThread.join();
        } catch (InterruptedException e) {

        }
    }

    // panning and scaling setup
    public void setDimensions(int newWidth, int newHeight) {

        // paint for background bitmap
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.global_primarycolor_heller));

        setFocusable(true);
        setFocusableInTouchMode(true);

        // apply dimensions
        this.width = newWidth;
        this.height = newHeight;
        // Pivot for scaling in draw and reference point in selectAt, e.g. width 1080 gives centerX
        // 540.
        this.centerX = this.width / 2;
        this.centerY = height / 2;

    }

    // start the render loop
    public void startRenderLoop() {
        running = true;
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // rendering loop
                while (running) {
                    // draw ignores this argument and locks the holder's own canvas.
                    draw(canvas); // draw to canvas
                    try {
                        // With fps 100 each pass sleeps 10 ms, so at most about 100 frames per
                        // second.
                        Thread.sleep(1000 / fps);
                    } catch (InterruptedException e) {

                    }
                    // Set after the first pass; LoadTask waits for it before touch input is
                    // enabled.
                    frameDrawn = true;
                }

            }
        });
        renderThread.start();
    }

    // BEGIN REGION BITMAPDRAWING

    // create background rect
    public void updateClipRect() {
        // Background covers three screen sizes in every direction, e.g. 1080x1920 gives
        // -3240..3240 by -5760..5760.
        this.clipRect.set(width * -3, height * -3, width * 3, height * 3);
    }

    public void setItems(ArrayList<Album> items, int mode, int index) {
        this.items = items;
        this.mode = mode;
        // Mode 0 selects the grid and 2 the triangle layout; any other mode keeps the current
        // renderer.
        switch (mode) {
            case 0:
                this.renderer = new GridLayout();
                break;
            case 2:
                this.renderer = new TriangleLayout();
                break;
            default:
                break;
        }
        // initRenderer runs even for an empty list, but LoadTask starts only when there are items,
        // so loading stays true and touches stay ignored for an empty list.
        initRenderer();
        if (this.items.size() > 0) {
            prepareRenderer();
            new LoadTask().execute();
        }
        updateClipRect();
        startRenderLoop();
    }

    // main rendering method
    @Override
    public void draw(Canvas canvas) {

        // lockCanvas returns null while the surface is unavailable; the frame is then skipped.
        Canvas c = holder.lockCanvas();

        if (c != null) {
            // The background is drawn before translate and scale, so it stays in screen
            // coordinates. Translation comes first, then scaling about the center; selectAt undoes
            // them in that same order.
            c.drawRect(clipRect, paint);

            // set offsetx and offsety according to current touch tranlation values
            c.translate(offsetX + panX, offsetY + panY);

            // set scaling state
            c.scale(scale, scale, centerX, centerY);

            if (bitmaps != null) {
                for (int i = 0; i < bitmaps.length; i++) {
                    // Slots stay null until LoadTask has filled them and are skipped meanwhile.
                    if (bitmaps[i] != null && itemRects[i] != null) {
                        c.drawBitmap(bitmaps[i], null, itemRects[i], paint);
                    }
                }
            }

            // unlock the canvas and draw it to screen
            holder.unlockCanvasAndPost(c);
        }
    }

    // END REGION BITMAPDRAWING

    // BEGIN REGION CANVASOPERATINONS

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until LoadTask has finished and cleared loading.
        if (!loading) {
            int action = event.getAction();
            if (event.getPointerCount() == 1) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {

                        // check if the state is currently zooming
                        if (!zooming) {
                            // get current event coordinates
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                        }

                        // obtain and update velocity tracker
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                            velocityTracker.addMovement(event);
                        }
                        velocityTracker.addMovement(event);

                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        // drag/pan the canvas
                        if (!zooming) {
                            // offsetX/offsetY hold the drag since touch down; panX/panY hold
                            // committed pans. Down at x 100 and now at 160 gives offsetX 60.
                            offsetX = 0.0f - (touchDownX - event.getX());
                            offsetY = 0.0f - (touchDownY - event.getY());

                            clampOffset();
                        }

                        // update velocity tracker
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                            velocityTracker.computeCurrentVelocity(1000);
                        }

                        break;
                    }

                    case MotionEvent.ACTION_UP: {

                        if (!zooming) {
                            // finish panning
                            offsetX = 0.0f - (touchDownX - event.getX());
                            offsetY = 0.0f - (touchDownY - event.getY());

                            // if this was not a pan motion
                            if (offsetX >= -tapSlop && offsetX <= tapSlop && offsetY >= -tapSlop && offsetY <= tapSlop) {
                                // Movement within tapSlop (5 px) on both axes counts as a tap, and
                                // the touch-down point is used for selection.
                                selectAt(touchDownX, touchDownY);
                            } else {
                                clampOffset();
                                // The drag is committed to the pan so the next gesture starts from
                                // here.
                                panX += offsetX;
                                panY += offsetY;
                            }
                            offsetX = 0.0f;
                            offsetY = 0.0f;
                        }

                        // update velocity tracker
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }

                        // Zooming ends only when the last finger lifts.
                        zooming = false;
                        break;
                    }
                }
                // two fingers: zoom
            } else if (event.getPointerCount() == 2) {
                // On the second finger the first pointer's pending drag is committed once; panning
                // then stops while zooming.
                if (!zooming) {
                    offsetX = 0.0f - (touchDownX - event.getX(0));
                    offsetY = 0.0f - (touchDownY - event.getY(0));
                    panX += offsetX;
                    panY += offsetY;
                    offsetX = 0.0f;
                    offsetY = 0.0f;
                    zooming = true;
                }
                scaleDetector.onTouchEvent(event);
            }
        }
        return true;
    }

    // check for what item was touched
    private void selectAt(float x, float y) {

        // add current pan and offset states to get current coordinates
        x = x - (offsetX + panX);
        y = y - (offsetY + panY);

        // Undo scaling about the center: with centerX 540 and scale 2, x 740 gives correctx 200 -
        // 100 = 100, so x becomes 640 = 540 + 200 / 2.
        float correctx = 0.0f;
        float correcty = 0.0f;

        if (x > centerX) {
            correctx = x - centerX;
            correctx = correctx - (correctx / scale);
            x = x - correctx;
        } else {
            correctx = centerX - x;
            correctx = correctx - (correctx / scale);
            x = x + correctx;
        }

        if (y > centerY) {
            correcty = y - centerY;
            correcty = correcty - (correcty / scale);
            y = y - correcty;
        } else {
            correcty = centerY - y;
            correcty = correcty - (correcty / scale);
            y = y + correcty;
        }

        // loop over all drawn positions and check if the coordinates are within one of the rects
        for (int i = 0; i < itemRects.length; i++) {

            // Edges are inclusive and the first matching rect wins.
            if (itemRects[i].top <= y && itemRects[i].bottom >= y && itemRects[i].left <= x && itemRects[i].right >= x) {
                notifySelected(i);
                break;
            }
        }
    }

    // zoom control
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // get current scale factor
            float scaleValue = detector.getScaleFactor();

            // Shrinking below minScale snaps to it and clears all pan, recentering the content.
            if (scale * scaleValue < minScale) {
                scale = minScale;
                offsetX = 0.0f;
                offsetY = 0.0f;
                panX = 0.0f;
                panY = 0.0f;
            } else if (scale * scaleValue > maxScale) {
                scale = maxScale;
            } else {
                scale *= scaleValue;
            }

            // Bounds depend on scale, so the offset is re-clamped after every change.
            clampOffset();

            return true;
        }
    }

    // END REGION CANVASOPERATIONS

    // BEGIN REGION RENDERERSTATECONTROL

    // init renderer with current data
    public void initRenderer() {
        // fetch the urls for the items
        String urls[] = new String[items.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = items.get(i).getCoverPath();
        }
        // The renderer gets the view's current size.
        renderer.init(context, items, getWidth(), getHeight());
    }

    // reset renderer
    public void prepareRenderer() {
        renderer.resetRenderer();
    }

    // load bitmaps into vm
    public void loadBitmaps() {
        this.bitmaps = renderer.loadBitmaps(getResources());
    }

    // load the border widths around the items
    public void loadBorderWidths() {
        this.borderWidths = renderer.getBorderWidths();
    }

    // create rects
    public void createRects() {
        this.itemRects = renderer.createRects(borderWidths);
    }

    // keep canvas within bounds
    private void clampOffset() {
        float result[] = renderer.clampOffset(itemRects, centerX, offsetX, offsetY, panX, panY, scale, centerY, borderWidths);
        offsetX = result[0];
        offsetY = result[1];
    }

    // LOADING TASK

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs off the UI thread. Order matters: createRects needs the border widths, clampOffset needs
         * the rects.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // load bitmaps and border widths
            loadBitmaps();
            loadBorderWidths();

            // create rects
            createRects();

            // position the canvas inside the visible area
            clampOffset();

            // wait until the render loop has drawn a frame
            while (!frameDrawn) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the background work; touch input starts here.
            loading = false;
            removeLoadingBar();
        }
    }

    // END REGION RENDERERSTATECONTROL

    // notify listener of the selected item
    private void notifySelected(int i) {
        // The rect index is mapped through the renderer to a position in items before the album is
        // read.
        listener.openAlbumDetail(items.get(renderer.getItemIndex(i)).getAlbumName(), items.get(renderer.getItemIndex(i)).getInterpret());
    }

    // remove loading bar to reveal results
    private void removeLoadingBar() {
        // The context must be a GlobalFragmentStarter, otherwise the cast fails.
        if (this.context != null) ((GlobalFragmentStarter) context).removeLoadingBar();
    }
}
