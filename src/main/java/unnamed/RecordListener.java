package unnamed;

/**
 * Callbacks for readiness, a status carrying a time value, and error codes.
 */
public interface RecordListener {

    void onReady();

    void onStatus(int time);

    void onError(int code);
}
