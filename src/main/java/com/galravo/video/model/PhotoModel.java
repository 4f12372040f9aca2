/*
 * Three plain string fields, serializable so a picture can be passed as an Intent extra.
 */
package com.galravo.video.model;

import java.io.Serializable;

/**
 * 浏览的图片: 本地路径或网络地址及其缩略图地址
 */
public class PhotoModel implements Serializable {
    public String localUrl;
    public String remoteUrl;
    public String thumbnailUrl;
}
