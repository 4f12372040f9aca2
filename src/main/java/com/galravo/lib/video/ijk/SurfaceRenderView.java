/*
 * Relays the surface lifecycle of a SurfaceView to any number of render callbacks. Each callback
 * gets the same holder, and its bindToMediaPlayer points an IMediaPlayer at this view's
 * SurfaceHolder. Both constructors register the view as its own holder callback. surfaceChanged
 * caches the last format and size, so a callback added while a surface exists is brought up to
 * date at once.
 */
package com.galravo.lib.video.ijk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import unnamed.RenderView;

/**
 * SurfaceView render target: forwards the SurfaceHolder events to the render callbacks.
 */
public class SurfaceRenderView extends SurfaceView implements RenderView, SurfaceHolder.Callback {
    private final List<RenderCallback> mCallbacks = new ArrayList<>();
    /**
     * One shared holder object is passed in every event, so callbacks can compare holders by
     * identity; a null player is ignored.
     */
    private final RenderSurfaceHolder mRenderHolder = new RenderSurfaceHolder() {
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null)
                mp.setDisplay(getHolder());
        }
    };
    private boolean mSurfaceCreated;
    private int mFormat, mWidth, mHeight;

    public SurfaceRenderView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Zero or negative sizes leave the surface buffer size as it was, for example while the
        // video's size is still unknown.
        if (videoWidth > 0 && videoHeight > 0) {
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void addRenderCallback(RenderCallback callback) {
        mCallbacks.add(callback);
        // a surface that already exists is reported at once
        if (mSurfaceCreated) {
            // A replay reports the cached size, while the live surfaceCreated below reports 0 by
            // 0; in both cases the changed event that follows carries the real size.
            callback.onSurfaceCreated(mRenderHolder, mWidth, mHeight);
            callback.onSurfaceChanged(mRenderHolder, mFormat, mWidth, mHeight);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        // Iterating over a copy lets a callback add another callback during dispatch without a
        // ConcurrentModificationException.
        for (RenderCallback c : new ArrayList<>(mCallbacks))
            c.onSurfaceCreated(mRenderHolder, 0, 0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mFormat = format;
        mWidth = width;
        mHeight = height;
        for (RenderCallback c : new ArrayList<>(mCallbacks))
            c.onSurfaceChanged(mRenderHolder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Until the next surfaceCreated, callbacks added from now on get no replay; the cached
        // format and size remain but are overwritten by the next surfaceChanged.
        mSurfaceCreated = false;
        for (RenderCallback c : new ArrayList<>(mCallbacks))
            c.onSurfaceDestroyed(mRenderHolder);
    }
}
