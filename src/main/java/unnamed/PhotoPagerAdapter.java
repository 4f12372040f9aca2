/*
 * Supplies ViewPager pages, one per PhotoModel. A page shows the local file when one is set. For a
 * remote photo, it shows the thumbnail URL and a progress bar until the full bitmap arrives
 * through a callback, then hides both and shows the bitmap. With neither source, the page shows a
 * transparent drawable. Taps and long taps are forwarded to the listener, and a long tap passes
 * the same path the page shows together with whether it is local. instantiateItem adds the
 * inflated view to the container and returns it as the page key, which isViewFromObject and
 * destroyItem depend on.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.PhotoModel;
import com.galravo.video.widget.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter
{
    private BaseActivity activity;
    private ArrayList<PhotoModel> photos;
    private PhotoActionListener listener;

    public interface PhotoActionListener
    {
        void onLongClick(String photoPath, boolean isLocal);

        void onClick();
    }

    public PhotoPagerAdapter(BaseActivity context, ArrayList<PhotoModel> photoModels, PhotoActionListener listener)
    {
        this.activity = context;
        this.photos = photoModels;
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Identity works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.viewpager_item_photoview, null);

        final PhotoView photoView = view.findViewById(R.id.photoView);
        final ImageView ivThumbnail = view.findViewById(R.id.ivThumbnail);
        final ProgressBar loadingPb = view.findViewById(R.id.loadingPb);

        // Both start hidden; only the remote branch shows them.
        ivThumbnail.setVisibility(View.GONE);
        loadingPb.setVisibility(View.GONE);

        final PhotoModel photoModel = photos.get(position);

        if (photoModel != null)
        {
            // A local path wins over a remote URL when both are set.
            if (!StringUtils.isEmpty(photoModel.localUrl))
            {
                ImageLoader.load(activity, photoView, R.drawable.moren, Uri.fromFile(new File(photoModel.localUrl)));
            }
            else if (!StringUtils.isEmpty(photoModel.remoteUrl))
            {
                loadingPb.setVisibility(View.VISIBLE);
                ImageLoader.load(activity, ivThumbnail, R.drawable.moren, photoModel.thumbnailUrl);
                ivThumbnail.setVisibility(View.VISIBLE);

                // The full image comes back as a Bitmap through the callback rather than being
                // loaded straight into the view, so the thumbnail and progress bar are hidden at
                // the moment it is shown.
                ImageLoader.load(activity, R.drawable.bg_transparent, photoModel.remoteUrl, new BitmapCallback()
                {
                    @Override
                    public void handler(Bitmap bitmap)
                    {
                        ivThumbnail.setVisibility(View.GONE);
                        loadingPb.setVisibility(View.GONE);
                        photoView.setImageBitmap(bitmap);
                    }
                });
            }
            else
            {
                photoView.setImageResource(R.drawable.bg_transparent);
            }

            photoView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if (PhotoPagerAdapter.this.listener != null)
                    {
                        // Same precedence as the loading code, so the listener receives the path
                        // that is displayed; when neither is set, it is not called.
                        if (!StringUtils.isEmpty(photoModel.localUrl))
                        {
                            PhotoPagerAdapter.this.listener.onLongClick(photoModel.localUrl, true);
                        }
                        else if (!StringUtils.isEmpty(photoModel.remoteUrl))
                        {
                            PhotoPagerAdapter.this.listener.onLongClick(photoModel.remoteUrl, false);
                        }
                    }
                    // Returning true consumes the long press, so the click listener is not also
                    // fired for it.
                    return true;
                }
            });

            photoView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (PhotoPagerAdapter.this.listener != null)
                    {
                        PhotoPagerAdapter.this.listener.onClick();
                    }
                }
            });
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Removes the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }
}
