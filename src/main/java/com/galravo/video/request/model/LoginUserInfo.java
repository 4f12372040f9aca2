/*
 * Plain serializable holder of profile fields: picture, nickname, gender code, phone.
 */
package com.galravo.video.request.model;

import java.io.Serializable;

public class LoginUserInfo implements Serializable {

    public String headPic;
    public String nickName;
    public int gender;
    public String phone;

}
