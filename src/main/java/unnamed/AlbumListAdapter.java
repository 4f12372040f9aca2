/*
 * Binds a list of AlbumModel entries to rows that show the album name, an image count and a
 * thumbnail taken from the album's first image path as a local file. getView reuses recycled rows
 * through a ViewHolder stored as the view's tag. It resets the text and image of each row before
 * binding, so a recycled row never keeps another album's content. The thumbnail load is skipped
 * when loadImages is false.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.AlbumModel;

import java.io.File;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter
{
    /**
     * Read on every getView call; while false, thumbnails stay at the placeholder drawable.
     */
    public boolean loadImages = true;
    private Context context;
    private List<AlbumModel> albums;

    public AlbumListAdapter(Context context, List<AlbumModel> albumModels)
    {
        this.context = context;
        this.albums = albumModels;
    }

    @Override
    public int getCount()
    {
        return albums.size();
    }

    @Override
    public Object getItem(int position)
    {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        if (null == convertView)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_folder_list, null);
            holder.thumbView = convertView.findViewById(R.id.thumb);
            holder.folderNameView = convertView.findViewById(R.id.folderName);
            holder.sizeView = convertView.findViewById(R.id.tvSize);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Cleared first because a recycled row still holds the previous album's text, which a null
        // album or an album without images would otherwise leave in place.
        holder.folderNameView.setText("");
        holder.sizeView.setText("");

        final AlbumModel albumModel = albums.get(position);
        if (null != albumModel)
        {
            holder.folderNameView.setText(albumModel.albumName);
        }

        // Placeholder is set before any load, so a recycled row shows it during loading or when
        // the album has no usable image.
        holder.thumbView.setImageResource(R.drawable.moren);

        if (null != albumModel && albumModel.albumImages != null && albumModel.albumImages.size() > 0)
        {
            // An album with 12 images shows "12张图片".
            holder.sizeView.setText(albumModel.albumImages.size() + "张图片");

            final String pathFirst = albumModel.albumImages.get(0);
            if (!StringUtils.isEmpty(pathFirst) && loadImages)
            {
                // The cast requires the adapter's Context to be a BaseActivity; any other Context
                // throws ClassCastException here.
                ImageLoader.load((BaseActivity) context, holder.thumbView, R.drawable.moren, Uri.fromFile(new File(pathFirst)));
            }
        }

        return convertView;
    }

    class ViewHolder
    {
        ImageView thumbView;
        TextView folderNameView, sizeView;
    }
}
