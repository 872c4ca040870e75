/*
 * Carries the profile of one user: text fields for name, email, avatar url and mobile, and int
 * fields for level, points and the counts of courses, favorites and uploads. It is a plain bean
 * whose setters store and getters return, with no validation or computation. The ints default to 0
 * and the strings to null, so an object whose setters were never called reports zero counts and
 * null text.
 */
package com.velrotra.entity;

/**
 * “我的”页面的用户信息和数目。
 */
public class MyinfoModule {
    private String userName;
    private String email;
    private String headImageUrl;
    private int level;
    private String mobile;
    /**
     * Points and the three counts are separate ints; nothing here keeps them in step with each
     * other.
     */
    private int myPoint;
    private int myCourseCount;
    private int myFavoriteCount;
    private int myUploadCount;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getMyPoint() {
        return myPoint;
    }

    public void setMyPoint(int myPoint) {
        this.myPoint = myPoint;
    }

    public int getMyCourseCount() {
        return myCourseCount;
    }

    public void setMyCourseCount(int myCourseCount) {
        this.myCourseCount = myCourseCount;
    }

    public int getMyFavoriteCount() {
        return myFavoriteCount;
    }

    public void setMyFavoriteCount(int myFavoriteCount) {
        this.myFavoriteCount = myFavoriteCount;
    }

    public int getMyUploadCount() {
        return myUploadCount;
    }

    public void setMyUploadCount(int myUploadCount) {
        this.myUploadCount = myUploadCount;
    }
}
