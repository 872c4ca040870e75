/*
 * Holds a phone contact as strings plus a public isAddInTo flag, which starts false and is changed
 * directly rather than through a setter. The three-argument constructor fills name, phone number
 * and sort letters; email, positionId and imageUrl stay null until their setters run, as do all
 * fields after the empty constructor.
 */
package com.velrotra.entity;

import java.io.Serializable;

/**
 * 手机通讯录联系人：姓名、手机号、排序字母，导入时带上邮箱和岗位；isAddInTo 表示已在企业中。
 */
public class ContactsModel implements Serializable {
    private String name;
    private String phoneNum;
    private String sortLetters;
    private String email;
    private String positionId;
    private String imageUrl;
    public boolean isAddInTo = false;

    public ContactsModel() {
    }

    public ContactsModel(String name, String phoneNum, String sortLetters) {
        this.name = name;
        this.phoneNum = phoneNum;
        this.sortLetters = sortLetters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        // Joins name and number with a colon; a null field prints as the text null, so a contact
        // with no number gives "name:null".
        return name + ":" + phoneNum;
    }
}
