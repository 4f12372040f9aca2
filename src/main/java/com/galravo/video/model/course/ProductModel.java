/*
 * Serializable product summary with title, cover URL, float price, begin time and long id.
 */
package com.galravo.video.model.course;

import java.io.Serializable;

/**
 * 产品
 */

public class ProductModel implements Serializable{
    public String title;
    public String coverImageUrl;
    public float price;
    public long beginTimeNum;
    public long productId;


}
