/*
 * Drives an in-video quiz overlay through two phases: answering a four-option question under a
 * countdown, then showing the correct answer with a percentage for each option. initProblem or
 * initAnswer hides all four layouts and binds the portrait and landscape views from the activity.
 * It shows only the layout that matches the orientation, then starts a one-second Handler tick
 * that calls updateCountdown until the end time or hide time passes. Portrait and landscape copies
 * of every control are updated together, so screenChange only has to swap which copy is visible.
 * The submitted choice is stored on the model and cached under "video_problem", rightAnswerView
 * reads it back, and the cache is cleared when the result closes.
 */
package unnamed;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.play.ProblemModel;

public class ProblemOverlay implements View.OnClickListener {

    /**
     * Shared instance; getInstance creates it lazily and onDestroy drops it, so the next
     * getInstance builds a new overlay with no bound views.
     */
    private static ProblemOverlay instance;
    /**
     * Question from the last initProblem; on commit the chosen letter is written into its myAnswer
     * and the model is cached.
     */
    private ProblemModel problemModel;
    /**
     * Sent with the chosen letter to ServerApi.videoCommitAnswer.
     */
    private int courseId;
    //是否横屏
    private boolean isLandscape;
    /**
     * Wall-clock millisecond at which the countdown reaches zero: now plus showTime seconds, e.g.
     * showTime 30 gives now + 30000.
     */
    private long endTime;
    /**
     * Copied from the model and compared with System.currentTimeMillis, so it works as an absolute
     * timestamp; once it passes, the overlay closes whatever the countdown shows.
     */
    private long hideTime;

    //竖屏
    //答题layout
    private View commitProblemLayout;
    private TextView answerTimeText;
    private Button btnAnswerA;
    private Button btnAnswerB;
    private Button btnAnswerC;
    private Button btnAnswerD;
    private Button btnCommitAnswer;
    //结果layout
    private View commitAnswerLayout;
    private TextView answerMyText;
    private TextView answerMyStrPort;
    private ImageView iconTip;
    private TextView percentageRightText;
    private TextView percentageOneText;
    private TextView percentageTwoText;
    private TextView percentageThreeText;
    private TextView answerOneText;
    private TextView answerTwoText;
    private TextView answerThreeText;
    private TextView downRightAnswer;

    private ProgressBar progressRight;
    private ProgressBar progressOne;
    private ProgressBar progressTwo;
    private ProgressBar progressThree;

    /**
     * Loaded in bindPortraitProblemViews and used by selectOption, so they are 0 until a question
     * has been bound.
     */
    private int selectedTextColor;
    private int unselectedTextColor;

    //横屏
    //答题layout
    private View commitProblemLayoutLand;
    private TextView answerTimeTextLand;
    private Button btnLandAnswerA;
    private Button btnLandAnswerB;
    private Button btnLandAnswerC;
    private Button btnLandAnswerD;
    private Button btnLandCommitAnswer;
    //结果layout
    private View commitAnswerLayoutLand;
    private TextView answerMyTextLand;
    private TextView answerMyStrLand;
    private ImageView iconTipLand;
    private TextView percentageRightTextLand;
    private TextView percentageOneTextLand;
    private TextView percentageTwoTextLand;
    private TextView percentageThreeTextLand;
    private TextView answerOneTextLand;
    private TextView answerTwoTextLand;
    private TextView answerThreeTextLand;
    private TextView downRightAnswerLand;

    private ProgressBar progressRightLand;
    private ProgressBar progressOneLand;
    private ProgressBar progressTwoLand;
    private ProgressBar progressThreeLand;

    //interface
    private AnswerCallback answerCallback;
    /**
     * 0 until the first init call; stateAnswer or stateResult then selects which layouts
     * updateCountdown hides and whether it writes the countdown text.
     */
    private int state;
    private final int stateAnswer = 1;
    private final int stateResult = 2;

