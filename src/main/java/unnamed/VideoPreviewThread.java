/*
 * While running is true, calls sendPreviewBuffer on the camera object roughly every 50 ms, then
 * notifies the listener once the flag turns false. setRunning(true) must come before start,
 * because the loop checks the flag first.
 */
package unnamed;

/**
 * 视频预览线程
 */
public class VideoPreviewThread extends Thread {

    public final String tag = "ExampleLiveStream";
    private VideoPreviewListener listener;
    private CameraCapture cameraManager;
    private int logLevel;
    /**
     * volatile, so a setRunning(false) from another thread is seen by the loop.
     */
    private volatile boolean running = false;

    public VideoPreviewThread(VideoPreviewListener listener) {
        this.listener = listener;
    }

    public void setCameraManager(CameraCapture cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void run() {

        while(running) {
            if(this.cameraManager != null) {
                this.cameraManager.sendPreviewBuffer();
            }

            try {
                // An interrupt only prints the stack trace and the loop continues, so stopping
                // requires setRunning(false).
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        listener.onPreviewStopped(); //  触发视频预览停止事件
    }
}
