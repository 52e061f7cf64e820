package com.im.imhttp;

// 下载文件对象
public class IMHttpDownloadFile {
    public interface CMHttpDownloadListener {
    }
}
