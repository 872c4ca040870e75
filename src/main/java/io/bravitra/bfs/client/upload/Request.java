package io.bravitra.bfs.client.upload;

/**
 * One entry of an upload queue: the upload's uuid, whether it resumes an earlier upload (resumed
 * ones wait for Wi-Fi), how often it failed so far, and the listener to tell (none by default).
 */
public class Request {
    private final long uuid;
    private boolean isResume = false;
    private int failTime = 0;
    private FileUploadInterface tempFileCallBack;

    public Request(long uuid) {
        this.uuid = uuid;
    }

    public long getUuid() {
        return uuid;
    }

    public boolean getIsResume() {
        return isResume;
    }

    public void setIsResume(boolean isResume) {
        this.isResume = isResume;
    }

    public int getFailTime() {
        return failTime;
    }

    public void setFailTime(int failTime) {
        this.failTime = failTime;
    }

    public FileUploadInterface getTempFileCallBack() {
        return tempFileCallBack;
    }
}
