package unnamed;

public interface AudioCaptureListener {
	/**
	 * called when captured PCM data is available
	 *
	 * @param buffer        the captured PCM data
	 * @param length        how many bytes were read into the buffer
	 */
	void onAudioData(byte[] buffer, int length);

	/**
	 * Called when capture ends after setup; early setup failures report only onError.
	 */
	void onStopped(int frameCount);

	/**
	 * when error occured
	 *
	 * @param error error code
	 */
	void onError(int error);

}
