/*
 * Single callback, invoked by VideoPreviewThread after its loop exits.
 */
package unnamed;

public interface VideoPreviewListener {
    void onPreviewStopped();
}
