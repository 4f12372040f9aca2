/*
 * Receives decoded PCM chunks for mixing and the signal that mixing has ended.
 */
package unnamed;

public interface MixCallback {
    void onMixEnded();
    void onMixChunk(byte[] chunk, int length, boolean isMix, int volume);
}
