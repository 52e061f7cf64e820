/*
 * Holds process-wide static state, a soft reference to the Application and a provider of common
 * request parameters, and offers MD5 helpers and one-call request wrappers. Each easy* method
 * checks its inputs, builds and initializes an IMHttpRequest, adds the parameters (and for uploads
 * the file), then submits it through the shared IMHttpClient instance. These wrappers return true
 * only when the request was queued; the real result arrives later through the listener. The MD5
 * helpers return 32 lowercase hex digits, or null on empty input or on any failure.
 */
package com.im.imhttp;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 辅助类，保存Application的软引用，
 * 并提供MD5计算和简单请求接口
 *
 */
public class IMHttpHelper {
	private static CMHttpCommonParamListener mCommonParamListener = null;	//公共参数获取接口
	/**
	 * A soft reference lets the Application be cleared under memory pressure, so getApplication
	 * can return null even after setApplication was called.
	 */
	private static SoftReference<Application> mApp = null;
	
	/**
	 * 公共参数获取接口
	 */
	public interface CMHttpCommonParamListener {
		Map<String, String> getCMHttpCommonParams();
	}
	
	/**
	 * 传入Application指针
	 */
	public static void setApplication(Application app) {
		mApp = new SoftReference<Application>(app);
	}
	
	/**
	 * 获取Application指针
	 */
	public static Application getApplication() {
		if (mApp == null) {
			return null;
		}
		else {
			return mApp.get();
		}
	}
	
	/**
	 * 设置公共参数获取接口
	 */
	public static void setCommonParamListener(CMHttpCommonParamListener commonParamListener) {
		mCommonParamListener = commonParamListener;
	}
	
	/**
	 * 获取公共参数
	 */
	public static Map<String, String> getCommonParams() {
		// Returns null when no provider is set, so callers must handle a missing parameter map.
		if (mCommonParamListener == null) {
			return null;
		}
		
		return mCommonParamListener.getCMHttpCommonParams();
	}
	
