/*
 * Plain serializable record of one video course: time numbers, chat room, three quality play URLs,
 * play status and type codes, with no behavior.
 */
package com.galravo.video.request.model;

import java.io.Serializable;

public class VideoCourseModel implements Serializable {

    public long beginTimeNum;
    public String chatRoomId;
    public int courseId;
    public long currentTimeNum;
    public String coverImageUrl;
    public String intro;
    public int playStatus;
    public String playUrlHight;
    public String playUrlLow;
    public String playUrlMedium;
    public String teacherName;
    public String title;
    public int type;

}
