/*
 * Serializable product detail holding a course id, an int hasStatistics flag and its replay
 * videos.
 */
package com.galravo.video.model.course;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 产品信息
 */

public class ProductInfoModel implements Serializable{
    public int hasStatistics;
    public long courseId;
    public ArrayList<ReplayVideoModel> replayVideos;
}
