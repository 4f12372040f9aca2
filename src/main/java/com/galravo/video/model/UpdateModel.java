package com.galravo.video.model;

import java.io.Serializable;

/**
 * 版本更新信息
 */
public class UpdateModel implements Serializable {
    // 1: a newer build exists
    public int update;
    // 1 once per version, 3 at most once a day, 4 forced
    public int mode;
    public String versionName;
    public String updateLog;
    public String updateUrl;
}
