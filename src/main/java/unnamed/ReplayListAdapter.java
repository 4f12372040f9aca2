/*
 * Lists ReplayVideoModel entries as rows showing the sequence number, title and formatted
 * duration, reusing rows through a ViewHolder in the view tag. Every row's duration uses one
 * typeface, loaded from the app's assets in the constructor. Each row shows a divider below it
 * except the last.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.model.course.ReplayVideoModel;

import java.util.ArrayList;

public class ReplayListAdapter extends BaseAdapter
{
    private Context context;

    private ArrayList<ReplayVideoModel> replayVideos;

    private Typeface typeface;

    public ReplayListAdapter(Context context, ArrayList<ReplayVideoModel> models)
    {
        this.context = context;
        this.replayVideos = models;
        // Loaded once here from BaseApplication's assets, not from the passed Context, and shared
        // by every row instead of being created in each getView call.
        this.typeface = Typeface.createFromAsset(BaseApplication.getInstance().getAssets(), "fonts/font_h.ttf");
    }

    @Override
    public int getCount()
    {
        return replayVideos.size();
    }

    @Override
    public Object getItem(int position)
    {
        return replayVideos.get(position);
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

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_courseinfo, null);
            holder.positionView = convertView.findViewById(R.id.tvPosition);
            holder.titleView = convertView.findViewById(R.id.tvTitle);
            holder.durationView = convertView.findViewById(R.id.tvDuration);
            holder.dividerView = convertView.findViewById(R.id.line);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (replayVideos != null && replayVideos.size() > 0)
        {
            final ReplayVideoModel replayVideoModel = replayVideos.get(position);
            // Converted to a string so that setText cannot read the number as a string resource
            // id.
            holder.positionView.setText(String.valueOf(replayVideoModel.seq));
            holder.titleView.setText(replayVideoModel.title);
            holder.durationView.setTypeface(typeface);
            // The duration value is passed to StringUtils.formatSeconds for display.
            holder.durationView.setText(StringUtils.formatSeconds(replayVideoModel.duration));
            // The last position hides its divider; the else branch is needed because a recycled
            // last row would otherwise keep its divider hidden at another position.
            if (position == replayVideos.size() - 1)
            {
                holder.dividerView.setVisibility(View.GONE);
            }
            else
            {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    class ViewHolder
    {
        TextView positionView, titleView, durationView;
        View dividerView;
    }
}
