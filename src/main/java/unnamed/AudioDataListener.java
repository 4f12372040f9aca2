/*
 * Two-method callback: one receives a byte buffer with its valid length, the other signals that
 * capture stopped.
 */
package unnamed;

public interface AudioDataListener {
    void onAudioData(byte[] data, int length);

    void onCaptureStopped();
}
