/*
 * Shows a ListView where a long-pressed row is captured as a bitmap and dragged over the list. The
 * row swaps places with its neighbour when the bitmap's top edge passes that neighbour's top edge.
 * A drag starts in the long-click listener. After that, onTouchEvent moves hoverRect with the
 * finger, tries a swap and may auto-scroll, and the scroll listener retries the swap whenever
 * scrolling shifts the visible rows. Each swap exchanges entries at the same two positions in the
 * titles list and in the adapter's tracks, so the adapter must be a PlaylistMoveAdapter and
 * setTitleList must be called before a drag. On release the bitmap animates back onto its row. If
 * the list is still scrolling at that moment, the stop waits until the scroll listener reports the
 * idle state.
 */
package de.meltevo.free.warteliste.verschieben;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.meltevo.free.model.WaitlistTrack;

import java.util.ArrayList;

/**
 * Drag and drop list view component that uses an animation to enable reordering.
 */
public class DynamicListView extends ListView {

    private final int
            scrollThresholdDp = 40, // base distance for one auto-scroll step
            animationDuration = 150, // time (in ms) for the animation
            strokeWidth = 15; // width of the border on a hovering item

    private int touchY = -1, downY = -1, downX = -1; // motion event coordinates
    /**
     * After each swap, the pre-swap deltaY is added here and downY is reset to touchY, so
     * itemBounds.top + totalDelta + (touchY - downY) stays the hover top. Example: top 200, a swap
     * after 60 px gives totalDelta 60, and 10 px more puts the hover at 270.
     */
    private int totalDelta = 0; // total offset of hovering item from its original position
    private boolean dragging = false, autoScrolling = false; // if dragging/auto-scrolling is in progress
    private int scrollStep = 0; // step size for auto-scrolling
    private final int defaultIndex = AbsListView.INVALID_POSITION;
    /**
     * -1 means no item. The values are adapter item ids, not positions, because positions change
     * with every swap.
     */
    private long aboveItemId = -1, mobileItemId = -1, belowItemId = -1; // ids of item above, dragged, and below
    private BitmapDrawable dragDrawable; // drawable that hovers over the list
    private Rect hoverRect; // updating bounds of the hovering drawable
    /**
     * Fixed when the drag starts. Its left edge is reused for every move, so the hover bitmap only
     * ever moves vertically.
     */
    private Rect itemBounds; // starting bounds of the hovering drawable
    /**
     * The dragged row is position, the row that was long-pressed, also by key or accessibility action
     * without a touch. The row is hidden so that only the hover bitmap is visible.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The offset left over from an earlier drag is cleared so the hover starts exactly on
            // the pressed row.
            totalDelta = 0;
            // getChildAt counts only attached rows. Example: position 12 with first visible 9
            // gives child 3.
            int itemNum = position - getFirstVisiblePosition();
            View selectedView = getChildAt(itemNum);
            mobileItemId = getAdapter().getItemId(position);
            dragDrawable = createHoverDrawable(selectedView);

            selectedView.setVisibility(View.INVISIBLE);
            dragging = true;
            updateNeighbours(mobileItemId);
            return true;
        }
    };
    private AbsListView.OnScrollListener scrollListener = new OnScrollListener() {
        // -1 means no scroll has been seen yet. The first onScroll copies the current values in,
        // so neither shift check fires on that call.
        private int previousFirstVisible = -1;
        private int previousVisibleCount = -1;
        private int firstVisible, visibleCount, currentScrollState;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            firstVisible = firstVisibleItem;
            visibleCount = visibleItemCount;

            // if we don't have a previous scroll state, store one to compare
            previousFirstVisible = (previousFirstVisible == -1) ? firstVisible : previousFirstVisible;
            previousVisibleCount = (previousVisibleCount == -1) ? visibleCount : previousVisibleCount;

            // While auto-scrolling, rows move under a hover that stays still, so neighbours are
            // re-read and a swap is retried when either end of the visible range moves.
            onFirstItemShift();
            onVisibleRangeShift();

            // save the last scroll state
            previousFirstVisible = firstVisible;
            previousVisibleCount = visibleCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            currentScrollState = scrollState;
            // Copied into the outer field that stopDrag reads to decide whether it must postpone.
            DynamicListView.this.scrollState = scrollState;
            onScrollIdle();
        }

        // smoothScrollBy ends each step in the idle state, so while dragging near an edge each
        // idle event starts the next step. Without a drag, it finishes a stop that was postponed.
        private void onScrollIdle() {
            if (visibleCount > 0 && currentScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (dragging && autoScrolling) {
                    updateAutoScroll();
                } else if (stopPending) {
                    stopDrag();
                }
            }
        }

        public void onFirstItemShift() {
            if (firstVisible == previousFirstVisible) return;
            if (dragging && mobileItemId != -1) {
                updateNeighbours(mobileItemId);
                swapWithNeighbour();
            }
        }

        public void onVisibleRangeShift() {
            // Compares the index just past the last visible row. Example: 9 + 8 against 10 + 7
            // counts as no shift.
            if ((firstVisible + visibleCount) == (previousFirstVisible + previousVisibleCount)) return;
            if (dragging && mobileItemId != -1) {
                updateNeighbours(mobileItemId);
                swapWithNeighbour();
            }
        }
    };
    /**
     * Swapped in step with the adapter's tracks, so it must hold one entry per adapter position
     * before any swap happens.
     */
    public ArrayList<String> titles;

