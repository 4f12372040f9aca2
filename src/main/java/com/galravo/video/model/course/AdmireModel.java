/*
 * A plain serializable pair of label and count with no behaviour of its own.
 */
package com.galravo.video.model.course;

import java.io.Serializable;

/**
 * 统计图的一个点: 时间标签和该时段的赞/评论数
 */
public class AdmireModel implements Serializable {
    public String time;
    public int count;
}
