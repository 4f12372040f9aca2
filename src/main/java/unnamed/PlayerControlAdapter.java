/*
 * Adapts an ExoMediaPlayer to the MediaController control interface so a standard controller can
 * drive it. Play and pause set the play-when-ready flag, and a duration of -1 counts as unknown,
 * so position and duration are reported as zero.
 */
package unnamed;

import android.widget.MediaController;

public class PlayerControlAdapter implements MediaController.MediaPlayerControl {

    private final ExoMediaPlayer player;

    public PlayerControlAdapter(ExoMediaPlayer player) {
        this.player = player;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Any caller asking for the session id gets an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBufferPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public int getCurrentPosition() {
        return player.getDuration() == -1L ? 0 : (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration() == -1L ? 0 : (int) player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    @Override
    public void start() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void seekTo(int timeMillis) {
        // With a duration of 10000 ms, a request for 12000 seeks to 10000 and -500 seeks to 0; an
        // unknown duration always seeks to 0.
        long seekPosition = (player.getDuration() == -1L) ? 0
                : Math.min(Math.max(0, timeMillis), getDuration());
        player.seekTo(seekPosition);
    }

}