    private final int defaultPointer = -1;
    /**
     * Stays at -1 after a stop or cancel, so ACTION_MOVE is ignored until the next ACTION_DOWN
     * records a pointer.
     */
    private int activePointerId = defaultPointer;
    /**
     * Set when a release arrives while the list is still scrolling. The scroll listener calls
     * stopDrag again once it reaches idle.
     */
    private boolean stopPending = false;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public DynamicListView(Context context) {
        super(context);
        initialize(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void initialize(Context context) {
        // A ListView holds one listener of each kind, so setting another long-click or scroll
        // listener later replaces these and turns dragging off.
        setOnItemLongClickListener(longClickListener);
        setOnScrollListener(scrollListener);

        final float density = context.getResources().getDisplayMetrics().density;
        // Density 2.0 gives 80 px, and density 0.75 gives 30 px.
        scrollStep = (int) (scrollThresholdDp * density);
    }

    /**
     * Returns null for a null view and leaves itemBounds and hoverRect unchanged in that case.
     * hoverRect is a copy, so moving it never shifts itemBounds.
     */
    private BitmapDrawable createHoverDrawable(View selectedView) {
        BitmapDrawable hoverDrawable = null;
        if (selectedView != null) {
            int w = selectedView.getWidth();
            int h = selectedView.getHeight();
            int top = selectedView.getTop();
            int left = selectedView.getLeft();

            Bitmap b = createDragBitmap(selectedView);
            hoverDrawable = new BitmapDrawable(getResources(), b);

            itemBounds = new Rect(left, top, left + w, top + h);
            hoverRect = new Rect(itemBounds);
            hoverDrawable.setBounds(hoverRect);
        }
        return hoverDrawable;
    }

    private Bitmap createDragBitmap(View v) {
        Bitmap b = captureView(v);
        // draw a border around the bitmap
        Canvas c = new Canvas(b);
        Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the bitmap's edge, so only its inner half of the 15 px width
        // falls inside the bitmap.
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(Color.GRAY);

        c.drawBitmap(b, 0, 0, null);
        c.drawRect(rect, borderPaint);
        return b;
    }

    private Bitmap captureView(View v) {
        // The bitmap is the view's current width and height, so the hover copy lines up with the
        // row exactly.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    private void updateNeighbours(long mobileId) {
        int position = getPositionForId(mobileId);
        PlaylistMoveAdapter adapter = (PlaylistMoveAdapter) getAdapter();
        // position ± 1 is passed even for the first or last row, or -1 when the row is off screen.
        // The adapter's getItemId decides the id returned for those out-of-range positions.
        aboveItemId = adapter.getItemId(position - 1);
        belowItemId = adapter.getItemId(position + 1);
    }

    public View getViewForId(long itemId) {
        int firstVisiblePosition = getFirstVisiblePosition();
        PlaylistMoveAdapter adapter = (PlaylistMoveAdapter) getAdapter();
        // Only attached children are checked, and child i is taken to be position first + i. An
        // item scrolled off screen yields null.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            long id = adapter.getItemId(firstVisiblePosition + i);
            if (id == itemId) return v;
        }
        return null;
    }

    public int getPositionForId(long itemId) {
        View v = getViewForId(itemId);
        return (v == null) ? -1 : getPositionForView(v);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the hover bitmap appears above every row.
        if (dragDrawable != null) dragDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Extracts the index of the finger being lifted. The drag stops only if that
                // finger is the one that started the touch.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    stopDrag();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == defaultPointer) break;
                int pointerIndex2 = event.findPointerIndex(activePointerId);
                // Example: itemBounds.top 300, downY 500, touchY 540 and totalDelta 0 put the
                // hover top at 340.
                touchY = (int) event.getY(pointerIndex2);
                int deltaY = touchY - downY;
                if (dragging) {
                    // drags list item to match touch delta
                    hoverRect.offsetTo(itemBounds.left, itemBounds.top + deltaY + totalDelta);
                    dragDrawable.setBounds(hoverRect);
                    invalidate();

                    swapWithNeighbour();

                    // update variables for auto scrolling
                    autoScrolling = false;
                    updateAutoScroll();
                    // Returning without calling super keeps the ListView from also scrolling under
                    // the finger while a row is dragged.
                    return false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void swapWithNeighbour() {
        // get touch coordinates and mobile item delta
        int deltaY = touchY - downY;
        // Example: hoverTop 340 against a lower neighbour whose top is 320 sets isBelow and swaps
        // the two rows.
        int hoverTop = itemBounds.top + totalDelta + deltaY;

        // get position, item id, and view for selected item
        View belowView = getViewForId(belowItemId);
        View mobileView = getViewForId(mobileItemId);
        View aboveView = getViewForId(aboveItemId);

        // check if the item is beyond the bounds of its neighbours
        boolean isBelow = (belowView != null) && (hoverTop > belowView.getTop());
        boolean isAbove = (aboveView != null) && (hoverTop < aboveView.getTop());
        if (isBelow || isAbove) {
            // get the proper neighbour, item id, and view to swap with and find its position
            long switchId = (isBelow) ? belowItemId : aboveItemId;
            View switchView = (isBelow) ? belowView : aboveView;
            int position = getPositionForView(mobileView);

            if (switchView == null) {
                updateNeighbours(mobileItemId);
                return;
            }

            // swap elements in the array list
            swapItems(titles, position, getPositionForView(switchView));
            // swapping elements in the list
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();

            // the touch position becomes the new reference point
            downY = touchY;

            // save the position of the item
            int switchTop = switchView.getTop();

            // just animate a hidden view
            mobileView.setVisibility(View.VISIBLE);
            // After the swap this view's position holds the dragged item, so it stays hidden and
            // only the hover bitmap shows it.
            switchView.setVisibility(View.INVISIBLE);

            // now update ids so they can animate later...
            updateNeighbours(mobileItemId);

            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so it runs only for the first layout after
                    // the data change.
                    observer.removeOnPreDrawListener(this);

                    View switchView = getViewForId(switchId); // get new view
                    totalDelta += deltaY; // update total delta

                    int switchNewTop = switchView.getTop();
                    // Example: an old top of 300 and a new top of 380 start the neighbour at -80,
                    // and it slides to 0 over animationDuration ms.
                    int delta = switchTop - switchNewTop;

                    // animate view from its old position
                    switchView.setTranslationY(delta);
                    ObjectAnimator translation = ObjectAnimator.ofFloat(switchView, View.TRANSLATION_Y, 0);
                    translation.setDuration(animationDuration);
                    translation.start();

                    return true;
                }
            });
        }
    }