    //result
    private int rightColor;
    private int wrongColor;

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that first
     * calls getInstance. Message 1 is the only one used: each tick that does not end the overlay
     * posts the next one, forming a one-second chain.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                updateCountdown(endTime);
            }
        }
    };

    public static ProblemOverlay getInstance() {
        if (instance == null) {
            instance = new ProblemOverlay();
        }
        return instance;
    }

    /**
     * Letter picked but not yet submitted; while it is null or empty, the commit buttons do
     * nothing.
     */
    private String selectedAnswer;

    private ProblemOverlay() {
        state = 0;
    }

    /**
     * 初始化
     */
    public void initProblem(BaseActivity context, boolean landscape, int courseId, ProblemModel problemModel) {
        // A null model makes the call a no-op, so any overlay already showing and its tick chain
        // carry on unchanged.
        if (problemModel != null) {
            this.courseId = courseId;
            // All four layouts are hidden first, so that only the one the bind methods choose for
            // the orientation ends up visible; the null checks cover the first call, before
            // anything is bound.
            if (commitAnswerLayout != null) {
                commitAnswerLayout.setVisibility(View.GONE);
            }
            if (commitAnswerLayoutLand != null) {
                commitAnswerLayoutLand.setVisibility(View.GONE);
            }
            if (commitProblemLayout != null) {
                commitProblemLayout.setVisibility(View.GONE);
            }
            if (commitProblemLayoutLand != null) {
                commitProblemLayoutLand.setVisibility(View.GONE);
            }
            state = stateAnswer;
            this.problemModel = problemModel;
            this.isLandscape = landscape;
            // 1000L keeps the multiplication in long arithmetic.
            endTime = System.currentTimeMillis() + problemModel.showTime * 1000L;
            hideTime = problemModel.hideTime;
            // Both orientations are bound whatever isLandscape is, so the activity layout must
            // contain both sets of ids; a missing id makes the setOnClickListener calls throw.
            bindPortraitProblemViews(context);
            bindLandscapeProblemViews(context);
            // The first tick comes after one second, so the countdown text is empty until then.
            // A chain still running from an earlier call is dropped first.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Opens the result phase. Unlike initProblem, it does not store the model or the course id,
     * and it loads the result colors that rightAnswerView relies on.
     */
    public void initAnswer(BaseActivity context, boolean landscape, ProblemModel problemModel) {
        if (problemModel != null) {
            if (commitAnswerLayout != null) {
                commitAnswerLayout.setVisibility(View.GONE);
            }
            if (commitAnswerLayoutLand != null) {
                commitAnswerLayoutLand.setVisibility(View.GONE);
            }
            if (commitProblemLayout != null) {
                commitProblemLayout.setVisibility(View.GONE);
            }
            if (commitProblemLayoutLand != null) {
                commitProblemLayoutLand.setVisibility(View.GONE);
            }
            state = stateResult;
            rightColor = context.getResources().getColor(R.color.color_ffd400);
            wrongColor = context.getResources().getColor(R.color.color_ff3131);
            endTime = System.currentTimeMillis() + problemModel.showTime * 1000L;
            hideTime = problemModel.hideTime;
            this.isLandscape = landscape;
            // The portrait binder runs first, when the landscape layout may still be null on a
            // first call. The landscape binder then sets both layouts' visibility again, so the
            // final state follows isLandscape.
            bindPortraitAnswerViews(context, problemModel);
            bindLandscapeAnswerViews(context, problemModel);
            // Needs the views bound above.
            rightAnswerView(problemModel);
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * 横竖屏切换处理
     */
    public void screenChange(boolean landscape) {
        // Only a layout that is currently visible is moved to the other orientation, so with
        // nothing showing only isLandscape changes. Each swap calls screenChangeHandler, so it can
        // fire twice if both a question layout and a result layout are visible.
        isLandscape = landscape;
        if (commitProblemLayout != null && commitProblemLayoutLand != null) {
            if (commitProblemLayout.getVisibility() == View.VISIBLE && landscape) {
                commitProblemLayout.setVisibility(View.GONE);
                commitProblemLayoutLand.setVisibility(View.VISIBLE);
                if (answerCallback != null) {
                    answerCallback.screenChangeHandler();
                }
            } else if (commitProblemLayoutLand.getVisibility() == View.VISIBLE && !landscape) {
                commitProblemLayout.setVisibility(View.VISIBLE);
                commitProblemLayoutLand.setVisibility(View.GONE);
                if (answerCallback != null) {
                    answerCallback.screenChangeHandler();
                }
            }
        }
        if (commitAnswerLayout != null && commitAnswerLayoutLand != null) {
            if (commitAnswerLayout.getVisibility() == View.VISIBLE && landscape) {
                commitAnswerLayout.setVisibility(View.GONE);
                commitAnswerLayoutLand.setVisibility(View.VISIBLE);
                if (answerCallback != null) {
                    answerCallback.screenChangeHandler();
                }
            } else if (commitAnswerLayoutLand.getVisibility() == View.VISIBLE && !landscape) {
                commitAnswerLayout.setVisibility(View.VISIBLE);
                commitAnswerLayoutLand.setVisibility(View.GONE);
                if (answerCallback != null) {
                    answerCallback.screenChangeHandler();
                }
            }
        }
    }

    private void bindPortraitProblemViews(BaseActivity context) {
        selectedTextColor = context.getResources().getColor(R.color.color_ffd400);
        unselectedTextColor = context.getResources().getColor(R.color.color_alpha80_w);
        // Its visibility is the opposite of what bindLandscapeProblemViews picks, so exactly one
        // of the two question layouts is visible.
        commitProblemLayout = context.findViewById(R.id.commit_problem_layout);
        if (!isLandscape) {
            commitProblemLayout.setVisibility(View.VISIBLE);
            commitProblemLayout.requestFocus();
        } else {
            commitProblemLayout.setVisibility(View.GONE);
        }
        answerTimeText = context.findViewById(R.id.answer_time);
        FontManager.getInstance().setTypeface(answerTimeText);
        btnAnswerA = context.findViewById(R.id.answer_a);
        btnAnswerB = context.findViewById(R.id.answer_b);
        btnAnswerC = context.findViewById(R.id.answer_c);
        btnAnswerD = context.findViewById(R.id.answer_d);
        btnCommitAnswer = context.findViewById(R.id.commit_answer);
        // Every option and commit button routes to this instance's onClick, where portrait and
        // landscape ids share each case.
        btnAnswerA.setOnClickListener(this);
        btnAnswerB.setOnClickListener(this);
        btnAnswerC.setOnClickListener(this);
        btnAnswerD.setOnClickListener(this);
        btnCommitAnswer.setOnClickListener(this);
    }

    private void bindLandscapeProblemViews(BaseActivity context) {
        commitProblemLayoutLand = context.findViewById(R.id.commit_problem_layout_land);
        if (isLandscape) {
            commitProblemLayoutLand.setVisibility(View.VISIBLE);
            commitProblemLayoutLand.requestFocus();
        } else {
            commitProblemLayoutLand.setVisibility(View.GONE);
        }
        answerTimeTextLand = context.findViewById(R.id.land_answer_time);
        FontManager.getInstance().setTypeface(answerTimeTextLand);
        btnLandAnswerA = context.findViewById(R.id.land_answer_a);
        btnLandAnswerB = context.findViewById(R.id.land_answer_b);
        btnLandAnswerC = context.findViewById(R.id.land_answer_c);
        btnLandAnswerD = context.findViewById(R.id.land_answer_d);
        btnLandCommitAnswer = context.findViewById(R.id.land_commit_answer);
        btnLandAnswerA.setOnClickListener(this);
        btnLandAnswerB.setOnClickListener(this);
        btnLandAnswerC.setOnClickListener(this);
        btnLandAnswerD.setOnClickListener(this);
        btnLandCommitAnswer.setOnClickListener(this);
    }

    /**
     * 更新倒计时
     */
    private void updateCountdown(long endTime) {
        // The hide time is checked before the countdown: once it passes, the current phase closes
        // even if seconds remain. The result phase also clears the cached answer.
        if (System.currentTimeMillis() >= hideTime) {
            if (state == stateAnswer) {
                commitProblemLayout.setVisibility(View.GONE);
                commitProblemLayoutLand.setVisibility(View.GONE);
            } else if (state == stateResult) {
                commitAnswerLayout.setVisibility(View.GONE);
                commitAnswerLayoutLand.setVisibility(View.GONE);
                BaseApplication.getInstance().putCache("video_problem", null);
            }
        } else {
            // Splits the remaining milliseconds into minutes and seconds by truncating division;
            // e.g. diff 125000 gives min 2 and second 5, shown as "02:05".
            long diff = endTime - System.currentTimeMillis();
            long min = diff / (1000 * 60);
            long second = (diff - min * 1000 * 60) / 1000;
            // Less than one second left ends the countdown, e.g. diff 800 gives 0 and 0;
            // removeCallbacksAndMessages(null) clears everything this handler still has pending.
            if (min == 0 && second <= 0) {
                handler.removeCallbacksAndMessages(null);
                if (state == stateAnswer) {
                    commitProblemLayout.setVisibility(View.GONE);
                    commitProblemLayoutLand.setVisibility(View.GONE);
                } else if (state == stateResult) {
                    commitAnswerLayout.setVisibility(View.GONE);
                    commitAnswerLayoutLand.setVisibility(View.GONE);
                    BaseApplication.getInstance().putCache("video_problem", null);
                }
            } else {
                String minStr = min < 10 ? "0" + min : String.valueOf(min);
                String secondStr = second < 10 ? "0" + second : String.valueOf(second);
                String countdownText = minStr + ":" + secondStr;
                // Only the question phase shows the countdown; the result phase keeps ticking
                // silently until its end time or hide time.
                if (state == stateAnswer) {
                    answerTimeText.setText(countdownText);
                    answerTimeTextLand.setText(countdownText);
                }
                // Posting the next tick and returning keeps the chain alive and skips
                // notifyAnswerEnd, which runs only on the two closing paths.
                handler.sendEmptyMessageDelayed(1, 1000);
                return;
            }
        }
        notifyAnswerEnd();
    }

    //竖屏
    private void bindPortraitAnswerViews(BaseActivity context, ProblemModel problemModel) {
        // The visibility set here may be overridden by bindLandscapeAnswerViews, which runs next
        // and sets both layouts again.
        commitAnswerLayout = context.findViewById(R.id.commit_answer_layout);
        commitAnswerLayout.setVisibility(View.VISIBLE);
        if (!isLandscape) {
            commitAnswerLayout.setVisibility(View.VISIBLE);
            if (commitAnswerLayoutLand != null) {
                commitAnswerLayoutLand.setVisibility(View.GONE);
            }
        } else {
            commitAnswerLayout.setVisibility(View.GONE);
            if (commitAnswerLayoutLand != null) {
                commitAnswerLayoutLand.setVisibility(View.VISIBLE);
            }
        }
        iconTip = context.findViewById(R.id.icon_tip);
        answerMyText = context.findViewById(R.id.answer_my);
        answerMyStrPort = context.findViewById(R.id.answer_my_str_port);
        percentageRightText = context.findViewById(R.id.percentage_right);
        percentageOneText = context.findViewById(R.id.percentage_one);
        percentageTwoText = context.findViewById(R.id.percentage_two);
        percentageThreeText = context.findViewById(R.id.percentage_three);
        answerOneText = context.findViewById(R.id.answer_one);
        answerTwoText = context.findViewById(R.id.answer_two);
        answerThreeText = context.findViewById(R.id.answer_three);
        downRightAnswer = context.findViewById(R.id.down_right_answer);

        progressRight = context.findViewById(R.id.progress_right);
        progressOne = context.findViewById(R.id.progress_one);
        progressTwo = context.findViewById(R.id.progress_two);
        progressThree = context.findViewById(R.id.progress_three);
        // btn_known dismisses the result; onClick handles it together with btn_known_land.
        context.findViewById(R.id.btn_known).setOnClickListener(this);
    }

    //横屏
    private void bindLandscapeAnswerViews(BaseActivity context, ProblemModel problemModel) {
        // On a re-init, both answer layouts already exist, so this binder decides the final
        // visibility of both.
        commitAnswerLayoutLand = context.findViewById(R.id.commit_answer_layout_land);
        commitAnswerLayoutLand.setVisibility(View.VISIBLE);
        if (isLandscape) {
            if (commitAnswerLayout != null) {
                commitAnswerLayout.setVisibility(View.GONE);
            }
            commitAnswerLayoutLand.setVisibility(View.VISIBLE);
        } else {
            if (commitAnswerLayout != null) {
                commitAnswerLayout.setVisibility(View.VISIBLE);
            }
            commitAnswerLayoutLand.setVisibility(View.GONE);
        }
        iconTipLand = context.findViewById(R.id.icon_tip_land);
        answerMyTextLand = context.findViewById(R.id.answer_my_land);
        answerMyStrLand = context.findViewById(R.id.answer_my_str_land);
        percentageRightTextLand = context.findViewById(R.id.percentage_right_land);
        percentageOneTextLand = context.findViewById(R.id.percentage_one_land);
        percentageTwoTextLand = context.findViewById(R.id.percentage_two_land);
        percentageThreeTextLand = context.findViewById(R.id.percentage_three_land);
        answerOneTextLand = context.findViewById(R.id.answer_one_land);
        answerTwoTextLand = context.findViewById(R.id.answer_two_land);
        answerThreeTextLand = context.findViewById(R.id.answer_three_land);
        downRightAnswerLand = context.findViewById(R.id.down_right_answer_land);

        progressRightLand = context.findViewById(R.id.progress_right_land);
        progressOneLand = context.findViewById(R.id.progress_one_land);
        progressTwoLand = context.findViewById(R.id.progress_two_land);
        progressThreeLand = context.findViewById(R.id.progress_three_land);
        context.findViewById(R.id.btn_known_land).setOnClickListener(this);
    }

    /**
     * Fills both result layouts from the model and from the answer read back from the
     * "video_problem" cache. hideTime is reset from the model here as well, so a direct call also
     * moves the hide deadline. Percentage strings such as "45%" have the % removed and are parsed
     * for the progress bars; anything that is not then an integer makes Integer.valueOf throw.
     */
    public void rightAnswerView(ProblemModel model) {
        hideTime = model.hideTime;
        String myAnswer = "";
        ProblemModel cacheProblemModel = null;
        // A failed lookup or cast is swallowed and leaves myAnswer empty, which counts as no
        // submitted answer.
        try {
            cacheProblemModel = (ProblemModel) BaseApplication.getInstance().getCache("video_problem");
        } catch (Exception e) {
        }
        if (cacheProblemModel != null) {
            myAnswer = cacheProblemModel.myAnswer;
        }
        // With no submitted answer, the my-answer text, its label and the tip icon are hidden in
        // both orientations.
        if (TextUtils.isEmpty(myAnswer)) {
            answerMyText.setVisibility(View.GONE);
            answerMyTextLand.setVisibility(View.GONE);
            iconTip.setVisibility(View.GONE);
            iconTipLand.setVisibility(View.GONE);
            answerMyStrLand.setVisibility(View.GONE);
            answerMyStrPort.setVisibility(View.GONE);
        } else {
            answerMyText.setVisibility(View.VISIBLE);
            answerMyTextLand.setVisibility(View.VISIBLE);
            iconTip.setVisibility(View.VISIBLE);
            iconTipLand.setVisibility(View.VISIBLE);
            answerMyStrLand.setVisibility(View.VISIBLE);
            answerMyStrPort.setVisibility(View.VISIBLE);
            answerMyText.setText(myAnswer);
            answerMyTextLand.setText(myAnswer);
        }
        downRightAnswer.setText(model.answer);
        downRightAnswerLand.setText(model.answer);
        ProblemModel.AnswerPercentage answerPercentage = model.answerPercentage;
        String answer = model.answer;
        // model.answer must not be null. An empty myAnswer never matches, so the wrong icon and
        // color are set, though they stay hidden.
        if (answer.equals(myAnswer)) {
            iconTip.setImageResource(R.drawable.icon_dui);
            iconTipLand.setImageResource(R.drawable.icon_dui);
            answerMyText.setTextColor(rightColor);
            answerMyTextLand.setTextColor(rightColor);
        } else {
            iconTip.setImageResource(R.drawable.icon_cuowu);
            iconTipLand.setImageResource(R.drawable.icon_cuowu);
            answerMyText.setTextColor(wrongColor);
            answerMyTextLand.setTextColor(wrongColor);
        }

        // The correct option fills the right row and the other three fill rows one to three in
        // A-to-D order. E.g. answer B with a=20%, b=50%, c=20%, d=10% puts 50 on the right row,
        // then A 20, C 20, D 10. An answer other than A to D leaves every row unchanged.
        if ("A".equals(answer)) {
            percentageRightText.setText(answerPercentage.a);
            percentageRightTextLand.setText(answerPercentage.a);
            int rightProgress = Integer.valueOf(answerPercentage.a.replace("%", ""));
            progressRight.setProgress(rightProgress);
            progressRightLand.setProgress(rightProgress);

            int progressOneInt = Integer.valueOf(answerPercentage.b.replace("%", ""));
            percentageOneText.setText(answerPercentage.b);
            percentageOneTextLand.setText(answerPercentage.b);
            progressOne.setProgress(progressOneInt);
            progressOneLand.setProgress(progressOneInt);

            int progressTwoInt = Integer.valueOf(answerPercentage.c.replace("%", ""));
            percentageTwoText.setText(answerPercentage.c);
            percentageTwoTextLand.setText(answerPercentage.c);
            progressTwo.setProgress(progressTwoInt);
            progressTwoLand.setProgress(progressTwoInt);

            int progressThreeInt = Integer.valueOf(answerPercentage.d.replace("%", ""));
            percentageThreeText.setText(answerPercentage.d);
            percentageThreeTextLand.setText(answerPercentage.d);
            progressThree.setProgress(progressThreeInt);
            progressThreeLand.setProgress(progressThreeInt);

            answerOneText.setText("B");
            answerOneTextLand.setText("B");
            answerTwoText.setText("C");
            answerTwoTextLand.setText("C");
            answerThreeText.setText("D");
            answerThreeTextLand.setText("D");
        } else if ("B".equals(answer)) {
            percentageRightText.setText(answerPercentage.b);
            percentageRightTextLand.setText(answerPercentage.b);
            int rightProgress = Integer.valueOf(answerPercentage.b.replace("%", ""));
            progressRight.setProgress(rightProgress);
            progressRightLand.setProgress(rightProgress);

            int progressOneInt = Integer.valueOf(answerPercentage.a.replace("%", ""));
            percentageOneText.setText(answerPercentage.a);
            percentageOneTextLand.setText(answerPercentage.a);
            progressOne.setProgress(progressOneInt);
            progressOneLand.setProgress(progressOneInt);

            int progressTwoInt = Integer.valueOf(answerPercentage.c.replace("%", ""));
            percentageTwoText.setText(answerPercentage.c);
            percentageTwoTextLand.setText(answerPercentage.c);
            progressTwo.setProgress(progressTwoInt);
            progressTwoLand.setProgress(progressTwoInt);

            int progressThreeInt = Integer.valueOf(answerPercentage.d.replace("%", ""));
            percentageThreeText.setText(answerPercentage.d);
            percentageThreeTextLand.setText(answerPercentage.d);
            progressThree.setProgress(progressThreeInt);
            progressThreeLand.setProgress(progressThreeInt);

            answerOneText.setText("A");
            answerOneTextLand.setText("A");
            answerTwoText.setText("C");
            answerTwoTextLand.setText("C");
            answerThreeText.setText("D");
            answerThreeTextLand.setText("D");
        } else if ("C".equals(answer)) {
            percentageRightText.setText(answerPercentage.c);
            percentageRightTextLand.setText(answerPercentage.c);
            int rightProgress = Integer.valueOf(answerPercentage.c.replace("%", ""));
            progressRight.setProgress(rightProgress);
            progressRightLand.setProgress(rightProgress);

            int progressOneInt = Integer.valueOf(answerPercentage.a.replace("%", ""));
            percentageOneText.setText(answerPercentage.a);
            percentageOneTextLand.setText(answerPercentage.a);
            progressOne.setProgress(progressOneInt);
            progressOneLand.setProgress(progressOneInt);

            int progressTwoInt = Integer.valueOf(answerPercentage.b.replace("%", ""));
            percentageTwoText.setText(answerPercentage.b);
            percentageTwoTextLand.setText(answerPercentage.b);
            progressTwo.setProgress(progressTwoInt);
            progressTwoLand.setProgress(progressTwoInt);

            int progressThreeInt = Integer.valueOf(answerPercentage.d.replace("%", ""));
            percentageThreeText.setText(answerPercentage.d);
            percentageThreeTextLand.setText(answerPercentage.d);
            progressThree.setProgress(progressThreeInt);
            progressThreeLand.setProgress(progressThreeInt);

            answerOneText.setText("A");
            answerOneTextLand.setText("A");
            answerTwoText.setText("B");
            answerTwoTextLand.setText("B");
            answerThreeText.setText("D");
            answerThreeTextLand.setText("D");
        } else if ("D".equals(answer)) {
            percentageRightText.setText(answerPercentage.d);
            percentageRightTextLand.setText(answerPercentage.d);
            int rightProgress = Integer.valueOf(answerPercentage.d.replace("%", ""));
            progressRight.setProgress(rightProgress);
            progressRightLand.setProgress(rightProgress);

            int progressOneInt = Integer.valueOf(answerPercentage.a.replace("%", ""));
            percentageOneText.setText(answerPercentage.a);
            percentageOneTextLand.setText(answerPercentage.a);
            progressOne.setProgress(progressOneInt);
            progressOneLand.setProgress(progressOneInt);

            int progressTwoInt = Integer.valueOf(answerPercentage.b.replace("%", ""));
            percentageTwoText.setText(answerPercentage.b);
            percentageTwoTextLand.setText(answerPercentage.b);
            progressTwo.setProgress(progressTwoInt);
            progressTwoLand.setProgress(progressTwoInt);

            int progressThreeInt = Integer.valueOf(answerPercentage.c.replace("%", ""));
            percentageThreeText.setText(answerPercentage.c);
            percentageThreeTextLand.setText(answerPercentage.c);
            progressThree.setProgress(progressThreeInt);
            progressThreeLand.setProgress(progressThreeInt);

            answerOneText.setText("A");
            answerOneTextLand.setText("A");
            answerTwoText.setText("B");
            answerTwoTextLand.setText("B");
            answerThreeText.setText("C");
            answerThreeTextLand.setText("C");
        }
    }

    @Override
    public void onClick(View v) {
        // Portrait and landscape ids share each case, so either copy of a control behaves the
        // same.
        switch (v.getId()) {
            case R.id.land_answer_a:
            case R.id.answer_a:
                selectOption("A", btnAnswerA,btnLandAnswerA);
                break;
            case R.id.land_answer_b:
            case R.id.answer_b:
                selectOption("B", btnAnswerB,btnLandAnswerB);
                break;
            case R.id.land_answer_c:
            case R.id.answer_c:
                selectOption("C", btnAnswerC,btnLandAnswerC);
                break;
            case R.id.land_answer_d:
            case R.id.answer_d:
                selectOption("D", btnAnswerD,btnLandAnswerD);
                break;
            case R.id.land_commit_answer:
            case R.id.commit_answer:
                // Commit is ignored until an option has been picked.
                if (!TextUtils.isEmpty(selectedAnswer)) {
                    // The tick is stopped before hiding, so no later tick runs for this question.
                    handler.removeMessages(1);
                    commitProblemLayout.setVisibility(View.GONE);
                    commitProblemLayoutLand.setVisibility(View.GONE);
                    notifyAnswerEnd();
                    if (problemModel != null) {
                        // Storing the letter on the model and caching it is what lets
                        // rightAnswerView show and grade the user's answer later.
                        problemModel.myAnswer = selectedAnswer;
                        BaseApplication.getInstance().putCache("video_problem", problemModel);
                    }
                    ServerApi.videoCommitAnswer(courseId, problemModel.topicNo, selectedAnswer);
                    //reset
                    selectedAnswer = null;
                    resetOptionStyles();
                }
                break;
            case R.id.btn_known_land:
            case R.id.btn_known:
                // Dismissing stops the tick, hides both result layouts and clears the cached
                // answer, just as when the result times out.
                handler.removeMessages(1);
                commitAnswerLayout.setVisibility(View.GONE);
                commitAnswerLayoutLand.setVisibility(View.GONE);
                BaseApplication.getInstance().putCache("video_problem", null);
                notifyAnswerEnd();
                break;
        }
    }

    /**
     * All eight option buttons are first reset to the default style. The chosen letter is then
     * highlighted in both orientations, so a later screenChange shows the same selection; both
     * commit buttons take the color stored as unselectedTextColor.
     */
    private void selectOption(String answer, Button portOptionBtn,Button landOptionBtn) {
        selectedAnswer = answer;
        resetOptionStyles();
        portOptionBtn.setBackgroundResource(R.drawable.circle_shape3);
        portOptionBtn.setTextColor(selectedTextColor);
        landOptionBtn.setBackgroundResource(R.drawable.circle_shape3);
        landOptionBtn.setTextColor(selectedTextColor);
        btnCommitAnswer.setTextColor(unselectedTextColor);
        btnLandCommitAnswer.setTextColor(unselectedTextColor);
    }

    /**
     * Default look is white text on circle_shape2 for options A to D in both orientations; the
     * commit buttons are left as they are.
     */
    private void resetOptionStyles() {
        btnAnswerA.setTextColor(Color.WHITE);
        btnAnswerB.setTextColor(Color.WHITE);
        btnAnswerC.setTextColor(Color.WHITE);
        btnAnswerD.setTextColor(Color.WHITE);
        btnLandAnswerA.setTextColor(Color.WHITE);
        btnLandAnswerB.setTextColor(Color.WHITE);
        btnLandAnswerC.setTextColor(Color.WHITE);
        btnLandAnswerD.setTextColor(Color.WHITE);

        btnAnswerA.setBackgroundResource(R.drawable.circle_shape2);
        btnAnswerB.setBackgroundResource(R.drawable.circle_shape2);
        btnAnswerC.setBackgroundResource(R.drawable.circle_shape2);
        btnAnswerD.setBackgroundResource(R.drawable.circle_shape2);
        btnLandAnswerA.setBackgroundResource(R.drawable.circle_shape2);
        btnLandAnswerB.setBackgroundResource(R.drawable.circle_shape2);
        btnLandAnswerC.setBackgroundResource(R.drawable.circle_shape2);
        btnLandAnswerD.setBackgroundResource(R.drawable.circle_shape2);
    }

    /**
     * Runs when an overlay closes through a timeout, the hide time, a submit or a dismissal; with
     * no callback set, it does nothing.
     */
    private void notifyAnswerEnd() {
        if (answerCallback != null) {
            answerCallback.endTimeHandler();
        }
    }

    /**
     * Drops only the static reference, so the next getInstance creates a new overlay.
     */
    public void onDestroy() {
        instance = null;
    }

    /**
     * screenChangeHandler runs after each orientation swap in screenChange; endTimeHandler runs
     * from notifyAnswerEnd.
     */
    public interface AnswerCallback {
        void screenChangeHandler();

        void endTimeHandler();
    }

    /**
     * Only one callback is held: a new one replaces the last, and null turns notifications off.
     */
    public void setOnAnswerCallback(AnswerCallback onAnswerCallback) {
        this.answerCallback = onAnswerCallback;
    }
}
