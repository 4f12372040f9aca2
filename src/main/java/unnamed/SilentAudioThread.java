/*
 * Feeds zero-filled audio buffers to an AudioDataListener from its own thread about every 50 ms
 * while running is set, then reports the stop. setRunning(true) must come before start, since run
 * tests the flag before its first push; setRunning(false) or an interrupt ends the loop.
 */
package unnamed;

/**
 * 静音音频数据推送线程
 */
public class SilentAudioThread extends Thread {

    public final String tag = "ExampleLiveStream";
    private AudioDataListener callback;
    private int logLevel;
    private volatile boolean running = false;
    private int bufferSize = 2048;
    public byte[] buffer;

    public SilentAudioThread(AudioDataListener callback) {
        this.callback = callback;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Relies on buffer, which run allocates, so it only works once run has begun.
     */
    public void pushSilentBuffer() {
        int len = buffer.length;
        for (int i = 0; i < len; i++) {
            buffer[i] = 0;
        }
        callback.onAudioData(buffer, len);
    }

    @Override
    public void run() {
        // 2048 times 2 gives 4096 zero bytes per push.
        buffer = new byte[bufferSize*2];
        while(running && !Thread.currentThread().isInterrupted()) {
            pushSilentBuffer();

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the flag that sleep cleared, so the loop sees the stop.
                Thread.currentThread().interrupt();
            }
        }
        // Reached on either stop path, flag cleared or interrupt, so the listener hears the
        // capture end.
        callback.onCaptureStopped();
    }
}
