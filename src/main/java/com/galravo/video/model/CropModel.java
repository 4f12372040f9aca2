/*
 * Crop settings passed between screens; a width or height of zero or less means the frame's own
 * pixel size, and a ratio of zero or less means square.
 */
package com.galravo.video.model;

import java.io.Serializable;

/**
 * 自定义裁剪参数: 源图、输出文件、输出宽高和裁剪框宽高比(宽/高)
 */
public class CropModel implements Serializable {
    public String pathChoosedFile;
    public String pathOutputFile;
    public int width;
    public int height;
    public float ratio = 1.0f;
}
