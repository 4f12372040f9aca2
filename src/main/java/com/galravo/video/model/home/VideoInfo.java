/*
 * Serializable video product header with price, order counters and status, buy button text, its
 * CourseInfo list and a ShareNode; productId is an int here, unlike the long productId in
 * ProductModel.
 */
package com.galravo.video.model.home;

import com.galravo.video.model.ShareNode;

import java.io.Serializable;
import java.util.List;

/**
 * 视频信息
 */

public class VideoInfo implements Serializable{
    public int productId;
    public int type;

    public String coverImageUrl;
    public int canOrder;
    public int orderCount;
    public int price;
    public int orderStatus;
    public String buyButtonText;
    public List<CourseInfo> courseList;
    public ShareNode shareNode;
}
