/*
 * Loads images with Glide, either straight into an ImageView or as a Bitmap handed to a
 * BitmapCallback. Every overload uses the same resource or drawable for both the placeholder and
 * the error image. Each also ties the request to the given FragmentActivity or Fragment so that
 * Glide follows its lifecycle. Overloads that take width and height load the address returned by
 * StringUtils.replaceURL instead of the raw url.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * 图片加载
 */
public class ImageLoader {
    /**
     * Shows defaultRes while loading and keeps it in place if the load fails.
     */
    public static void load(FragmentActivity context, ImageView imageView, int defaultRes, String url) {
        Glide.with(context)
                .load(url)
                .placeholder(defaultRes)
                .error(defaultRes)
                .into(imageView);
    }

    /**
     * @param url                   图片地址
     * @param width                 图片新的宽
     * @param height                图片新的高
     */
    public static void load(FragmentActivity context, ImageView imageView, int defaultRes, String url, int width, int height) {
        // Width and height only change the url handed to Glide; the size of the target view still
        // governs how Glide decodes the image.
        Glide.with(context)
                .load(StringUtils.replaceURL(url, width, height))
                .placeholder(defaultRes)
                .error(defaultRes)
                .into(imageView);
    }

    /**
     * Same as the resource-id version, but takes a ready Drawable as the placeholder and error
     * image.
     */
    public static void load(FragmentActivity context, ImageView imageView, Drawable defaultDrawable, String url) {
        Glide.with(context)
                .load(url)
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .into(imageView);
    }

    /**
     * @param url                   图片地址
     * @param width                 图片新的宽
     * @param height                图片新的高
     */
    public static void load(FragmentActivity context, ImageView imageView, Drawable defaultDrawable, String url, int width, int height) {
        // Drawable counterpart of the sized overload above.
        Glide.with(context)
                .load(StringUtils.replaceURL(url, width, height))
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .into(imageView);
    }

    /**
     * 在Fragment中加载图片
     */
    public static void load(Fragment fragment, ImageView imageView, int defaultRes, String url) {
        // Binds the request to the fragment instead of its activity, so the load follows the
        // fragment's lifecycle.
        Glide.with(fragment)
                .load(url)
                .placeholder(defaultRes)
                .error(defaultRes)
                .into(imageView);
    }

    /**
     * asBitmap makes Glide decode to a Bitmap. The SimpleTarget is given no size, so Glide 3
     * requests the image at its original dimensions.
     */
    public static void load(FragmentActivity context, int defaultRes, String url, final BitmapCallback callback) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(defaultRes)
                .error(defaultRes)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Only a successful load reaches the callback; no method here calls it
                        // when a load fails, so callers get no signal.
                        if (callback != null) {
                            callback.handler(resource);
                        }
                    }
                });
    }

    /**
     * @param url                   图片地址
     * @param width                 图片新的宽
     * @param height                图片新的高
     */
    public static void load(FragmentActivity context, int defaultRes, String url, int width, int height, final BitmapCallback callback) {
        // Decodes the bitmap from the address that StringUtils.replaceURL builds from url, width
        // and height.
        Glide.with(context)
                .load(StringUtils.replaceURL(url, width, height))
                .asBitmap()
                .placeholder(defaultRes)
                .error(defaultRes)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // With a null callback the load still runs, but the bitmap is thrown away.
                        if (callback != null) {
                            callback.handler(resource);
                        }
                    }
                });
    }

    /**
     * 在Fragment中加载图片
     */
    public static void load(Fragment fragment, int defaultRes, String url, final BitmapCallback callback) {
        // Fragment-scoped variant of the bitmap load; the request follows the fragment's
        // lifecycle.
        Glide.with(fragment)
                .load(url)
                .asBitmap()
                .placeholder(defaultRes)
                .error(defaultRes)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (callback != null) {
                            callback.handler(resource);
                        }
                    }
                });
    }

    /**
     * Loads from a Uri, such as a local content or file Uri, instead of a url string.
     */
    public static void load(FragmentActivity context, ImageView imageView, int defaultRes, Uri uri) {
        Glide.with(context)
                .load(uri)
                .placeholder(defaultRes)
                .error(defaultRes)
                .into(imageView);
    }

    /**
     * Uri variant of the bitmap load; as with the others, the callback fires only on success.
     */
    public static void load(FragmentActivity context, int defaultRes, Uri uri, final BitmapCallback callback) {
        Glide.with(context)
                .load(uri)
                .asBitmap()
                .placeholder(defaultRes)
                .error(defaultRes)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (callback != null) {
                            callback.handler(resource);
                        }
                    }
                });
    }
}
