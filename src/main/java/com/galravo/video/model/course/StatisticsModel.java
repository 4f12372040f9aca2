/*
 * Serializable statistics holding two lists, admire and discuss, of the same AdmireModel type.
 */
package com.galravo.video.model.course;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 统计数据
 */

public class StatisticsModel implements Serializable{
    public ArrayList<AdmireModel> admire;
    public ArrayList<AdmireModel> discuss;
}
