package unnamed;

/**
 * Source of elapsed time in milliseconds.
 */
public interface ElapsedClock {

    long elapsedRealtime();
}
