package com.im.imlogic.uploader;

public interface IMUploadListener {
    void onIMUploadProgress(IMUploaderContext context);
    void onIMUploadSuccessed(IMUploaderContext context);
    void onIMUploadFailed(IMUploaderContext context, int ecode, String emsg, int rcode, String rmsg);
}
