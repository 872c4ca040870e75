/*
 * Holds one contact as five strings set and read through plain getters and setters, with no
 * checks, defaults or derived values, so every field stays null until its setter runs.
 */
package com.velrotra.entity;

/**
 * 销售助手列表中的一个联系人：分组名、姓名、手机、头像、岗位。
 */
public class ConnectPerson {
    /**
     * Kept apart from fullName; nothing in this class fills one from the other.
     */
    private String name;
    private String fullName;
    private String mobile;
    private String avatar;
    private String positionName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }
}
