/*
 * Keeps two matrices: a base one that fits the drawable centred in the view, rebuilt whenever the
 * drawable or the view size changes, and a supplementary one holding the user's zoom and pan.
 * Touch events go to a scale detector and a gesture detector. Their callbacks change the
 * supplementary matrix and then call apply, which snaps the composed image back inside the view
 * and installs base followed by supplementary as the image matrix.
 */
package com.galravo.video.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable ImageView: the image fits the view centred; pinch or double tap zooms (up to 3x), a
 * drag pans the zoomed image, a single tap clicks and a long press long-clicks. While zoomed
 * and not at a horizontal edge it keeps the parent pager from taking the drag.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 3f;
    /**
     * mBase maps drawable pixels to the fitted view rectangle, and mSupp is applied after it in
     * view coordinates; mDraw holds their product and is reused by mapRect and apply.
     */
    private final Matrix mBase = new Matrix(), mSupp = new Matrix(), mDraw = new Matrix();
    private final RectF mRect = new RectF();
    private final float[] mValues = new float[9];
    private GestureDetector mGesture;
    private ScaleGestureDetector mScaleGesture;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        mScaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamps the step so the total zoom stays between 1 and MAX_SCALE. At scale 2.5, a
                // detector factor of 1.5 is cut to 3 / 2.5 = 1.2 and the zoom ends at exactly 3;
                // at scale 1, any factor below 1 becomes 1.
                float f = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                mSupp.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // If the image is zoomed in at all, a double tap returns it to the fitted size;
                // otherwise the tap doubles the zoom around the tapped point.
                if (getScale() > 1f)
                    mSupp.reset();
                else
                    mSupp.postScale(2f, 2f, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // A pinch already moves the image around its focus, so scrolls during a pinch are
                // ignored.
                if (mScaleGesture.isInProgress())
                    return false;
                // Records the left edge before panning. If apply clamps the move so that this edge
                // shifts by less than half a pixel on a mostly sideways drag, the image is at a
                // horizontal edge.
                float before = mapRect().left;
                mSupp.postTranslate(-dx, -dy);
                apply();
                // at an edge a sideways drag goes back to the parent (page change)
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(mapRect().left - before) < 0.5f && getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBase();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBase();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On each finger-down, and while several fingers are down, the parent is blocked from
        // intercepting if the image is zoomed or a pinch is under way; otherwise the parent may
        // intercept. Returning true keeps every later event of the gesture coming here.
        if (getParent() != null && (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1))
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        mScaleGesture.onTouchEvent(event);
        mGesture.onTouchEvent(event);
        return true;
    }

    private void updateBase() {
        if (mSupp == null)
            return; // called from ImageView's constructor
        Drawable d = getDrawable();
        // A new drawable or a new size drops the user's zoom and pan. With no drawable, no width
        // or no intrinsic size, the base matrix keeps its previous value.
        mSupp.reset();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        mBase.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /**
     * Reads only the x scale of the supplementary matrix, so 1 means the fitted size whatever the
     * base scale is; only scales and translations are ever applied, so this is the zoom factor.
     */
    private float getScale() {
        mSupp.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private RectF mapRect() {
        Drawable d = getDrawable();
        mDraw.set(mBase);
        mDraw.postConcat(mSupp);
        mRect.set(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        mDraw.mapRect(mRect);
        return mRect;
    }

    /**
     * Keeps the image centred when smaller than the view and its edges at the view's edges
     * otherwise, then shows it.
     */
    private void apply() {
        RectF r = mapRect();
        // Each axis is handled alone. A narrower image is centred: for a view width of 1000 and an
        // image width of 800 at left 50, dx = 100 - 50 = 50. A wider image that leaves a gap at
        // one side is shifted to close it.
        float w = getWidth(), h = getHeight(), dx = 0, dy = 0;
        if (r.width() <= w) dx = (w - r.width()) / 2 - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < w) dx = w - r.right;
        if (r.height() <= h) dy = (h - r.height()) / 2 - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < h) dy = h - r.bottom;
        mSupp.postTranslate(dx, dy);
        mDraw.set(mBase);
        mDraw.postConcat(mSupp);
        setImageMatrix(mDraw);
    }
}