	/**
	 * 计算BYTE数组的MD5值，返回字符串格式
	 */
	public static String getBytesMD5(byte[] buffer) {
		// Empty input yields null rather than the digest of zero bytes.
		if (buffer == null || buffer.length <= 0) {
			return null;
		}
		
		MessageDigest instance = null;
		byte []digest = null;
		try {
			instance = MessageDigest.getInstance("MD5");
			digest = instance.digest(buffer);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		//没有获取到
		//返回错误
		if (instance == null) {
			return null;
		}
		else if (digest == null || digest.length <= 0) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		for (byte b: digest) {
			// b & 0xFF turns the signed byte into 0..255, and one-digit results get a leading
			// zero: byte -1 gives "ff", byte 10 gives "0a", so a 16-byte digest always yields 32
			// characters.
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}
	
	/**
	 * 计算字符串的MD5值
	 */
	public static String getStringMD5(String content) {
		if (content == null || content.isEmpty()) {
			return null;
		}
		
		byte []buffer = null;
		try {
			// Encoding as UTF-8 makes the same text hash the same way whatever the platform's
			// default charset is.
			buffer = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		//没有返回buffer
		//直接返回
		if (buffer == null || buffer.length <= 0) {
			return null;
		}
		
		return getBytesMD5(buffer);
	}
	
	/**
	 * 计算文件的MD5值
	 */
	public static String getFileMD5(String filepath) {
		if (filepath == null || filepath.isEmpty()) {
			return null;
		}
		
		File file = new File(filepath);
		if (!file.exists() || !file.isFile()) {
			return null;
		}
		
		//文件长度为0
		if (file.length() <= 0) {
			return null;
		}
		
		//获取MD5实例
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		if (digest == null) {
			return null;
		}
		
		//文件数据流
		FileInputStream fio = null;
		try {
			fio = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		//文件读取失败
		//直接返回，不进行MD5的计算
		if (fio == null) {
			return null;
		}
		
		//分块
		int blk = 32 * 1024;
		if (file.length() > 256 * 1024) {
			blk = 256 * 1024;
		}
		else if (file.length() > 64 * 1024 - 1) {
			blk = 64 * 1024;
		}
		byte []buffer = new byte[blk];
		
		//开始循环MD5计算
		int length = 0;				//已读取长度
		int result = 0;				//读取结果
		// The loop ends when read returns -1, when a read throws (length is then -1 and no hash
		// is returned), or when a single read returns the whole file length.
		while (result < file.length()) {
			try {
				result = fio.read(buffer, 0, blk);
			} catch (IOException e) {
				e.printStackTrace();
				length = -1;
				break;
			}
			catch (Exception e) {
				e.printStackTrace();
				length = -1;
				break;
			}
			catch (Throwable e) {
				e.printStackTrace();
				length = -1;
				break;
			}
			
			//读取到数据流尾部
			if (result < 0) {
				break;
			}
			else if (result == 0) {
				// A read of zero bytes adds nothing to the digest and simply tries again.
				continue;
			}
			
			//保留长度，进行MD5计算
			length += result;
			// The digest is fed only the bytes actually read, so a short final read does not hash
			// stale buffer contents.
			digest.update(buffer, 0, result);
		}
		
		//关闭文件
		try {
			fio.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		//读取失败，不返回部分数据的MD5
		if (length < 0) {
			return null;
		}
		
		//获取结果
		String value = null;
		try {
			// Signum 1 makes BigInteger treat the digest as positive, but toString(16) drops
			// leading zeros; a digest starting with byte 0x0f gives 31 digits, and the loop pads
			// it back to 32, matching getBytesMD5's format.
			value = new BigInteger(1, digest.digest()).toString(16);
			while (value.length() < 32) {
				value = "0" + value;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * GET简单请求
	 */
	public static boolean easyGET(String url, Map<String, String> params,
			IMHttpClient.CMHttpEventListener eventListener) {
		// Passes a null config on to the full overload, which hands it to the IMHttpRequest
		// constructor.
		return easyGET(null, url, params, eventListener);
	}
	
	/**
	 * GET简单请求
	 */
	public static boolean easyGET(IMHttpConfig config, String url, Map<String, String> params,
			IMHttpClient.CMHttpEventListener eventListener) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		
		//创建请求对象，GET方式
		IMHttpRequest request = new IMHttpRequest(config);
		// Any nonzero code from request setup rejects the call before anything is queued.
		int ecode = request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_GET, url);
		if (ecode != 0) {
			return false;
		}
		else if (params != null && !params.isEmpty()) {
			if (!request.putParams(params)) {
				return false;
			}
		}
		
		//执行GET事件
		ecode = IMHttpClient.getInstance().get(request, null, eventListener);
		// true here only means the request entered the logic pool; the listener still reports
		// success or failure later.
		if (ecode != 0) {
			return false;
		}
		return true;
	}
	

	/**
	 * POST简单请求
	 */
	public static boolean easyPOST(String url, Map<String, String> params,
			IMHttpClient.CMHttpEventListener eventListener) {
		return easyPOST(null, url, params, eventListener);
	}
	
	/**
	 * POST简单请求
	 */
	public static boolean easyPOST(IMHttpConfig config, String url, Map<String, String> params,
			IMHttpClient.CMHttpEventListener eventListener) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		
		//创建请求对象，POST方式
		IMHttpRequest request = new IMHttpRequest(config);
		int ecode = request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_POST, url);
		if (ecode != 0) {
			return false;
		}
		else if (params != null && !params.isEmpty()) {
			if (!request.putParams(params)) {
				return false;
			}
		}
		
		//执行POST事件
		ecode = IMHttpClient.getInstance().post(request, null, eventListener);
		if (ecode != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * UPLOAD简单请求
	 */
	public static boolean easyUpload(String url, Map<String, String> params, String filepath,
			String filename, IMHttpClient.CMHttpEventListener eventListener,
			IMHttpUploadFile.CMHttpUploadFileListener uploadListener) {
		// Uses the fixed form field names "file" and "filename" for the file part and its name.
		return easyUpload(null, url, params, "file", "filename", filepath, filename,
				eventListener, uploadListener);
	}
	
	/**
	 * UPLOAD简单请求
	 */
	public static boolean easyUpload(IMHttpConfig config, String url, Map<String, String> params,
			String fileStreamKey, String fileNameKey, String filepath, String filename,
			IMHttpClient.CMHttpEventListener eventListener,
			IMHttpUploadFile.CMHttpUploadFileListener uploadListener) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		else if (fileStreamKey == null || fileStreamKey.isEmpty()) {
			return false;
		}
		else if (fileNameKey == null || fileNameKey.isEmpty()) {
			return false;
		}
		else if (filepath == null || filepath.isEmpty()) {
			return false;
		}
		else if (filename == null || filename.isEmpty()) {
			return false;
		}
		
		//创建请求对象，POST方式
		IMHttpRequest request = new IMHttpRequest(config);
		int ecode = request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_POST, url);
		if (ecode != 0) {
			return false;
		}
		else if (params != null && !params.isEmpty()) {
			if (!request.putParams(params)) {
				return false;
			}
		}
		
		//添加文件
		if (!request.putFile(fileStreamKey, fileNameKey, filepath, filename)) {
			return false;
		}
		
		//执行UPLOAD事件
		ecode = IMHttpClient.getInstance().upload(request, null, eventListener, uploadListener);
		if (ecode != 0) {
			return false;
		}
		return true;
	}
	
	/** 
	 * 简单下载文件函数
	 */
	public static boolean easyDownload(String url, Map<String, String> params, String filepath,
			IMHttpClient.CMHttpEventListener eventListener) {
		return easyDownload(null, url, params, filepath, eventListener);
	}
	
	/**
	 * 简单下载文件函数
	 */
	public static boolean easyDownload(IMHttpConfig config, String url, Map<String, String> params,
			String filepath, IMHttpClient.CMHttpEventListener eventListener) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		else if (filepath == null || filepath.isEmpty()) {
			return false;
		}
		else if (url == null || url.isEmpty()) {
			return false;
		}
		
		//创建请求对象，GET方式
		IMHttpRequest request = new IMHttpRequest(config);
		int ecode = request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_GET, url);
		if (ecode != 0) {
			return false;
		}
		else if (params != null && !params.isEmpty()) {
			if (!request.putParams(params)) {
				return false;
			}
		}
		
		//设置3分钟为接收超时时间
		request.setRecvTimeout(180 * 1000);
		
		//通过GET事件下载到指定文件
		//创建Response
		IMHttpResponse response = new IMHttpResponse();
		// The response carries filepath and is passed to get(), so this download runs on the logic
		// pool through performGETTask rather than through download().
		response.mResponseFilePath = filepath;
		ecode = IMHttpClient.getInstance().get(request, response, eventListener);
		if (ecode != 0) {
			return false;
		}
		return true;
	}
}
