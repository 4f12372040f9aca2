package unnamed;

/**
 * Callbacks for readiness, a status carrying the frame number, and error codes.
 */
public interface RecordListener {

    void onReady();

    void onStatus(int frameNum);

    void onError(int code);
}
