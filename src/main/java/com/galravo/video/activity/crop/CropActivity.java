/*
 * Loads the chosen image downscaled and upright, shows it in a CropImageView, and renders the
 * framed region to the output file when the right button is pressed. The view's matrix maps bitmap
 * pixels to view pixels. Gestures only post-multiply translations and uniform scales onto it, and
 * fix() then clamps it so the image covers the frame again. crop reuses the same matrix, so the
 * saved image matches what the frame shows. A missing model or an undecodable file closes the
 * screen before cropView is set, which is why the button handler checks it for null.
 */
package com.galravo.video.activity.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.CropModel;

import java.io.FileOutputStream;

/**
 * Custom crop: the chosen image is moved and pinched under a frame of CropModel's aspect ratio;
 * "完成" writes the framed part, scaled to CropModel's width and height, as a JPEG to its output
 * path and returns RESULT_OK.
 */
public class CropActivity extends BaseActivity {
    private CropModel cropModel;
    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setNaviHeadTitle("裁剪");
        setNaviRightButton("完成");
        cropModel = (CropModel) getIntent().getSerializableExtra("crop");
        // A null model skips decoding, so it ends up on the same failure path as an unreadable
        // file.
        Bitmap bitmap = cropModel == null ? null : decode(cropModel.pathChoosedFile);
        if (bitmap == null) {
            showToast("图片加载失败");
            finish();
            return;
        }
        // A ratio of zero or less falls back to a square frame.
        cropView = new CropImageView(this, bitmap, cropModel.ratio > 0 ? cropModel.ratio : 1f);
        ((FrameLayout) findViewById(R.id.cropLayout)).addView(cropView);
    }

    /**
     * Decodes at most about 2048px on the long side and turns the image upright by its EXIF tag.
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = 1;
        // inSampleSize doubles until the long side fits. Example: a 5000x3000 image gives 5000,
        // then 2500, then 1250, so inSampleSize is 4 and the decoded bitmap is about 1250x750.
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 2048) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags are applied; mirrored or other tags map to 0, and
            // the bitmap keeps its decoded orientation.
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception e) {
            // If the EXIF data cannot be read, the rotation stays 0 and the decoded bitmap is used
            // as it is.
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // Returns a new rotated bitmap; with filtering on, the pixels are interpolated rather than
        // picked by nearest neighbour.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    @Override
    public void onRightNaviBtnClick(View v) {
        if (cropView == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            // A model width or height of zero or less makes crop use the frame's size in source
            // pixels.
            Bitmap result = cropView.crop(cropModel.width, cropModel.height);
            out = new FileOutputStream(cropModel.pathOutputFile);
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            // RESULT_OK is set only after the JPEG has been compressed and flushed; on any
            // exception a toast is shown and the screen stays open for another try.
            setResult(Activity.RESULT_OK);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            showToast("裁剪失败");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the bitmap under a centred frame (ratio = width / height) and keeps the frame covered
     * while the image is dragged or pinched (up to 4 times the covering scale).
     */
    static class CropImageView extends View {
        private final Bitmap bitmap;
        private final float ratio;
        /**
         * Maps bitmap pixels to view pixels; onDraw, fix and crop all share it, so whatever is
         * drawn is what gets cropped.
         */
        private final Matrix matrix = new Matrix();
        private final RectF frame = new RectF();
        private final RectF rect = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * The whole view minus the frame, thanks to the even-odd fill set in onSizeChanged; it
         * darkens everything outside the crop area.
         */
        private final Path shade = new Path();
        private final GestureDetector gesture;
        private final ScaleGestureDetector scaleGesture;
        /**
         * The smallest uniform scale at which the bitmap covers the frame; the pinch handler keeps
         * the scale between this value and four times it.
         */
        private float minScale = 1f;

        CropImageView(Context context, Bitmap bitmap, float ratio) {
            super(context);
            this.bitmap = bitmap;
            this.ratio = ratio;
            gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // GestureDetector reports the distance as the previous position minus the
                    // current one, so it is negated for the image to follow the finger.
                    matrix.postTranslate(-dx, -dy);
                    fix();
                    return true;
                }
            });
            scaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = scale();
                    // Clamps the factor so the resulting scale stays within minScale and 4 x
                    // minScale. Example: with minScale 0.5, current scale 1.8 and factor 1.3, the
                    // upper bound is 2.0 / 1.8 ≈ 1.11, so f ≈ 1.11 and the new scale is 2.0.
                    float f = Math.max(minScale / scale, Math.min(detector.getScaleFactor(), minScale * 4 / scale));
                    matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                    fix();
                    return true;
                }
            });
        }

        /**
         * Reading only MSCALE_X is enough because the matrix is only ever scaled uniformly and
         * translated, never rotated.
         */
        private float scale() {
            float[] values = new float[9];
            matrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Keeps a 20dp margin around the frame.
            float margin = 20 * getResources().getDisplayMetrics().density;
            // Fits the frame to the width first, then to the height if needed. Example: on a
            // 1080x1920 view at density 3 the margin is 60, so ratio 1 gives a 960x960 frame at
            // (60,480)-(1020,1440), while ratio 0.25 would need fh 3840 and is cut to 1800 high by
            // 450 wide.
            float fw = w - 2 * margin, fh = fw / ratio;
            if (fh > h - 2 * margin) {
                fh = h - 2 * margin;
                fw = fh * ratio;
            }
            frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
            // Taking the larger factor makes both sides cover the frame. Example: a 2000x1000
            // bitmap under a 960 frame gives max(0.48, 0.96) = 0.96, so the image shows at
            // 1920x960.
            minScale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
            matrix.setScale(minScale, minScale);
            // Centres the image in the view; the frame is centred too, so the image covers it from
            // the start. Any earlier drag or pinch is discarded on resize.
            matrix.postTranslate((w - bitmap.getWidth() * minScale) / 2, (h - bitmap.getHeight() * minScale) / 2);
            shade.reset();
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(0, 0, w, h, Path.Direction.CW);
            shade.addRect(frame, Path.Direction.CW);
            invalidate();
        }

        /**
         * Moves the image back so it covers the whole frame.
         */
        private void fix() {
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(rect);
            // One shift per axis is enough: the scale never drops below minScale, so the image is
            // at least as large as the frame, and moving one edge onto the frame cannot uncover
            // the opposite edge.
            float dx = rect.left > frame.left ? frame.left - rect.left : rect.right < frame.right ? frame.right - rect.right : 0;
            float dy = rect.top > frame.top ? frame.top - rect.top : rect.bottom < frame.bottom ? frame.bottom - rect.bottom : 0;
            matrix.postTranslate(dx, dy);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleGesture.onTouchEvent(event);
            // Drags are ignored while a pinch is in progress, so the focus-point scaling and a
            // scroll do not move the image at the same time.
            if (!scaleGesture.isInProgress()) {
                gesture.onTouchEvent(event);
            }
            // Every event is consumed, so the whole gesture keeps coming to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // drawBitmap uses the paint's alpha, and each draw leaves the paint opaque white, so
            // the bitmap is always drawn fully opaque.
            canvas.drawBitmap(bitmap, matrix, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawPath(shade, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);
            canvas.drawRect(frame, paint);
        }

        /**
         * The framed part of the bitmap drawn into a width x height bitmap (the frame's size when
         * not given).
         */
        Bitmap crop(int width, int height) {
            if (width <= 0 || height <= 0) {
                // Recovers the frame's size in source pixels. Example: a 960px frame at scale 0.96
                // gives 1000.
                width = Math.round(frame.width() / scale());
                height = Math.round(frame.height() / scale());
            }
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            // The white fill stays only under transparent parts of the source, since a JPEG has no
            // alpha channel.
            canvas.drawColor(Color.WHITE);
            Matrix m = new Matrix(matrix);
            // Moves the frame's top-left corner to the origin, then scales the frame to the output
            // size. Example: a 960px frame saved 480 wide scales by 0.5.
            m.postTranslate(-frame.left, -frame.top);
            m.postScale(width / frame.width(), height / frame.height());
            canvas.drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        }
    }
}
