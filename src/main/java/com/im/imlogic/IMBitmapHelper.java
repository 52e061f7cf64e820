/*
 * Checks whether an image file exceeds the pixel or byte limits of the private or group media
 * config, and rewrites such a file as a downscaled JPEG. Image bounds are read with
 * inJustDecodeBounds, so no pixels are loaded for that step. getImageFileScaleDenominator turns
 * those bounds into a power-of-two sample size. The four-argument zoomAndClipImageFile decodes at
 * that size and compresses the result to a new path. zoomAndClipImageFileAuto takes its limits and
 * target directory from the shared IMConfig and returns the new path, or null on failure.
 */
package com.im.imlogic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.im.imlogic.uploader.IMUploaderHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IMBitmapHelper {

    /** PRIVATE 返回:
     * true 需要处理
     * false 不需要处理
     *
     * GROUP 返回:
     * true 需要处理
     * false 不需要处理
     * */
    public static boolean isNeedFixImageFile(boolean isPrivate, String fname){
        // Returns true when the width or height exceeds mImageSizeMax, or the byte length exceeds
        // mImageFSizeMax, of the chosen block (private when isPrivate, group otherwise); it
        // returns false for an empty name or a missing config. With the defaults, a 1200x800 photo
        // of 300 KB returns true on width alone, and an 800x600 file of 2 MB returns true on
        // length.
        if (TextUtils.isEmpty(fname)){
            return false;
        }

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        try {
            // Decode errors are only printed. An unreadable file leaves dimensions that are not
            // positive, so the dimension tests then fail against any non-negative limit and only
            // the byte test can return true.
            BitmapFactory.decodeFile(fname, op);
        } catch (OutOfMemoryError ooe) {
            ooe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        IMConfig cfg = LVIMSDK.sharedInstance().getConfig();
        if (cfg == null){
            return false;
        }

        // File.length() is 0 for a missing file, so a nonexistent path never passes the byte test.
        final File f = new File(fname);

        if (isPrivate){
            if (op.outWidth > cfg.mIMPrivateMediaConfig.mImageSizeMax){
                return true;
            }

            if (op.outHeight > cfg.mIMPrivateMediaConfig.mImageSizeMax){
                return true;
            }

            if (f.length() > cfg.mIMPrivateMediaConfig.mImageFSizeMax){
                return true;
            }
        }  else {
            if (op.outWidth > cfg.mIMGroupMediaConfig.mImageSizeMax){
                return true;
            }

            if (op.outHeight > cfg.mIMGroupMediaConfig.mImageSizeMax){
                return true;
            }

            if (f.length() > cfg.mIMGroupMediaConfig.mImageFSizeMax){
                return true;
            }
        }


        return false;
    }

    /*
     * 获取图片文件缩放的比例
     *
     * return 返回数值解释:
     * -1 无效文件名
     * -11 无法识别的图片文件
     * -12 无法识别的图片文件
     *
     * 其它 成功, 缩放比例 >= 1
     *
     * 图片尺寸限定范围:
     * 最小尺寸高，最小尺寸宽: 32 (小于它的取值都会被重置为 32)
     * 最大尺寸高，最大尺寸宽: 8192 (大于它的取值都会被重置为 8192)
     * */
    public static float getImageFileScaleDenominator(String originFileName, int sizeLimitWidth, int sizeLimitHeight){
        // The result is a float holding a whole number, and every error code is negative, so a
        // caller that casts it to int can test for <= 0.
        if (originFileName == null || originFileName.isEmpty()){
            return -1;
        }

        // 处理图片限定范围
        if (sizeLimitWidth < 32){
            // Because of clamping, a requested limit of 0 acts as 32, so a 100 px side gets ratio
            // ceil(100 / 32) = 4.
            sizeLimitWidth = 32;
        } else if (sizeLimitWidth > 8192){
            sizeLimitWidth = 8192;
        }

        if (sizeLimitHeight < 32){
            sizeLimitHeight = 32;
        } else if (sizeLimitHeight > 8192){
            sizeLimitHeight = 8192;
        }

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(originFileName, op);
        } catch (OutOfMemoryError ooe) {
            ooe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A size of 0 or less means the bounds decode did not recognise the file.
        if (op.outWidth <= 0){
            return -11;
        }

        if (op.outHeight <= 0){
            return -12;
        }

        float ratio_width = 1f;
        float ratio_height = 1f;

        // A side within its limit keeps ratio 1. Ratios round up: 3000 px against a 1024 limit
        // gives ceil(2.93) = 3, and 1400 px gives ceil(1.37) = 2.
        if (op.outWidth > sizeLimitWidth){
            ratio_width = (float) Math.ceil((float) op.outWidth / sizeLimitWidth);
        }

        if (op.outHeight > sizeLimitHeight){
            ratio_height = (float) Math.ceil((float) op.outHeight / sizeLimitHeight);
        }

        // The larger ratio wins so that both sides shrink by the same factor. It is raised to a
        // power of two, since the decoder rounds a sample size down to one (3 becomes 4).
        int denominator = (int)(ratio_width > ratio_height ? ratio_width : ratio_height);
        denominator = Integer.highestOneBit(denominator - 1) << 1;
        // A denominator of 1 becomes highestOneBit(0) << 1 = 0, so it is reset here. Exact powers
        // keep their value: 4 gives highestOneBit(3) << 1 = 4.
        if (denominator < 1){
            denominator = 1;
        }

        return denominator;
    }

    /*
     * IM 上传文件前剪切图片的质量
     * fixDenominator 缩放比例
     *
     * fixQualityLimit 质量压缩比例 最小值 10 最大值 100
     *
     * return 返回数值解释:
     * 成功 0
     * -1 无效文件名
     * -2 无效文件名
     * -3 无法创建同名的文件
     * -10 无法识别的图片文件
     * -20 无法压缩图片文件
     * */
    public static int zoomAndClipImageFile(String originFileName, String fixedFileName, final int fixDenominator, int fixQualityLimit){
        // Writes originFileName, decoded at 1/fixDenominator of each side, as a JPEG at
        // fixedFileName whatever the source format, and returns 0 or one of the listed codes.
        if (originFileName == null || originFileName.isEmpty()){
            return -1;
        }

        if (fixedFileName == null || fixedFileName.isEmpty()){
            return -2;
        }

        // Quality outside [10, 100] is clamped before compression, so 5 becomes 10 and 120 becomes
        // 100.
        if (fixQualityLimit < 10){
            fixQualityLimit = 10;
        } else if (fixQualityLimit > 100){
            fixQualityLimit = 100;
        }

        final File tmpf = new File(fixedFileName);
        // An existing target is deleted first so that createNewFile can succeed. This happens
        // before decoding, so a later -10 still leaves the old file removed.
        if (tmpf.exists()){
            if (!tmpf.delete()){
                return -3;
            }
        }

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = false;
        // Values below 1 decode at full size. This includes the negative error codes of
        // getImageFileScaleDenominator.
        op.inSampleSize = (fixDenominator >= 1) ? fixDenominator : 1;

        Bitmap btmap = null;
        try {
            btmap = BitmapFactory.decodeFile(originFileName, op);
        } catch (OutOfMemoryError ooe) {
            ooe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (btmap == null){
            return -10;
        }

        FileOutputStream fos = null;
        try {
            // If createNewFile returns false or throws, fos stays null and the method ends with
            // -20 without compressing.
            boolean createSuccessed = tmpf.createNewFile();
            if (createSuccessed){
                fos = new FileOutputStream(fixedFileName);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // 状态码
        int code = -20;

        if (fos != null) {
            try {
                boolean result = btmap.compress(Bitmap.CompressFormat.JPEG, fixQualityLimit, fos);
                if (!result) {
                    code = -20;
                } else {
                    code = 0;
                }
            } catch (OutOfMemoryError ooe) {
                ooe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // 关闭 IO 流
            try {
                // The stream is closed after compress whether compression succeeded or not.
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (btmap != null){
            try {
                // The bitmap is local and never returned, so its pixel memory is released once the
                // JPEG write has finished or failed.
                btmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return code;
    }

    /* IM 上传文件前剪切图片
     * fixedWidthMAX 目标宽度 取值范围 [32, 8192] 超过取值范围会被设定为边界值
     * fixedHeightMAX 目标高度 取值范围 [32, 8192] 超过取值范围会被设定为边界值
     * fixQualityLimit 质量压缩比例 最小值 10 最大值 100
     *
     * return 返回数值解释:
     * 成功 0
     * -1 无效文件名
     * -2 无法压缩图片文件
     * */
    public static int zoomAndClipImageFile(String originFileName, String fixedFileName, int fixedWidthMAX, int fixedHeightMAX, int fixQualityLimit){
        // 首先获取缩放比例
        int ratio = (int)getImageFileScaleDenominator(originFileName, fixedWidthMAX, fixedHeightMAX);
        // Every error of getImageFileScaleDenominator maps to -1, and every nonzero code of the
        // four-argument overload maps to -2, so the specific cause is lost. Example: a 3000x2000
        // file with 1024x1024 limits gets ratio 4 and is written at about 750x500.
        if (ratio <= 0){
            return -1;
        }

        // 执行压缩
        final int rc = zoomAndClipImageFile(originFileName, fixedFileName, ratio, fixQualityLimit);
        if (rc != 0){
            return -2;
        }

        return 0;
    }

    /*
     * 当图片不合适时, 在固定目录下创建合适大小的文件
     * */
    public static String zoomAndClipImageFileAuto(boolean isPrivate, String originFileName){
        // Returns the new JPEG's path on success, and null for an empty name, a missing config, a
        // missing base directory or a failed resize.
        if (TextUtils.isEmpty(originFileName)){
            return null;
        }

        IMConfig cfg = LVIMSDK.sharedInstance().getConfig();
        if (cfg == null){
            return null;
        }

        final String ftype = IMUploaderHelper.IM_UPLOAD_FILE_TYPES[1];
        String fixedFileName = IMBaseHelper.getInstance().getFileBasePath(ftype);
        if (fixedFileName == null || fixedFileName.isEmpty()){
            return null;
        }

        int rc = 0;
        if (isPrivate){
            // A timestamp plus a random number below 100000 keeps the names from repeated calls
            // distinct. The block's square size limit is passed as both the width and the height
            // limit, and its quality is used for compression.
            fixedFileName += "/private." + System.currentTimeMillis() + "." + (int)(Math.random() * 100000f) + ".jpg";
            rc = IMBitmapHelper.zoomAndClipImageFile(originFileName, fixedFileName, cfg.mIMPrivateMediaConfig.mImageSizeMax, cfg.mIMPrivateMediaConfig.mImageSizeMax, cfg.mIMPrivateMediaConfig.mImageQualityMax);
        } else{
            fixedFileName += "/group." + System.currentTimeMillis() + "." + (int)(Math.random() * 100000f) + ".jpg";
            rc = IMBitmapHelper.zoomAndClipImageFile(originFileName, fixedFileName, cfg.mIMGroupMediaConfig.mImageSizeMax, cfg.mIMGroupMediaConfig.mImageSizeMax, cfg.mIMGroupMediaConfig.mImageQualityMax);
        }

        if (rc != 0){
            // TODO: 考虑失败的情况
            return null;
        }

        return fixedFileName;
    }
}
