package unnamed;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Render surface contract of the video views: the surface holder hands itself to a player, and
 * callbacks follow the surface's life.
 */
public interface RenderView {

    void setVideoSize(int videoWidth, int videoHeight);

    void addRenderCallback(RenderCallback callback);

    interface RenderSurfaceHolder {
        void bindToMediaPlayer(IMediaPlayer mp);
    }

    interface RenderCallback {
        void onSurfaceCreated(RenderSurfaceHolder holder, int width, int height);

        void onSurfaceChanged(RenderSurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(RenderSurfaceHolder holder);
    }
}