    /**
     * Both lists are swapped at the same indexes so that title i and track i keep describing the
     * same item.
     */
    private void swapItems(ArrayList items, int positionOne, int positionTwo) {
        Object objectOne = items.get(positionOne);
        items.set(positionOne, items.get(positionTwo));
        items.set(positionTwo, objectOne);
        WaitlistTrack trackOne = ((PlaylistMoveAdapter) getAdapter()).tracks.get(positionOne);
        ((PlaylistMoveAdapter) getAdapter()).tracks.set(
                positionOne, ((PlaylistMoveAdapter) getAdapter()).tracks.get(positionTwo));
        ((PlaylistMoveAdapter) getAdapter()).tracks.set(positionTwo, trackOne);
    }

    private void stopDrag() {
        View mobileView = getViewForId(mobileItemId);
        // The first call during a scroll clears dragging and sets stopPending, and returns. The
        // later call from the scroll listener enters again through stopPending.
        if (dragging || stopPending) {
            dragging = false;
            stopPending = false;
            autoScrolling = false;
            activePointerId = defaultPointer;

            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                stopPending = true; // come back and stop drag later
                return;
            }

            // Given a single value, the animator reads the drawable's current bounds as the start
            // and moves it onto the row's current top.
            hoverRect.offsetTo(itemBounds.left, mobileView.getTop());
            ObjectAnimator hover = ObjectAnimator.ofObject(
                    dragDrawable, "bounds", rectEvaluator, hoverRect);
            hover.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    invalidate();
                }
            });
            hover.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Disabling the list blocks a new long press or touch until the bitmap has
                    // settled.
                    setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    aboveItemId = -1;
                    mobileItemId = -1;
                    belowItemId = -1;
                    mobileView.setVisibility(View.VISIBLE);
                    dragDrawable = null;
                    setEnabled(true);
                    invalidate();
                }
            });
            hover.start();
        } else {
            // When neither flag is set, this only resets the pointer and scrolling flags.
            cancelDrag();
        }
    }

    /**
     * Ends a drag immediately with no animation. The hidden row is shown again only if a drag was
     * active.
     */
    private void cancelDrag() {
        View mobileView = getViewForId(mobileItemId);
        if (dragging) {
            aboveItemId = -1;
            mobileItemId = -1;
            belowItemId = -1;
            mobileView.setVisibility(View.VISIBLE);
            dragDrawable = null;
            invalidate();
        }
        dragging = false;
        autoScrolling = false;
        activePointerId = defaultPointer;
    }

    private static final TypeEvaluator<Rect> rectEvaluator = new TypeEvaluator<Rect>() {
        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return interpolateRect(fraction, startValue, endValue);
        }

        public Rect interpolateRect(float f, Rect startValue, Rect endValue) {
            return new Rect(interpolate(startValue.left, endValue.left, f),
                    interpolate(startValue.top, endValue.top, f),
                    interpolate(startValue.right, endValue.right, f),
                    interpolate(startValue.bottom, endValue.bottom, f));
        }

        public int interpolate(int from, int to, float f) {
            // Linear per edge, truncated to int. Example: fraction 0.5 from top 100 to 300 gives
            // 200.
            return (int) (from + f * (to - from));
        }
    };

    private void updateAutoScroll() {
        autoScrolling = autoScroll(hoverRect);
    }

    public boolean autoScroll(Rect boundingRect) {
        boolean isScroll = true;
        int computedVerticalScrollOffset = computeVerticalScrollOffset();
        int height = getHeight();
        int computedVerticalScrollExtent = computeVerticalScrollExtent();
        int computedVerticalScrollRange = computeVerticalScrollRange();
        int top = boundingRect.top;
        // top + rectHeight is the rect's lower edge. The list scrolls up at
        // the top edge or down at the bottom edge, but only while more content exists in that
        // direction.
        int rectHeight = boundingRect.height();
        if (top <= 0 && computedVerticalScrollOffset > 0) {
            // Each call requests one scrollStep. Example: at density 2, a hover top at -5 with
            // offset 120 scrolls up by 80 px.
            smoothScrollBy(-scrollStep, 0);
        } else if (top + rectHeight >= height && computedVerticalScrollOffset + computedVerticalScrollExtent < computedVerticalScrollRange) {
            smoothScrollBy(scrollStep, 0);
        } else {
            isScroll = false;
        }
        return isScroll;
    }

    public void setTitleList(ArrayList<String> list) {
        // The caller's list itself is stored, so the swaps change that list directly.
        titles = list;
    }
}
