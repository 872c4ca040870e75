/*
 * Describes one courseware item queued for download, carried between Android components as a
 * Parcelable and also Java-serializable. Progress is tracked as currentSize against totalSize,
 * with downloadstatus starting at STATUS_DOWNING_PENDING. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order. chapterName, the selection flags,
 * slideView and downloadItem are not parceled and come back at their defaults.
 */
package com.velrotra.download.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrotra.download.util.DownLoadStatusContants;
import com.velrotra.widget.SlideView;
import com.galleren.myvideo.download.model.DownloadItem;

/**
 * 视频课件下载的对象信息.
 */
public class CourseWare implements Parcelable, java.io.Serializable {

    private static final long serialVersionUID = 3566131504320226649L;

    public String id;

    public String courseId;

    public String sourceId;

    public String title;

    public String knowledgeType;

    public int distributeSourceType;

    public String fileType;

    public String knowledgeFileUrl;

    public String status;

    public String chapterName;

    public long currentSize;

    public long totalSize;

    public int downloadstatus = DownLoadStatusContants.STATUS_DOWNING_PENDING;

    public String masterID;

    public String packageId;

    public String userStudyPlanID;

    /**
     * transient keeps this view out of Java serialization, and it is also left out of the parcel,
     * so it is null after either round trip.
     */
    public transient SlideView slideView;

    public boolean isSelect = false;

    public boolean isDownLoad = false;

    /**
     * Package-private and not parceled; code outside the package reaches it through the getter and
     * setter below.
     */
    DownloadItem downloadItem;

    public DownloadItem getDownloadItem() {
        return downloadItem;
    }

    public void setDownloadItem(DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
    }

    public CourseWare() {
        super();
    }

    /**
     * Sets every parceled field except sourceId and status, which stay null.
     */
    public CourseWare(String id, String courseId, String title, String knowledgeType, int distributeSourceType,
                      String fileType, String knowledgeFileUrl, long currentSize, long totalSize, int downloadstatus, String masterID, String packageId, String userStudyPlanID) {
        super();
        this.id = id;
        this.courseId = courseId;
        this.title = title;
        this.knowledgeType = knowledgeType;
        this.distributeSourceType = distributeSourceType;
        this.fileType = fileType;
        this.knowledgeFileUrl = knowledgeFileUrl;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
        this.downloadstatus = downloadstatus;
        this.masterID = masterID;
        this.packageId = packageId;
        this.userStudyPlanID = userStudyPlanID;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: strings, then
     * distributeSourceType as an int, then the two longs and downloadstatus; a new field must be
     * added at the same position in both methods.
     */
    private CourseWare(Parcel source) {
        id = source.readString();
        courseId = source.readString();
        sourceId = source.readString();
        title = source.readString();
        knowledgeType = source.readString();
        distributeSourceType = source.readInt();
        fileType = source.readString();
        knowledgeFileUrl = source.readString();
        status = source.readString();
        currentSize = source.readLong();
        totalSize = source.readLong();
        downloadstatus = source.readInt();
        masterID = source.readString();
        packageId = source.readString();
        userStudyPlanID = source.readString();
    }

    @Override
    public int describeContents() {
        // Zero, meaning the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(courseId);
        dest.writeString(sourceId);
        dest.writeString(title);
        dest.writeString(knowledgeType);
        dest.writeInt(distributeSourceType);
        dest.writeString(fileType);
        dest.writeString(knowledgeFileUrl);
        dest.writeString(status);
        dest.writeLong(currentSize);
        dest.writeLong(totalSize);
        dest.writeInt(downloadstatus);
        dest.writeString(masterID);
        dest.writeString(packageId);
        dest.writeString(userStudyPlanID);
    }

    /**
     * Android looks up this static field by name to rebuild a CourseWare from a parcel; newArray
     * only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<CourseWare> CREATOR = new Parcelable.Creator<CourseWare>() {
        @Override
        public CourseWare createFromParcel(Parcel source) {
            return new CourseWare(source);
        }

        @Override
        public CourseWare[] newArray(int size) {
            return new CourseWare[size];
        }
    };
}
