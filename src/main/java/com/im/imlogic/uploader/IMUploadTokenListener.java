package com.im.imlogic.uploader;

public interface IMUploadTokenListener {
    void onIMUploadTokenFailed(int error, String desc, int httpCode, String httpDesc);
    void onIMUploadTokenQuerySuccessed(Object model);
}
