/*
 * Wraps an Android camera for live capture: it opens the device on its own looper thread, sets up
 * a preview on a SurfaceHolder or a SurfaceTexture, and in callback mode feeds each NV21 frame to
 * the native video library. Preview frames enter through onPreviewFrame, are thinned to the
 * configured frame rate by shouldDropFrame, and then go to processFrame. The first kept frame,
 * when the frame counter is zero, initializes the native encoder from the encode, watermark and
 * QoS settings, so those setters must run before capture begins. Zoom, torch and focus work on the
 * open camera's parameters, and accelerometer movement triggers autofocus.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.netease.LSMediaCapture.lsMediaNative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CameraCapture
		implements Camera.OnZoomChangeListener, Camera.PreviewCallback, SensorEventListener {
	private Camera.OnZoomChangeListener zoomListener = null; // 初始化缩放接口

	private boolean previewing = false;
	private boolean autoFocusSupported = false;
	private boolean previewSizeMatched = false;

	/**
	 * Frames kept after dropping, counted since processedLastTime; updateProcessedFps turns this
	 * into processedFps about once a second.
	 */
	int processedFrameCount = 0;
	int incomingFrameCount = 0;
	long incomingLastTime = 0;
	int incomingFps = 0;
	/**
	 * Carry-over for shouldDropFrame, added to the next excess count; the sparse branch can make
	 * it negative, as in -(25 % 10) / 3 = -1.
	 */
	int dropResidual = 0;
	/**
	 * Frames dropped in a row by the dense branch of shouldDropFrame, reset to zero once a frame
	 * is kept.
	 */
	int dropCount = 0;
	/**
	 * Frames kept since the last drop in the sparse branch of shouldDropFrame.
	 */
	int dropStreak = 0;
	long processedLastTime = 0;
	int processedFps = 0;

	/**
	 * Becomes true on the first sensor event, so that event seeds lastSensorX/Y/Z and yields
	 * deltas of zero.
	 */
	private boolean sensorInitialized = false;
	/**
	 * While true, reconnectCamera calls camera.reconnect before the camera is stopped, released or
	 * switched; this class only ever clears it.
	 */
	protected boolean cameraLocked = false;
	private boolean cameraClosed = true;
	private float lastSensorX = 0, lastSensorY = 0, lastSensorZ = 0;
	/**
	 * Gate for motion-triggered autofocus: onSensorChanged clears it before starting a focus, and
	 * autoFocusCallback sets it again when the focus ends.
	 */
	protected boolean autoFocusReady = true;

	private boolean surfaceTextureSet = false;

	private int zoomIndex = 0;
	/**
	 * Zoom kept as 100 + 10 * zoomIndex once adjustZoom has run, so index 0 maps to 100 and index
	 * 3 to 130.
	 */
	private int zoomCurrent;
	private int zoomTarget;
	private int maxZoom;
	private int captureOrientation;
	private int cameraCount;
	private int cameraId;
	private int cameraPosition;

	private int videoEncodeWidth;
	private int videoEncodeHeight;
	private int previewWidth;
	private int previewHeight;

	private boolean videoMirror;

	private int bitrate;
	private int framerate;
	private int logLevel;
	private boolean waterMarkOn;
	private String waterMarkFile;
	private int waterMarkPosX;
	private int waterMarkPosY;

	private int qosAdjustInterval;
	private int qosThreshold1;
	private int qosStep1;
	private int qosThreshold2;
	private int qosStep2;
	private int qosThreshold3;
	private int qosStep3;
	private int qosThreshold4;
	private int qosType;

	private SurfaceTexture surfaceTexture;

	/**
	 * Volatile because the capture flag is set by callers while onPreviewFrame reads it on the
	 * camera thread.
	 */
	private volatile boolean frameCaptureEnabled = false;

	/**
	 * Set by requestSnapshot and cleared by onPreviewFrame after one kept frame has been
	 * JPEG-encoded.
	 */
	private boolean snapshotPending;
	private Camera.AutoFocusCallback autoFocusCallback;
	/**
	 * Static, so one counter is shared by every instance; zero means the next kept frame
	 * initializes the native encoder.
	 */
	private static int frameNum = 0;
	private RecordListener recorder;
	private SensorManager sensorManager;
	private Sensor accelerometer;

	//camera相关
	private Camera camera;
	protected Thread cameraThread;
	protected Looper cameraLooper;
	/**
	 * Copy of the latest kept preview frame, allocated on the first kept frame; sendPreviewBuffer
	 * replays it through processFrame.
	 */
	public byte[] previewBuffer;

	private com.netease.LSMediaCapture.l mediaCapture;


	/**
	 * Timestamps and running sums for the gap between kept frames; takeAverageCaptureInterval
	 * reads and resets the sums.
	 */
	private long frameTime = 0;
	private long lastFrameTime = 0;
	private int frameIntervalSum = 0;
	private int frameIntervalCount = 0;

	/*********************************************************************************
	 * 摄像头捕获
	 ********************************************************************************/
	public CameraCapture(int cameraID) {
		// The camera count is read once here and is used later by switchCamera and
		// hasMultipleCameras.
		cameraCount = Camera.getNumberOfCameras();
		cameraId = cameraID;
		autoFocusCallback = new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					if (logLevel >= 4)
						Log.i("NeteaseLiveStream", "netease livestreaming:info:onAutoFocus sucess");
				} else {
					if (logLevel >= 4)
						Log.i("NeteaseLiveStream", "netease livestreaming:info:onAutoFocus failed");
				}
				// Called from the camera's event loop when a focus request ends, whether it
				// succeeded or not, so motion can start the next focus.
				autoFocusReady = true;
			}
		};
	}

	/**
	 * Same as the single-argument constructor, but also stores a listener that processFrame gives
	 * the frame count after each frame.
	 */
	public CameraCapture(int cameraID, RecordListener recorder) {
		this.recorder = recorder;
		cameraCount = Camera.getNumberOfCameras();
		cameraId = cameraID;
		autoFocusCallback = new Camera.AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					if (logLevel >= 4)
						Log.i("NeteaseLiveStream", "netease livestreaming:info:onAutoFocus sucess");
				} else {
					if (logLevel >= 4)
						Log.i("NeteaseLiveStream", "netease livestreaming:info:onAutoFocus failed");
				}
				autoFocusReady = true;
			}
		};
	}

	/**
	 * Average gap in milliseconds between kept frames since the last call. For example, frames at
	 * 1000, 1033 and 1066 give 66 / 2 = 33. It returns -1 when no gap was recorded, and every call
	 * resets the sums.
	 */
	public int takeAverageCaptureInterval() {
		int captureFrameIntervalAvg;
		if (frameIntervalCount != 0) {
			captureFrameIntervalAvg = frameIntervalSum / frameIntervalCount;
		} else {
			captureFrameIntervalAvg = -1;
		}
		frameIntervalSum = 0;
		frameIntervalCount = 0;

		return captureFrameIntervalAvg;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Snapshot.
	 */
	public void requestSnapshot() {
		// Only raises a flag: the JPEG is made from the next frame that survives dropping in
		// onPreviewFrame.
		snapshotPending = true;
	}

	/**
	 * Surface texture.
	 *
	 * @param surfaceTex the surface tex
	 */
	public void setSurfaceTexture(SurfaceTexture surfaceTex) {
		surfaceTexture = surfaceTex;
		// startPreviewTexture starts the preview only once this flag is set, so call this first.
		surfaceTextureSet = true;
	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * Open camera.
	 * 打开摄像头
	 */
	public void openCamera() { // 在独立的Looper线程中打开摄像头，并等待打开结束
		// A semaphore with zero permits blocks the caller until the camera thread has tried
		// Camera.open.
		Semaphore lock = new Semaphore(0);
		final RuntimeException[] exception = new RuntimeException[1];
		// Opening on a thread that has a Looper makes the camera deliver its callbacks, such as
		// preview frames and autofocus results, on that thread's loop rather than on the caller's.
		cameraThread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				cameraLooper = Looper.myLooper();
				try {
					camera = Camera.open(cameraId);
					cameraClosed = false;
					if (logLevel >= 4)
						Log.d("NeteaseLiveStream", "netease livestreaming:info:open camera success");
				} catch (RuntimeException e) {
					if (logLevel >= 1)
						Log.d("NeteaseLiveStream", "netease livestreaming:error:open camera failed");
					exception[0] = e;
				} finally {
					// Released in finally so the waiting caller wakes up even when the open fails.
					lock.release();
					// The loop keeps running after a failed open as well; it ends only when
					// cameraLooper.quit is called on release, switch or stop.
					Looper.loop();
				}
			}
		});
		cameraThread.start();
		// Waits without interruption; on return, camera is either open or still null if the open
		// failed.
		lock.acquireUninterruptibly();
	}

	/**
	 * Runs camera.reconnect only while cameraLocked is set.
	 */
	protected void reconnectCamera() {
		if (cameraLocked) {
			try {
				camera.reconnect();
				if (logLevel >= 4)
					Log.d("NeteaseLiveStream", "netease livestreaming:info:lock camera success");
			} catch (Exception e) {
				if (logLevel >= 1) {
					Log.d("NeteaseLiveStream", "netease livestreaming:error:lock camera failed");
				}
			}
			// Cleared even when reconnect throws, so later calls skip reconnecting.
			cameraLocked = false;
		}
	}

	/**
	 * Does nothing when no camera is open; otherwise it also ends the camera thread's looper.
	 */
	public void releaseCamera() {
		if (camera != null) {
			reconnectCamera();
			// The preview callback is removed before stopping, so no more frames reach
			// onPreviewFrame during teardown.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			cameraLooper.quit();
			cameraLocked = false;
			cameraClosed = true;
			if (logLevel >= 4)
				Log.d("NeteaseLiveStream", "netease livestreaming:info:release camera success");
		}
	}

	public boolean isCameraClosed() {
		return cameraClosed;
	}

	/**
	 * Width and height are read on every processFrame call, but bitrate and frame rate are passed
	 * to the native side only at encoder init, when frameNum is 0; framerate is also the drop
	 * target in onPreviewFrame.
	 */
	public void setVideoEncodeParams(int videoEncodeWidth, int videoEncodeHeight, int videoBitrate, int videoFramerate) {
		this.videoEncodeWidth = videoEncodeWidth;
		this.videoEncodeHeight = videoEncodeHeight;
		bitrate = videoBitrate;
		framerate = videoFramerate;
	}

	public void setCameraPosition(int position) {
		cameraPosition = position;
	}

	public int getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * These values are read only when the first kept frame initializes the encoder; turning it off
	 * stores null and -1 positions.
	 */
	public void setWaterMark(boolean waterMarkOn, String pngFileName, int waterMarkPosX, int waterMarkPosY) {
		if (waterMarkOn) {
			this.waterMarkOn = true;
			waterMarkFile = pngFileName;
			this.waterMarkPosX = waterMarkPosX;
			this.waterMarkPosY = waterMarkPosY;
		} else {
			this.waterMarkOn = false;
			waterMarkFile = null;
			this.waterMarkPosX = -1;
			this.waterMarkPosY = -1;
		}
	}

	/**
	 * Adjust zoom.
	 * @param zoomDir 缩放的方向。每次缩放单位为0.1
	 * 放大:zoomDir true; 缩小: zoomDir false; 每次缩放单位为0.1
	 *
	 */
	public void adjustZoom(boolean zoomDir) {
		// Does nothing without an open camera, or when the camera reports no zoom support. Each
		// call steps one zoom index up or down, clamped to 0..getMaxZoom().
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();

			////////////////Zoom////////////////////////
			if (param.isZoomSupported() && param.isSmoothZoomSupported()) {
				maxZoom = param.getMaxZoom();
				if (zoomDir) {
					zoomTarget = zoomCurrent + 10;
					if (logLevel >= 4)
						Log.d("NeteaseLiveStream", "netease livestreaming:info:zoom big success");
				} else {
					zoomTarget = zoomCurrent - 10;
					if (logLevel >= 4)
						Log.d("NeteaseLiveStream", "netease livestreaming:info:zoom small success");
				}
				// Index from the stored value. From a fresh state (zoomCurrent 0), zooming in
				// gives target 10 and index (10 - 100) / 10 = -9, which clamps to 0; a second
				// zoom-in gives 110 and index 1.
				zoomIndex = (zoomTarget - 100) / 10;
				//下面6行，保证zoomIndex不会超过最大最小
				if (zoomIndex > maxZoom) {
					zoomIndex = maxZoom;
				} else if (zoomIndex < 0) {
					zoomIndex = 0;
				}
				// Smooth zoom runs asynchronously and reports progress to onZoomChange on this
				// object, whose body is empty.
				camera.setZoomChangeListener(this);
				camera.startSmoothZoom(zoomIndex);

				// Writes the clamped index back, so repeated presses at a limit do not build up a
				// target past the range.
				zoomTarget = zoomIndex * 10 + 100;
				zoomCurrent = zoomTarget;
			} else if (param.isZoomSupported()) {
				maxZoom = param.getMaxZoom();
				if (zoomDir) {
					zoomTarget = zoomCurrent + 10;
					if (logLevel >= 4)
						Log.d("NeteaseLiveStream", "netease livestreaming:info:zoom big success");
				} else {
					zoomTarget = zoomCurrent - 10;
					if (logLevel >= 4)
						Log.d("NeteaseLiveStream", "netease livestreaming:info:zoom small success");
				}
				zoomIndex = (zoomTarget - 100) / 10;
				//下面6行，保证zoomIndex不会超过最大最小
				if (zoomIndex > maxZoom) {
					zoomIndex = maxZoom;
				} else if (zoomIndex < 0) {
					zoomIndex = 0;
				}
				param.setZoom(zoomIndex);

				// The body of onZoomChange in this class is empty, so this call has no effect.
				onZoomChange(zoomIndex, true, camera);

				zoomTarget = zoomIndex * 10 + 100;
				zoomCurrent = zoomTarget;
				try {
					// Only this branch sets parameters; the smooth branch changes zoom through
					// startSmoothZoom alone.
					camera.setParameters(param);
				} catch (Exception e) {
					if (logLevel >= 1)
						Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera setParameters Fail:" + e.toString());
					e.printStackTrace();
				}

			}
		}
	}

	public int getZoomIndex() {
		return zoomIndex;
	}

	/**
	 * Get max zoom.
	 *
	 * @return the max zoom
	 */
	public int getMaxZoom() {
		// Refreshes maxZoom from the camera when zoom is supported; otherwise it returns the last
		// cached value, which is 0 if none was ever read.
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();

			////////////////Zoom////////////////////////
			if (param.isZoomSupported() && param.isSmoothZoomSupported()) {
				maxZoom = param.getMaxZoom();
			} else if (param.isZoomSupported()) {
				maxZoom = param.getMaxZoom();
			}

			if (logLevel >= 4)
				Log.d("NeteaseLiveStream", "netease livestreaming:info:get max zoom value success");
		}
		return maxZoom;
	}
	/**
	 * 闪光灯开关
	 * @param onFlash 闪光灯
	 *        onFlash true  打开闪光灯
	 *        onFlash false 关闭闪光灯
	 */
	public void setTorch(boolean onFlash) {
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
			List<String> flashModes = param.getSupportedFlashModes();
			if (flashModes != null) {
				// When torch is not listed, mediaCapture.J() is called and the flash is left
				// unchanged. A null mode list does nothing.
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					// The torch mode is on when onFlash is true, otherwise off; a failed
					// setParameters is only logged.
					param.setFlashMode(onFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
					try {
						camera.setParameters(param);
						if (logLevel >= 4)
							Log.i("NeteaseLiveStream", "netease livestreaming:info:Camera setParameters Successful");
					} catch (Exception e) {
						if (logLevel >= 1)
							Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera setParameters Fail:" + e.toString());
						e.printStackTrace();
					}
				} else {
					if (logLevel >= 4)
						Log.i("NeteaseLiveStream", "netease livestreaming:info:not supported torchflash");
					mediaCapture.J();
				}
			}
		}
	}

	/**
	 * Passed to the native side at encoder init and with every processed frame.
	 */
	public void setVideoMirror(boolean onVideoMirror) {
		videoMirror = onVideoMirror;
	}

	/**
	 * Enables frame handling without resetting frameNum; resumeCapture does the same.
	 */
	public void startFrameCapture() {
		frameCaptureEnabled = true;
	}

	/**
	 * Stored only for the native encoder init on the first kept frame; changes after that are not
	 * applied until frameNum returns to 0.
	 */
	public void setQosParams(
			int qos_adjust_interval,
			int qos_adjust_threshold1,
			int qos_adjust_step1,
			int qos_adjust_threshold2,
			int qos_adjust_step2,
			int qos_adjust_threshold3,
			int qos_adjust_step3,
			int qos_adjust_threshold4,
			int qos_type) {
		this.qosAdjustInterval = qos_adjust_interval;
		this.qosThreshold1 = qos_adjust_threshold1;
		this.qosStep1 = qos_adjust_step1;
		this.qosThreshold2 = qos_adjust_threshold2;
		this.qosStep2 = qos_adjust_step2;
		this.qosThreshold3 = qos_adjust_threshold3;
		this.qosStep3 = qos_adjust_step3;
		this.qosThreshold4 = qos_adjust_threshold4;
		this.qosType = qos_type;
	}

	/**
	 * Setting 0 makes the next kept frame initialize the native encoder again; any value also
	 * turns capture on.
	 */
	public void setFrameNum(int num) {
		frameNum = num;
		frameCaptureEnabled = true;
	}

	public void resumeCapture() {
		frameCaptureEnabled = true;
	}

	public void pauseCapture() {
		frameCaptureEnabled = false;
	}

	public void setMediaCapture(com.netease.LSMediaCapture.l mediaCapture) {
		this.mediaCapture = mediaCapture;
	}

	/**
	 * Replays the last copied frame; before the first kept frame, previewBuffer is still null.
	 */
	public void sendPreviewBuffer() {
		processFrame(previewBuffer);

	}

	/**
	 * Synchronized on this, which is the same lock onPreviewFrame takes while copying into
	 * previewBuffer, so a replay never reads a half-written buffer.
	 */
	public synchronized void processFrame(byte[] data) {
		int ret = 0;
		// The mode argument is chosen from position and camera id: (1,0)→0, (1,1)→1, (0,0)→2,
		// (0,1)→3. Any other pair skips the native call and leaves ret at 0.
		if (cameraPosition == 1 && cameraId == 0) {
			ret = lsMediaNative.VideoProcess(data, previewWidth, previewWidth, previewHeight,
					videoEncodeWidth, videoEncodeHeight, 0, frameNum, videoMirror);
		} else if (cameraPosition == 1 && cameraId == 1) {
			ret = lsMediaNative.VideoProcess(data, previewWidth, previewWidth, previewHeight,
					videoEncodeWidth, videoEncodeHeight, 1, frameNum, videoMirror);
		} else if (cameraPosition == 0 && cameraId == 0) {
			ret = lsMediaNative.VideoProcess(data, previewWidth, previewWidth, previewHeight,
					videoEncodeWidth, videoEncodeHeight, 2, frameNum, videoMirror);
		} else if (cameraPosition == 0 && cameraId == 1) {
			ret = lsMediaNative.VideoProcess(data, previewWidth, previewWidth, previewHeight,
					videoEncodeWidth, videoEncodeHeight, 3, frameNum, videoMirror);
		}
		// The counter grows even when no native call was made, and the listener sees the value
		// after the increment.
		frameNum++;
		if (recorder != null) {
			recorder.onStatus(frameNum);
		}

		// A nonzero native result is passed on unchanged to mediaCapture.g.
		if (ret != 0) {
			mediaCapture.g(ret);
		}
	}

	/**
	 * Counts raw incoming frames and, once at least 1000 ms have passed, turns them into a rate.
	 * For example, 31 frames over 1033 ms give 31 * 1000 / 1033 = 30. Because incomingLastTime
	 * starts at 0, the first call sees a very large gap and sets the baseline.
	 */
	void updateIncomingFps() {
		long now = System.currentTimeMillis();
		incomingFrameCount++;
		if (now - incomingLastTime >= 1000) {
			incomingFps = (int) (incomingFrameCount * 1000 / (now - incomingLastTime));
			incomingLastTime = now;
			incomingFrameCount = 0;
		}
	}

	/**
	 * Should drop frame boolean.
	 *
	 * @param target_frame_rate the target frame rate
	 * @return the boolean
	 */
	Boolean shouldDropFrame(int target_frame_rate) {
		// incomingFps is already an int, so this yields its value unchanged.
		int incomingframe_rate = (int) (incomingFps + 0.5);//四舍五入

		// A target of 0 drops every frame.
		if (target_frame_rate == 0) {
			return true;
		}
		if (incomingframe_rate <= target_frame_rate) {
			return false;
		}

		// Excess frames per second plus the carry-over. For example, 30 in and 20 target give drop
		// = 10.
		int drop = dropResidual + (incomingframe_rate - target_frame_rate);
		// A negative carry larger than the excess resets both the drop count and the carry-over to
		// zero.
		if (drop < 0) {//越界了
			drop = 0;
			dropResidual = 0;
		}

		// Sparse case, used when less than half the frames must go: keep a run of frames, then
		// drop one. With 30 in and drop 10, dropVar = 3, so after the first drop two frames are
		// kept and the third is dropped.
		if (drop != 0 && drop * 2 < incomingframe_rate) {
			// A dense run left over from the other branch is finished here by dropping one more
			// frame.
			if (dropCount != 0) {
				dropCount = 0;
				return true;
			}
			int dropVar = incomingframe_rate / drop;
			if (dropStreak >= dropVar) {
				// Carry-over from the uneven remainder. For 25 in and drop 10 it is -(5)/3 = -1,
				// so the next excess counts as 9.
				dropResidual = -(incomingframe_rate % drop) / 3;
				dropStreak = 1;
				return true;
			} else {
				dropStreak = dropStreak + 1;
				return false;
			}
		} else {
			dropStreak = 0;
			// Dense case: drop dropVar frames in a row, then keep one. With 30 in, 10 target and
			// drop 20, dropVar = 2, so two frames go and one stays.
			int dropVar = drop / target_frame_rate;//需要丢掉的
			if (dropCount < dropVar) {
				dropCount++;
				return true;
			} else {
				// The remainder of the excess is carried into the next call's drop count.
				dropResidual = drop % target_frame_rate;
				dropCount = 0;
				return false;
			}
		}
	}

	/**
	 * Same once-a-second rate as updateIncomingFps, but counting only frames that survived
	 * dropping.
	 */
	void updateProcessedFps() {
		long now = System.currentTimeMillis();
		processedFrameCount++;
		if (now - processedLastTime >= 1000) {
			processedFps = (int) (processedFrameCount * 1000 / (now - processedLastTime));
			processedLastTime = now;
			processedFrameCount = 0;
		}
	}

	/**
	 * On preview frame.
	 *
	 * @param data   the data
	 * @param camera the camera
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are ignored until startFrameCapture, resumeCapture or setFrameNum sets the flag;
		// with the flag off, the rate counters are not updated either.
		if (frameCaptureEnabled) {
			int ret = 0;
			updateIncomingFps();
			if (!shouldDropFrame(framerate)) {
				updateProcessedFps();
				// A counter of zero marks the first kept frame: the native encoder is initialized
				// and this frame's time becomes the interval baseline.
				if (frameNum == 0) {
					lastFrameTime = System.currentTimeMillis();
					if (getCameraPosition() == 1) {
						// Position 1 passes the encode size as width, height. Position 0 passes it
						// swapped as height, width; any other position skips init and ret stays 0.
						ret = lsMediaNative.InitVideo(previewWidth, previewHeight, videoEncodeWidth, videoEncodeHeight,
								bitrate, framerate, 1, videoMirror, waterMarkOn, waterMarkFile, waterMarkPosX,
								waterMarkPosY, qosAdjustInterval, qosThreshold1, qosStep1, qosThreshold2,
								qosStep2, qosThreshold3, qosStep3, qosThreshold4, qosType);
					} else if (getCameraPosition() == 0) {
						ret = lsMediaNative.InitVideo(previewWidth, previewHeight, videoEncodeHeight, videoEncodeWidth,
								bitrate, framerate, 0, videoMirror, waterMarkOn, waterMarkFile, waterMarkPosX,
								waterMarkPosY, qosAdjustInterval, qosThreshold1, qosStep1, qosThreshold2,
								qosStep2, qosThreshold3, qosStep3, qosThreshold4, qosType);
					}
					// Sized from the first kept frame, so later frames are assumed to have the
					// same length.
					previewBuffer = new byte[data.length];
					// Init results are mapped before being passed to mediaCapture.g: -2→-7, -3→-8,
					// -4→-9, and any other nonzero value → -5.
					if (ret == -2) {
						mediaCapture.g(-7);
					} else if (ret == -3) {
						mediaCapture.g(-8);
					} else if (ret == -4) {
						mediaCapture.g(-9);
					} else if (ret != 0) {
						mediaCapture.g(-5);
					}
				} else {
					// Adds the gap since the previous kept frame for takeAverageCaptureInterval.
					frameTime = System.currentTimeMillis();
					frameIntervalSum += (int) (frameTime - lastFrameTime);
					frameIntervalCount++;
					lastFrameTime = frameTime;
				}

				if (snapshotPending) {
					// The frame is compressed as NV21 at JPEG quality 80, using the preview
					// dimensions. The flag is cleared only after the bytes are passed on.
					YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					yuvimage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 80, baos);
					mediaCapture.a(baos.toByteArray());
					snapshotPending = false;
				}
				if (previewBuffer != null) {
					// The same lock that processFrame holds, so sendPreviewBuffer never reads the
					// buffer mid-copy.
					synchronized (this) {
						System.arraycopy(data, 0, previewBuffer, 0, data.length);
					}
				}
				// The live frame, not the copy, goes to the native side.
				processFrame(data);
			}
		}
	}

	/**
	 * Releases the current camera, opens the next id on a new thread, and returns that id. The
	 * preview is not restarted here, so startPreview or startPreviewTexture must be called again.
	 */
	public int switchCamera() {
		reconnectCamera();
		if (previewing) {
			stopPreview();
		}
		if (camera != null) {
			camera.release();
			camera = null;
			cameraLooper.quit();
		}
		cameraLocked = false;
		// Cycles through ids; with two cameras, 0 becomes 1 and 1 becomes 0.
		cameraId = (cameraId + 1) % cameraCount;
		openCamera();
		return cameraId;
	}

	/**
	 * Like releaseCamera, but it keeps the preview callback untouched and leaves cameraClosed
	 * unchanged.
	 */
	public void stopCamera() {
		reconnectCamera();
		if (previewing) {
			stopPreview();
		}
		camera.release();
		camera = null;
		cameraLooper.quit();
		cameraLocked = false;
	}

	/**
	 * Converts the display rotation to degrees and combines it with the sensor mounting angle. The
	 * result is applied to the camera when one is given, and returned either way.
	 */
	public static int computeDisplayOrientation(int cameraId, Camera camera, int displayRotation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (displayRotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		int camRotationDegree;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera example: orientation 270 with display 90 gives (270 + 90) % 360 = 0,
			// then (360 - 0) % 360 = 0.
			camRotationDegree = (info.orientation + degrees) % 360;
			camRotationDegree = (360 - camRotationDegree) % 360; // compensate the mirror
		} else { // back-facing
			// Back camera example: orientation 90 with display 270 gives (90 - 270 + 360) % 360 =
			// 180.
			camRotationDegree = (info.orientation - degrees + 360) % 360;
		}
		if (camera != null) {
			camera.setDisplayOrientation(camRotationDegree);
		}
		return camRotationDegree;
	}

	/**
	 * Start preview.
	 * 开启SurfaceView预览
	 *
	 * @param holder                the holder
	 * @param width                 the width
	 * @param height                the height
	 * @param displayRotation       the display rotation
	 * @param captureFramerate 设置帧率
	 */
	public void startPreview(SurfaceHolder holder, int width, int height, int displayRotation, int captureFramerate) {
		// Restarting is allowed; a running preview is stopped first so the new parameters can be
		// applied.
		if (isPreviewing()) {
			stopPreview();
		}
		// Computed before the null check, which works because computeDisplayOrientation skips the
		// camera call when camera is null.
		captureOrientation = computeDisplayOrientation(cameraId, camera, displayRotation);
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
			List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();
			if (previewSizes == null || previewSizes.size() == 0) {
			} else {
				// Only an exact width and height match is accepted; the loop does not stop at the
				// first hit.
				for (Camera.Size size : previewSizes) {
					if (width == size.width && height == size.height) {
						width = previewWidth = size.width;
						height = previewHeight = size.height;
						previewSizeMatched = true;
					}
				}
			}
			// With no exact match, the preview falls back to 640x480 and -10 is passed to
			// mediaCapture.g.
			if (previewSizeMatched == false) {
				if (logLevel >= 1)
					Log.i("NeteaseLiveStream", "netease livestreaming:error:Not Support Set Camera Preview Size");
				mediaCapture.g(-10);
				width = 640;
				height = 480;
				previewWidth = 640;
				previewHeight = 480;
			}

			// The flag is a field, so it is cleared here for the next call.
			previewSizeMatched = false;
			param.setPreviewSize(width, height);
			param.setPreviewFormat(ImageFormat.NV21);
			param.getPreferredPreviewSizeForVideo();

			// Autofocus is used only when auto mode is listed; autoFocusSupported records the
			// result for the focus call below.
			List<String> focusModes = param.getSupportedFocusModes();
			autoFocusSupported = false;
			if (focusModes != null) {
				if (logLevel >= 4)
					Log.i("NeteaseLiveStream", "netease livestreaming:info:supported focus modes size = " + focusModes.size());
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					autoFocusSupported = true;
					if (logLevel >= 4)
						Log.i("NeteaseLiveStream", "netease livestreaming:info:supported autofocus");
				}
			}

			//设置帧率
			List<Integer> fpsList = camera.getParameters().getSupportedPreviewFrameRates();
			// Each requested rate tries its own fallback order and sets the first rate the camera
			// lists; when none match, or the request is another value, the frame rate is left as
			// it was.
			if (captureFramerate == 30){
				if (fpsList.contains(30)){
					param.setPreviewFrameRate(30);
				}else if (fpsList.contains(25)){
					param.setPreviewFrameRate(25);
				}else if (fpsList.contains(20)){
					param.setPreviewFrameRate(20);
				}else if(fpsList.contains(15)){
					param.setPreviewFrameRate(15);
				}

			}
			if (captureFramerate == 25){
				if (fpsList.contains(25)){
					param.setPreviewFrameRate(25);
				}else if (fpsList.contains(30)){
					param.setPreviewFrameRate(30);
				}else if (fpsList.contains(20)){
					param.setPreviewFrameRate(20);
				}else if(fpsList.contains(15)){
					param.setPreviewFrameRate(15);
				}
			}
			if (captureFramerate == 20){
				if (fpsList.contains(20)){
					param.setPreviewFrameRate(20);
				}else if (fpsList.contains(30)){
					param.setPreviewFrameRate(30);
				}else if (fpsList.contains(25)){
					param.setPreviewFrameRate(25);
				}else if(fpsList.contains(15)){
					param.setPreviewFrameRate(15);
				}
			}else if(captureFramerate == 15){
				if (fpsList.contains(15)){
					param.setPreviewFrameRate(15);
				}else if (fpsList.contains(20)){
					param.setPreviewFrameRate(20);
				}else if(fpsList.contains(30)){
					param.setPreviewFrameRate(30);
				}
			}else if (captureFramerate == 10){
				if (fpsList.contains(10)){
					param.setPreviewFrameRate(10);
				}else if (fpsList.contains(15)){
					param.setPreviewFrameRate(15);
				}else if(fpsList.contains(20)) {
					param.setPreviewFrameRate(20);
				}else if(fpsList.contains(30)) {
					param.setPreviewFrameRate(30);
				}
			}

			List<String> flashModes = param.getSupportedFlashModes();
			if (flashModes != null) {
				if (logLevel >= 4)
					Log.i("NeteaseLiveStream", "netease livestreaming:info:supported flash modes size = " + flashModes.size());
				// When a torch is available, the flash is set off at every preview start.
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					if (logLevel >= 4)
						Log.i("NeteaseLiveStream", "netease livestreaming:info:supported torchflash");
				}
			}

			// A failed setParameters is only logged, and the preview still starts with whatever
			// the camera accepts.
			try {
				camera.setParameters(param);
			} catch (Exception e) {
				if (logLevel >= 1)
					Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera setParameters Fail:" + e.toString());
				e.printStackTrace();
			}

			// Callback mode: the preview starts only if the holder was attached, and frames then
			// arrive in onPreviewFrame.
			if (setPreviewDisplay(holder)) {
				startPreviewInternal(false);
			}
			// previewing is true only if startPreviewInternal succeeded.
			if (previewing && autoFocusSupported) {
				try {
					camera.autoFocus(autoFocusCallback);
				} catch (Exception e) {
					if (logLevel >= 1)
						Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera Focus Fail:" + e.toString());
					e.printStackTrace();
				}
			}
		} else if (isCameraClosed()) {
			// With no camera but cameraClosed set, the camera is only opened; a second
			// startPreview call is needed to begin the preview.
			openCamera();
		}
	}

	/**
	 * Start preview texture.
	 * 开启SurfaceTexture预览
	 *
	 * @param width            the width
	 * @param height           the height
	 * @param displayRotation  the display rotation
	 * @param captureFramerate 帧率
	 */
	public void startPreviewTexture(int width, int height, int displayRotation, int captureFramerate) {
		// Texture variant of startPreview. It differs in a few ways: a matched size also becomes
		// the encode size, the fallback to 640x480 is not reported, 30 and 25 fps have no branch,
		// and the flash is left alone.
		if (isPreviewing()) {
			stopPreview();
		}
		captureOrientation = computeDisplayOrientation(cameraId, camera, displayRotation);
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
			List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();
			if (previewSizes == null || previewSizes.size() == 0) {
			} else {
				for (Camera.Size size : previewSizes) {
					if (width == size.width && height == size.height) {
						// The encode size follows the preview size only when an exact match is
						// found; the fallback leaves the encode size as it was.
						width = previewWidth = videoEncodeWidth = size.width;
						height = previewHeight = videoEncodeHeight = size.height;
						previewSizeMatched = true;
					}
				}
			}
			if (previewSizeMatched == false) {
				width = previewWidth = 640;
				height = previewHeight = 480;
			}

			previewSizeMatched = false;
			param.setPreviewSize(width, height);
			param.setPreviewFormat(ImageFormat.NV21);
			param.getPreferredPreviewSizeForVideo();

			List<String> focusModes = param.getSupportedFocusModes();
			autoFocusSupported = false;
			if (focusModes != null) {
				if (logLevel >= 4)
					Log.i("NeteaseLiveStream", "netease livestreaming:info:supported focus modes size = " + focusModes.size());
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					autoFocusSupported = true;
					if (logLevel >= 4)
						Log.i("NeteaseLiveStream", "netease livestreaming:info:supported autofocus");
				}
			}

			List<Integer> fpsList = camera.getParameters().getSupportedPreviewFrameRates();
			if (captureFramerate == 20){
				if (fpsList.contains(20)){
					param.setPreviewFrameRate(20);
				}else if (fpsList.contains(30)){
					param.setPreviewFrameRate(30);
				}else if (fpsList.contains(25)){
					param.setPreviewFrameRate(25);
				}else if(fpsList.contains(15)){
					param.setPreviewFrameRate(15);
				}
			}else if(captureFramerate == 15){
				if (fpsList.contains(15)){
					param.setPreviewFrameRate(15);
				}else if (fpsList.contains(20)){
					param.setPreviewFrameRate(20);
				}else if(fpsList.contains(30)){
					param.setPreviewFrameRate(30);
				}
			}else if (captureFramerate == 10){
				if (fpsList.contains(10)){
					param.setPreviewFrameRate(10);
				}else if (fpsList.contains(15)){
					param.setPreviewFrameRate(15);
				}else if(fpsList.contains(20)) {
					param.setPreviewFrameRate(20);
				}else if(fpsList.contains(30)) {
					param.setPreviewFrameRate(30);
				}
			}

			try {
				camera.setParameters(param);
			} catch (Exception e) {
				if (logLevel >= 1)
					Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera setParameters Fail:" + e.toString());
				e.printStackTrace();
			}

			// The preview starts only after setSurfaceTexture has been called.
			if (surfaceTextureSet) {
				startPreviewInternal(true);
			}
			if (previewing && camera != null && autoFocusSupported) {
				try {
					camera.autoFocus(autoFocusCallback);
				} catch (Exception e) {
					if (logLevel >= 1)
						Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera Focus Fail:" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	/**
	 * Sets preview display.
	 *
	 * @param holder the holder
	 * @return the preview display
	 */
	public boolean setPreviewDisplay(SurfaceHolder holder) {
		// Returns false when the holder cannot be attached, and then startPreview does not start
		// the preview.
		boolean ret = true;
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Start preview internal.
	 * 适配两种情况
	 *
	 * @param useSurfaceTexture true: 预览输出到SurfaceTexture; false: 使用预览回调
	 */
	public void startPreviewInternal(boolean useSurfaceTexture) {
		// Once previewing is set, later calls do nothing until stopPreview clears it.
		if (!previewing) {
			try {
				if (camera != null) {
					if (useSurfaceTexture) {
						camera.setPreviewTexture(surfaceTexture);
					} else {
						// In texture mode no preview callback is installed here, so frames come
						// through this path only in holder mode.
						camera.setPreviewCallback(this);
					}
					camera.startPreview();
					previewing = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// When configuring or starting fails, the camera is released and nulled, and -6 is
				// passed to mediaCapture.g.
				camera.release();
				camera = null;
				mediaCapture.g(-6);
			}
		}
	}

	public void stopPreview() {
		// previewing is cleared first, and the callback is removed before stopping so no frame
		// arrives after the stop.
		if (previewing && camera != null) {
			previewing = false;
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
	}

	/**
	 * Request auto focus.
	 *
	 * @param autoFocus the auto focus
	 */
	public void requestAutoFocus(Camera.AutoFocusCallback autoFocus) {
		// Focus is requested only when auto mode is both supported and currently selected;
		// otherwise the call does nothing.
		if (camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			String focusMode = camera.getParameters().getFocusMode();
			if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				try {
					camera.autoFocus(autoFocus);
				} catch (Exception e) {
					if (logLevel >= 1)
						Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera Focus Fail:" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gets camera.
	 *
	 * @return the camera
	 */
	public Camera getCamera() {
		return camera;
	}

	/**
	 * Is back camera boolean.
	 *
	 * @param cameraID the camera id
	 * @return the boolean
	 */
	public static boolean isBackCamera(int cameraID) {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraID, cameraInfo);
		return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * Gets capture orientation.
	 *
	 * @return the capture orientation
	 */
	public int getCaptureOrientation() {
		// Front cameras add 180 without wrapping, so the result can reach 450, for example 270 +
		// 180.
		return isBackCamera(cameraId) ? captureOrientation : captureOrientation + 180;
	}

	/**
	 * Has multiple cameras boolean.
	 *
	 * @return the boolean
	 */
	public boolean hasMultipleCameras() {
		// Based on the count read when the object was built.
		return cameraCount > 1;
	}

	/**
	 * Is previewing boolean.
	 *
	 * @return the boolean
	 */
	public boolean isPreviewing() {
		return previewing;
	}

	/**
	 * Register sensor.
	 *
	 * @param sensorManager the sensor manager
	 * @param accel         the accel
	 */
	public void registerSensor(SensorManager sensorManager, Sensor accel) {
		this.sensorManager = sensorManager;
		this.accelerometer = accel;
		if (this.sensorManager != null && this.accelerometer != null) {
			// Registers only when both a manager and a sensor are given; both are kept for
			// resumeSensor.
			this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Unregister sensor.
	 */
	public void unregisterSensor() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Resume sensor.
	 */
	public void resumeSensor() {
		if (sensorManager != null) {
			// Re-registers with the stored sensor after unregisterSensor.
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Reads the three accelerometer axes and compares each with the previous event.
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		if (!sensorInitialized) {
			lastSensorX = x;
			lastSensorY = y;
			lastSensorZ = z;
			sensorInitialized = true;
		}

		// Per-axis change since the last event. For example, x moving from 0.2 to 0.9 gives 0.7,
		// which passes the 0.5 threshold below.
		float deltaX = Math.abs(lastSensorX - x);
		float deltaY = Math.abs(lastSensorY - y);
		float deltaZ = Math.abs(lastSensorZ - z);

		List<String> focusModes = null;
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
			focusModes = param.getSupportedFocusModes();
		}

		autoFocusSupported = false;
		// Each axis can start a focus, but clearing autoFocusReady means at most one focus starts
		// per event, and no new one starts until the callback ends the current focus.
		if (deltaX > 0.5 && autoFocusReady) {
			autoFocusReady = false;
			if (previewing && camera != null) {
				if (focusModes != null)
					try {
						if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
							camera.autoFocus(autoFocusCallback);
					} catch (Exception e) {
						if (logLevel >= 1)
							Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera Focus Fail:" + e.toString());
						e.printStackTrace();
					}
			}
		}

		if (deltaY > 0.5 && autoFocusReady) {
			autoFocusReady = false;
			if (previewing && camera != null) {
				try {
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
						camera.autoFocus(autoFocusCallback);
				} catch (Exception e) {
					if (logLevel >= 1)
						Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera Focus Fail:" + e.toString());
					e.printStackTrace();
				}
			}

		}

		if (deltaZ > 0.5 && autoFocusReady) {
			autoFocusReady = false;
			if (previewing && camera != null) {
				try {
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
						camera.autoFocus(autoFocusCallback);
				} catch (Exception e) {
					if (logLevel >= 1)
						Log.i("NeteaseLiveStream", "netease livestreaming:error:Camera Focus Fail:" + e.toString());
					e.printStackTrace();
				}
			}

		}

		// Saved after the checks, so each comparison is made against the previous event only.
		lastSensorX = x;
		lastSensorY = y;
		lastSensorZ = z;
	}

	/**
	 * Left empty; adjustZoom registers this object for smooth zoom and also calls it directly.
	 */
	@Override
	public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
	}
}
