/*
 * Bean for one recent-study entry: a cover image URL, a knowledge ID, a course name, progress as a
 * double and a courseware type code.
 */
package com.velrotra.entity;

/**
 * 最近学习记录
 */
public class StudyHistory {
    /**
     * The field name is capitalized, so setImageUrl can assign it without this. because the
     * parameter name differs only in case.
     */
    private String ImageUrl;
    private String knowledgeID;
    private String courseName;
    /**
     * Only the three-argument constructor limits this to whole values.
     */
    private double studyProgress;
    //课件类型
    private int distributeSourceType;

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public double getStudyProgress() {
        return studyProgress;
    }

    public void setStudyProgress(double studyProgress) {
        this.studyProgress = studyProgress;
    }

    public int getDistributeSourceType() {
        return distributeSourceType;
    }

    public void setDistributeSourceType(int distributeSourceType) {
        this.distributeSourceType = distributeSourceType;
    }

    public StudyHistory() {
        super();
    }

    public String getKnowledgeID() {
        return knowledgeID;
    }

    public void setKnowledgeID(String knowledgeID) {
        this.knowledgeID = knowledgeID;
    }

    /**
     * Takes progress as an int and widens it to double; knowledgeID and distributeSourceType are
     * left at null and 0.
     */
    public StudyHistory(String imageUrl, String courseName, int studyProgress) {
        super();
        ImageUrl = imageUrl;
        this.courseName = courseName;
        this.studyProgress = studyProgress;
    }

}
