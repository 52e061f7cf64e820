/*
 * Uploads a local log, crash dump, image or audio file in two steps: it POSTs the file's metadata
 * to get an upload token, then PUTs the file bytes to the URL that token carries. uploadFileToAS3
 * checks its arguments, fills an IMUploaderContext and hashes the file, then calls
 * queryUploadToken. When the token arrives, the listener runs transmitToS3, which calls
 * transmitFileToS3, which calls transmitStreamToS3, and reports the outcome through the context's
 * callbacks. The context is shared state across all these steps: it holds the file path, MD5,
 * size, timestamps, progress and the last transmit error. Failures are negative ints, and outer
 * layers shift inner codes so they stay apart.
 */
package com.im.imlogic.uploader;

import android.text.TextUtils;

import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpConfig;
import com.im.imhttp.IMHttpConnection;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMBitmapHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.LVIMSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class IMUploaderHelper {

    public final static int IM_UPLOAD_SERVICE_LOG = 0;
    public final static int IM_UPLOAD_SERVICE_CHATROOM = 1;
    public final static int IM_UPLOAD_SERVICE_PRIVATE = 2;
    public final static int IM_UPLOAD_SERVICE_GROUP = 3;
    public final static int IM_UPLOAD_SERVICE_CRASHES = 4;
    public final static int IM_UPLOAD_SERVICE_MAX = 5;

    /**
     * Indexed by the IM_UPLOAD_SERVICE_* constants, so the order of entries must match their
     * values; IM_UPLOAD_SERVICE_MAX equals the entry count.
     */
    public final static String[] IM_UPLOAD_SERVICE_TYPES = {
            "log",
            "chatroom",
            "private",
            "group",
            "crashes"
    };

    public final static int IM_UPLOAD_FILE_LOG      = 0;
    public final static int IM_UPLOAD_FILE_PICTURE  = 1;
    public final static int IM_UPLOAD_FILE_AUDIO    = 2;
    public final static int IM_UPLOAD_FILE_VIDEO    = 3;
    public final static int IM_UPLOAD_FILE_JNIDUMP  = 4;
    public final static int IM_UPLOAD_FILE_MAX      = 5;

    /**
     * Indexed by the IM_UPLOAD_FILE_* constants in the same way. Each string is both the fType
     * sent to the token query and the key passed to getFileBasePath for that type's local
     * directory.
     */
    public final static String[] IM_UPLOAD_FILE_TYPES = {
            "log",
            "picture",
            "audio",
            "video",
            "jnidump"
    };

    public final static int IM_UPLOAD_IMAGE_WIDTH_LIMIT    = 1024;
    public final static int IM_UPLOAD_IMAGE_HEIGHT_LIMIT   = 1024;

    public final static int IM_UPLOAD_IMAGE_QUALITY_LIMIT  = 70;

    /**
     * Values are in milliseconds (15 s to connect, 120 s to read). transmitToS3 passes them to
     * IMHttpConnection.initialize for the PUT.
     */
    public final static int IM_AMAZON_S3_CONNECT_TIMEOUT   = 15 * 1000;
    public final static int IM_AMAZON_S3_READ_TIMEOUT      = 120 * 1000;

    /**
     * Clears the local directories for picture, audio and video only; the log and jnidump
     * directories are left alone. A type whose base path is null or empty is skipped.
     */
    public static void removeAllUploaderTempFiles() {
        String path = null;

        path = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_PICTURE]);
        if (!TextUtils.isEmpty(path)) {
            IMBaseHelper.removeDirectory(path, false);
        }

        path = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_AUDIO]);
        if (!TextUtils.isEmpty(path)) {
            IMBaseHelper.removeDirectory(path, false);
        }

        path = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_VIDEO]);
        if (!TextUtils.isEmpty(path)) {
            IMBaseHelper.removeDirectory(path, false);
        }
    }

    /**
     * Writes a resized copy of the image into the file-type directory and points the context at
     * that copy. Returns 0 on success, -1 for a bad context, -2 for no base path, -3 if the image
     * step fails and -4 if the copy cannot be hashed.
     */
    private static int zoomAndClipImageFile(IMUploaderContext context, int widthLimit, int heightLimit, int qualityLimit) {
        if (context == null || context.invalid()) {
            return -1;
        }

        String fixedFileName = IMBaseHelper.getInstance().getFileBasePath(context.mFileType);
        if (fixedFileName == null || fixedFileName.isEmpty()) {
            return -2;
        }
        // The copy is named by the original file's MD5; for a base path "/d/picture" and MD5
        // "ab12" the result is "/d/picture/ab12".
        fixedFileName += "/" + context.mLocalFileMD5;

        int zcReturn = IMBitmapHelper.zoomAndClipImageFile(
                context.mLocalFileName,
                fixedFileName,
                widthLimit,
                heightLimit,
                qualityLimit);
        if (zcReturn != 0) {
            return -3;
        }
        // These fields change only after the copy was written, so a failure at -3 leaves the
        // context pointing at the original file.
        context.mDeleteOnDone = true;
        context.mLocalFileName = fixedFileName;
        // The hash is taken again because the stored MD5 described the original file, not the
        // resized copy.
        context.mLocalFileMD5 = IMHttpHelper.getFileMD5(context.mLocalFileName);
        if (context.mLocalFileMD5 == null || context.mLocalFileMD5.isEmpty()) {
            return -4;
        }
        return 0;
    }

    /**
     * Builds the POST form for the token query and returns null if the file is missing, not a
     * regular file or empty, or if it cannot be hashed. It has a side effect: mFileSize is set
     * here.
     */
    private static Map<String, String> makeQueryUploadTokenParams(IMUploaderContext context) {
        if (context == null || context.invalid()) {
            return null;
        }

        File file = new File(context.mLocalFileName);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        // The transmit methods later rely on this size: transmitFileToS3 checks it against the
        // file length and transmitStreamToS3 counts up to it.
        context.mFileSize = file.length();
        if (context.mFileSize <= 0) {
            return null;
        }

        // The common HTTP params are the base map, and the upload fields are added to it; a null
        // result starts an empty map instead.
        Map<String, String> params = IMBaseHelper.getInstance().getHttpCommonParams();
        if (params == null) {
            params = new HashMap<String, String>();
        }
        // uploadFileToAS3 has normally set the MD5 already, so the file is hashed here only when
        // it is still missing.
        if (context.mLocalFileMD5 == null || context.mLocalFileMD5.isEmpty()) {
            context.mLocalFileMD5 = IMHttpHelper.getFileMD5(context.mLocalFileName);
            if (context.mLocalFileMD5 == null || context.mLocalFileMD5.isEmpty()) {
                return null;
            }
        }
        // Each value goes through string concatenation, so a null field is sent as the text "null"
        // rather than being left out.
        params.put("userId",    ""+ context.mUserID);
        params.put("appId",     ""+ context.mAppID);
        params.put("appKey",    ""+ context.mAppKey);
        params.put("fService",  ""+ context.mServiceName);
        params.put("fType",     ""+ context.mFileType);
        params.put("fSuffix",   ""+ context.mFileSuffix);
        params.put("fSize",     ""+ context.mFileSize);
        params.put("fMd5",      ""+ context.mLocalFileMD5);
        return params;
    }

    /**
     * The return value only says whether the request was issued; the token itself, or the failure,
     * reaches the listener later. Returns -1 for a bad context, -3 with no HTTP client and -4 when
     * the params cannot be built. A non-zero post result is shifted by -1000, so -1 becomes -1001.
     */
    private static int queryUploadToken(
            IMHttpConfig httpConfig,
            final IMUploaderContext context,
            final IMUploadTokenListener listener
    ) {
        if (context == null || context.invalid()) {
            return -1;
        }

        IMHttpClient httpClient = IMHttpClient.getInstance();
        if (httpClient == null) {
            return -3;
        }

        Map<String, String> postParams = makeQueryUploadTokenParams(context);
        if (postParams == null) {
            return -4;
        }

        IMHttpRequest httpRequest = new IMHttpRequest(httpConfig);
        httpRequest.initialize(
                IMHttpRequest.CMHTTP_REQUEST_METHOD_POST,
                IMBaseHelper.getInstance().getQueryUploadTokenS3URL());
        httpRequest.putParams(postParams);

        // Failure codes sent to the listener: -1000 and -1001 for a failed request (with or
        // without a response), and -2000 to -2002 for a success event that has no response, has an
        // empty body or has JSON that does not parse. With a null listener every outcome is
        // dropped.
        int httpReturn = httpClient.post(httpRequest, null, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest httpRequest, IMHttpResponse httpResponse) {
                if (listener == null) {
                    return;
                }
                if (httpResponse != null) {
                    listener.onIMUploadTokenFailed(
                            -1000,
                            "QUERY-UPLOAD-TOKEN-FAILED",
                            httpResponse.mResponseCode,
                            httpResponse.mResponseMessage);
                } else {
                    listener.onIMUploadTokenFailed(
                            -1001,
                            "QUERY-UPLOAD-TOKEN-FAILED",
                            0,
                            null);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest httpRequest, IMHttpResponse httpResponse) {
                if (listener == null) {
                    return;
                }
                if (httpResponse == null) {
                    listener.onIMUploadTokenFailed(
                            -2000,
                            "QUERY-UPLOAD-TOKEN-FAILED",
                            0,
                            null);
                    return;
                }
                String resultJson = httpResponse.getStringContent();
                if (resultJson == null || resultJson.isEmpty()) {
                    listener.onIMUploadTokenFailed(
                            -2001,
                            "QUERY-UPLOAD-TOKEN-FAILED",
                            httpResponse.mResponseCode,
                            httpResponse.mResponseMessage);
                    return;
                }
                // A null model here means the body could not be turned into an IMUploadTokenModel;
                // the model's own fields are checked later by the caller's listener.
                IMUploadTokenModel tokenModel = IMJsonHelper.modelFromJson(resultJson, IMUploadTokenModel.class);
                if (tokenModel == null) {
                    listener.onIMUploadTokenFailed(
                            -2002,
                            "QUERY-UPLOAD-TOKEN-FAILED",
                            httpResponse.mResponseCode,
                            httpResponse.mResponseMessage);
                    return;
                }
                listener.onIMUploadTokenQuerySuccessed(tokenModel);
            }
        });
        if (httpReturn != 0) {
            return (httpReturn - 1000);
        }

        return 0;
    }

    /**
     * Sends a zipped log under the "log" service as file type "log" with suffix "zip".
     */
    public static int uploadUserLogToAS3(String zipFile, IMUploadListener listener) {
        return uploadFileToAS3(
                IM_UPLOAD_SERVICE_LOG,
                IM_UPLOAD_FILE_LOG,
                "zip",
                zipFile,
                listener);
    }

    /**
     * Sends a native crash dump under the "crashes" service as file type "jnidump" with suffix
     * "dmp".
     */
    public static int uploadJniCrashFileToAS3(String dmpFile, IMUploadListener listener) {
        return uploadFileToAS3(
                IM_UPLOAD_SERVICE_CRASHES,
                IM_UPLOAD_FILE_JNIDUMP,
                "dmp",
                dmpFile,
                listener);
    }

    /**
     * The caller picks the service; for example, IM_UPLOAD_SERVICE_GROUP maps to "group". The
     * suffix is always "jpg", whatever the file's real format.
     */
    public static int uploadImageFileToAS3(int fService, String pictureFile, IMUploadListener listener) {
        return uploadFileToAS3(
                fService,
                IM_UPLOAD_FILE_PICTURE,
                "jpg",
                pictureFile,
                listener);
    }

    /**
     * Same as the image path but for file type "audio" with suffix "amr".
     */
    public static int uploadAudioFileToAS3(int fService, String audioFile, IMUploadListener listener) {
        return uploadFileToAS3(
                fService,
                IM_UPLOAD_FILE_AUDIO,
                "amr",
                audioFile,
                listener);
    }

    /**
     * Returns 0 once the token request has been issued; the final success or failure comes later
     * through the listener, via the context. Codes -1 to -7, -10 and -20 tell apart which check or
     * step failed before that point.
     */
    public static int uploadFileToAS3(int fService, int fType, String fSuffix, String localFileName, IMUploadListener listener) {
        // The MAX values are not valid indices into the type tables.
        if (fService < IM_UPLOAD_SERVICE_LOG || fService >= IM_UPLOAD_SERVICE_MAX) {
            return -1;
        }
        // The same half-open range rule applies to file types: 0 up to, but not including,
        // IM_UPLOAD_FILE_MAX.
        if (fType < IM_UPLOAD_FILE_LOG || fType >= IM_UPLOAD_FILE_MAX) {
            return -2;
        }
        if (fSuffix == null || fSuffix.isEmpty()) {
            return -3;
        }
        if (localFileName == null || localFileName.isEmpty()) {
            return -4;
        }

        // The SDK config supplies the app user ID, so uploads are refused until a valid config
        // exists.
        IMConfig imCfg = LVIMSDK.sharedInstance().getConfig();
        if (imCfg == null || imCfg.invalid()) {
            return -5;
        }

        // The loop body runs once, and every path through it ends in a return.
        do {
            IMUploaderContext context = new IMUploaderContext();

            context.mUserID = imCfg.mAppUserID;
            context.mAppID = IMBaseHelper.getInstance().getAppID();
            context.mAppKey = IMBaseHelper.getInstance().getAppKEY();

            // Indices were range-checked above, so these lookups cannot go out of bounds; fService
            // 2 gives "private".
            context.mServiceName = IM_UPLOAD_SERVICE_TYPES[fService];
            context.mFileType = IM_UPLOAD_FILE_TYPES[fType];
            context.mFileSuffix = fSuffix;

            context.mListener = listener;
            context.mBeginQueryTokenTimestamp = System.currentTimeMillis();

            try {
                // A file: URI gives its path; anything else is a plain file path, taken as it is.
                context.mLocalFileName = localFileName.startsWith("file:") ? new URI(localFileName).getPath() : localFileName;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // A file: URI that fails to parse leaves mLocalFileName null, so it ends up here as
            // -6.
            if (context.mLocalFileName == null || context.mLocalFileName.isEmpty()) {
                return -6;
            }

            // Hashing here means makeQueryUploadTokenParams finds the MD5 already set and does not
            // hash the file again.
            context.mLocalFileMD5 = IMHttpHelper.getFileMD5(context.mLocalFileName);
            if (context.mLocalFileMD5 == null || context.mLocalFileMD5.isEmpty()) {
                return -7;
            }

            if (context.invalid()) {
                return -10;
            }

            // A null HTTP config is passed to the request, which uses whatever IMHttpRequest does
            // with a null config.
            int queryReturn = queryUploadToken(null, context, new IMUploadTokenListener() {
                @Override
                public void onIMUploadTokenFailed(int error, String desc, int httpCode, String httpDesc) {
                    context.callbackFailed(error, desc, httpCode, httpDesc);
                }
                @Override
                public void onIMUploadTokenQuerySuccessed(Object model) {
                    int uploadReturn = 0;
                    context.mEndQueryTokenTimestamp = System.currentTimeMillis();
                    context.mUploadModel = (IMUploadTokenModel)model;
                    if (context.mUploadModel == null || context.mUploadModel.invalid()) {
                        context.callbackFailed(-1000, "AS3-TOKEN-MODEL-INVALID", 0, null);
                        return;
                    }
                    context.mBeginUploadTimestamp = System.currentTimeMillis();
                    uploadReturn = transmitToS3(context);
                    context.mEndUploadTimestamp = System.currentTimeMillis();
                    if (uploadReturn != 0) {
                        // The failure text carries mTransmitError, the last exception text
                        // recorded during transmit, if one was set.
                        context.callbackFailed(uploadReturn, "AS3-UPLOAD-FAILED "+ context.mTransmitError, 0, null);
                    } else {
                        context.callbackSuccessed();
                    }
                }
            });
            // Every inner code, whether -1, -3, -4 or a shifted HTTP code, becomes -20 here. The
            // end timestamps are still set so the context's timing fields are filled.
            if (queryReturn != 0) {
                context.mEndQueryTokenTimestamp = System.currentTimeMillis();
                context.mEndUploadTimestamp = System.currentTimeMillis();
                return -20;
            }

            return 0;
        } while (false);
    }

    /**
     * Opens a PUT connection to the token's ful URL, streams the file, then reads the response
     * code. Codes: -1 to -3 for a bad context or token, -10 and -11 for connection setup,
     * transmitFileToS3's code minus 10000 (for example -20 becomes -10020) and -20 for a non-200
     * reply. The connection is released on every path after initialize.
     */
    private static int transmitToS3(IMUploaderContext context) {
        if (context == null || context.invalid()) {
            return -1;
        }
        if (context.mUploadModel == null) {
            return -2;
        }
        IMUploadTokenModel.IMUploadTokenDataModel tokenData = context.mUploadModel.data;
        if (tokenData == null || tokenData.invalid()) {
            return -3;
        }

        IMHttpConnection httpConnection = new IMHttpConnection();
        int res = httpConnection.initialize(
                "PUT",
                tokenData.ful,
                IM_AMAZON_S3_CONNECT_TIMEOUT,
                IM_AMAZON_S3_READ_TIMEOUT,
                true);
        if (res != 0) {
            context.mTransmitError = "INITIALIZE_CONN_FAILED "+ res;
            httpConnection.release();
            return -10;
        }

        // The cast assumes the URL gives an HTTP connection, so getResponseCode is available
        // below.
        HttpURLConnection conn = (HttpURLConnection)httpConnection.getConnection();
        if (conn == null) {
            httpConnection.release();
            return -11;
        }

        int httpCode = 0;
        context.mBeginUploadDataTimestamp = System.currentTimeMillis();
        int dataResult = transmitFileToS3(conn, context);
        if (dataResult != 0) {
            httpConnection.release();
            return (dataResult - 10000);
        }
        // Reading the response code completes the exchange. If it throws, httpCode stays 0 and
        // mTransmitError is set, so the method returns -20.
        try {
            httpCode = conn.getResponseCode();
        } catch (IOException e) {
            context.mTransmitError = e.toString();
            e.printStackTrace();
        } catch (Exception e) {
            context.mTransmitError = e.toString();
            e.printStackTrace();
        } catch (Throwable t) {
            context.mTransmitError = t.toString();
            t.printStackTrace();
        }
        context.mEndUploadDataTimestamp = System.currentTimeMillis();

        httpConnection.release();
        // Only exactly 200 counts as success; any other 2xx code, such as 201, is treated as a
        // failure.
        if (HttpURLConnection.HTTP_OK != httpCode) {
            return -20;
        }
        return 0;
    }

    /**
     * Checks the file against the size recorded at token time, opens both streams, copies the data
     * and closes both. A size of zero returns 0 without opening the output stream. Codes: -4 if
     * the file is gone, -5 if its length changed since the token query, -10 or -20 if the input or
     * output stream cannot be opened, and -30 if the copy fails.
     */
    private static int transmitFileToS3(URLConnection conn, IMUploaderContext context) {
        if (conn == null) {
            return -1;
        }
        if (context == null || context.invalid()) {
            return -2;
        }
        if (context.mFileSize <= 0) {
            return 0;
        }

        File fin = new File(context.mLocalFileName);
        if (!fin.exists() || !fin.isFile()) {
            return -4;
        }
        if (context.mFileSize != fin.length()) {
            return -5;
        }

        InputStream fis = null;
        // The single-pass loop lets each catch break straight to the null check, with the error
        // text already recorded.
        do {
            try {
                fis = new FileInputStream(fin);
            } catch (FileNotFoundException e) {
                context.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            } catch (Exception e) {
                context.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            } catch (Throwable t) {
                context.mTransmitError = t.toString();
                t.printStackTrace();
                break;
            }
        } while (false);
        if (fis == null) {
            return -10;
        }

        OutputStream os = null;
        do {
            try {
                os = conn.getOutputStream();
            } catch (IOException e) {
                context.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            } catch (Exception e) {
                context.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            } catch (Throwable t) {
                context.mTransmitError = t.toString();
                t.printStackTrace();
                break;
            }
        } while (false);
        // The input stream is already open here, so it is closed before giving up.
        if (os == null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return -20;
        }

        // Both streams are closed whatever the copy result; closing the output stream is what
        // finishes the request body before transmitToS3 reads the response.
        int transmitReturn = transmitStreamToS3(fis, os, context);
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (transmitReturn != 0) {
            return -30;
        }

        return 0;
    }

    /**
     * Copies the stream in 64 KiB chunks until mCompleted reaches mFileSize and calls the progress
     * callback after each write. For a 150,000-byte file, reads of full size write 65,536, 65,536
     * and then 18,928 bytes, with three progress callbacks.
     */
    private static int transmitStreamToS3(InputStream fis, OutputStream os, IMUploaderContext context) {
        if (fis == null || os == null) {
            return -1;
        }
        if (context == null || context.invalid()) {
            return -2;
        }
        if (context.mFileSize <= 0) {
            return 0;
        }

        context.mCompleted = 0;

        int bytesRead = 0;
        byte[] buffer = new byte[65536];
        // The loop stops at the size recorded at token time, even if the file has grown since;
        // bytes past that size are not sent.
        while (context.mCompleted < context.mFileSize) {
            try {
                bytesRead = fis.read(buffer);
            } catch (IOException e) {
                context.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            } catch (Exception e) {
                context.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            } catch (Throwable t) {
                context.mTransmitError = t.toString();
                t.printStackTrace();
                break;
            }
            if (-1 == bytesRead) {
                // End of stream; completion is checked below.
                break;
            }
            if (bytesRead == 0) {
                continue;
            }
            try {
                os.write(buffer, 0, bytesRead);
            } catch (IOException e) {
                context.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            } catch (Exception e) {
                context.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            } catch (Throwable t) {
                context.mTransmitError = t.toString();
                t.printStackTrace();
                break;
            }
            // Progress counts bytes handed to the output stream, not bytes the server has
            // confirmed.
            context.mCompleted += bytesRead;
            context.callbackProgress();
        }

        // A read or write error, or an early end of stream, breaks out with mCompleted short of
        // mFileSize; isCompleted then decides, and a failed check returns -10.
        if (!context.isCompleted()) {
            return -10;
        }
        return 0;
    }
}
