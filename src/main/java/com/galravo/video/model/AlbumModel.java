/*
 * A folder's display name plus its image paths, kept in the order they were added.
 */
package com.galravo.video.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 相册(图片文件夹)
 */
public class AlbumModel implements Serializable {
    public String albumName;
    public ArrayList<String> albumImages = new ArrayList<String>();
}
