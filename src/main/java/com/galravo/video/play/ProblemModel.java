/*
 * Serializable quiz push message: msgType holds TYPE_TOPIC for a question or TYPE_ANSWER for a
 * published answer, with the user's and the correct answer, show and hide times as longs, and
 * per-option percentages.
 */
package com.galravo.video.play;

import java.io.Serializable;

/**
 * 答题推送的问题bean
 */
public class ProblemModel implements Serializable
{
    public static final String TYPE_TOPIC = "topic";      //问题
    public static final String TYPE_ANSWER = "answer";   //答案
    public static final String ACTION_PRAISE = "praise";   //点赞

    public String msgType;    // topic（提问）or answer（公布答案）
    public String videoCmdAction;
    public String topicNo;
    public String myAnswer;   //我的答案
    public String answer;    //正确答案
    public long showTime;
    public long hideTime;
    public AnswerPercentage answerPercentage;

    // 选项 A-D 的答题比例
    public class AnswerPercentage implements Serializable
    {
        public String a;
        public String b;
        public String c;
        public String d;
    }
}
