/*
 * Collects string key/value parameters and serializes them either as a URL-encoded form string or
 * as multipart form-data parts split by a given boundary, then writes the UTF-8 bytes to a stream.
 * transmit chooses the format by whether a boundary is given, and both build methods keep their
 * last result in mRequestContent, which every put clears. Parameters come out in HashMap iteration
 * order, not in the order they were added, and adding a key again replaces its value.
 */
package com.im.imhttp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * CMHTTP参数组装类
 * 支持构造FORM文本格式和分界符格式数据
 */
public class IMHttpParams {
	private Map<String, String> mParams = null;			//参数列表
	private String mRequestContent = null;				//请求参数，构建参数时保存
	
	/**
	 * URL编码
	 */
	public static String encode(String content) {
		if (content == null || content.isEmpty()) {
			return null;
		}
		
		String result = null;
		try {
			// The text is trimmed before encoding, and URLEncoder turns inner spaces into '+';
			// null or empty input returns null.
			result = URLEncoder.encode(content.trim(), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * URL解码
	 */
	public static String decode(String content) {
		if (content == null || content.isEmpty()) {
			return null;
		}
		
		String result = null;
		try {
			result = URLDecoder.decode(content.trim(), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 是否为空
	 */
	public boolean isEmpty() {
		return mParams.isEmpty();
	}
	
	/**
	 * 构造函数
	 */
	public IMHttpParams() {
		mParams = new HashMap<String, String>();
	}
	
	/**
	 * 添加参数
	 */
	public boolean put(final String key, final String value) {
		if (key == null || key.isEmpty()) {
			return false;
		}
		
		//添加参数
		mParams.put(key, value);
		mRequestContent = null;
		return true;
	}
	
	/**
	 * 添加已编码的参数
	 */
	public boolean putEncoded(final String key, final String data) {
		if (key == null || key.isEmpty()) {
			return false;
		}
		
		//添加参数，保存解码后的值，构造内容时只编码一次
		mParams.put(key, decode(data));
		mRequestContent = null;
		return true;
	}
	
	/**
	 * 构造表单格式文本，替换特殊字符
	 */
	public String buildFormContent() {
		//不存在参数时直接返回
		if (isEmpty()) {
			return "";
		}
		
		//开始构造格式文本
		StringBuilder builder = new StringBuilder();
		
		//遍历所有参数
		for (Map.Entry<String, String> pair: mParams.entrySet()) {
			String key = pair.getKey();
			String value = pair.getValue();
			
			//加入分隔符
			if (builder.length() > 0) {
				builder.append('&');
			}
			
			//加入参数
			builder.append(encode(key));
			
			//加入赋值符号
			builder.append('=');
			
			//加入值
			if (value != null && value.length() > 0) {
				builder.append(encode(value));
			}
		}
		
		mRequestContent = builder.toString();
		return mRequestContent;
	}
	
	/**
	 * 构造分界符数据格式
	 */
	public String buildBoundaryParams(String boundary) {
		if (boundary == null || boundary.length() <= 0) {
			return null;
		}
		
		//如果参数为空
		//直接返回
		if (isEmpty()) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> pair: mParams.entrySet()) {
			String key = pair.getKey();
			String value = pair.getValue();
			
			//添加键
			builder.append("--" + boundary + "\r\n");
			builder.append("Content-Disposition: form-data; ");
			// Only the part name is URL-encoded; the value below is written as is.
			builder.append("name=\"" + encode(key) + "\"\r\n\r\n");
			
			//添加值，分界符格式传输原始值
			if (value != null && value.length() > 0) {
				builder.append(value);	
			}
			builder.append("\r\n");
		}
		
		mRequestContent = builder.toString();
		return mRequestContent;
	}
		
	
	/**
	 * 发送到指定的输出流中
	 * 返回0表示正常，负数为错误码
	 */
	public int transmit(OutputStream os, String boundary) {
		if (os == null) {
			return -1;
		}
		
		//参数为空，不发送任何内容
		if (isEmpty()) {
			return 0;
		}
		
		String content = null;
		if (boundary == null || boundary.isEmpty()) {
			content = buildFormContent();
		}
		else {
			content = buildBoundaryParams(boundary);
		}
		// -2 covers content that failed to build; an empty map has already returned 0 above.
		if (content == null || content.isEmpty()) {
			return -2;
		}
		
		//构造参数缓冲区数据
		byte []postfix = null;
		try {
			postfix = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		//构造参数数据失败
		if (postfix == null) {
			return -10;
		}
		
		try {
			//写入参数数据，需要指定UTF8
			os.write(postfix);
			
			//写入换行
			if (boundary != null && !boundary.isEmpty()) {
				byte []change = {'\r', '\n'};
				os.write(change);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// -11, -12 and -13 separate an I/O error, another exception and any other throwable
			// while writing.
			return -11;
		}
		catch (Exception e) {
			e.printStackTrace();
			return -12;
		}
		catch (Throwable e) {
			e.printStackTrace();
			return -13;
		}
		
		return 0;
	}
}
