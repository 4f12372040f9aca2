/*
 * Each call adds an ImageView and gives it its own ValueAnimator, so several hearts can rise at
 * once without affecting each other. Each heart is removed when its own animation ends. The heart
 * shape is a path in a 100 by 100 box that PathShape scales to the view's size. Its colour is
 * picked at random from a fixed palette of five.
 */
package com.galravo.video.play;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

import unnamed.DisplayUtils;

/**
 * Likes area: each addHeart floats a coloured heart from the bottom centre up to the top along a
 * random curve, fading out, and removes it at the end. Hearts are larger in full screen.
 */
public class PeriscopeLayout extends RelativeLayout {
    private static final int[] COLORS = {0xFFFF5A5F, 0xFFFFD400, 0xFF4FC3F7, 0xFF66BB6A, 0xFFAB47BC};
    private final Random mRandom = new Random();

    public PeriscopeLayout(Context context) {
        super(context);
    }

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeart(boolean fullScreen) {
        // 36dp in full screen, 28dp otherwise.
        final int size = DisplayUtils.dip2px(fullScreen ? 36 : 28);
        final ImageView heart = new ImageView(getContext());
        Path path = new Path();
        // Coordinates are in the 100 by 100 box given to PathShape below, which scales them to the
        // drawable's bounds.
        path.moveTo(50, 95);
        path.cubicTo(-30, 40, 15, -15, 50, 25);
        path.cubicTo(85, -15, 130, 40, 50, 95);
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, 100, 100));
        drawable.getPaint().setColor(COLORS[mRandom.nextInt(COLORS.length)]);
        heart.setImageDrawable(drawable);
        addView(heart, new LayoutParams(size, size));

        // Subtracting the heart's size keeps it inside the layout; the range is clamped at 0 when
        // the layout is smaller than a heart or has not been laid out yet.
        final float w = Math.max(getWidth() - size, 0), h = Math.max(getHeight() - size, 0);
        // The curve always starts at the bottom centre; the two control x values and the end x
        // value are random positions across the range.
        final float x0 = w / 2, x1 = mRandom.nextFloat() * w, x2 = mRandom.nextFloat() * w, x3 = mRandom.nextFloat() * w;
        heart.setX(x0);
        heart.setY(h);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(3000);
        // The rise slows towards the top; t still runs from 0 to 1 over the 3 seconds.
        animator.setInterpolator(new DecelerateInterpolator(0.6f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue(), u = 1 - t;
                // cubic Bezier from bottom centre (y=h) to the top (y=0)
                heart.setX(u * u * u * x0 + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * x3);
                // Height and alpha are both linear in t: the heart starts opaque at the bottom and
                // is fully transparent when it reaches the top.
                heart.setY(h * u);
                heart.setAlpha(u);
                // The heart grows quickly and then keeps its size. Example: the scale is 0.3 at t
                // = 0, 1.0 at t = 0.1, and stays 1 after that.
                float scale = Math.min(1f, 0.3f + t * 7);
                heart.setScaleX(scale);
                heart.setScaleY(scale);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(heart);
            }
        });
        animator.start();
    }
}
