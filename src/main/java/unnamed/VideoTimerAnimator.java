/*
 * A singleton that runs two loops. The first is an endless scale animation on a view, which
 * restarts in reverse each time it ends. The second is a one-second Handler countdown that shows
 * days in one TextView and HH:mm:ss in another, then calls the end callback when the time reaches
 * zero. onResume clears the released flag and starts the animation. onDestroy sets the flag so
 * neither loop reschedules, cancels pending work, and drops the singleton so the next getInstance
 * builds a new one. A reference kept from before onDestroy must not be used again, because its
 * handler and value holders are null.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

public class VideoTimerAnimator
{
    private static VideoTimerAnimator instance=null;

    private ObjectAnimator scaleAnimator;

    private CountdownEndCallback endCallback;

    public interface CountdownEndCallback
    {
        void timeCountDownEnd();
    }

    /**
     * Both loops check this before scheduling their next round; it stops them without needing the
     * animator or handler reference.
     */
    private boolean released=false;

    private TextView dayView,hourView;

    private long targetTime;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that builds the
     * instance; that thread must have one, and the countdown views are updated on it.
     */
    private Handler countdownHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(msg.what==1)
            {
                // msg.obj holds a boxed long, which is turned back into a long through its string
                // form.
                final long leftTime= Long.valueOf(String.valueOf(msg.obj));
                updateCountdownViews(leftTime,dayView,hourView);
            }
        }
    };

    private AccelerateDecelerateInterpolator interpolator;
    private PropertyValuesHolder scaleXValues, scaleYValues;

    private VideoTimerAnimator()
    {
        this.interpolator=new AccelerateDecelerateInterpolator();
        // Starting values only; videoAnim overwrites both holders with setFloatValues before each
        // run.
        this.scaleXValues=PropertyValuesHolder.ofFloat("scaleX",1.0f,1.0f);
        this.scaleYValues=PropertyValuesHolder.ofFloat("scaleY",1.0f,1.0f);
    }

    public static VideoTimerAnimator getInstance()
    {
        if(instance==null)
        {
            instance=new VideoTimerAnimator();
        }
        return instance;
    }

    public VideoTimerAnimator setCountdownEndCallback(CountdownEndCallback callback)
    {
        this.endCallback=callback;
        return this;
    }

    public void onResume(View target)
    {
        this.released=false;
        // Starts the loop by scaling from 1.0 to 1.05; each end then reverses the direction.
        videoAnim(target,1.0f,1.05f);
        if(this.dayView!=null&&this.hourView!=null)
        {
        }
    }

    public void onPause()
    {

    }

    public void onDestroy()
    {
        // Set before the cancel below, because cancelling fires onAnimationEnd, and that callback
        // would otherwise start the next round.
        this.released=true;

        if(this.scaleAnimator!=null)
        {
            this.scaleAnimator.cancel();
            this.scaleAnimator=null;
        }

        if(this.countdownHandler!=null)
        {
            this.countdownHandler.removeCallbacksAndMessages(null);
            this.countdownHandler=null;
        }

        this.interpolator=null;

        this.scaleXValues=null;

        this.scaleYValues=null;

        this.dayView=null;

        this.hourView=null;

        instance=null;
    }

    public void videoAnim(final View target, final float startValue, final float endValue)
    {
        if(!released)
        {
            this.scaleXValues.setFloatValues(startValue,endValue);
            this.scaleYValues.setFloatValues(startValue,endValue);
            // A new animator is built for each half-cycle, and the two holders are reused across
            // all of them.
            this.scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(target, scaleXValues, scaleYValues);
            this.scaleAnimator.setDuration(3000);
            this.scaleAnimator.setInterpolator(interpolator);
            this.scaleAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // Listeners are removed and the field cleared before the reverse round is
                    // created, so the finished animator keeps no reference to the listener.
                    if(scaleAnimator!=null)
                    {
                        scaleAnimator.removeAllListeners();
                        scaleAnimator = null;
                    }
                    // Swapping the bounds gives 1.0 to 1.05, then 1.05 to 1.0, and so on, 3000 ms
                    // each, until released is set.
                    videoAnim(target,endValue,startValue);
                }
            });
            try
            {
                this.scaleAnimator.start();
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    }

    public void startCountdown(final long leftTime, final TextView dayView,final TextView hourView)
    {
        this.dayView=dayView;
        this.hourView=hourView;
        this.targetTime=leftTime;
        // Pending messages are dropped so a repeat call restarts the countdown instead of running
        // two message chains at once.
        this.countdownHandler.removeCallbacksAndMessages(null);
        final Message msg = Message.obtain();
        msg.what = 1;
        msg.obj =leftTime;
        this.countdownHandler.sendMessage(msg);
    }

    private void updateCountdownViews(long leftTime,TextView dayView,TextView hourView)
    {
        // At zero or below, the callback fires and no further message is sent, which ends the
        // chain.
        if (leftTime<=0)
        {
            if(this.endCallback!=null)
            {
                this.endCallback.timeCountDownEnd();
            }
            return;
        }
        // For 90,061,000 ms: days = 1, the remainder 3,661,000 gives hours = 1, 61,000 gives
        // minutes = 1 and 1,000 gives second = 1, so the views show "01" and "01:01:01".
        long days =  leftTime/ (24*60*60*1000);
        long hours = (leftTime - (days*24*60*60*1000))/ (60 * 60 * 1000);
        long minutes = (leftTime -(days*24*60*60*1000)- (hours * 60 * 60 * 1000))/ (60 * 1000);
        long second=(leftTime-(days*24*60*60*1000)-(hours * 60 * 60 * 1000)- (minutes * 60 * 1000))/ 1000;
        // Values under 10 get a leading zero; 100 days or more print in full.
        dayView.setText(String.valueOf(days<10?"0"+days:days));
        hourView.setText(new StringBuilder().append(hours<10?"0"+hours:hours).append(":")
                .append(minutes<10?"0"+minutes:minutes).append(":")
                .append(second<10?"0"+second:second).toString());

        if(!released)
        {
            //每隔一秒重新计算时间
            Message msg = Message.obtain();
            msg.what = 1;
            // The remaining time drops by 1000 per delivered message and is not read from the
            // clock again, so any delay in delivery carries through to the displayed time.
            msg.obj = leftTime - 1000;
            // Not reached after onDestroy nulls the handler, because released is checked first.
            countdownHandler.sendMessageDelayed(msg, 1000);
        }
    }
}
