/*
 * Records microphone PCM on its own thread and hands each filled buffer to an
 * AudioCaptureListener. run checks the sample rate, sizes and starts an AudioRecord, then loops
 * until the thread is interrupted. While recording is enabled, a pass with a zero frame counter
 * calls native audio setup, and every later pass reads one frame. Failures arrive as negative
 * codes through onError, and onStopped reports the frame counter after the recorder is released.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.netease.LSMediaCapture.lsMediaNative;

public class AudioCaptureThread extends Thread {

	private AudioRecord audioRecord = null;
	private int sampleRate = 44100;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private byte[] buffer;
	private AudioCaptureListener listener;
	private com.netease.LSMediaCapture.l mediaCapture;

	private int bitrate = 64000;
	private int frameSize = 2048;
	private int codecType = 0;
	/**
	 * Static, so every instance shares this counter and it carries over between runs;
	 * setFrameIndex(0) makes the next enabled pass call native setup again.
	 */
	private static int frameIndex = 0;
	private volatile boolean recordEnabled = false;
	public AudioCaptureThread(AudioCaptureListener listener) {
		this.listener = listener;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setRecordEnabled(boolean enabled) {
		this.recordEnabled = enabled;
	}

	public void setAudioParams(int audioBitrate, int audioSampleRate, int audioChannelConfig, int audioEncoding, int audioCodecType) {
		sampleRate = audioSampleRate;
		bitrate = audioBitrate;
		channelConfig = audioChannelConfig;
		this.audioEncoding = audioEncoding;
		codecType = audioCodecType;
	}

	public  void setFrameIndex(int index) {
		frameIndex = index;
	}

	public void setMediaCapture(com.netease.LSMediaCapture.l mediaCapture) {
		this.mediaCapture = mediaCapture;
	}

	@Override
	public void run() {
		// Only these four rates are accepted; any other rate ends the thread with -2 and no
		// onStopped.
		if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 22050 && sampleRate != 44100) {
			listener.onError(-2);
			return;
		}

		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, this.audioEncoding);
		if (AudioRecord.ERROR_BAD_VALUE == bufferSize) {
			listener.onError(-3);
			return;
		}

		// Five times the platform minimum; the read loop runs only if this is at least frameSize *
		// 2, which is 4096 bytes for the default 2048.
		bufferSize = bufferSize * 5;
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, channelConfig, this.audioEncoding, bufferSize);
		if (audioRecord == null) {
			listener.onError(-4);
			return;
		}

		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			listener.onError(-5);
			return;
		}
		if (bufferSize >= frameSize * 2) {
			buffer = new byte[frameSize * 2];
			try {
				// The loop exits only on interrupt or an exception; a pass with recordEnabled
				// false does nothing.
				while (!Thread.currentThread().isInterrupted()) {
					if (recordEnabled) {
						if (frameIndex == 0) {
							// Setup reads the current channel, rate, bitrate, encoding and codec
							// fields; on a non-zero result mediaCapture.a(-1) is called and the
							// loop carries on.
							int ret = lsMediaNative.InitAudio(channelConfig, sampleRate, bitrate, audioEncoding, codecType);
							if (ret != 0) {
								mediaCapture.a(-1);
							}
						} else {

							// Every pass reuses the same buffer array, so the listener gets one
							// array each time and result tells how many bytes in it are valid.
							int result = audioRecord.read(buffer, 0, frameSize * 2);
							if (result > 0) {
								listener.onAudioData(buffer, result);
							}
						}
						// The setup pass is counted too, so starting from zero, onStopped gets one
						// more than the number of read passes.
						++frameIndex;
					}

				}
			} catch (Exception e) {
				listener.onError(-6);
			}
		}

		// Reached after an interrupt and also when the buffer was too small; a -6 here can follow
		// one already sent from the loop.
		try {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		} catch (Exception e) {
			listener.onError(-6);
		}
		listener.onStopped(frameIndex);
	}
}
