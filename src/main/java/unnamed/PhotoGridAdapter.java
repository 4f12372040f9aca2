/*
 * Shows a grid of local photo paths, each loaded from its file, with a check mark on the photos
 * whose path is in the selection list. The adapter stores the caller's lists as given, so a change
 * the caller makes to the selection appears once the grid redraws.
 */
package unnamed;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.widget.WEqaulsHImageView;

import java.io.File;
import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter
{
    public boolean loadImages = true;
    private BaseActivity activity;
    private ArrayList<String> photoPaths;
    /**
     * Holds the reference passed to the constructor, so it is the same list object the caller
     * edits.
     */
    private ArrayList<String> selectedPaths;

    public PhotoGridAdapter(BaseActivity context, ArrayList<String> dataList, ArrayList<String> selects)
    {
        this.activity = context;
        this.photoPaths = dataList;
        this.selectedPaths = selects;
    }

    @Override
    public int getCount()
    {
        return this.photoPaths.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.photoPaths.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_photo_thumb_view, null);
            holder = new ViewHolder();
            holder.checkView = convertView.findViewById(R.id.ivCheck);
            holder.photoView = convertView.findViewById(R.id.ivPhoto);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final String path = this.photoPaths.get(position);
        // Placeholder is reset before loading, so a recycled cell never shows another photo.
        holder.photoView.setImageResource(R.drawable.moren);
        if (!StringUtils.isEmpty(path) && loadImages)
        {
            ImageLoader.load(this.activity, holder.photoView, R.drawable.moren, Uri.fromFile(new File(path)));
        }

        // A photo is checked only when an equal path string is in the selection; contains scans
        // the list with equals.
        if (this.selectedPaths.contains(path))
        {
            holder.checkView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Both states are set explicitly because a recycled cell may still show the check from
            // its previous position.
            holder.checkView.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder
    {
        public ImageView checkView;
        public WEqaulsHImageView photoView;
    }
}
