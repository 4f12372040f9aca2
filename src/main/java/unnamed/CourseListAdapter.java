/*
 * Binds ProductModel courses to rows with a cover image, title, start time and price, reusing rows
 * through a ViewHolder kept in the view tag. The cover is requested through StringUtils.replaceURL
 * with a size derived from 119dp. The price field is divided by 100 for display, and whole amounts
 * are shown without a decimal part.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.course.ProductModel;

import java.util.ArrayList;

public class CourseListAdapter extends BaseAdapter
{
    public boolean loadImages = true;
    private Context context;
    private ArrayList<ProductModel> courses;

    public CourseListAdapter(Context context, ArrayList<ProductModel> courseList)
    {
        this.context = context;
        this.courses = courseList;
    }

    @Override
    public int getCount()
    {
        return courses.size();
    }

    @Override
    public Object getItem(int position)
    {
        return courses.get(position);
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
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_courselist, null);
            holder.coverView = convertView.findViewById(R.id.ivCourseImage);
            holder.nameView = convertView.findViewById(R.id.tvCourseName);
            holder.startTimeView = convertView.findViewById(R.id.tvStartTime);
            holder.priceView = convertView.findViewById(R.id.tvPrice);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (courses != null && courses.size() > 0)
        {
            final ProductModel productModel = courses.get(position);

            // Placeholder is reset on every bind, so a recycled row never shows the previous
            // course's cover while the new one loads or when the URL is empty.
            holder.coverView.setImageResource(R.drawable.moren);
            if (!StringUtils.isEmpty(productModel.coverImageUrl) && loadImages)
            {
                // Width and height passed to replaceURL are both 119dp converted to pixels by
                // DisplayUtils.dip2px.
                ImageLoader.load((BaseActivity) context, holder.coverView, R.drawable.moren, StringUtils.replaceURL(productModel.coverImageUrl, DisplayUtils.dip2px(119), DisplayUtils.dip2px(119)));
            }

            holder.nameView.setText(productModel.title);
            // beginTimeNum is formatted with pattern "M月d日 HH:mm", so March 5 at 14:30 shows "3月5日
            // 14:30".
            holder.startTimeView.setText("开讲时间  " + DateUtils2.getStringByFormat(productModel.beginTimeNum, "M月d日 HH:mm"));
            // For 2900, the remainder is 0 and the cast applies to price before the division, so
            // integer division shows "￥29". Other values go through the else branch, which divides
            // without the cast.
            if (productModel.price % 100 == 0)
            {
                holder.priceView.setText("￥" + (int) productModel.price / 100);
            }
            else
            {
                holder.priceView.setText("￥" + productModel.price / 100);
            }
        }

        return convertView;
    }

    class ViewHolder
    {
        ImageView coverView;
        TextView nameView, startTimeView, priceView;
    }
}
