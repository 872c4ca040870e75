package io.bravitra.bfs.client.upload;

import org.json.JSONObject;

/**
 * Listener of file uploads: the upload's JSON state after each change, progress in percent, the
 * file id on success, or the upload's uuid and an ErrorConfig code on failure.
 */
public interface FileUploadInterface {
    void updateUploadFileState(JSONObject jsonObject);

    void onSuccess(long fileId);

    void onFailure(long uuid, int errorCode);

    void onProgressUpdate(double progress);
}
