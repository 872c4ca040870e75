/*
 * Serializable record of study time for one course or courseware, keyed by user and kngid, with
 * plan-related IDs and a separate actualStudyHours count.
 */
package com.velrotra.entity;

import java.io.Serializable;

/**
 * 学习实体信息
 */
public class StudyTimeModule implements Serializable {

    /**
     * 用户id
     */
    public String userId;
    /**
     * 课程或者课件id
     */
    public String kngid;
    /**
     * 学习时长
     */
    public int studytime;
    /**
     * 是否课程 1 是课程，2是课件
     */
    public String source;
    public String mastid; //课程
    public String packageID; //packageID
    public String userStudyPlanID;

    /**
     * Set by the full constructor; the no-argument constructor leaves it and studytime at 0.
     */
    public int actualStudyHours;

    private static final long serialVersionUID = 1L;

    public StudyTimeModule() {
        super();
    }

    /**
     * In the argument order, actualStudyHours comes before userStudyPlanID.
     */
    public StudyTimeModule(String userId, String kngid, int studytime, String source, String mastid, String packageID, int actualStudyHours, String userStudyPlanID) {
        super();
        this.userId = userId;
        this.kngid = kngid;
        this.studytime = studytime;
        this.source = source;
        this.mastid = mastid;
        this.packageID = packageID;
        this.actualStudyHours = actualStudyHours;
        this.userStudyPlanID = userStudyPlanID;
    }

}
