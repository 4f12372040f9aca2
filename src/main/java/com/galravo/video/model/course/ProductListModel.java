/*
 * Serializable wrapper carrying a list of ProductModel entries.
 */
package com.galravo.video.model.course;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 产品列表
 */

public class ProductListModel implements Serializable{
    public ArrayList<ProductModel> productList;
}
