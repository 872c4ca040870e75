package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued upload of the BFS uploaders. uuid is the row id and is assigned on the first save
 * when it is null. state: 0 new, 1 waiting or uploading, 2 paused, 3 cancelled, 4 done, 5 failed.
 * jsJson is what the web page handed in (with an optional "http" block to commit the result to),
 * httpJson the answer of that commit.
 */
public class UploadFile {

    private Long uuid;
    private String filePath;
    private String jsJson;
    private String httpJson;
    private Long userID;
    private Long orgID;
    private Long fileSize;
    private Double progress;
    private Boolean isDirectory;
    private Long fileID;
    private Integer state;
    private Long completeTime;

    public UploadFile() {
    }

    public UploadFile(Long uuid) {
        this.uuid = uuid;
    }

    public UploadFile(Long uuid, String filePath, String jsJson, String httpJson, Long userID, Long orgID,
                      Long fileSize, Double progress, Boolean isDirectory, Long fileID, Integer state,
                      Long completeTime) {
        this.uuid = uuid;
        this.filePath = filePath;
        this.jsJson = jsJson;
        this.httpJson = httpJson;
        this.userID = userID;
        this.orgID = orgID;
        this.fileSize = fileSize;
        this.progress = progress;
        this.isDirectory = isDirectory;
        this.fileID = fileID;
        this.state = state;
        this.completeTime = completeTime;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getJsJson() {
        return jsJson;
    }

    public void setJsJson(String jsJson) {
        this.jsJson = jsJson;
    }

    public String getHttpJson() {
        return httpJson;
    }

    public void setHttpJson(String httpJson) {
        this.httpJson = httpJson;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public Boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(Boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public Long getFileID() {
        return fileID;
    }

    public void setFileID(Long fileID) {
        this.fileID = fileID;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(Long completeTime) {
        this.completeTime = completeTime;
    }

    /**
     * The state handed to the web page: ids, file name and size, progress, state, and the page's
     * own JSON ("js") and the commit answer ("http") when they parse.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("file_id", fileID);
            json.put("path", filePath);
            json.put("name", filePath == null ? null : FileUtil.getFileName(filePath));
            json.put("size", fileSize);
            json.put("progress", progress);
            json.put("state", state);
            json.put("is_directory", isDirectory);
            json.put("complete_time", completeTime);
            if (jsJson != null) {
                try {
                    json.put("js", new JSONObject(jsJson));
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
            if (httpJson != null) {
                json.put("http", new JSONObject(httpJson));
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return json;
    }

}
