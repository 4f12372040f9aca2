/*
 * Serializable share data (link, title, description, image), where resIds and titleIds stay null
 * unless a multi-option share menu fills them.
 */
package com.galravo.video.model;

import java.io.Serializable;

/**
 * 分享MODEL
 */
public class ShareNode implements Serializable
{
    public String shareType;
    public String fromType;
    public String link;
    public String title;
    public String desc;
    public String imgUrl;
    // 记录多选分享菜单的ico
    public int[] resIds = null;
    // 记录多选分享菜单的名称ID
    public int[] titleIds = null;
}
