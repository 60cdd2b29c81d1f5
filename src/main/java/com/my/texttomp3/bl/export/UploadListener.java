package com.my.texttomp3.bl.export;

/**
 * Progress and result of an {@link com.my.texttomp3.export.OssUploader} upload.
 */
public interface UploadListener {
    void onProgress(float progress);

    void onComplete(boolean success, String objectKey, String url);
}
