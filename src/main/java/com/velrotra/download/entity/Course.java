/*
 * Serializable record of one downloadable course, holding its identity, title, logo URL, download
 * status and progress counters, plus plan-related IDs. A new Course starts at DOWNLOAD_COURSE_WAIT
 * unless a constructor overwrites status.
 */
package com.velrotra.download.entity;

import com.velrotra.download.util.DownLoadStatusContants;

import java.io.Serializable;

/**
 * 视频课件下载的对象信息.
 */
public class Course implements Serializable {

    public String id;

    public String title;

    public String logoUrl;

    /**
     * Boxed Boolean, so it stays null unless the second full constructor sets it; the first full
     * constructor leaves it unset.
     */
    public Boolean isCourse;
    private static final long serialVersionUID = 1L;

    // 待下载
    public int status = DownLoadStatusContants.DOWNLOAD_COURSE_WAIT;

    public int totalCount;

    public int completeCount;

    /**
     * Boxed Long; the no-argument constructor leaves it null, so unboxing it before a value is set
     * throws.
     */
    public Long completesize;

    public String masterID;

    public String packageId;

    public String userStudyPlanID;

    public String source;

    public Course() {
        super();
    }

    public Course(String id, String title, String logoUrl, int status, int totalCount, int completeCount,
                  Long completesize) {
        super();
        this.id = id;
        this.title = title;
        this.logoUrl = logoUrl;
        this.status = status;
        this.totalCount = totalCount;
        this.completeCount = completeCount;
        this.completesize = completesize;
    }

    public Course(String id, String title, String logoUrl, boolean isCourse, int status, int totalCount, int completeCount, Long completesize) {
        super();
        this.id = id;
        this.title = title;
        this.logoUrl = logoUrl;
        this.isCourse = isCourse;
        this.status = status;
        this.totalCount = totalCount;
        this.completeCount = completeCount;
        this.completesize = completesize;
    }

}
