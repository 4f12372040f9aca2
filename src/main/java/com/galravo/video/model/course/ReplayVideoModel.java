/*
 * Serializable replay video entry with order seq, title, video URL and int duration.
 */
package com.galravo.video.model.course;

import java.io.Serializable;

/**
 * 回看视频
 */

public class ReplayVideoModel implements Serializable{
    public int seq;
    public String title;
    public String videoUrl;
    public int duration;
}
