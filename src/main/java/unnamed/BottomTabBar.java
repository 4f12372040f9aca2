/*
 * Runs a two-tab bottom bar in which each tab id maps to an activity class, and tapping a tab
 * starts that activity without a transition. The host must call init once its layout holds both
 * tab views, then onResume on each resume to recolour the tabs from the host's own class.
 * onDestroy should run last, because it nulls the map and the activity that onClick and onResume
 * use. Tapping the tab that is already selected starts nothing and fires the reselect callback
 * instead.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galravo.video.R;
import com.galravo.video.activity.home.HomeActivity;
import com.galravo.video.activity.user.UserCenterActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BottomTabBar implements View.OnClickListener
{
    /**
     * Only a starting value; refreshTabColors overwrites it from the host activity's class.
     */
    private int selectedTabId = R.id.id_btn_video;

    private Activity activity;

    public interface TabReselectCallback
    {
        void onTabReselected();
    }

    /**
     * Serves both directions: on click, the tab id is searched to find the activity to start; on
     * resume, the host's class is looked up to find its tab.
     */
    private Map<Class<?>,Integer> tabActivityMap=new HashMap<>();

    private int activeColor, inactiveColor;

    private TextView userTab,videoTab;

    private TabReselectCallback tabCallback;

    public BottomTabBar(Activity activity)
    {
        this.tabActivityMap.put(HomeActivity.class,R.id.id_btn_video);
        this.tabActivityMap.put(UserCenterActivity.class,R.id.id_btn_user);
        this.activity=activity;
        this.activeColor=this.activity.getResources().getColor(R.color.color_alpha20);
        this.inactiveColor=this.activity.getResources().getColor(R.color.color_alpha50);
    }

    public void init()
    {
        this.userTab= activity.findViewById(R.id.id_btn_user);
        this.videoTab=activity.findViewById(R.id.id_btn_video);
        this.userTab.setOnClickListener(this);
        this.videoTab.setOnClickListener(this);
    }

    public void onResume()
    {
        refreshTabColors();
    }

    public void onDestroy()
    {
        if(this.tabActivityMap!=null)
        {
            this.tabActivityMap.clear();
            this.tabActivityMap=null;
        }
        // Neither onClick nor onResume may run after this, since both dereference the fields
        // cleared here.
        this.activity=null;
    }

    @Override
    public void onClick(View v)
    {
        final int id=v.getId();
        // selectTab returns false for the tab already selected, so no activity is started for a
        // repeat tap.
        if(selectTab(id))
        {
            Set<Map.Entry<Class<?>,Integer>> set=this.tabActivityMap.entrySet();
            for(Map.Entry<Class<?>,Integer> entry : set)
            {
                if(id==entry.getValue())
                {
                    Intent intent = new Intent(activity, entry.getKey());
                    if(id==R.id.id_btn_video)
                    {
                        // CLEAR_TOP brings back a HomeActivity already in the task by closing the
                        // activities above it, instead of stacking a second one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    activity.startActivity(intent);
                    // Zero enter and exit animations make the switch look like an in-place tab
                    // change.
                    activity.overridePendingTransition(0, 0);
                    break;
                }
            }
        }
    }

    private boolean selectTab(final int tabId)
    {
        if(selectedTabId == tabId)
        {
            if(tabCallback!=null)
            {
                tabCallback.onTabReselected();
            }
            return false;
        }
        else
        {
            selectedTabId = tabId;
            return true;
        }
    }

    private void refreshTabColors()
    {
        // The host's class must be a map key: any other activity gives null, and unboxing it into
        // the int field throws NullPointerException.
        this.selectedTabId=this.tabActivityMap.get(this.activity.getClass());
        if (selectedTabId == R.id.id_btn_video)
        {
            videoTab.setTextColor(activeColor);
            userTab.setTextColor(inactiveColor);
        }
        else if(selectedTabId==R.id.id_btn_user)
        {
            videoTab.setTextColor(inactiveColor);
            userTab.setTextColor(activeColor);
        }
    }

    public void setTabReselectCallback(TabReselectCallback callback)
    {
        this.tabCallback=callback;
    }

}
