/*
 * Serializable home course entry with int courseId, title, cover, intro, teacher name and begin
 * and current times as longs.
 */
package com.galravo.video.model.home;

import java.io.Serializable;

/**
 * 首页课程列表
 */
public class CourseInfo implements Serializable{
    public int courseId;
    public String title;
    public String coverImageUrl;
    public String intro;
    public String teacherName;
    public long beginTimeNum;
    public long currentTimeNum;


}
