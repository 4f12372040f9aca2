package unnamed;

/**
 * Player driven by PlayerControlAdapter; times are in milliseconds, a duration of -1 means unknown.
 */
public interface ExoMediaPlayer {

    int getBufferedPercentage();

    long getDuration();

    long getCurrentPosition();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);
}
